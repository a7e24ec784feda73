package com.seltanex.render;

import com.seltanex.util.ArrayMap;

import java.util.ArrayList;

/**
 * A rectangular grid of PictureElements addressed pixels[row][column], plus cached density and
 * blankness and per-frame rendering caches that setPixels clears.
 */
public final class DisplayFrame {
	private PictureElement pixels[][];
	public final int width;
	public final int height;
	/**
	 * -1 means not yet computed; getPixelDensity fills it on first call and isBlank reads it as a
	 * shortcut.
	 */
	private int density = -1;
	boolean isBlank = false;
	boolean blankessStateKnown = false;

	public Object commCache = null;
	public volatile boolean cacheValid = false;
	public final ArrayList<DisplayFrame> cacheValidities = new ArrayList<DisplayFrame>();
	public boolean disposeAfterCache = false;
	public int displayTime = 0;

	public int transition = 0;
	
	public SpecialEffect transitionEffect = null; 
	public final ArrayMap<Object, SpecialEffect> transitionEffects = new ArrayMap<> ();
	
	/**
	 * Creates a blank frame with the specified dimensions.  (i.e. all pixels are off)<br>
	 *
	 * @param width         The width of this frame in pixels
	 * @param height        The height of this frame in scan lines
	 */
	public DisplayFrame(int width, int height) {
		this.width = width;
		this.height = height;

		// Every entry starts null, not BLACK, so code that calls intensity() on an element needs
		// blank() or setPixels to run first.
		pixels = new PictureElement[height][width];

		blankessStateKnown = false;
		isBlank = true;
	}

	public DisplayFrame(PictureElement[][] px, boolean copy) {
		height = px.length;
		// px must have at least one row; an empty outer array throws here.
		width = px[0].length;

		if (copy) {
			pixels = new PictureElement[height][width];
			PictureElement.copyBuffer(px, pixels);
		} else {
			// Without copy the frame shares the caller's array, so later edits on either side show
			// in both.
			pixels = px;
		}
	}

	/**
	 * Creates a new DisplayFrame with data copied from an int array.<br>
	 *
	 * @param px            A 2D array containing the pixel intensities of the new frame.  The height and width of this frame will be taked from the dimensions of this array.
	 */
	public DisplayFrame(int[][] px) {
		height = px.length;
		width = px[0].length;

		pixels = new PictureElement[height][width];

		// Every value must lie in 0-255, because the lookup indexes a 256-entry table without
		// clamping.
		GrayscalePictureElement.getPixels(width, height, px, pixels);
	}

	/**
	 * Creates a new DisplayFrame as an exact copy of another DisplayFrame.<br>
	 *
	 * @param frame    Another DisplayFrame
	 */
	public DisplayFrame(DisplayFrame frame) {
		height = frame.height;
		width  = frame.width;

		pixels = new PictureElement[height][width];

		PictureElement.copyBuffer(frame.pixels, pixels);
	}
	/**
	 * Blanks the DisplayFrame by filling it with black pixels.<br>
	 *
	 */
	public void blank() {
		PictureElement black = GrayscalePictureElement.BLACK;

		for(int i=0; i<height; i++) {
			PictureElement l[] = pixels[i];

			for(int j=0; j<width; j++) {
				l[j] = black;
			}
		}
		blankessStateKnown = true;
		isBlank = true;
	}

	/**
	 * Allows the current DisplayFrame's data to be marked for garbage collection.<br>
	 *
	 */
	public void disposeOfFrameData() {
		// After this, any method that touches pixels throws a NullPointerException.
		pixels = null;
	}

	public void setDisplayTime(int ms) {
		displayTime = ms;
	}

	public int getDisplayTime() {
		return displayTime;
	}

