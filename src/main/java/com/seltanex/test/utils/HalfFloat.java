package com.seltanex.test.utils;

import com.seltanex.util.FileUtils;

/**
 * IEEE 754 half precision (binary16) numbers kept in a short: 1 sign bit, 5 exponent bits and 10
 * fraction bits. The conversions are the ones the info protocol uses on the wire
 * (FileUtils.storeHalfPrecisionFloat / readHalfPrecisionFloat), so a value converted here has the
 * same bits as the value a packet carries.
 */
public final class HalfFloat
{
	private HalfFloat()
	{
	}

	public static short fromFloat(float value)
	{
		byte[] bits = new byte[2];
		FileUtils.storeHalfPrecisionFloat(value, bits, 0);
		return (short) (((bits[0] & 0xFF) << 8) | (bits[1] & 0xFF));
	}

	public static float toFloat(short half)
	{
		byte[] bits = new byte[] {(byte) (half >> 8), (byte) half};
		return (float) FileUtils.readHalfPrecisionFloat(bits, 0);
	}
}
