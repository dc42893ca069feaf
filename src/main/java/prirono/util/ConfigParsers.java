/*
 * Reads typed values (booleans, ints, longs, strings, Values, headers) from an AttributeSource by
 * key, building on the parseBool/parseInt/parseLong/parseFrame helpers at the bottom. The getXxx
 * methods with a default fall back to it when the source or key is missing, and getBoolOr and
 * getInt also log a warning when the text is bad. The strict methods (getBool, requireInt,
 * getValue, requireValue) instead rethrow the ConfigException with the attribute's origin
 * attached. The parseXxxOr helpers do the same fallback on a bare string.
 */
package prirono.util;

import prirono.Logger;
import prirono.Pair;
import prirono.Parser;
import prirono.Value;
import prirono.util.xml.AttributeSource;

/**XML attribute parsing helpers.*/
public final class ConfigParsers {

	/**
	 * Never throws ConfigException: a null source, a missing key and bad text all yield
	 * defaultValue, and only the bad-text case is logged.
	 */
	public static boolean getBoolOr(AttributeSource data, String key, boolean defaultValue)
	{
		if( data == null ) {
			return defaultValue;
		}
		String val = data.get(key, null);
		if( val == null ) {
			return defaultValue;
		}
		else {
			try {
				return parseBool(val);
			} 
			catch (ConfigException ce) {
				warnAttribute(data, key, ce);
				
				return defaultValue;
			}
		}
	}
	/**
	 * Unlike getBoolOr, data must not be null here, and bad text propagates as an exception tagged
	 * with where the attribute came from.
	 */
	public static boolean getBool
		(AttributeSource data, String key, boolean defaultValue)
			throws ConfigException
	{
		String val = data.get(key, null);
		if( val == null ) {
			return defaultValue;
		}
		try {
			return parseBool(val);
		}
		catch (ConfigException ce) {
			throw ce.withOrigin(data.origin(key));
		}
	}
	public static int getIntIfPresent
		(AttributeSource data, String key, int ifMissing)
			throws ConfigException
	{
		// A present but badly formed value is not treated as missing: it goes through requireInt
		// and throws with the attribute's origin.
		if( !data.has(key) ) {
			return ifMissing;
		}
		else {
			return requireInt(data, key);
		}
	}
	/**
	 * @param data Can be null, in that case defaultValue is returned.
	 */
	public static int getInt(AttributeSource data, String key, int defaultValue)
	{
		if( data == null ) {
			return defaultValue;
		}
		String val = data.get(key, null);
		if( val == null ) {
			return defaultValue;
		}
		else try {
			return parseInt(val);
		}
		catch (ConfigException ce) {
			warnAttribute(data, key, ce);
			return defaultValue;
		}
	}
	/**
	 * @param data Can be null, in that case defaultValue is returned.
	 */
	public static String getString(final AttributeSource data, final String key, final String defaultValue) {
		return (data != null) ? data.get(key, defaultValue) : defaultValue;
	}
	/**
	 * @param data Can be null, in that case defaultValue is returned.
	 */
	public static long getLong(AttributeSource data, String key, long defaultValue)
	{
		if( data == null ) {
			return defaultValue;
		}
		String val = data.get(key, null);
		if( val == null ) {
			return defaultValue;
		}
		else {
			// Bad text here falls back to defaultValue silently, with no warning logged as getInt
			// and getBoolOr do.
			return parseLongOr(val, defaultValue);
		}
	}
	public static Value getValue(AttributeSource data, String key, 
	                              Value defaultValue) throws ConfigException
	{
		String val = data.get(key, null);
		if( val == null ) {
			return defaultValue;
		}
		else {
			try {
				return new Value(val);
			}
			catch (ConfigException ce) {
				// Rethrown so that the error points at the attribute's origin rather than at this
				// parser.
				throw ce.withOriginOf(data.origin(key));
			}
		}
	}
	private static void warnAttribute(final AttributeSource data, 
                                  final String key, final Throwable problem) {
		Describable origin = data.origin(key);
		// With an origin the message reads "<origin> at attribute key: <exception class>@
		// <message>", and without one it starts with "attribute key:".
		Logger.log
			(((origin == null) 
			  ? "attribute " 
			  : origin.describe() + " at attribute ") + 
			  key + ": " + problem.getClass().getName() + 
			  "@ " + problem.getMessage(),
			 null,
			 138,
			 "ParseMisc");
	}
	public static Value requireValue(AttributeSource data, String key) throws ConfigException {
		try {
			return new Value(data.get(key));
		}
		catch (ConfigException ce) {
			throw ce.withOriginOf(data.origin(key));
		}
	}
	public static int requireInt
		(AttributeSource data, String key) throws ConfigException
	{
		String text = data.get(key);
		try {
			return parseInt(text);
		}
		catch (ConfigException ce) {
			throw ce.withOrigin(data.origin(key));
		}
	}
	/**
	 * The match is exact and case-sensitive, so "True", "TRUE" or " true" all throw.
	 */
	public static boolean parseBool(String text) throws ConfigException {
		if( text == null ) {
			throw new ConfigException
				("Boolean value must be 'true' or 'false', not null");
		}
		if( text.equals("true") ) {
			return true;
		}
		if( text.equals("false") ) {
			return false;
		}
		throw new ConfigException
			("Boolean value must be 'true' or 'false', not the string '" + 
			  text + '\'');
	}
	/**Like {@link #parseFrame}, but returns ifBad if text is null
	 * or cannot be parsed.	 */
	public static Pair parseHeader
		(final String text, final Pair ifBad)
	{
		if( text == null ) {
			return ifBad;
		}
		// Any exception, not just ConfigException, is swallowed here, so any failure inside
		// parseFrame yields ifBad.
		try { return parseFrame(text); }
		catch (Exception e) {          return ifBad; }
	}
	/**
	 * The parser's name becomes the Pair's Value and the rest of the text its second part.
	 */
	public static Pair parseFrame(String text) throws ConfigException {
		final Parser p = new Parser(text);
		return new Pair(new Value(p.name()), p.tail());
	}
	
