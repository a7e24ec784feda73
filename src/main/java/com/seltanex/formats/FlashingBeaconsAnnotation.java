/*
 * Annotation of type 0 carrying one pattern byte. While the "Flashing Beacons Control" setting is
 * auto, its activate and deactivate turn the "Flashing Beacons" setting on and off. Its wire form
 * matches Annotation's: type byte, a 16-bit length of 1, then the pattern. Annotation.read
 * consumes the type byte before the stream constructor runs.
 */
package com.seltanex.formats;

import com.seltanex.info.InformationDaemon;
import com.seltanex.info.Log;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import org.mongodb.morphia.annotations.Embedded;

@Embedded
public final class FlashingBeaconsAnnotation extends Annotation
{
	public static final int TYPE = 0;

	/**
	 * One scratch buffer shared by every instance; write synchronizes on it so concurrent writes
	 * cannot mix their bytes.
	 */
	private static final byte data[] = new byte[ 4];

	private final int pattern;
	
	// Pattern values.
	public static final int PATTERN_DEFAULT = 0;
	
	private static final String LOG_ID = "FlashingBeaconsAnnotation";
	
	// Default constructor for Morphia.
	public FlashingBeaconsAnnotation() 
	{ 
		super( TYPE);
		pattern = PATTERN_DEFAULT;
	}

	public FlashingBeaconsAnnotation( int pattern)
	{
		super( TYPE);
		this.pattern = pattern;
	}

	public FlashingBeaconsAnnotation( DataInput in) throws IOException
	{ 
		super( TYPE);
		// Skips the 16-bit length, which write always sets to 1, then reads the pattern as an
		// unsigned value from 0 to 255.
		in.readUnsignedShort();		
		this.pattern = in.readUnsignedByte();
	}

	public void write( DataOutput out) throws IOException
	{
		synchronized ( data) {
			data[ 0] = (byte)TYPE;
			data[ 1] = 0; // 16 bit attribute length.
			data[ 2] = 1;
			// The cast keeps only the low 8 bits, so pattern 300 is written as 44.
			data[ 3] = (byte)pattern;
			
			out.write( data);
		}
	}
	
	public Annotation copy()
	{
		return new FlashingBeaconsAnnotation( pattern);
	}
	
	public void activate()
	{
		try {
			// "auto".equals tolerates a null setting. Any exception, including one from the
			// setter, is logged and not rethrown, so activation never fails its caller.
			if ( "auto".equals( InformationDaemon.getConfiguration( "Flashing Beacons Control"))) {
				InformationDaemon.setConfiguration( "Flashing Beacons", "on");
			}
		} catch ( Exception ex) {
			Log.error( LOG_ID, ex);
		}
	}
	
	public void deactivate()
	{
		try {
			if ( "auto".equals( InformationDaemon.getConfiguration( "Flashing Beacons Control"))) {
				InformationDaemon.setConfiguration( "Flashing Beacons", "off");
			}
		} catch ( Exception ex) {
			Log.error( LOG_ID, ex);
		}
	}
	
	/**
	 * Only pattern is compared, since type is always 0 here.
	 */
	public boolean equals( Object o)
	{
		if ( !( o instanceof FlashingBeaconsAnnotation)) 
			return false;
		FlashingBeaconsAnnotation a = (FlashingBeaconsAnnotation)o;
		return pattern == a.pattern;
	}
	
	public int hashCode()
	{
		// Shift binds tighter than XOR and type is 0, so pattern 2 hashes to 512.
		return type ^ pattern << 8;
	}
}
