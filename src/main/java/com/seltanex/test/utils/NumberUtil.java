package com.seltanex.test.utils;

import java.util.HashSet;
import java.util.Set;

/**
 * Utility for Number manipulation.
 *
 */
public final class NumberUtil {

	/**
	 * Private so the class holds only static helpers and is never instantiated.
	 */
	private NumberUtil() {
		// Can't be instantiated...
	}

	/*
	 * NUMBER CONVERSIONS
	 */
	public static byte tryGetByte(String stringVal) {
		if(StringUtil.isNullOrEmpty(stringVal) || StringUtil.isAlphaNumeric(stringVal)) {
			return 0;
		}
		try {
			return Byte.parseByte(stringVal);
		}
		catch(NumberFormatException nfe) {
			return 0;
		}
	}
	
	/**
	 * Clamps to the byte range rather than wrapping: 300 gives 127 and -500 gives -128.
	 */
	public static byte castToByte(final Number number) {
		long longVal = number.longValue();
		if(longVal > Byte.MAX_VALUE) {
			return Byte.MAX_VALUE;
		}
		else if(longVal < Byte.MIN_VALUE) {
			return Byte.MIN_VALUE;
		}
		else {
			return (byte)longVal;
		}
	}
	
	public static short tryGetShort(String stringVal) {
		if(StringUtil.isNullOrEmpty(stringVal) || StringUtil.isAlphaNumeric(stringVal)) {
			return 0;
		}
		try {
			return Short.parseShort(stringVal);
		}
		catch(NumberFormatException nfe) {
			return 0;
		}
	}
	
	/**
	 * Clamps to the short range: 40000 gives 32767.
	 */
	public static short castToShort(final Number number) {
		long longVal = number.longValue();
		if(longVal > Short.MAX_VALUE) {
			return Short.MAX_VALUE;
		}
		else if(longVal < Short.MIN_VALUE) {
			return Short.MIN_VALUE;
		}
		else {
			return (short)longVal;
		}
	}
	
	public static int tryGetInteger(String stringVal) {
		if(StringUtil.isNullOrEmpty(stringVal) || StringUtil.isAlphaNumeric(stringVal)) {
			return 0;
		}
		try {
			return Integer.parseInt(stringVal);
		}
		catch(NumberFormatException nfe) {
			return 0;
		}
	}
	
	/**
	 * Clamps to the int range.
	 */
	public static int castToInteger(final Number number) {
		long longVal = number.longValue();
		if(longVal > Integer.MAX_VALUE) {
			return Integer.MAX_VALUE;
		}
		else if(longVal < Integer.MIN_VALUE) {
			return Integer.MIN_VALUE;
		}
		else {
			return (int)longVal;
		}
	}
	
	public static long tryGetLong(String stringVal) {
		if(StringUtil.isNullOrEmpty(stringVal) || StringUtil.isAlphaNumeric(stringVal)) {
			return 0;
		}
		try {
			return Long.parseLong(stringVal);
		}
		catch(NumberFormatException nfe) {
			return 0;
		}
	}
	
	public static float tryGetFloat(String stringVal) {
		if(StringUtil.isNullOrEmpty(stringVal) || StringUtil.isAlphaNumeric(stringVal)) {
			return 0;
		}
		try {
			return Float.parseFloat(stringVal);
		}
		catch(NumberFormatException nfe) {
			return 0;
		}
	}
	
	/**
	 * Clamps magnitude to Float.MAX_VALUE. Values below float precision still round during the
	 * final cast.
	 */
	public static float castToFloat(final Number number) {
		double doubleVal = number.doubleValue();
		if(doubleVal > Float.MAX_VALUE) {
			return Float.MAX_VALUE;
		}
		else if(doubleVal < -Float.MAX_VALUE) {
			return -Float.MAX_VALUE;
		}
		else {
			return (float)doubleVal;
		}
	}
	
	public static double tryGetDouble(String stringVal) {
		if(StringUtil.isNullOrEmpty(stringVal) || StringUtil.isAlphaNumeric(stringVal)) {
			return 0;
		}
		try {
			return Double.parseDouble(stringVal);
		}
		catch(NumberFormatException nfe) {
			return 0;
		}
	}
	
