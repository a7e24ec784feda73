package com.seltanex.protocols.info.utils;

public class TemperatureUtil
{
	
	private TemperatureUtil() { } // prevent instances of this class
	
	// hotest 56.7C --> ~134F
	public static final double HOTEST_TEMPERATURE = 134d;
	
	// coldest -66.1C --> ~-87F
	public static final double COLDEST_TEMPERATURE = -87d;
	
	public static final double TEMPERATURE_OFFSET = 60d;
	
	public static byte toByte( double temp )
	{
		// Shifting by 60 fits the -87..134 F range into a signed byte: 134 maps to 74 and -87 maps
		// to -147, which wraps around on byteValue.
		Double fixedTemp = temp - TEMPERATURE_OFFSET; // 60d
		return fixedTemp.byteValue();
	}
	
	public static double toTemperature( byte b )
	{
		return b + TEMPERATURE_OFFSET; // 60d
	}
	
}