	public void setPixels(PictureElement px[][]) {
		// Only row 0's length is checked; shorter later rows fail inside the copy.
		if(height != px.length || width != px[0].length) {
			throw(new IllegalArgumentException("The new image must be the same size as the original."));
		} else {
			// Any cached encoding, cache bookkeeping and transition effects are stale once pixels
			// change, so they are dropped before the copy.
			cacheValid = false;
			cacheValidities.clear();
			transitionEffects.clear();
			blankessStateKnown = false;
			density = -1;

			PictureElement.copyBuffer(px, pixels);
		}
	}

	/**
	 * Replaces the pixel data of this frame with data copied from an int array.<br>
	 * The intensities in the int array are used to scale the value between black and white for each pixel.<br>
	 *
	 * The int array must be the same size as the original pixel array, or and IllegalArgumentException will be thrown.<br>
	 * No appropriate downscaling is performed by this method.
	 *
	 * @param px            New pixel data for this frame
	 */
	public void setPixels(int px[][]) {
		if(height != px.length || width != px[0].length) {
			throw(new IllegalArgumentException("The new image must be the same size as the original."));
		} else {
			cacheValid = false;
			cacheValidities.clear();
			transitionEffects.clear();
			blankessStateKnown = false;
			density = -1;

			for(int i=0; i<height; i++) {
				for(int j=0; j<width; j++) {
					// getPixel clamps, so out-of-range ints become 0 or 255 rather than failing.
					pixels[i][j] = GrayscalePictureElement.getPixel(px[i][j]);
				}
			}
		}
	}

	/**
	 * Returns a 2D array containing pixels data for this frame.
	 *
	 * Changes to the array will be reflected in this frame.<br>
	 *
	 * @return    A 2-dimensional array containing the the PictureElement objects for this frame.
	 */
	public PictureElement[][] getPixels() {
		return pixels;
	}

	/**
	 * Returns -1 if density has never been computed or set.
	 */
	public int getCachedPixelDensity() {
		return density;
	}

	public int getPixelDensity() {
		// Scales the summed density to 0-255 per pixel; e.g. a 2x2 frame summing 2 gives 255*2/4 =
		// 127. A zero-size frame would divide by zero.
		if(density == -1) density = 255*PictureElement.getDensity(pixels, width, height)/(width*height);
		return density;
	}

	/**
	 * Set the stored pixel density directly.
	 * @param pixelDensity
	 */
	public void setPixelDensity(int pixelDensity) {
		density = pixelDensity;
	}

	public boolean isBlank() {
		// A known density decides blankness without scanning the pixels.
		if(density > 0) return false;
		if(density == 0) return true;

		if(blankessStateKnown) return isBlank;
		// Set before the scan, so the result is cached for later calls.
		blankessStateKnown = true;

		isBlank = PictureElement.isBlank(pixels, width, height);

		return isBlank;
	}

	/**
	 * Returns an array containing the intensity of each pixel in the current DisplayFrame
	 *
	 * @return    A 2D array containing the value (0-255) of each pixel in the current DisplayFrame.
	 */
	public int[][] toIntensityArray() {
		int[][] intensities = new int[height][width];

		for(int i=0; i<height; i++) {
			PictureElement.fillIntensityArray(pixels[i], intensities[i], width);
		}

		return intensities;
	}

	/**
	 * Fills an array with the intensity of each pixel in the current DisplayFrame
	 *
	 * @param buffer    An array of dimensions at least width x height that will be filled with the intensity of each pixel in the current DisplayFrame.
	 */
	public void toIntensityArray(int[][] buffer) {
		for(int i=0; i<height; i++) {
			PictureElement.fillIntensityArray(pixels[i], buffer[i], width);
		}
	}

	/**
	 * Returns a String representation of the current DisplayFrame.
	 *
	 * This String is constructed using a '*' for each 'on' pixels and a space for off pixels.
	 *
	 * @return	A String representation of the current DisplayFrame.
	 */
	public String toString() {
		StringBuffer s = new StringBuffer();

		for(int i=0; i<height; i++) {
			for(int j=0; j<width; j++) {
				s.append((pixels[i][j].intensity() > 0) ? '*' : ' ');
			}
			s.append('\n');
		}

		return s.toString();
	}
}
