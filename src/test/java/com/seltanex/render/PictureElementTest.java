package com.seltanex.render;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Frame helpers and the LED module encodings of PictureElement. */
public class PictureElementTest
{
	/** A 12 x 9 frame with the given pixels (x, y pairs) lit. */
	private static DisplayFrame frame(int... litXY)
	{
		int[][] px = new int[9][12];
		for (int i = 0; i < litXY.length; i += 2)
			px[litXY[i + 1]][litXY[i]] = 255;
		return new DisplayFrame(px);
	}

	@Test
	public void densityCountsLitPixelsAndBlankMeansNoIntensity()
	{
		DisplayFrame f = new DisplayFrame(new int[][] { { 0, 200 }, { 100, 0 } });
		assertEquals(1, PictureElement.getDensity(f.getPixels(), 2, 2)); // 100 is below half
		assertFalse(PictureElement.isBlank(f.getPixels(), 2, 2));
		assertTrue(PictureElement.isBlank(new DisplayFrame(new int[2][2]).getPixels(), 2, 2));
	}

	@Test
	public void gen3ModuleWordsHoldRowsInBitsFourToTwelveLastColumnFirst()
	{
		byte[] stream = new byte[12];
		// top-left and bottom-right pixel of the 6 x 9 module at (0, 0); column 6 is outside it
		int lit = PictureElement.encodeV3G3(stream, 0, frame(0, 0, 5, 8, 6, 4), 0, 0);
		assertEquals(2, lit);
		assertArrayEquals(new byte[] { 0x10, 0x00, 0, 0, 0, 0, 0, 0, 0, 0, 0x00, 0x10 }, stream);
	}

	@Test
	public void v7ModuleHasAZeroByteThenColumnsFiveToOneWithRowsOneToSeven()
	{
		byte[] stream = new byte[7];
		// (0, 3) is in the unused first column, (5, 0) in the unused top row
		int lit = PictureElement.encodeV7(stream, 1, frame(1, 1, 5, 7, 0, 3, 5, 0), 0, 0);
		assertEquals(2, lit);
		assertArrayEquals(new byte[] { 0, 0, (byte) 0x80, 0, 0, 0, 0x02 }, stream);
	}

	@Test
	public void verticalPushMovesTheOldFrameDownAndTheNewOneIn()
	{
		DisplayFrame top = new DisplayFrame(new int[][] { { 255 }, { 0 }, { 0 }, { 0 }, { 0 }, { 0 }, { 0 }, { 0 } });
		DisplayFrame next = new DisplayFrame(new int[8][1]);
		java.util.Iterator<DisplayFrame> it = new VerticalPush(top, next, 1, 500).frameIterator();
		// 8 rows, 3 frames: 2 rows per step, so the lit top row is at row 2, 4, 6
		for (int row = 2; row <= 6; row += 2)
		{
			int[][] px = it.next().toIntensityArray();
			for (int y = 0; y < 8; y++)
				assertEquals("row " + y, y == row ? 255 : 0, px[y][0]);
		}
		assertFalse(it.hasNext());
	}
	/** An imported picture between one and two board heights tall is scaled to the board height, keeping its aspect. */
	@Test(timeout = 5000)
	public void scaleDownFitsAPictureUnderTwoBoardHeightsToTheBoard()
	{
		TrueColorPictureElement[][] px = new TrueColorPictureElement[15][20];
		for (int y = 0; y < 15; y++)
			for (int x = 0; x < 20; x++)
				px[y][x] = new TrueColorPictureElement(y < 8 ? 255 : 0, 0, 0);
		TrueColorPictureElement[][] out = TrueColorPictureElement.scaleDown(px, 9, false);
		assertEquals(9, out.length);
		assertEquals(12, out[0].length);
		assertEquals(255, out[0][0].red());
		assertEquals(0, out[8][11].red());
	}
}
