package com.seltanex.test.utils;

/**
 * IEEE 754 half precision (binary16) numbers kept in a short: 1 sign bit, 5 exponent bits and 10
 * fraction bits. Conversion from float rounds to nearest, ties to even.
 */
public final class HalfFloat
{
	private HalfFloat()
	{
	}

	public static short fromFloat(float value)
	{
		int bits = Float.floatToIntBits(value);
		int sign = (bits >>> 16) & 0x8000;
		int exponent = (bits >>> 23) & 0xFF;
		int mantissa = bits & 0x7FFFFF;

		if(exponent == 0xFF)
		{
			// Infinity stays infinity; NaN keeps a nonzero fraction.
			return (short) (sign | 0x7C00 | (mantissa != 0 ? 0x200 | (mantissa >>> 13) : 0));
		}

		int e = exponent - 127 + 15;
		if(e >= 0x1F)
		{
			return (short) (sign | 0x7C00); // too large: infinity
		}
		if(e <= 0)
		{
			if(e < -10)
			{
				return (short) sign; // too small: signed zero
			}
			// Subnormal half: shift the mantissa (with its hidden bit) into place and round.
			mantissa |= 0x800000;
			int shift = 14 - e;
			int half = mantissa >>> shift;
			int remainder = mantissa & ((1 << shift) - 1);
			int halfway = 1 << (shift - 1);
			if(remainder > halfway || (remainder == halfway && (half & 1) != 0))
			{
				half++;
			}
			return (short) (sign | half);
		}

		int half = sign | (e << 10) | (mantissa >>> 13);
		int remainder = mantissa & 0x1FFF;
		if(remainder > 0x1000 || (remainder == 0x1000 && (half & 1) != 0))
		{
			half++; // may carry into the exponent, which is still correct rounding
		}
		return (short) half;
	}

	public static float toFloat(short half)
	{
		int h = half & 0xFFFF;
		int sign = (h & 0x8000) << 16;
		int exponent = (h >>> 10) & 0x1F;
		int mantissa = h & 0x3FF;

		if(exponent == 0x1F)
		{
			return Float.intBitsToFloat(sign | 0x7F800000 | (mantissa << 13));
		}
		if(exponent == 0)
		{
			if(mantissa == 0)
			{
				return Float.intBitsToFloat(sign);
			}
			// Subnormal: value = mantissa * 2^-24
			float value = mantissa / 16777216f;
			return sign != 0 ? -value : value;
		}
		return Float.intBitsToFloat(sign | ((exponent - 15 + 127) << 23) | (mantissa << 13));
	}
}
