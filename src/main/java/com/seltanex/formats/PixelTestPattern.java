package com.seltanex.formats;

import com.seltanex.render.GrayscalePictureElement;
import com.seltanex.render.PictureElement;

/**
 * The pixel test pattern that is loaded into the sign's library: every LED on, then a
 * checkerboard and its inverse, so that dead LEDs and failed modules stand out.
 */
public final class PixelTestPattern
{
	public static final String TITLE = "Pixel Test Pattern";

	/** Display time of each page, in ms. */
	static final int PAGE_TIME = 2000;

	private PixelTestPattern()
	{
	}

	/** The test pattern sequence for a board of the given size. */
	public static Sequence get(int boardWidth, int boardHeight)
	{
		SequenceBuffer s = new SequenceBuffer(TITLE);
		s.addStage(new Message(page(boardWidth, boardHeight, -1)), PAGE_TIME, 0);
		s.addStage(new Message(page(boardWidth, boardHeight, 0)), PAGE_TIME, 0);
		s.addStage(new Message(page(boardWidth, boardHeight, 1)), PAGE_TIME, 0);
		return s;
	}

	/**
	 * One page: all LEDs on when parity is negative, otherwise the LEDs whose (x + y) % 2 equals
	 * parity.
	 */
	static Image page(int w, int h, int parity)
	{
		PictureElement on = GrayscalePictureElement.getPixel(0xFF);
		PictureElement off = GrayscalePictureElement.getPixel(0);
		PictureElement[][] px = new PictureElement[h][w];
		for (int y = 0; y < h; y++)
			for (int x = 0; x < w; x++)
				px[y][x] = (parity < 0 || (x + y) % 2 == parity) ? on : off;
		return new Image(px, 1, 1, TextAreaBlock.NULL_ARRAY);
	}
}
