package com.seltanex.test.utils;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Utility for String manipulation.
 *
 */
public final class StringUtil {

	public static final String LONGEST_WORD = "Antidisestablishmentarianism";
	public static final int LONGEST_WORD_LENGTH = LONGEST_WORD.length();
	
	/**
	 * 0x21 is 33, the first character in PRINTABLE_CHARS.
	 */
	public static final byte LOWEST_PRINTABLE_CHAR = 0x21;
	private static final int LOWEST_PRINTABLE_CHAR_INT_VAL = NumberUtil.castToInteger(LOWEST_PRINTABLE_CHAR);
	
	private static final int HIGHEST_LOWER_BOUNDS_INT_VAL = LOWEST_PRINTABLE_CHAR_INT_VAL - 1;
	private static final int BYTE_MIN_INT_VAL = NumberUtil.castToInteger(Byte.MIN_VALUE);
	private static final int BYTE_MAX_INT_VAL = NumberUtil.castToInteger(Byte.MAX_VALUE);
	
	public static final byte HIGHEST_PRINTABE_CHAR = 0x7F;
	private static final int HIGHEST_PRINTABLE_CHAR_INT_VAL = NumberUtil.castToInteger(HIGHEST_PRINTABE_CHAR);
	private static final int LOWEST_UPPER_BOUNDS_INT_VAL = HIGHEST_PRINTABLE_CHAR_INT_VAL + 1;
	
	/**
	 * Evaluates to 32 - (-128) = 160.
	 */
	private static final int LOWER_BOUNDS_OFFSET = HIGHEST_LOWER_BOUNDS_INT_VAL - BYTE_MIN_INT_VAL;
	/**
	 * Evaluates to 32 - 128 = -96.
	 */
	private static final int PRINTABLE_CHAR_OFFSET = HIGHEST_LOWER_BOUNDS_INT_VAL - LOWEST_UPPER_BOUNDS_INT_VAL;
	private static final int UPPER_BOUNDS_OFFSET = BYTE_MAX_INT_VAL - LOWEST_UPPER_BOUNDS_INT_VAL;
	/**
	 * Integer division gives -96 / 160 = 0, so LOWER_SLOPE_OUTPUT is 33.
	 */
	private static final int LOWER_SLOPE = PRINTABLE_CHAR_OFFSET / LOWER_BOUNDS_OFFSET;
	private static final int LOWER_SLOPE_OUTPUT = LOWEST_PRINTABLE_CHAR_INT_VAL + LOWER_SLOPE;
	/**
	 * Evaluates to -96 / -1 = 96, so UPPER_SLOPE_OUTPUT is 129.
	 */
	private static final int UPPER_SLOPE = PRINTABLE_CHAR_OFFSET / UPPER_BOUNDS_OFFSET;
	private static final int UPPER_SLOPE_OUTPUT = LOWEST_PRINTABLE_CHAR_INT_VAL + UPPER_SLOPE;
	
	
	public static final List<Character> PRINTABLE_CHARS = new ArrayList<Character>();
	static {
		for(char i=LOWEST_PRINTABLE_CHAR; i<=HIGHEST_PRINTABE_CHAR; i++) {
			PRINTABLE_CHARS.add(Character.valueOf(i));
		}
	}
	
	private static final int PRINTABLE_CHARS_SIZE = PRINTABLE_CHARS.size();
	
	public static final String NULL_STRING = null;
	public static final String EMPTY_STRING = "";
	
	public static final Pattern ALPHA_STRING_PATTERN = Pattern.compile("[a-zA-Z]+");
	public static final Pattern NUMERIC_STRING_PATTERN = Pattern.compile("[0-9]+");
	public static final Pattern ALPHA_NUMERIC_STRING_PATTERN = Pattern.compile("/[0-9a-zA-Z]/");
	public static final Pattern SPACE_DELIM_PATTERN = Pattern.compile("\\s+");
	public static final Pattern COMMA_DELIM_PATTERN = Pattern.compile("/,\\s*/");
	
