/*
 * Encodes voltages as centivolt shorts and maps power-source text to an int code and back: -1 for
 * battery, -2 for solar, and for AC line the voltage written in the parentheses.
 * getPowerSourceString inverts getPowerSource for the two flags and for AC voltages up to
 * MAX_VOLTAGE.
 */
package com.seltanex.protocols.info.utils;

import com.seltanex.test.utils.NumberUtil;

import java.text.DecimalFormat;

public final class VoltageUtil
{
	
	private VoltageUtil() { } // prevent instances of this class
	
	public static final String BATTERY_SOURCE = "battery";
	public static final String SOLAR_SOURCE   = "solar";
	public static final String AC_LINE_SOURCE = "acLine";
	public static final String AC_LINE_FORMAT = AC_LINE_SOURCE + " (%dV)";
	
	public static final byte BATTERY_FLAG  = -1;
	public static final byte SOLAR_FLAG    = -2;
	public static final byte MAX_AC_LINE_VALUE = -3;
	
	// min of 0 volt and max of 245 volts
	public static final double MIN_VOLTAGE = 0d;
	public static final byte   V_MIN       = NumberUtil.castToByte( MIN_VOLTAGE );
	public static final double MAX_VOLTAGE = 245d;
	public static final byte   V_MAX       = NumberUtil.castToByte( MAX_VOLTAGE );
	
	// turning doubles into a new decimal format with a max precision of two decimal points
	public static final DecimalFormat VOLTAGE_FORMAT = new DecimalFormat( "0.0#" );
	
	private static final char AC_LINE_START_CHAR = '(';
	private static final char AC_LINE_END_CHAR   = 'V';
	
	/**
	 * The cast truncates toward zero after scaling, so 12.5 V gives 1250, which toVolts turns back
	 * into 12.5.
	 */
	public static short toCentiVolts( double volts )
	{
		int centivolts = (int) (volts * 100);
		return NumberUtil.castToShort( centivolts );
	}
	
	public static double toVolts( short centivolts )
	{
		return (double) centivolts / 100d;
	}
	
	// method turns power source into appropriate voltage flag
	// 
	// examples
	// --- battery  --> -1
	// --- solar    --> -2
	// --- acLine (120V) --> 120
	public static int getPowerSource( String value )
	{
		// value must not be null: a null fails both equals checks and then reaches startsWith.
		if ( BATTERY_SOURCE.equals( value ) )
		{
			return BATTERY_FLAG;
		}
		else if ( SOLAR_SOURCE.equals( value ) )
		{
			return SOLAR_FLAG;
		}
		else if ( value.startsWith( AC_LINE_SOURCE ) )
		{
			// 'V' is found as the first capital V anywhere in the string, so "acLine (120V)" gives
			// indices 7 and 11 and the substring "120"; a string lacking either marker falls
			// through to 0.
			int startIndex = value.indexOf( AC_LINE_START_CHAR );
			int endIndex = value.indexOf( AC_LINE_END_CHAR );
			
			if ( startIndex >= 0 && endIndex >= 0 )
			{
				String acline = value.substring( startIndex + 1, endIndex ).trim();
				return NumberUtil.tryGetInteger( acline );
			}
		}
		
		return 0;
	}
	
	public static String getPowerSourceString( int value )
	{
		if ( value == BATTERY_FLAG )
		{
			return BATTERY_SOURCE;
		}
		else if ( value == SOLAR_FLAG )
		{
			return SOLAR_SOURCE;
		}
		else if ( value <= MAX_VOLTAGE )
		{
			// Every other value up to 245, including 0 and negatives other than the two flags, is
			// formatted as AC line, e.g. 120 gives "acLine (120V)"; larger values give an empty
			// string.
			return String.format( AC_LINE_FORMAT, value );
		}
		
		return "";
	}
	
}
