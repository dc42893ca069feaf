package prirono.util;

/**
 * Formats durations given in milliseconds.
 */
public final class DurationFormat {
	
	/**
	 * Appends the duration with its largest non-zero unit and all smaller
	 * units down to milliseconds. A negative duration gets a leading '-',
	 * a zero one is written as "0 s", and a duration out of range is
	 * written as a date ("yyyy-MM-dd HH:mm:ss z").
	 * 
	 * @param out   the sink to write to
	 * @param span  the duration in milliseconds
	 * @return out as a convenience
	 */
	 public static Sink formatDuration(Sink out, long span) {
		 long timeMillis = writeSign(out, span);
		 // writeSign returns -1 after writing a date, so only a zero span gets text here.
		 if (timeMillis <= 0)
		     return (timeMillis == 0) 
		             ? out.appendString("0 s") 
		             : out;
		 
		 TimeParts parts = new TimeParts(timeMillis);
		 // Picks the pattern by the largest non-zero unit. Example: 75500 ms has 1 minute and no
		 // days or hours, so m'm' s.SSS's'. Under ten seconds, seconds and millis are written
		 // together as one millisecond count.
		 parts.format
			  (out, 
			   ((parts.days != 0)
		     ? "D'd' HH:mm:ss.SSS"
		     : (parts.hours != 0)
		       ? "H:mm:ss.SSS"
		       : (parts.minutes != 0)
		         ? "m'm' s.SSS's'"
		         : (parts.seconds == 0)
		           ? "S 'ms'"
		           : (parts.seconds < 10)
		             ? "sSSS 'ms'"
		             : "s.SSS 's'"));
		 return out;
     }
	 /**
	  * Same as {@link #formatDuration} except that trailing units that
	  * are zero are left out.
	  */
	 public static Sink formatDurationLong(Sink out, long span) {
		 long timeMillis = writeSign(out, span);
		 if (timeMillis <= 0)
		     return (timeMillis == 0) 
		             ? out.appendString("0 s") 
		             : out;
		 
		 TimeParts parts = new TimeParts(timeMillis);
		 // Starts at the largest unit and ends at the smallest non-zero one. Example: exactly 2
		 // hours gives H 'h', 2 h 30 min gives H:mm.
		 parts.format
			  (out, 
			   ((parts.days != 0)
		     ? ((parts.millis != 0)
		       ? "D'd' HH:mm:ss.SSS"
		       : ((parts.seconds != 0)
		         ? "D'd' HH:mm:ss"
		         : ((parts.minutes != 0)
		           ? "D'd' HH:mm"
		           : ((parts.hours != 0)
		             ? "D'd' H'h'" 
		             : "D 'd'"))))
		     : ((parts.hours != 0)
		       ? ((parts.millis != 0)
		         ? "H:mm:ss.SSS"
		         : ((parts.seconds != 0)
		           ? "H:mm:ss"
		           : ((parts.minutes != 0)
		             ? "H:mm" 
		             : "H 'h'")))
    	     : ((parts.minutes != 0)
		         ? ((parts.millis != 0)
		           ? "m'm' s.SSS's'" 
		           : ((parts.seconds != 0)
	               ? "m'm' s's'"
	               : "m 'm'"))
	           : ((parts.millis != 0)
		           ? ((parts.seconds == 0)
		             ? "S 'ms'"
		             : ((parts.seconds < 10)
		               ? "sSSS 'ms'" 
		               : "s.SSS 's'"))
		           : "s 's'")))));
		 return out;
	 }
	 /**
	  * Writes the sign of a duration in range and returns its absolute value.
	  * A duration out of range is written as a date and -1 is returned.
	  */
	 private static long writeSign(Sink out, long timeMillis) {
		 if ((timeMillis < 0)) {
			 // Spans outside these bounds are written as a date and return -1, so callers write
			 // nothing more.
			 if (timeMillis >= -9130600743261175808L) {
		       out.appendChar('-');
		       // The lower bound excludes Long.MIN_VALUE, whose negation would stay negative.
		       return -timeMillis;
			 }
		 }
		 else if (timeMillis <= 9130600743261175807L) {
		 	  return timeMillis;
		 }
		 new TimeParts(timeMillis).format(out, "yyyy-MM-dd HH:mm:ss z");
		 return -1;
	 }
	 
	 /**
	  * Formats the duration with {@link #formatDurationLong}.
	  */
	 public static String toText(long diffInMilliseconds) {
		 // 20 is only the initial buffer size.
		 return formatDurationLong(new Buffer(20), diffInMilliseconds).toString();
	 }
	 /**
	  * Formats the duration with {@link #formatDuration}.
	  */
	 public static String toLongText(long diffInMilliseconds) {
		 return formatDuration(new Buffer(20), diffInMilliseconds).toString();
	 }
}
