package com.seltanex.util;

/**
 * UTF-8 conversion between byte arrays and arrays of code points (one int a character), without
 * the intermediate String that the JDK's charsets need.
 */
public final class EncodeUTF {

	private EncodeUTF() {
	}

	/**
	 * @return how many characters the UTF-8 bytes hold, or -1 when they are not valid UTF-8.
	 */
	public static int characterCount(byte[] utf) {
		int count = 0;
		int i = 0;
		while (i < utf.length) {
			int length = sequenceLength(utf[i]);
			if (length < 0 || i + length > utf.length)
				return -1;
			for (int k = 1; k < length; k++)
				if ((utf[i + k] & 0xC0) != 0x80)
					return -1;
			i += length;
			count++;
		}
		return count;
	}

	/** Decodes valid UTF-8 (see characterCount) into dest, one code point an entry. */
	public static void decode(int[] dest, byte[] utf) {
		int i = 0;
		int n = 0;
		while (i < utf.length && n < dest.length) {
			int b = utf[i] & 0xFF;
			int length = sequenceLength(utf[i]);
			int c = length == 1 ? b : b & (0xFF >> (length + 1));
			for (int k = 1; k < length; k++)
				c = (c << 6) | (utf[i + k] & 0x3F);
			dest[n++] = c;
			i += length;
		}
	}

	/** @return how many bytes the UTF-8 form of the code points takes. */
	public static int byteCount(int[] codes) {
		int count = 0;
		for (int c : codes)
			count += c < 0x80 ? 1 : c < 0x800 ? 2 : c < 0x10000 ? 3 : 4;
		return count;
	}

	/** Encodes the code points into dest, which holds at least byteCount(codes) bytes. */
	public static void encodeUTF(int[] codes, byte[] dest) {
		int i = 0;
		for (int c : codes) {
			if (c < 0x80) {
				dest[i++] = (byte) c;
			} else if (c < 0x800) {
				dest[i++] = (byte) (0xC0 | (c >> 6));
				dest[i++] = (byte) (0x80 | (c & 0x3F));
			} else if (c < 0x10000) {
				dest[i++] = (byte) (0xE0 | (c >> 12));
				dest[i++] = (byte) (0x80 | ((c >> 6) & 0x3F));
				dest[i++] = (byte) (0x80 | (c & 0x3F));
			} else {
				dest[i++] = (byte) (0xF0 | (c >> 18));
				dest[i++] = (byte) (0x80 | ((c >> 12) & 0x3F));
				dest[i++] = (byte) (0x80 | ((c >> 6) & 0x3F));
				dest[i++] = (byte) (0x80 | (c & 0x3F));
			}
		}
	}

	private static int sequenceLength(byte first) {
		int b = first & 0xFF;
		if (b < 0x80)
			return 1;
		if ((b & 0xE0) == 0xC0)
			return 2;
		if ((b & 0xF0) == 0xE0)
			return 3;
		if ((b & 0xF8) == 0xF0)
			return 4;
		return -1;
	}
}