	/**
	 * Tries the narrowest type first, and the first non-zero result wins. "5" yields a Byte, "300"
	 * a Short, and "1.5" a Float because every integer parse fails on it. Zero or unparseable
	 * input returns Integer 0.
	 */
	public static Number tryGetNumber(String stringVal) {
		if(StringUtil.isNullOrEmpty(stringVal) || StringUtil.isAlphaNumeric(stringVal)) {
			return 0;
		}
		// The order of these attempts decides the boxed class of the result, so reordering them
		// changes what callers receive.
		Number number = 0;
		number = tryGetByte(stringVal);
		if(number.doubleValue() != 0) {
			return number;
		}
		number = tryGetShort(stringVal);
		if(number.doubleValue() != 0) {
			return number;
		}
		number = tryGetInteger(stringVal);
		if(number.doubleValue() != 0) {
			return number;
		}
		number = tryGetLong(stringVal);
		if(number.doubleValue() != 0) {
			return number;
		}
		number = tryGetFloat(stringVal);
		if(number.doubleValue() != 0) {
			return number;
		}
		number = tryGetDouble(stringVal);
		if(number.doubleValue() != 0) {
			return number;
		}
		return 0;
	}
	
	/*
	 * NUMBER SOLVER
	 */
	
	/**
	 * Finds the range of a Number of given class type and sign
	 * @param clazz
	 * @param signed return the positive value or not
	 * @return the range of the specific Number
	 */
	@SuppressWarnings("unchecked")
	public static Number findRange(Class<? extends Number> clazz, boolean signed) {
		Number max = getMaximum(clazz);
		if(signed) {
			return max;
		}
		Number min = getMinimum(clazz, signed);
		return findRange(min, max);
	}
	
	/**
	 * Finds the range of two same-class Numbers
	 * @param min
	 * @param max
	 * @return the range of the two specified Number
	 */
	@SuppressWarnings("unchecked")
	public static Number findRange(Number min, Number max) {
		// Both bounds must share one boxed class, because the subtraction below is chosen by
		// class.
		if(!min.getClass().equals(max.getClass())) {
			throw new RuntimeException("Numbers are of different classes");
		}
		Class<? extends Number> clazz = (Class<? extends Number>) min.getClass();
		// The difference is narrowed back to the operand type, so 100 - (-100) = 200 becomes
		// (byte)-56.
		if(clazz.equals(Byte.class)) {
			return (byte)(max.byteValue() - min.byteValue());
		}
		else if(clazz.equals(Short.class)) {
			return (short)(max.shortValue() - min.shortValue());
		}
		else if(clazz.equals(Integer.class)) {
			return max.intValue() - min.intValue();
		}
		else if(clazz.equals(Long.class)) {
			return max.longValue() - min.longValue();
		}
		else if(clazz.equals(Float.class)) {
			return max.floatValue() - min.floatValue();
		}
		else if(clazz.equals(Double.class)) {
			return max.doubleValue() - min.doubleValue();
		}
		else {
			return 0;
		}
	}
	
	/**
	 * Formats using the boxed type's own toString. Any other Number subclass yields an empty
	 * string.
	 */
	public static String toNumberString(Number number) {
		Class<? extends Number> clazz = (Class<? extends Number>) number.getClass();
		if(clazz.equals(Byte.class)) {
			return Byte.toString(number.byteValue());
		}
		else if(clazz.equals(Short.class)) {
			return Short.toString(number.shortValue());
		}
		else if(clazz.equals(Integer.class)) {
			return Integer.toString(number.intValue());
		}
		else if(clazz.equals(Long.class)) {
			return Long.toString(number.longValue());
		}
		else if(clazz.equals(Float.class)) {
			return Float.toString(number.floatValue());
		}
		else if(clazz.equals(Double.class)) {
			return Double.toString(number.doubleValue());
		}
		else {
			return "";
		}
	}
	
	/*
	 * RANDOM NUMBER METHODS
	 */
	
	/**
	 * Returns a random number between the minimum and maximum of the given class.
	 * @return random Number
	 */
	public static Number random(Class<? extends Number> clazz, boolean signed) {
		Number min = getMinimum(clazz, signed);
		Number max = getMaximum(clazz);
		return getRandomValue(clazz, min, max);
	}
	
	/**
	 * Returns a set of random numbers
	 * @param count the amount of Numbers that exist in the set
	 * @return a set containing random Numbers of the specified class
	 */
	public static Set<Number> randomSet(int count, Class<? extends Number> clazz, boolean signed) {
		// Each slot gets up to 3 retries on a duplicate. After that the value is added anyway, so
		// the set can hold fewer than count elements.
		Set<Number> values = new HashSet<Number>(count);
		Number value;
		for(int i=0; i<count; i++) {
			value = random(clazz, signed);
			int retry = 0;
			while(values.contains(value) && retry < 3) {
				value = random(clazz, signed);
				retry++;
			}
			values.add(value);
		}
		// Returns a fresh copy of the working set.
		return new HashSet<Number>(values);
	}
	
