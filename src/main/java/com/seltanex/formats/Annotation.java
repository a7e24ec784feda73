/*
 * Represents a tagged annotation as a type byte plus an optional byte payload, written as the type
 * byte, an unsigned 16-bit length, then the payload. read dispatches on the type byte. Types 0 and
 * 1 go to subclass stream constructors that read their own length and body. Any other type is kept
 * as opaque bytes so a later write reproduces it.
 */
package com.seltanex.formats;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;

import org.mongodb.morphia.annotations.Embedded;

@Embedded
public class Annotation
{
	/**
	 * Shared zero-length array for empty annotation lists, so callers need not allocate one each
	 * time.
	 */
	public static final Annotation NULL_ARRAY[] = new Annotation[ 0];
	
	public int type;
	private byte data[];

	public Annotation()
	{
		// For morphia...
	}

	public Annotation( int type)
	{
		this.type = type;
		this.data = null;
	}

	public Annotation( int type, byte data[])
	{
		this.type = type;
		this.data = data;
	}

	public void write( DataOutput out) throws IOException
	{
		out.writeByte( type);

		// A null payload is written as length 0, and read turns length 0 back into null, so null
		// and an empty array come back the same.
		if ( data == null) {
			out.writeShort( 0);
		} else {
			out.writeShort( data.length);
			out.write( data);
		}
	}

	public void activate() { }
	public void deactivate() { }

	public Annotation copy()
	{
		return new Annotation( type, data);
	}

	public static Annotation read( DataInput in) throws IOException
	{
		int type = in.readUnsignedByte(); 
		
		switch ( type) {
			case FlashingBeaconsAnnotation.TYPE:
				return new FlashingBeaconsAnnotation( in);
			case 1:
				return new PageFlashAnnotation( in);
			default:
				int size = in.readUnsignedShort();
				byte data[] = null;
				if ( size > 0) {
					data = new byte[ size];
					in.readFully( data);
				}		
				return new Annotation( type, data);
		}
	}
	
	public boolean equals( Object obj)
	{
		if ( obj instanceof Annotation) {
			Annotation o = (Annotation)obj;
			// data == o.data covers both payloads being null; otherwise both must be non-null with
			// equal contents.
			return type == o.type &&
				( data == o.data || (data != null && o.data != null && Arrays.equals( data, o.data)));
			
		} else {
			return false;
		}
	}
	
	public int hashCode()
	{
		if ( data == null) {
			return type;
		}
		int code = type;
		for ( byte b: data) {
			// Example: type 2 with data {1} gives (2 ^ 512) ^ 0 ^ 1 = 515.
			code = ( code ^ ( code << 8)) ^ ( code >>> 8) ^ b;
		}
		
		return code;
	}
}