	public static int parseIntOr(String text, int defaultValue) {
		if( text == null ) {
			return defaultValue;
		}
		try {
			return parseInt(text);
		}
		catch (ConfigException ce) {
			return defaultValue;
		}
	}
	/**
	 * @see Numbers#intOf
	 */
	public static int parseInt(String text) throws ConfigException
	{
		try {
			return Numbers.intOf(text);
		}
		catch (ConfigException ce) {
			// Re-wrapped so that the message names the offending text, as in "Bad integer 'abc':
			// <reason from Numbers.intOf>".
			throw new ConfigException("Bad integer '" + text + "': " + 
			                           ce.getMessage());
		}
	}
	/**
	 * Parses a long; text starting with "0Z" or "0z" is parsed with
	 * {@link CompactLongs#parse}.
	 * @throws ConfigException  if text is not a valid long
	 */
	public static long parseLong(String text) throws ConfigException {
		try {
			// Only the two-character prefix is stripped, and the remainder goes to
			// CompactLongs.parse; any other text goes to Numbers.longOf, and failures from either
			// are re-wrapped with the full text.
			if( text.startsWith("0Z") || text.startsWith("0z") ) {
				return CompactLongs.parse(text.substring(2));
			}
			return Numbers.longOf(text);
		}
		catch (ConfigException ce) {
			throw new ConfigException("Bad long '" + text + "': " + 
				                           ce.getMessage());
		}
	}
	public static long parseLongOr(final String text, final long ifBad)
	{
		if( text == null ) {
			return ifBad;
		}
		try {
			return parseLong(text);
		}
		catch (ConfigException ce) {
			return ifBad;
		}
	}
}
