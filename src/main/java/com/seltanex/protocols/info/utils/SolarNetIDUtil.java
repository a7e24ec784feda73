package com.seltanex.protocols.info.utils;

public class SolarNetIDUtil
{
	
	private SolarNetIDUtil() { } // prevent instances of this class
	
	public static String formatSolarNetID( String str )
	{
		// Longer IDs are rejected; shorter ones are left-padded with zeros, so "a1" becomes
		// "0000A1".
		if ( str.length() > 6 )
		{
			throw new RuntimeException( "Invalid SolarNetID length" );
		}
		return String.format( "%1$6s", str ).replace( ' ', '0' ).toUpperCase();
	}
	
	public static byte[] getBytes( String solarNetID )
	{
		// zero pad until the length of the id is 6
		while ( solarNetID.length() != 6 )
		{
			solarNetID += '0';
		}
		
		byte[] bytes = new byte[solarNetID.length()];
		
		for ( int i = 0; i < solarNetID.length(); i++ )
		{
			
			// hex parse
			bytes[i] = Byte.parseByte( solarNetID.substring( i, i + 1 ), 16 );
		}
		
		return bytes;
	}

}