	/**
	 * Returns the minimum value of a Number of given class type and sign
	 * @return the minimum value of the specified Number
	 */
	@SuppressWarnings("unchecked")
	public static Number getMinimum(Class<? extends Number> clazz, boolean signed) {
		if(clazz.equals(Byte.class)) {
			return (signed) ? Byte.MIN_VALUE : (byte)0;
		}
		else if(clazz.equals(Short.class)) {
			return (signed) ? Short.MIN_VALUE : (short)0;
		}
		else if(clazz.equals(Integer.class)) {
			return (signed) ? Integer.MIN_VALUE : 0;
		}
		else if(clazz.equals(Long.class)) {
			return (signed) ? Long.MIN_VALUE : 0;
		}
		else if(clazz.equals(Float.class)) {
			return (signed) ? -Float.MAX_VALUE : Float.MIN_NORMAL;
		}
		else {
			return (signed) ? -Double.MAX_VALUE : Double.MIN_NORMAL;
		}
	}
	
	/**
	 * Returns the maximum value of a Number of given class type
	 * @return the maximum value of the specific Number
	 */
	@SuppressWarnings("unchecked")
	public static Number getMaximum(Class<? extends Number> clazz) {
		if(clazz.equals(Byte.class)) {
			return Byte.MAX_VALUE;
		}
		else if(clazz.equals(Short.class)) {
			return Short.MAX_VALUE;
		}
		else if(clazz.equals(Integer.class)) {
			return Integer.MAX_VALUE;
		}
		else if(clazz.equals(Long.class)) {
			return Long.MAX_VALUE;
		}
		else if(clazz.equals(Float.class)) {
			return Float.MAX_VALUE;
		}
		else {
			return Double.MAX_VALUE;
		}
	}
	
	/**
	 * Gets a random number within the given range of a specific type
	 * @return A random Number from min to max
	 */
	@SuppressWarnings("unchecked")
	public static Number getRandomValue(Class<? extends Number> clazz, Number min, Number max) {
		// The +1 makes max inclusive for the integer types. For 0..127, Math.random() * 128 is
		// truncated to 0..127.
		if(clazz.equals(Byte.class)) {
			return (byte)(min.byteValue() + (Math.random() * ((max.byteValue() - min.byteValue()) + 1)));
		}
		else if(clazz.equals(Short.class)) {
			return (short)(min.shortValue() + (Math.random() * ((max.shortValue() - min.shortValue()) + 1)));
		}
		else if(clazz.equals(Integer.class)) {
			return (int)(min.intValue() + (Math.random() * (((double)max.intValue() - min.intValue()) + 1)));
		}
		else if(clazz.equals(Long.class)) {
			return (long)(min.longValue() + (Math.random() * (((double)max.longValue() - min.longValue()) + 1)));
		}
		else if(clazz.equals(Float.class)) {
			return (float)(min.floatValue() + (Math.random() * (((double)max.floatValue() - min.floatValue()) + 1)));
		}
		else if(clazz.equals(Double.class)) {
			double r = Math.random();
			return min.doubleValue() * (1 - r) + (max.doubleValue() + 1) * r;
		}
		else {
			return 0;
		}
	}
	
	/*
	 * DECIMAL PLACE ROUNDERS AND PARSERS
	 */
	public static double roundDouble(double d, int decimalPlace) {
		double divisor = getDecimalPlaceDivisor(decimalPlace);
		return Math.round(d * divisor) / divisor;
	}
	
	public static float roundFloat(float f, int decimalPlace) {
		double divisor = getDecimalPlaceDivisor(decimalPlace);
		double roundedDouble = Math.round(f * divisor) / divisor;
		return castToFloat(roundedDouble);
	}
	
	/**
	 * Builds the literal "1" followed by decimalPlace zeros and ".0", so 2 gives "100.0" and
	 * returns 100.0. Zero places gives 1.0.
	 */
	private static double getDecimalPlaceDivisor(int decimalPlace) {
		StringBuilder sb = new StringBuilder(decimalPlace + 2);
		sb.append('1');
		for(int i=0; i<decimalPlace; i++) {
			sb.append('0');
		}
		sb.append(".0");
		return Double.parseDouble(sb.toString());
	}
}