	private StringUtil() {
		// Can't be instantiated...
	}
	
	public static boolean isNullOrEmpty(String stringVal) {
		// The null check must come first, because trim() on null would throw. Whitespace-only
		// strings count as empty.
		if(NULL_STRING == stringVal || EMPTY_STRING.equals(stringVal.trim())) {
			return true;
		}
		else {
			return false;
		}
	}
	
	public static boolean isAlphaOnly(String stringVal) {
		return ALPHA_STRING_PATTERN.matcher(stringVal).matches();
	}
	
	public static boolean isNumericOnly(String stringVal) {
		return NUMERIC_STRING_PATTERN.matcher(stringVal).matches();
	}
	
	public static boolean isAlphaNumeric(String stringVal) {
		return ALPHA_NUMERIC_STRING_PATTERN.matcher(stringVal).matches();
	}
	
	public static boolean containsSpace(String stringVal) {
		return SPACE_DELIM_PATTERN.matcher(stringVal.trim()).find();
	}
	
	public static String bytesToHex(byte... byteArr) {
		if(byteArr == null || byteArr.length <= 0) {
			return EMPTY_STRING;
		}
		StringBuilder builder = new StringBuilder(byteArr.length);
		for(byte b : byteArr) {
			builder.append(String.format("%02x", b & 0xFF));
		}
		return builder.toString();
	}
	
	/**
	 * Uses a new SecureRandom per call. Non-negative bytes are appended as their own characters.
	 */
	public static String random(int length) {
		byte[] byteArr = new byte[length];
		new SecureRandom().nextBytes(byteArr);
		StringBuilder sb = new StringBuilder(length);
		int intVal;
		int index;
		for(byte b : byteArr) {
			intVal = NumberUtil.castToInteger(b);
			// Bytes outside the printable range are mapped onto printable characters
			if(b < LOWEST_PRINTABLE_CHAR) {
				// intVal + 128 lies in 0..160, so the index is non-negative and the modulo keeps
				// it within 0..94. Byte 0 gives 33 * 128 % 95 = 44, which is 'M'. Byte -128 gives
				// index 0, which is '!'.
				index = LOWER_SLOPE_OUTPUT * (intVal - BYTE_MIN_INT_VAL) % PRINTABLE_CHARS_SIZE;
				sb.append(PRINTABLE_CHARS.get(index));
			}
			else if(b > HIGHEST_PRINTABE_CHAR) {
				index = UPPER_SLOPE_OUTPUT * (intVal - LOWEST_UPPER_BOUNDS_INT_VAL) % PRINTABLE_CHARS_SIZE;
				sb.append(PRINTABLE_CHARS.get(index));
			}
			else {
				sb.append((char)b);
			}
		}
		return sb.toString();
	}
	
	/**
	 * Returns a set of random strings
	 * @param count the amount of Strings that exist in the set
	 * @return a set containing random Strings of random length
	 */
	public static Set<String> randomSet(int count) {
		SecureRandom random = new SecureRandom();
		byte[] byteArr = new byte[4];
		int length;
		Set<String> values = new HashSet<String>(count);
		String value;
		for(int i=0; i<count; i++) {
			random.nextBytes(byteArr);
			// The remainder's magnitude is below 28, so after negation the length is 0..27. A
			// length of 0 produces an empty string.
			length = ByteUtil.toInt(byteArr) % LONGEST_WORD_LENGTH;
			if(length < 0) {
				length = -length;
			}
			value = random(length);
			int retry = 0;
			// Allows up to 3 retries on a duplicate, then adds anyway, so the set may end up
			// smaller than count.
			while(values.contains(value) && retry < 3) {
				value = random(length);
				retry++;
			}
			values.add(value);
		}
		return new HashSet<String>(values);
	}
}
