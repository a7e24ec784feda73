/*
 * Holds a bitmap that arrives either as packed pixel bits from a stream or as a grid of
 * PictureElement objects, and converts between the two. Bits read by the stream constructor stay
 * in serializedData and are decoded into pxData only when getPixelData first runs. write sends the
 * stored bytes back unchanged or repacks the grid with writeBits. For display, frameIterator
 * builds one DisplayFrame fitted to the target by centring, cropping or whole-number upscaling,
 * and caches it until dispose or invalidateDisplayCaches drops it.
 */
package com.seltanex.formats;

import com.seltanex.render.DisplayBuffer;
import com.seltanex.render.DisplayFontManager;
import com.seltanex.render.DisplayFrame;
import com.seltanex.render.GrayscalePictureElement;
import com.seltanex.render.MultiBuilder;
import com.seltanex.render.OperatingEnvironment;
import com.seltanex.render.PictureElement;
import com.seltanex.render.TrueColorPictureElement;
import com.seltanex.util.MessageBoardDisplayInfo;

import java.awt.image.BufferedImage;
import java.io.DataInput;
import java.io.DataOutput;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;

import javax.imageio.ImageIO;

import org.mongodb.morphia.annotations.Embedded;
import org.mongodb.morphia.annotations.Transient;

@Embedded
public final class Image extends MessageData
{
	/**
	 * bitMask[n] has the low n bits set for n from 0 to 8, letting readBits and writeBits take
	 * part of a byte.
	 */
	private static final int [] bitMask = { 0,1,3,7,15,31,63,127,255 };

	public int width;
	public int height; 
	public byte bitsPerPixel;
	public byte bitsPerColor;
	
	@Embedded
	public TextAreaBlock textAreas[];

	/**
	 * Packed pixel bits as read from a stream, least significant bit first within each byte, with
	 * no padding between rows; null for grid-built images.
	 */
	private byte serializedData[] = null;
	
	/**
	 * 24-bit colour kept in header bytes 6 to 8, low byte first.
	 */
	private int transparentRGB;

	/**
	 * Pixels indexed [row][column]; not persisted by Morphia, so they are rebuilt from
	 * serializedData on demand.
	 */
	@Transient
	private PictureElement pxData[][];
	
	@Transient
	FrameIterator frameIterator;

	public boolean equals( Object o)
	{
		if ( o == null) {
			return false;
		} else if ( this == o) {
			return true;
		} else if ( !( o instanceof Image)) {
			return false;
		}
		Image i = (Image)o;
		if ( width != i.width) return false;
		if ( height != i.height) return false;
		if ( bitsPerPixel != i.bitsPerPixel) return false;
		if ( bitsPerColor != i.bitsPerColor) return false;
		// Matching serialized bytes settle equality at once. Otherwise both images must already
		// hold decoded pixels, since this method does not call getPixelData, and each pixel is
		// compared with equals.
		if ( serializedData != null && i.serializedData != null && Arrays.equals( serializedData, i.serializedData)) {
			return true;
		} else if ( pxData == null) {
			return false;
		} else if ( i.pxData == null) {
			return false;
		} else {
			for ( int j = 0; j < height; j++) {
				for ( int k = 0; k < width; k++) {
					if ( !pxData[ j][ k].equals( i.pxData[ j][ k])) {
						return false;
					}
				}
			}
			return true;
		}
	}

	public int hashCode()
	{
		int code = 0;
		PictureElement p[][] = getPixelData();
		for ( PictureElement r[]: p) {
			for ( PictureElement e: r) {
				// Unlike equals, this decodes pixels first. Example: intensities 5 then 3 give 5,
				// then 10 ^ 2 ^ 3 = 11.
				code = ( code << 1) ^ (code >>> 1) ^ e.intensity();
			}
		}
		return code;
	}
	
	public Image()
	{
		// For Morphia
	}
	
