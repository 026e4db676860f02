package nl.fentedex.ole2;

public abstract class Endian {	
	/**
	 * important java 16 bit unsigned short values are read as signed int. Masks only the last 16 bit.
	 * swap16bit the bytes and returns an int of 16 unsigned bits in big endian format,
	 */
	public static int swap16bit(int input) {
		int ret = 0;
		
		// Only the low 16 bits count and the result is always 0..0xFFFF: 0x1234 gives 0x3412.
		ret = (input & 0xff)<< 8 & 0xff00 | (input & 0xff00) >> 8 & 0xff;
		
		return ret;
	}
	
	/**
	 * important java 32 bit are always signed.
	 * You should use the long datatype, but the swap32bit method may be used as a cheap trick
	 * to seperate the total long 64bit into two seperate int's of 32bits
	 */
	public static int swap32bit(int input) {
		int ret = 0;
		
		// The mask after each shift drops sign-extended bits, so 0x11223344 gives 0x44332211
		// whatever the sign.
		ret = (input & 0xff000000) >> 24 & 0xff | (input & 0x00ff0000) >> 8 & 0xff00 |
					(input & 0x0000ff00 ) << 8 & 0xff0000   | (input & 0x000000ff) << 24 & 0xff000000;
					
		
		return ret;
	}
}
