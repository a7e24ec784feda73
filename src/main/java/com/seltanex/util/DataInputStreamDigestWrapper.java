/*
 * Reads typed values through a DataInputStream while feeding a MessageDigest, so a digest of the
 * data is computed as it is parsed. Each read method asks the stream for the value, re-encodes it
 * into big-endian bytes and passes those bytes to the digest. The bytes go into small scratch
 * arrays that every call reuses. setDataInputStream must be called before the first read, and
 * swapping the stream keeps one digest running across several streams.
 */
package com.seltanex.util;

import java.io.DataInput;
import java.io.DataInputStream;
import java.io.IOException;
import java.security.MessageDigest;

/**
	Wraps a DataInputStream and a MessageDigester so that reading through the wrapper reads from
	the DataInputStream and generates a message digest of the data being read.
	
	This is fragile and depends on the content of bytes being read and the order of reading. If you
	access the DataInputStream directly while it is wrapped, the data you read will not be fed to
	the message digester.
*/
public class DataInputStreamDigestWrapper
implements	DataInput
{
	private MessageDigest md;
	private DataInputStream ds;
	
	/**
	 * Scratch buffers sized for 1-, 2-, 4- and 8-byte values avoid an allocation on every read.
	 */
	private byte[] byte1;
	private byte[] byte2;
	private byte[] byte4;
	private byte[] byte8;
	
	public DataInputStreamDigestWrapper(MessageDigest digest)
	{
		md = digest;
		
		byte1 = new byte[1];
		byte2 = new byte[2];
		byte4 = new byte[4];
		byte8 = new byte[8];
	}
	
	public void setDataInputStream(DataInputStream stream)
	{
		ds = stream;
	}
	
	public boolean readBoolean()
	throws	IOException
	{
		boolean data = ds.readBoolean();
		// The digest sees 1 or 0, the decoded value, not the raw byte; a raw byte of 5 reads as
		// true and is digested as 1.
		byte1[0] = (byte)(data?1:0);
		md.update(byte1);
		return data;
	}

	public byte readByte()
	throws	IOException
	{
		byte data = ds.readByte();
		md.update(data);
		return data;
	}

	public char readChar()
	throws	IOException
	{
		char data = ds.readChar();
		// Big-endian order matches what DataInputStream read, so the digested bytes equal the
		// stream's bytes.
		byte2[0] = (byte)(data >> 8 & 0xff);
		byte2[1] = (byte)(data >> 0 & 0xff);
		md.update(byte2);
		return data;
	}

	public double readDouble()
	throws	IOException
	{
		double data = ds.readDouble();
		// Raw bits keep NaN payloads intact, so the eight bytes fed to the digest match those
		// read.
		long longData = Double.doubleToRawLongBits(data);
		
		byte8[0] = (byte)(longData >> 56 & 0xff);
		byte8[1] = (byte)(longData >> 48 & 0xff);
		byte8[2] = (byte)(longData >> 40 & 0xff);
		byte8[3] = (byte)(longData >> 32 & 0xff);
		byte8[4] = (byte)(longData >> 24 & 0xff);
		byte8[5] = (byte)(longData >> 16 & 0xff);
		byte8[6] = (byte)(longData >>  8 & 0xff);
		byte8[7] = (byte)(longData >>  0 & 0xff);
		md.update(byte8);
		
		return data;	
	}

	public float readFloat()
	throws	IOException
	{
		float data = ds.readFloat();
		int intData = Float.floatToRawIntBits(data);
		
		byte4[0] = (byte)(intData >> 24 & 0xff);
		byte4[1] = (byte)(intData >> 16 & 0xff);
		byte4[2] = (byte)(intData >>  8 & 0xff);
		byte4[3] = (byte)(intData >>  0 & 0xff);
		md.update(byte4);
		
		return data;	
	}

	public void readFully(byte[] b)
	throws	IOException
	{
		ds.readFully(b);
		md.update(b);
	}

	public void readFully(byte[] b, int off, int len)
	throws	IOException
	{
		ds.readFully(b, off, len);
		md.update(b, off, len);
	}

	public int readInt()
	throws	IOException
	{
		int data = ds.readInt();
		// For example, 0x01020304 is digested as the bytes 01 02 03 04.
		byte4[0] = (byte)(data >> 24 & 0xff);
		byte4[1] = (byte)(data >> 16 & 0xff);
		byte4[2] = (byte)(data >>  8 & 0xff);
		byte4[3] = (byte)(data >>  0 & 0xff);
		md.update(byte4);
		return data;
	}

	public String readLine()
	throws	IOException
	{
		String data = ds.readLine();
		// The digest gets the decoded line in the platform default charset, without its line
		// terminator. At end of stream (null) nothing is added.
		if (data != null) md.update(data.getBytes());
		return data;
	}

	public long readLong()
	throws	IOException
	{
		long data = ds.readLong();

		byte8[0] = (byte)(data >> 56 & 0xff);
		byte8[1] = (byte)(data >> 48 & 0xff);
		byte8[2] = (byte)(data >> 40 & 0xff);
		byte8[3] = (byte)(data >> 32 & 0xff);
		byte8[4] = (byte)(data >> 24 & 0xff);
		byte8[5] = (byte)(data >> 16 & 0xff);
		byte8[6] = (byte)(data >>  8 & 0xff);
		byte8[7] = (byte)(data >>  0 & 0xff);
		md.update(byte8);

		return data;
	}

	public short readShort()
	throws	IOException
	{
		short data = ds.readShort();
		byte2[0] = (byte)(data >> 8 & 0xff);
		byte2[1] = (byte)(data >> 0 & 0xff);
		md.update(byte2);
		return data;
	}

	public int readUnsignedByte()
	throws	IOException
	{
		int data = ds.readUnsignedByte();
		byte1[0] = (byte)(data >> 0 & 0xff);
		md.update(byte1);
		return data;
	}

	public int readUnsignedShort()
	throws	IOException
	{
		int data = ds.readUnsignedShort();
		byte2[0] = (byte)(data >> 8 & 0xff);
		byte2[1] = (byte)(data >> 0 & 0xff);
		md.update(byte2);
		return data;
	}

	public String readUTF()
	throws	IOException
	{
		String data = ds.readUTF();
		// The two-byte length prefix is not digested. The string is re-encoded in the platform
		// default charset rather than the modified UTF-8 that was read.
		md.update(data.getBytes());
		return data;
	}

	public int skipBytes(int n)
	throws	IOException
	{
		// Skipped bytes are not added to the digest.
		return ds.skipBytes(n);
	}
}