	public Image( DataInput in) throws IOException
	{
		// Header layout: bits per pixel, bits per colour, width and height as big-endian 16-bit
		// values, then the 3-byte transparent colour.
		byte header[] = new byte[ 9];
		in.readFully( header);
		
		this.bitsPerPixel = header[ 0];
		this.bitsPerColor = header[ 1];
		this.width = ((header[2] & 0xFF) << 8) | (header[3] & 0xFF);
		this.height = ((header[4] & 0xFF) << 8) | (header[5] & 0xFF);
		transparentRGB = (header[6] & 0xFF) | ((header[7] & 0xFF) << 8) | ((header[8] & 0xFF) << 16);
		
		if ( bitsPerPixel < 0) {
			throw new IOException( "Invalid image bits per pixel: " + bitsPerPixel);
		}
		// Rounds total bits up to whole bytes in long arithmetic so large dimensions cannot
		// overflow int; for example, 10x3 at 1 bit per pixel needs (30 + 7) / 8 = 4 bytes.
		long byteCountLong = ( (long)width * height * bitsPerPixel + 7) / 8;
		if ( byteCountLong > Integer.MAX_VALUE - 8) {
			throw new IOException( "Image data too large: " + width + "x" + height + "x" + bitsPerPixel);
		}
		int byteCount = (int)byteCountLong;
		
		final byte[] byteStream = serializedData = readBytes( in, byteCount);

		// The count is one unsigned byte, so 0 to 255 text areas follow, each reading itself from
		// the stream.
		int textAreaCount = in.readUnsignedByte();
		if ( textAreaCount > 0) {
			System.out.println( "Image: textAreaCount == " + textAreaCount);
		}
		this.textAreas = new TextAreaBlock[ textAreaCount];
		for ( int i = 0; i < textAreaCount; i++) {
			this.textAreas[ i] = new TextAreaBlock( in);
		}
	}
	
	/**
	 * Starts with at most 64 KiB and doubles, capped at count, so memory grows only as data
	 * actually arrives. Example: count 200000 reads 65536, then grows to 131072, then to 200000.
	 * It returns exactly count bytes, and an empty array for 0.
	 */
	private static byte[] readBytes( DataInput in, int count) throws IOException
	{
		byte buffer[] = new byte[ Math.min( count, 65536)];
		int filled = 0;
		while ( filled < count) {
			if ( filled == buffer.length) {
				buffer = Arrays.copyOf( buffer, (int)Math.min( (long)count, (long)buffer.length * 2));
			}
			in.readFully( buffer, filled, buffer.length - filled);
			filled = buffer.length;
		}
		return buffer;
	}
	
	public Image( PictureElement pxData[][], int bitsPerPixel, int bitsPerColor, TextAreaBlock textAreas[])
	{
		// Width comes from the first row, so every row is expected to have that length; an empty
		// grid gives 0x0 and only prints a warning.
		this.height = pxData.length;
		if ( height > 0) {
			this.width = pxData[ 0].length;
		} else {
			this.width = 0;
		}
		
		if ( height == 0 || width == 0) {
			System.out.println( "Error! image contains no data!");
		}
		
		// Grid-built images all get this fixed transparent colour, which the blank-image
		// constructor also uses.
		transparentRGB = 0xFEA097;
		
		this.pxData = pxData;
		this.bitsPerPixel = (byte)bitsPerPixel;
		this.bitsPerColor = (byte)bitsPerColor;
		this.textAreas = textAreas;	
	}
	
	/**
	 * Copies references, not contents: the new image shares serializedData, pxData and textAreas
	 * with i, so pixel changes show in both, but frame caches are not shared.
	 */
	public Image( Image i)
	{
		this.height = i.height;
		this.width = i.width;
		this.transparentRGB = i.transparentRGB;
		this.serializedData = i.serializedData;
		this.pxData = i.pxData;
		this.bitsPerPixel = i.bitsPerPixel;
		this.bitsPerColor = i.bitsPerColor;
		this.textAreas = i.textAreas;
	}

	public Image( int width, int height, int bitsPerPixel, int bitsPerColor)
	{
		this.width = width;
		this.height = height;
		this.pxData = new PictureElement[ height][ width];
		PictureElement.clear( pxData, width, height);
		
		
		transparentRGB = 0xFEA097;
		this.bitsPerPixel = (byte)bitsPerPixel;
		this.bitsPerColor = (byte)bitsPerColor;
		this.textAreas = new TextAreaBlock[ 0];
	}

	public int getWidth()
	{
		return this.width;
	}

	public int getHeight()
	{
		return this.height;
	}

