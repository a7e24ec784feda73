package com.seltanex.protocols.info.utils;

import com.seltanex.test.utils.ByteUtil;
import com.seltanex.test.utils.HalfFloat;
import com.seltanex.test.utils.NumberUtil;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class GISUtil
{
	private GISUtil() { } // prevent instances of this class
	
	public static final List<String> NO_HEADING_VALUES = Arrays.asList( "No Heading", "N/A", "" );
	
	public static final short NO_HEADING = -1;
	
	public static final int NO_FIX = -1;
	
	public static final short MIN_COMPASS_HEADING = 1;
	public static final short MAX_COMPASS_HEADING = 360;
	
	public static final double MIN_LATITUDE  = -90.0d;
	public static final double MAX_LATITUDE  = 90.0d;
	public static final double MIN_LONGITUDE = -180.0d;
	public static final double MAX_LONGITUDE = 180.0d;
	
	public static final float MIN_UNCERTAINTY = 0.0f;
	public static final float MAX_UNCERTAINTY = 100000.0f;
	public static final float UNCERTAINTY_THRESHOLD = 50000.0f;
	
	public static final String GPS_LOCATION_FORMAT = "%.6f,%.6f,%d,%d,%d";
	public static final Pattern GPS_LOCATION_PATTERN = Pattern.compile( "^([+-]?\\d{1,2}\\.\\d+),(\\s*[+-]?\\d{1,3}\\.\\d+),(\\s*\\d+(?:\\.\\d+)?),(\\s*\\d+),(\\s*\\d{0,1})$" );
	
	private static final int LATITUDE     = 0;
	private static final int LONGITUDE    = 1;
	private static final int UNCERTAINTY  = 2;
	private static final int TIMESTAMP    = 3;
	private static final int LOCK_QUALITY = 4;
	
	public static int toMicroDegree( double degree )
	{
        // Truncates toward zero rather than rounding, so 12.3456789 degrees becomes 12345678
        // microdegrees. Values beyond about 2147 degrees overflow int.
        return (int) ( degree * 1000000 );
	}
	
	public static double toDegree( int microdegree )
	{
		return microdegree / 1E6;
	}
	
	public static short toUncertaintyHalfFloat( float uncertainty )
	{
        // -> turn meters into kilometers
        float fixedUncertainty = uncertainty / 1000;
        // Storing kilometers keeps typical uncertainties small enough for half-float precision;
        // 1500 m is stored as 1.5.
        return HalfFloat.fromFloat( fixedUncertainty );
	}
	
	/**
	 * 
	 * Converts a half-float uncertainty, as produced by {@link #toUncertaintyHalfFloat(float)},
	 * back to a floating point uncertainty by multiplying it by 1000
	 * 
	 * @param uncertainty uncertainty in half-float format
	 * @return uncertainty scaled back by 1000
	 */
	public static float toUncertaintyKm( short uncertainty )
	{
		// the half-float holds the value divided by 1000
        // -> undo that division
		float halfFloatUncertainty = HalfFloat.toFloat( uncertainty );
        return halfFloatUncertainty * 1000;
	}
	
	public static short toDeciDegree( int degree )
	{
		int deciDegree = degree * 10;
        return NumberUtil.castToShort( deciDegree );
	}
	
	public static short toCompassReading( String value )
	{
		// value should represent degrees (180)
		// -> raw value is in decidegrees (1800)
		
		// value empty
		// OR no heading text 
		if ( NO_HEADING_VALUES.contains( value ) )
		{
			return NO_HEADING;
		}
		
		// The result is multiplied by ten, so a heading of 180 becomes 1800 decidegrees.
		short val = NumberUtil.tryGetShort( value );
		return toDeciDegree( val );
	}
	
	public static int getDegree( short decidegree )
	{
		// Integer division truncates toward zero, so 1805 decidegrees gives 180 and -15 gives -1.
		return decidegree / 10;
	}
	
	public static int getLockQuality( byte[] bytes )
	{
		// Lock quality is derived from the latitude alone: -1 when it could not be read, 0 when it
		// equals NO_FIX, 1 otherwise.
		Number[] coords = getRawLocationData( bytes );
		
		// Zero defaults from these getters mean "absent", which cannot be told apart from a real
		// coordinate at 0.
		if ( coords.length  < 1 || coords[LATITUDE] == null )
		{
			return -1;
		}
		else if ( coords[LATITUDE].intValue() == GISUtil.NO_FIX )
		{
			return 0;
		}
		return 1;
	}
	
	public static double getLatitude( Number[] coords )
	{
		if ( coords.length  < 1 || coords[LATITUDE] == null )
		{
			return 0;
		}
		return coords[LATITUDE].doubleValue();
	}
	
	public static double getLongitude( Number[] coords )
	{
		if ( coords.length  < 2 || coords[LONGITUDE] == null )
		{
			return 0;
		}
		return coords[LONGITUDE].doubleValue();
	}
	
	public static int getUncertainty( Number[] coords )
	{
		if ( coords.length  < 3 || coords[UNCERTAINTY] == null )
		{
			return 0;
		}
		return coords[UNCERTAINTY].intValue();
	}
	
	public static long getTimestamp( Number[] coords )
	{
		if ( coords.length  < 4 || coords[TIMESTAMP] == null )
		{
			return 0;
		}
		return coords[TIMESTAMP].longValue();
	}
	
	public static int getLockQuality( Number[] coords )
	{
		// -1 signals an absent lock quality, matching the byte-based overload.
		if ( coords.length  < 5 || coords[LOCK_QUALITY] == null )
		{
			return -1;
		}
		return coords[LOCK_QUALITY].intValue();
	}
	
	public static String toLocationString( byte[] bytes )
	{
		Number[] coords = ByteUtil.getNumbers( bytes, Integer.class, Integer.class, Short.class );
		return toLocationString( coords );
	}
	
	/**
	 * Converts from passed coordinates to their location string formatted value
	 * The values of the numbers during conversion depend on the type of the uncertainty
	 * <p>
	 * Short uncertainty --> (microlat, microlon, half-float uncertainty)
	 * any other type --> (latitude, longitude, uncertainty)
	 */
	public static String toLocationString( Number[] coords )
	{
		if ( coords.length < 3 )
		{
			return "";
		}
		
		// A Short uncertainty marks the array as raw wire values (microdegrees plus half-float);
		// any other type is read as degrees and meters. This throws if the uncertainty slot is
		// null.
		boolean isRaw = coords[UNCERTAINTY].getClass().equals( Short.class );
		return toLocationString( coords, isRaw );
	}
	
	public static String toLocationString( Number[] coords, boolean isRaw )
	{
		if ( coords.length  < 3 )
		{
			return "";
		}
		
		if ( isRaw )
		{
			// Integer and short narrowing is applied here, so raw values must already fit those
			// types.
			return toLocationString( coords[LATITUDE].intValue(), coords[LONGITUDE].intValue(), coords[UNCERTAINTY].shortValue() );
		}
		
		return toLocationString( 
				coords[LATITUDE].doubleValue(),
				coords[LONGITUDE].doubleValue(),
				coords[UNCERTAINTY].floatValue()
				);
		
	}
	
	// microdegree coordinates
	// half-float uncertainty
	public static String toLocationString( int microLat, int microLon, short uncertainty )
	{
		double lat = toDegree( microLat );
		double lon = toDegree( microLon );
		float unc = toUncertaintyKm( uncertainty );
		
		return toLocationString( lat, lon, unc );
	}
	
	public static String toLocationString( double lat, double lon, Float uncertainty )
	{
		int microLat = toMicroDegree( lat );
		// Lock quality 0 only when the latitude is exactly one microdegree below zero, the value
		// getLocationBytes writes for an unreliable fix.
		int lockQuality = microLat == GISUtil.NO_FIX ? 0 : 1;
		
		return String.format( Locale.ROOT, GPS_LOCATION_FORMAT, 
				lat,
				lon,
				uncertainty.intValue(),
				System.currentTimeMillis(),
				lockQuality
				);
	}
	
	
	/**
	 * Uses a matcher to break down the {@code location} object into a number array.
	 * Regardless of source, the order of the numbers in the array is the following:
	 * <p>
	 * (Lat, Lon, Uncertainty, Timestamp, LockQuality)
	 * 
	 * @param location the gps location string
	 * @return array of coordinates
	 */
	public static Number[] fromLocationString( String location )
	{
		// On a non-matching string all five slots stay null, so callers taking doubleValue on them
		// will throw; getLocationBytes checks the latitude slot for this.
		Number[] coords = new Number[5];
		Matcher gps = GPS_LOCATION_PATTERN.matcher( location );
		
		if ( gps.matches() )
		{
			coords[LATITUDE]     = Double.parseDouble( gps.group( 1 ) );
			coords[LONGITUDE]    = Double.parseDouble( gps.group( 2 ) );
			// Uncertainty may carry a fractional part; it is truncated to whole meters.
			coords[UNCERTAINTY]  = (int) Double.parseDouble( gps.group( 3 ) );
			coords[TIMESTAMP]    = Long.parseLong(     gps.group( 4 ).trim() );
			// The pattern allows an empty lock quality group, which makes Integer.parseInt throw.
			coords[LOCK_QUALITY] = Integer.parseInt(   gps.group( 5 ).trim() );
		}
		
		return coords;
	}
	
	public static byte[] getLocationBytes( String location )
	{
		Number[] coords = fromLocationString( location );

		if ( coords.length < 3 || coords[LATITUDE] == null )
		{
			return new byte[0];
		}
		else 
		{
			return getLocationBytes( coords );
		}
	}
	
	public static byte[] getLocationBytes( Number[] coords )
	{
		if ( coords.length < 3 )
		{
			return new byte[0];
		}
		else 
		{
			return getLocationBytes( 
					coords[LATITUDE].doubleValue(), 
					coords[LONGITUDE].doubleValue(), 
					coords[UNCERTAINTY].floatValue()
					);
		}
	}
	
	public static byte[] getLocationBytes( double lat, double lon, float uncertainty )
	{
        int microLat = -1;
        int microLon = -1;
        // Above the threshold the fix is treated as unreliable and both coordinates are written as
        // -1 microdegrees, the NO_FIX marker.
        if ( uncertainty <= UNCERTAINTY_THRESHOLD )
        {
			microLat = GISUtil.toMicroDegree( lat );
	        microLon = GISUtil.toMicroDegree( lon );
        }
        short unc = GISUtil.toUncertaintyHalfFloat( uncertainty );

		// The layout is int, int, short, matching getRawLocationData.
		return ByteUtil.getBytes( microLat, microLon, unc );
	}
	
	public static byte[] getRawLocationBytes( Number[] coords )
	{
		if ( coords.length < 3 )
		{
			return new byte[0];
		}
		else 
		{
			boolean isRaw = coords[2].getClass().equals( Short.class );
			
	        int microLat = isRaw ? coords[0].intValue()
	        		: GISUtil.toMicroDegree( coords[0].doubleValue() );
	        
	        int microLon = isRaw ? coords[1].intValue()
	        		: GISUtil.toMicroDegree( coords[1].doubleValue() );
	        
	        short unc = isRaw ? coords[2].shortValue()
	        		: GISUtil.toUncertaintyHalfFloat( coords[2].floatValue() );

			return ByteUtil.getBytes( microLat, microLon, unc );
		}
	}
	
	/**
	 * Reads the raw location (microlat, microlon, half-float uncertainty) from the passed bytes
	 */
	public static Number[] getRawLocationData( byte[] bytes )
	{
		return ByteUtil.getNumbers( bytes, Integer.class, Integer.class, Short.class );
	}
	
	
	public static Number[] randomCoordinate()
	{
		Number[] coord = new Number[3];
		
		coord[LATITUDE] =    NumberUtil.getRandomValue( Double.class, MIN_LATITUDE, MAX_LATITUDE );
		coord[LONGITUDE] =   NumberUtil.getRandomValue( Double.class, MIN_LONGITUDE, MAX_LONGITUDE );
		coord[UNCERTAINTY] = NumberUtil.getRandomValue( Float.class, MIN_UNCERTAINTY, MAX_UNCERTAINTY );
		
		// keep the uncertainty to three decimals of precision
		coord[UNCERTAINTY] = NumberUtil.roundFloat( (Float) coord[UNCERTAINTY], 3 );
		
		return coord;
	}
	
	public static Set<Number[]> randomCoordinateSet( int count )
	{
		Set<Number[]> coords = new HashSet<>( count );
		
		for ( int i = 0; i < count; i++ )
		{
			Number[] coordinate = randomCoordinate();
			
			// Arrays use identity equality, so this check never rejects a new array; the set
			// always ends up with count entries.
			if ( !coords.contains( coordinate ) )
			{
				coords.add( coordinate );
			}
		}
		
		return coords;
	}
	
	
}
