package prirono.util;

/**
 * A set of functions to deal with low level bits.
 */
public final  class Bits {
	
	/**
	 * Returns the index of the highest set bit, or -1 if
	 * i is 0.
	 */
	public static int highestSetBitIndex(int i) {
		 if (i == 0)
		 	  return -1;
		 // Binary search on the top bits: each step shifts away a zero top part and adds its width
		 // to n. Example: i = 1 ends with n = 30, so 30-30 = 0. Any negative i gives 31.
		 int n = 0;
		 if((i & 0xFFFF0000) == 0) {
			  n |= 16; 
			  i <<=16; 
		 }
		 if((i & 0xFF000000) == 0) {
			  n |= 8; 
			  i <<= 8; 
		 }
		 if((i & 0xF0000000) == 0) {
			  n |= 4; 
			  i <<= 4; 
		 }
		 if((i & 0xC0000000) == 0) {
			  n |= 2; 
			  i <<= 2;
		 }
		 return (i & 0x80000000) == 0
		        ? 30-n
		        : 31-n;
	}
	/**
	 * Returns the index of the highest set bit, or -1 if
	 * l is 0.
	 */
	public static int highestSetBitIndexLong(long l) {
		// Example: l = 1L<<40 has high word 256, whose highest bit is 8, giving 32|8 = 40.
		return 
				l == 0
					? -1
					: ((l & 0xFFFFFFFF00000000L) == 0)
			      ? highestSetBitIndex((int)	
							l
						) 
			      : 
			      0x20 | highestSetBitIndex((int)
			        (l >>> 32) 
			      );
	}
	/**
	 * Zig-zag encoding: maps non-negative values to even and
	 * negative values to odd numbers.
	 */
	public static long zigZag(long candidate) {
		// Example: 0 -> 0, -1 -> 1, 1 -> 2, -2 -> 3. Codes stay distinct only for values from
		// -2^62 to 2^62-1.
		return 
		    (candidate < 0)
		      ? 
		      ~((candidate<<1))
		      : 
		      (candidate<<1);
	}
}