	/**
	 * Decodes serializedData once and caches the grid, so later calls return the same array; bits
	 * run on across rows without padding.
	 */
	public PictureElement[][] getPixelData()
	{
		if ( pxData != null) {
			return pxData;
		}
		pxData = new PictureElement[ height][];
		int bitLocation = 0;
		
		if ( this.bitsPerPixel == 1) {
			for ( int y = 0; y < height; y++) {
				pxData[ y] = new PictureElement[ this.width];
				for ( int x = 0; x < width; x++) {
					// One-bit fast path: bit n is bit (n & 7) of byte n >> 3, counted from the
					// least significant bit, so bit 10 is bit 2 of byte 1. Its 0 or 1 indexes the
					// cached grayscale elements.
					pxData[ y][ x] = GrayscalePictureElement.MCACHE[ ( serializedData[ bitLocation >> 3] >> ( bitLocation & 7)) & 1];
					bitLocation++;
				}
			}
		} else {
			for ( int y = 0; y < height; y++) {
				pxData[ y] = new PictureElement[ this.width];
				for ( int x = 0; x < width; x++) {
					pxData[ y][ x] = readPixel( serializedData, bitLocation); 
					bitLocation += this.bitsPerPixel;
				}
			}
		}

		return pxData;
	}
	
	public void dispose() 
	{
		frameIterator = null;
	}
	

	public void write( DataOutput out) throws IOException
	{
		// Tag byte ahead of the header; Image(DataInput) starts reading at the header, after this
		// byte.
		out.writeByte( 0x03);
		
		byte header[] = new byte[ 9];
		header[ 0] = this.bitsPerPixel;
		header[ 1] = this.bitsPerColor;
		header[ 2] = (byte)(this.width >> 8);
		header[ 3] = (byte)(this.width & 0xFF);
		header[ 4] = (byte)(this.height >> 8);
		header[ 5] = (byte)(this.height & 0xFF);
		
		header[ 6] = (byte)(transparentRGB & 0xFF);
		header[ 7] = (byte)((transparentRGB >> 8) & 0xFF);
		header[ 8] = (byte)((transparentRGB >> 16) & 0xFF);
		
		out.write( header);

		// Stream-read images echo their original bytes, and only grid-built images are repacked at
		// their own bit depths.
		if ( serializedData == null) {
			writePixels( bitsPerPixel, bitsPerColor, out);
		} else {
			out.write( serializedData);
		}

		if ( this.textAreas != null) {
			// writeByte keeps the low 8 bits, matching the unsigned byte the stream constructor
			// reads back.
			out.writeByte( this.textAreas.length);
			for ( int i = 0; i < this.textAreas.length; i++) {
				this.textAreas[ i].write( out);
			}
		} else {
			out.writeByte( 0);
		}
	}

	/**
	 * Copies the whole image into buffer with its top-left at (dx, dy) without clipping. The
	 * buffer must therefore hold rows dy to dy + height - 1 and columns dx to dx + width - 1.
	 */
	public void draw( PictureElement buffer[][], int dx, int dy)
	{
		getPixelData();
		int stopY = dy + height, stopX = dx + this.width;
		for ( int i = 0; dy < stopY; dy++, i++) {
			PictureElement src[] = pxData[ i];
			PictureElement dst[] = buffer[ dy];
			
			for ( int j = 0, x = dx; x < stopX; j++, x++) {
				dst[ x] = src[ j];
			}
		}
	}

	private final PictureElement readPixel( byte buffer[], int offset)
	{
		// When bits per pixel exceed bits per colour, every pixel decodes to a
		// TrueColorPictureElement of 0, 0, 0.
		if ( this.bitsPerPixel > this.bitsPerColor) {
			return new TrueColorPictureElement( 0, 0, 0);
		}
		
		// Scales the value up to 8 bits: at 4 bits per pixel, 0xF becomes 0xF0.
		return GrayscalePictureElement.getPixel( readBits( buffer, offset, this.bitsPerPixel) << ( 8 - this.bitsPerPixel));
	}

	/**
	 * Reads count bits from bit offset, least significant first, across the bytes they span.
	 * Example: offset 6 with count 4 spans (6 + 4 + 7) / 8 = 2 bytes. Bits 6-7 of byte 0 become
	 * result bits 0-1, and bits 0-1 of byte 1 become bits 2-3.
	 */
	private final int readBits( byte buffer[], int offset, int count)
	{
		int bits = 0;
		
		int byteOffset = offset / 8;
		int sourceBitOffset = offset % 8;
		int targetBitOffset = 0;
		int byteSpan = (sourceBitOffset + count + 7) / 8;
		int grabCount = 0;
		
		int bitsToGrab = count;
		
		for ( int i = 0; i < byteSpan; i++) {
			grabCount = Math.min( 8 - sourceBitOffset, bitsToGrab);
			
			// The mask never reaches past bit 7, so it also strips the sign extension of the byte.
			bits |= ((( buffer[ byteOffset + i]) & (bitMask[ grabCount] << sourceBitOffset)) >> sourceBitOffset) << targetBitOffset;

			bitsToGrab -= grabCount;
			targetBitOffset += grabCount;
			sourceBitOffset = 0;
		}
		
		return bits;
	}

