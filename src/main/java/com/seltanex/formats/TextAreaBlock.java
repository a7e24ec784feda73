/*
 * Models a rectangular sub-area of a board by its upper-left and lower-right corners, with a
 * height-by-width int buffer that the draw methods fill by copying pixels from a larger raster.
 * Corners are written as four shorts and read back as unsigned shorts, and blocks sort top to
 * bottom, then left to right.
 */
package com.seltanex.formats;

import com.seltanex.render.BoardDisplayPanel;
import com.seltanex.render.DisplayFrame;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import org.mongodb.morphia.annotations.Embedded;

@Embedded
public final class TextAreaBlock implements BoardDisplayPanel, Comparable<TextAreaBlock>
{
	/**
	 * The right and bottom corners are exclusive: (2,3)-(10,7) gives width 8, height 4 and a 4-row
	 * by 8-column buffer.
	 */
	public int upperLeftX;
	public int upperLeftY;
	public int lowerRightX;
	public int lowerRightY;
	public static final TextAreaBlock[] NULL_ARRAY = new TextAreaBlock[0];
	
	int width;
	int height;
	String text;
	int[][] buffer;
	
	public TextAreaBlock()
	{}
	
	public TextAreaBlock(DataInput s) throws IOException
	{
		upperLeftX = s.readUnsignedShort();
		upperLeftY = s.readUnsignedShort();
		lowerRightX = s.readUnsignedShort();
		lowerRightY = s.readUnsignedShort();
		
		// Only the stream constructor checks that the corners are ordered; a negative size would
		// make the array allocation below throw.
		if(lowerRightX < upperLeftX || lowerRightY < upperLeftY)
			throw new IOException("Invalid text area bounds: (" + upperLeftX + "," + upperLeftY + ")-(" + lowerRightX + "," + lowerRightY + ")");
		
		width = lowerRightX - upperLeftX;
		height = lowerRightY - upperLeftY;
		buffer = new int[height][];
		
		for(int i = 0; i < height; i++)
			buffer[i] = new int[width];
	}
	
	public TextAreaBlock(int x1, int y1, int x2, int y2)
	{
		upperLeftX = x1;
		upperLeftY = y1;
		lowerRightX = x2;
		lowerRightY = y2;
		
		width = x2 - x1;
		height = y2 - y1;
		buffer = new int[height][];
		
		for(int i = 0; i < height; i++)
			buffer[i] = new int[width];
	}
	
	public TextAreaBlock(int x1, int y1, int x2, int y2, String s)
	{
		upperLeftX = x1;
		upperLeftY = y1;
		lowerRightX = x2;
		lowerRightY = y2;
		text = s;
		
		width = x2 - x1;
		height = y2 - y1;
		buffer = new int[height][];
		
		for(int i = 0; i < height; i++)
			buffer[i] = new int[width];
	}
	
	@Override
	public int getDrawTime()
	{
		// Shifting right by 10 divides the area by 1024: 64x32 pixels gives 2048 >> 10 = 2.
		return (width * height) >> 10;
	}
	
	public void setString(String s)
	{
		text = s;
	}
	
	public String getString()
	{
		return text;
	}
	
	public int[][] getRepresentation()
	{
		return buffer;
	}
	
	/**
	 * Writes only the corners, not the text or buffer, so a read-back block starts with a zeroed
	 * buffer.
	 */
	public void write(DataOutput out) throws IOException
	{
		out.writeShort(upperLeftX);
		out.writeShort(upperLeftY);
		out.writeShort(lowerRightX);
		out.writeShort(lowerRightY);
	}

	@Override
	public void draw(int[][] buf, int intensity)
	{
		// Copies the top-left height-by-width part of buf, so buf must be at least that large;
		// intensity does not affect the copy.
		for(int i = 0; i < height; i++)
		{
			for(int j = 0; j < width; j++)
			{
				buffer[i][j] = buf[i][j];
			}
		}
	}

	@Override
	public void draw(DisplayFrame frame, int intensity)
	{
		draw(frame.toIntensityArray(), 128);
	}

	@Override
	public void setLedColor(int red, int green, int blue)
	{
		// Not implemented for text areas -- they are just buffers containing rastered bitmaps.
	}

	@Override
	public int boardWidth()
	{
		return lowerRightX-upperLeftX;
	}

	@Override
	public int boardHeight()
	{
		return lowerRightY-upperLeftY;
	}
	
	@Override
	public void selectPanel(boolean select)
	{
		// Ignored.  A subpanel is never the selected panel.
	}
	
	
	@Override
	public int compareTo(TextAreaBlock o)
	{
		// Sort by row, then by column.
		if(upperLeftY-o.upperLeftY != 0) return upperLeftY-o.upperLeftY;
		return upperLeftX-o.upperLeftX;
	}
	
}
