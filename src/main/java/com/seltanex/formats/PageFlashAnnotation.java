package com.seltanex.formats;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import org.mongodb.morphia.annotations.Embedded;

/**
 * The binary layout written by this class is part of the stored file format;
 * changing it breaks backwards compatibility with existing files.
 *  */
@Embedded
public final class PageFlashAnnotation extends Annotation
{
	public static final int TYPE = 1;
	public static final int ON_FIRST = 0;
	public static final int OFF_FIRST = 1;
	
	public int order;
	public int on_time;
	public int off_time;
	
	/**
	 * One buffer shared by every instance; the lock on it in write() keeps concurrent writers from
	 * overwriting each other's bytes.
	 */
	private static final byte [] data = new byte[6];
	
	public PageFlashAnnotation()
	{
		super(TYPE);
	}
	
	public PageFlashAnnotation(int order, int on, int off)
	{
		super(TYPE);
		this.order = order;
		this.on_time = on;
		this.off_time = off;
	}
	
	public PageFlashAnnotation(DataInput in) throws IOException
	{
		super(TYPE);
		// Skips the 2-byte payload length. The type byte is assumed to have been consumed already
		// by whoever chose this class.
		in.readUnsignedShort(); //length, not used for this annotation, but just to skip a spot...
		// times are stored in units of 10
		this.order = in.readUnsignedByte();
		// Times are stored in tens, so a stored byte of 25 means 250, and values up to 2550 fit.
		this.on_time = in.readUnsignedByte() * 10;
		this.off_time = in.readUnsignedByte() * 10;		
	}
	
	public void write(DataOutput out) throws IOException
	{
		synchronized(data)
		{
			// type byte, 2-byte payload length (3), then the payload
			data[0] = TYPE;
			data[1] = 0;
			data[2] = 3;
			data[3] = (byte)order;
			// Integer division drops the remainder, so 255 is written as 25 and reads back as 250.
			// Values over 2550 wrap within the byte.
			data[4] = (byte)(on_time / 10);
			data[5] = (byte)(off_time / 10);
		
			out.write(data);
		}
	}
	
	public Annotation copy()
	{
		return new PageFlashAnnotation(order, on_time, off_time);
	}

	@Override
	public void activate() {
	}

	@Override
	public void deactivate() {
	}
	
	@Override
	public boolean equals(Object o) {
		if (!(o instanceof PageFlashAnnotation)) {
			return false;
		}

		PageFlashAnnotation a = (PageFlashAnnotation)o;
		
		return this.order == a.order && this.on_time == a.on_time && this.off_time == a.off_time ;
	}

    @Override
    public int hashCode() {
        // Only type and on_time reach the low bits fully, since order and off_time are shifted
        // right and small values of them vanish.
        return type ^ (order >> 8) ^ on_time ^ (off_time >> 16);
    }

}