	/**
	 * Mirror of readBits that ORs bits into place, so target bytes must start at zero, as they do
	 * in the fresh array from writePixels.
	 */
	private final void writeBits( byte buffer[], int offset, int count, int bits)
	{
		int byteOffset = offset / 8;
		int sourceBitOffset = 0;
		int targetBitOffset = offset % 8;
		int byteSpan = (targetBitOffset + count + 7) / 8;
		int grabCount = 0;

		int bitsToGrab = count;
		
		for ( int i = 0; i < byteSpan; i++) {
			grabCount = Math.min( 8 - targetBitOffset, bitsToGrab);
			
			buffer[ byteOffset] |= (((bits >> sourceBitOffset) & bitMask[ grabCount]) << targetBitOffset);

			bitsToGrab -= grabCount;
			targetBitOffset = 0;
			sourceBitOffset += grabCount;
			byteOffset += 1;
		}
	}

	private final void writePixels( int bitsPerPixel, int bitsPerColor, DataOutput out) throws IOException
	{
		// Packed like serializedData: pixels in row order with no row padding, rounded up to whole
		// bytes.
		byte buffer[] = new byte[ (this.width * this.height * bitsPerPixel + 7) / 8];
		int offset = 0;
		for ( int i = 0; i < height; i++) {
			for ( int j = 0; j < this.width; j++) {
				writeBits( buffer, offset, bitsPerPixel, pxData[ i][ j].getBits( bitsPerPixel, bitsPerColor));
				offset += bitsPerPixel;
			}
		}

		out.write( buffer);
	}
	
	@Override
	public final String getTitle() { return ""; }

	@Override
	public String renderingProblem() { return null; }

	/**
	 * Returns the cached iterator when there is one and only resets its display time, so a frame
	 * built for one target size is reused for later sizes until the cache is cleared. Display time
	 * is never below the panel's draw time.
	 */
	@Override
	public final Iterator<DisplayFrame> frameIterator( int width, int height, int displayTime,
													   DisplayBuffer buffer, DisplayFontManager fontManager, 
													   OperatingEnvironment env, int drawDelay)
	{
		if ( frameIterator == null) {
			frameIterator = new FrameIterator( width, height, Math.max( displayTime, buffer.panel.getDrawTime()));
		} else {
			frameIterator.reset( Math.max( displayTime, buffer.panel.getDrawTime()));
		}
		return frameIterator;
	}
	
	/**
	 * Yields one frame per construction or reset: hasNext is true until next is called, and reset
	 * offers the same frame again.
	 */
	private final class FrameIterator implements Iterator<DisplayFrame>
	{
		boolean ready;

