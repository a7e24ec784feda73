/*
 * Reads and writes a checksummed archive of message sequences. The archive has a 22-byte header (a
 * 17-byte ID, a format byte of 0, and a big-endian message count), then each sequence's bytes,
 * then a 2-byte CRC. Both directions route bytes through an inner filter class that feeds the
 * single shared crc object, so the checksum covers the header and every sequence byte. The CRC
 * bytes themselves bypass the filter.
 */
package com.seltanex.formats;

import com.seltanex.display.SolartechCRC;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StreamCorruptedException;
import java.util.Vector;

public class MessageBundle {

    /**
     * All 17 bytes are copied into the header, and the reader checks every one of them.
     */
    private static final byte[] ID_BYTES = {'S','o','l','a','r','T','e','c','h',' ','A','r','c','h','i','v','e'};

	Vector<Sequence> messages;
	/**
	 * Shared by both filter classes, so it accumulates over everything read or written through
	 * them.
	 */
	private SolartechCRC crc = new SolartechCRC();
	private CrcInputFilter in;
	
	public MessageBundle()
	{
		messages = new Vector<Sequence>();
	}

	public void addSequence(Sequence seq)
	{
		messages.add(seq);
	}

	public void write(OutputStream outputStream, int formatVersion) throws IOException
	{
		CrcOutputFilter out = new CrcOutputFilter( outputStream );
		// 17 bytes of ID bytes
		// 1 byte version number
		// 4 byte message count field
		
		byte[] b = new byte[22];
		
		for ( int i = 0; i < 17; i++ )
			b[i] = ID_BYTES[i];
		// The format byte is always written as 0, and the reader rejects any other value.
		// formatVersion is passed only to each sequence.
		b[17] = 0;
		
		int count = messages.size();
		
		// Message count field
		b[18] = (byte) ((count >> 24)&0xff);
		b[19] = (byte) ((count >> 16)&0xff);
		b[20] = (byte) ((count >> 8)&0xff);
		b[21] = (byte) ((count >> 0)&0xff);
		
		out.write(b);
		
		DataOutputStream dos = new DataOutputStream( out );
		
		for ( int i = 0; i < count; i++ )
			messages.get( i ).write( dos, formatVersion );

		// At this point the digest covers the 22 header bytes plus everything the sequences wrote
		// through out.
		int c = crc.digest();
		
		// CRC field
		b = new byte[2];
		b[0] = (byte) (c&0xff);
		b[1] = (byte) ((c >> 8)&0xff);
		// This goes to the raw stream so the CRC bytes are not added to the checksum. It is stored
		// low byte first, so 0x1234 becomes 34 12.
		outputStream.write(b);
	}

	public MessageBundle(InputStream inputStream) throws IOException
	{
		this.in = new CrcInputFilter(inputStream);
		byte[] b = new byte[22];
		readFully(in, b);
		for ( int i = 0; i < ID_BYTES.length; i++ )
		{
			if (b[i] != ID_BYTES[i])
				throw new IOException("Invalid header ID");
		}
		if (b[17]!= 0)
			throw new IOException("Invalid bundling format version");
		
		int count = ((b[18]&0xff) << 24) | 
					((b[19]&0xff) << 16) | 
					((b[20]&0xff) << 8) | 
					((b[21]&0xff) << 0);
		
		// A count with the top bit set, such as 80 00 00 00, decodes as negative and is rejected
		// here.
		if ( count < 0 )
			throw new IOException("Invalid message count");
		
		messages = new Vector<Sequence>();
		
		DataInputStream dis = new DataInputStream( in );
		
		byte[] blockType = new byte[1];
		
		// Read each message.
		for ( int i = 0; i < count; i++ )
		{
			// Read block ID byte
			dis.read( blockType );
			// Each message is preceded by one block type byte. That byte is consumed through the
			// filter, so it still counts toward the CRC.
			messages.add( new NestedSequence(dis) );
		}
		
		// The CRC covers what came before it, so it is taken before the stored CRC is read.
		int c = crc.digest();
		b = new byte[2];
		readFully(in, b);
		
		// This mirrors the little-endian order used in write.
		int pc = ((b[0]&0xff) | ((b[1]&0xff) << 8));
		if ( pc != c )
			throw new StreamCorruptedException("CRC doesn't match.");
	}
	
	public Vector<Sequence> getMessages()
	{
		return messages;
	}
	
	private void readFully(InputStream in, byte[] buffer) throws IOException
	{
		int ret = 0;
		int len = buffer.length;
		int count = 0;
		while (ret != -1 && count < len)
		{
			// This loops because a single read may return fewer bytes than requested.
			ret = in.read( buffer, count, len - count );
			count += ret;
		}
		
		if ( ret == -1 )
			throw new EOFException("ConnectionPipe.readFully: End of file reached! (read returned -1)");
	}

	private class CrcInputFilter extends InputStream
	{
		InputStream in;
		
		public CrcInputFilter(InputStream in)
		{
			this.in = in;
		}

		public int read() throws IOException
		{
			int i = in.read();
			if (i != -1)
				crc.update( (byte) i );
			return i;
		}
		
		public int read(byte[] buffer) throws IOException
		{
			int i = in.read( buffer );
			if (i > 0)
				crc.update( buffer, 0, i );
			return i;
		}
		
		public int read(byte[] buffer, int offset, int length) throws IOException
		{
			int i = in.read( buffer, offset, length );
			if (i > 0)
				crc.update( buffer, offset, i );
			return i;
		}
	}
	
	private class CrcOutputFilter extends OutputStream
	{
		OutputStream out;
		
		public CrcOutputFilter( OutputStream out )
		{
			this.out = out;
		}
		
		public void write(int b) throws IOException
		{
			crc.update( (byte) b );
			out.write(b);
		}
		
		public void write(byte[] b) throws IOException
		{
			crc.update( b, 0, b.length );
			out.write(b);
		}
		
		public void write(byte[] b, int offset, int length) throws IOException
		{
			crc.update( b, offset, length );
			out.write(b,offset,length);
		}
	}
}