		FrameIterator( int targetWidth, int targetHeight, int displayTime)
		{
			PictureElement img_px[][] = getPixelData();
			
			if ( Image.this.width == targetWidth && Image.this.height == targetHeight) {
				// An exact size wraps the image's own pixel grid rather than a copy.
				displayFrame = new DisplayFrame( img_px, true);
			} else {
				PictureElement new_px[][] = new PictureElement[ targetHeight][ targetWidth];
				
				// fill border with black
				for ( int i = 0; i < targetHeight; ++i) {
					Arrays.fill( new_px[ i], GrayscalePictureElement.BLACK);
				}
				int scaleFactor = 1;
				// Upscaling happens only when both dimensions are smaller, by the largest whole
				// factor that fits both. Example: 32x16 into 96x64 gives min(3, 4) = 3, so dx = 0
				// and dy = (64 - 48) >> 1 = 8.
				if ( Image.this.width < targetWidth && Image.this.height < targetHeight) {
					scaleFactor = Math.min( targetWidth / Image.this.width, targetHeight / Image.this.height);
				}
				int sx, w, dx;
				// A smaller dimension is centred and a larger one is cropped around its centre;
				// for example, width 100 into 96 starts at source column 2.
				if ( Image.this.width < targetWidth) {
					sx = 0;
					w = Image.this.width;
					dx = (targetWidth - (scaleFactor * Image.this.width)) >> 1;
				} else {
					sx = (Image.this.width - targetWidth) >> 1;
		    		w = targetWidth;
		    		dx = 0;
		    	}
				int sy, h, dy;
				if ( Image.this.height < targetHeight ) {
					sy = 0;
					h = Image.this.height;
		    		dy = (targetHeight - (scaleFactor * Image.this.height)) >> 1;
		    	} else {
		    		sy = (Image.this.height - targetHeight) >> 1;
		    		h = targetHeight;
		    		dy = 0;
		    	}
				if ( scaleFactor < 2 ) {
					for ( int i = 0; i < h; ++i) {
						System.arraycopy( img_px[ sy + i], sx, new_px[ dy + i], dx, w);
					}
				} else {
					// Each source pixel becomes a scaleFactor-by-scaleFactor block. Source rows
					// start at 0 because scaling implies the image is shorter than the target, so
					// sy is 0.
					for ( int i = 0; i < h; ++i) {
						for ( int si = 0; si < scaleFactor; ++si) {
							PictureElement s[] = img_px[ i];
							PictureElement d[] = new_px[dy + (scaleFactor * i) + si];
							for ( int j = 0; j < w; ++j) {
								for ( int sdi = 0; sdi < scaleFactor; ++sdi) {
									d[ dx + j*scaleFactor + sdi] = s[ sx + j];
								}
							}
						}
					}
				}
				displayFrame = new DisplayFrame( new_px, true);
			}
			// Apply the default display time:
			displayFrame.setDisplayTime( displayTime);
			ready = true;
		}
		
		public void reset( int displayTime)
		{
			// Apply display time again:
			displayFrame.setDisplayTime( displayTime);
			ready = true;
		}
		
		public boolean hasNext() { return ready; }
		
		/**
		 * Clears ready, so hasNext stays false until reset.
		 */
		public DisplayFrame next() { ready = false; return displayFrame; }
		
		public void remove() { }
	}
	
	/**
	 * Dropping the iterator makes the next frameIterator call rebuild the frame, for example for a
	 * new target size.
	 */
	public void invalidateDisplayCaches()
	{
		frameIterator = null;
	}
	
	/**
	 * Frame built by FrameIterator; not persisted by Morphia.
	 */
	@Transient
	DisplayFrame displayFrame = null;
		

	/**
	 * Loads a file ImageIO can read into a true-colour grid. It keeps red, green and blue from
	 * getRGB's packed ints and drops alpha. The image is then recorded as 1 bit per pixel and per
	 * colour, the depth a later write would pack it to.
	 */
	public static Image getImage( File file) throws IOException
	{
		BufferedImage image = ImageIO.read( file);
		
		final int h = image.getHeight(), w = image.getWidth();
		System.out.println( "Image is "+w+"x"+h);
		int pixels[] = new int[ w * h];

		pixels = image.getRGB( 0, 0, w, h, pixels, 0, w); 
		
		PictureElement buffer[][] = new PictureElement[ h][ w];
		
		for ( int i = 0; i < h; i++) {
			for ( int j = 0; j < w; j++) {
				int px = pixels[ i * w + j];
				buffer[ i][ j] = new TrueColorPictureElement( (px >> 16) & 0xFF, (px >> 8) & 0xFF, (px >> 0) & 0xFF);
			}
		}
		return new Image( buffer, 1, 1, TextAreaBlock.NULL_ARRAY);
	}
	
	/**
	 * Renders one line per row, with '*' for any pixel of nonzero intensity and a space otherwise,
	 * decoding pixels if needed.
	 */
	public String toString()
	{
		PictureElement pxData[][] = getPixelData();
		StringBuffer s = new StringBuffer();
		for ( int i = 0; i < height; i++) {
			for ( int j = 0; j < width; j++) {
				s.append( pxData[ i][ j].intensity() > 0 ? '*' : ' ');
			}
			s.append( '\n');
		}
		return s.toString();
	}
	
	public String getPrettyText()
	{
		return "[Image]";
	}
	@Override
	public MultiBuilder toMulti( MessageBoardDisplayInfo mbDisplayInfo)
	{
	MultiBuilder mb=new MultiBuilder();
	return mb.add( this);
	}
}
