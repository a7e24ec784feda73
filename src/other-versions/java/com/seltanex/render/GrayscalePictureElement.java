package com.seltanex.render;

import org.mongodb.morphia.annotations.Embedded;

// This represents a PictureElement pixel in a grayscale image.
@Embedded
public final class GrayscalePictureElement extends PictureElement {

	protected int alpha;		// Transparency level:  0 - transparent, 255 - opaque

	protected static final int MAXIMUM_VALUE = 255;

	// An array of bitmasks used for accessing bits numberBits through 0, inclusive.
	protected static final int[] BITMASKS = {0, // 0
			1, // 1
			3, // 2
			7, // 3
			15, // 4
			31, // 5
			63, // 6
			127, // 7
			255,}; // 8

	/** A Black GrayscalePictureElement */
	public static final GrayscalePictureElement BLACK = new GrayscalePictureElement(0);
	/** A White GrayscalePictureElement */
	public static final GrayscalePictureElement WHITE = new GrayscalePictureElement(255);

	public GrayscalePictureElement() {};

	public static final GrayscalePictureElement MCACHE[] = { BLACK, WHITE };
	
	
	/**
	 * Constructs a new fully opaque GrayscalePictureElement.
	 * Valid intensities are 0(Black) - 255(White).
	 * @param intensity    The desired intensity of the pixel.
	 */
	public GrayscalePictureElement(int intensity) {
		this.intensity       = (intensity & 0xff);
		// Keeps only the top bit, 128 or 0; the shifted copies put that bit at positions 6 to 0,
		// e.g. intensity 200 gives 64, 32 ... 1 and intensity 100 gives all zeros.
		this.monochromeIntensity = (intensity & 0x80);
		this.monochromeIntensity6 = (intensity & 0x80) >> 1; // this->10000000, this-> 01000000 >> 1
		this.monochromeIntensity5 = (intensity & 0x80) >> 2;
		this.monochromeIntensity4 = (intensity & 0x80) >> 3;
		this.monochromeIntensity3 = (intensity & 0x80) >> 4;
		this.monochromeIntensity2 = (intensity & 0x80) >> 5;
		this.monochromeIntensity1 = (intensity & 0x80) >> 6;
		this.monochromeIntensity0 = (intensity & 0x80) >> 7;
		this.alpha           = 255;
	}

	/**
	 * Constructs a new semi-transparent GrayscalePictureElement.
	 * Valid intensities are 0(Black) - 255(White).
	 * Valid transparency values are 0(Transparent) - 255(Opaque).
	 * @param intensity    The desired intensity of the pixel.
	 * @param alpha        The desired opacity of the pixel.
	 */
	public GrayscalePictureElement(int intensity, int alpha) {
		this.intensity = (intensity & 0xff);
		this.monochromeIntensity = (intensity & 0x80);
		this.monochromeIntensity6 = (intensity & 0x80) >> 1; // this->10000000, this-> 01000000 >> 1
		this.monochromeIntensity5 = (intensity & 0x80) >> 2;
		this.monochromeIntensity4 = (intensity & 0x80) >> 3;
		this.monochromeIntensity3 = (intensity & 0x80) >> 4;
		this.monochromeIntensity2 = (intensity & 0x80) >> 5;
		this.monochromeIntensity1 = (intensity & 0x80) >> 6;
		this.monochromeIntensity0 = (intensity & 0x80) >> 7;
		this.alpha = alpha;
	}

	/**
	 * Constructs a new fully opaque GrayscalePictureElement from RGB color components.
	 * Valid intensities are 0(Black) - 255(White).
	 * The color components are converted to a gray intensity and used to set the intensity.
	 * @param red   The intensity of the red component (0-255)
	 * @param green   The intensity of the green component (0-255)
	 * @param blue   The intensity of the blue component (0-255)
	 */
	public GrayscalePictureElement(int red, int green, int blue) {
		// Weights sum to 255, so 255,255,255 gives (76+150+29)*255/255 = 255; inputs above 255
		// wrap through the & 0xff mask.
		this.intensity     =  ( 76 * red +  150 * green + 29 * blue) / 255 & 0xff;    // 76 = 256*0.3, 150 = 256*0.59, 29 = 256*0.11
		this.monochromeIntensity = (intensity & 0x80);
		this.monochromeIntensity6 = (intensity & 0x80) >> 1; // this->10000000, this-> 01000000 >> 1
		this.monochromeIntensity5 = (intensity & 0x80) >> 2;
		this.monochromeIntensity4 = (intensity & 0x80) >> 3;
		this.monochromeIntensity3 = (intensity & 0x80) >> 4;
		this.monochromeIntensity2 = (intensity & 0x80) >> 5;
		this.monochromeIntensity1 = (intensity & 0x80) >> 6;
		this.monochromeIntensity0 = (intensity & 0x80) >> 7;
		this.alpha         =  MAXIMUM_VALUE;
	}

	/**
	 * Constructs a new semi-transparent GrayscalePictureElement from RGB color components.
	 * Valid intensities are 0(Black) - 255(White).
	 * The color components are converted to a gray intensity and used to set the intensity.
	 * @param red   The intensity of the red component (0-255)
	 * @param green   The intensity of the green component (0-255)
	 * @param blue   The intensity of the blue component (0-255)
	 * @param alpha   The transparency of the pixel (0-transparent, 255-opaque)
	 */
	public GrayscalePictureElement(int red, int green, int blue, int alpha) {
		this.intensity     =  ( 76 * red +  150 * green + 29 * blue) / 255 & 0xff;    // 76 = 256*0.3, 150 = 256*0.59, 29 = 256*0.11
		this.monochromeIntensity = (intensity & 0x80);
		this.monochromeIntensity6 = (intensity & 0x80) >> 1; // this->10000000, this-> 01000000 >> 1
		this.monochromeIntensity5 = (intensity & 0x80) >> 2;
		this.monochromeIntensity4 = (intensity & 0x80) >> 3;
		this.monochromeIntensity3 = (intensity & 0x80) >> 4;
		this.monochromeIntensity2 = (intensity & 0x80) >> 5;
		this.monochromeIntensity1 = (intensity & 0x80) >> 6;
		this.monochromeIntensity0 = (intensity & 0x80) >> 7;
		this.alpha         =  alpha;
	}


	/**
	 * Shared immutable-style instances per intensity, so frames hold references rather than new
	 * objects; entries 0 and 255 are the BLACK and WHITE singletons.
	 */
	public static final GrayscalePictureElement[] CACHE = new GrayscalePictureElement[256];

	static {
		CACHE[0] = BLACK;
		for(int i=1; i<255; i++) {
			CACHE[i] = new GrayscalePictureElement(i);
		}
		CACHE[255] = WHITE;
	}

	public static final void getPixels(int w, int h, int[][] source, PictureElement[][] dest) {
		// Width rounded down to a multiple of 8, minus 8, bounds the unrolled loop; e.g. w=20
		// gives jm=8, the unrolled part fills 0-15 and the tail loop 16-19. Widths above 0xffff
		// lose high bits in the mask.
		final int jm = (w&0xfff8)-8;
		int i, j;
		int s[];
		PictureElement d[];

		for(i=0; i<h; i++) {
			s = source[i];
			d = dest[i];

			for(j=0; j<jm; j++) {
				// Each pass fills 8 entries: seven in-body increments plus the loop's own.
				d[j] = CACHE[s[j]]; j++;
				d[j] = CACHE[s[j]]; j++;
				d[j] = CACHE[s[j]]; j++;
				d[j] = CACHE[s[j]]; j++;
				d[j] = CACHE[s[j]]; j++;
				d[j] = CACHE[s[j]]; j++;
				d[j] = CACHE[s[j]]; j++;
				d[j] = CACHE[s[j]];
			}

			for(; j<w; j++) {
				// Values are not clamped here; anything outside 0-255 throws
				// ArrayIndexOutOfBoundsException.
				d[j] = CACHE[s[j]];
			}
		}
	}

	/**
	 * Retrieves a GrayscalePictureElement for the desired intensity
	 * Valid intensities are 0(Black) - 255(White).
	 * @param intensity    The desired intensity of the pixel.
	 */
	public static final GrayscalePictureElement getPixel(int intensity) {

		int index;

		// Clamps out-of-range input, which is what makes add and scale saturate instead of
		// failing.
		if(intensity < 0) {
			index = 0;
		} else if(intensity > 255) {
			index = 255;
		} else {
			index = intensity;
		}

		return CACHE[index];
	}


	private static final int min(int a, int b) {
		return (a<b) ? a : b;
	}

	private static final int max(int a, int b) {
		return (a>b) ? a : b;
	}

	/**
	 * Adds two GrayscalePictureElements.<br>
	 * The new intensity is the sum of both intensities, capped at the maximum value.
	 * @param p    GrayscalePictureElement to be added.
	 */
	public final GrayscalePictureElement add(GrayscalePictureElement p) {
		return getPixel(intensity + p.intensity);
	}

	public final PictureElement add(int pixelIntensity) {
		return getPixel(intensity + pixelIntensity);
	}

	public final PictureElement add(PictureElement other) {
		if(other instanceof TrueColorPictureElement) {
			TrueColorPictureElement p = (TrueColorPictureElement)other;
			// Adding to a colour pixel yields a colour pixel, each channel and alpha capped at
			// 255.
			return new TrueColorPictureElement(
					min(intensity + p.red()  , MAXIMUM_VALUE),
					min(intensity + p.green(), MAXIMUM_VALUE),
					min(intensity + p.blue (), MAXIMUM_VALUE),
					min(    alpha + p.alpha(), MAXIMUM_VALUE));
		} else {
			return getPixel(intensity + other.intensity());
		}
	}

	/**
	 * Multiplies the intensity of this pixel by a factor.<br>
	 * @param intensity   A scale factor (0-256)
	 */
	public final PictureElement scale(int intensity) {
		// A factor of 255 keeps the intensity; 256 can raise 255 to 256, which getPixel clamps
		// back to 255.
		return getPixel(intensity * this.intensity / MAXIMUM_VALUE);
	}

	/**
	 * Returns the intensity of the red component of the current pixel.
	 * @return   The intensity of the red component (0-255)
	 */
	public int red() {
		return intensity;
	}

	/**
	 * Returns the intensity of the green component of the current pixel.
	 * @return   The intensity of the green component (0-255)
	 */
	public int green() {
		return intensity;
	}

	/**
	 * Returns the intensity of the blue component of the current pixel.
	 * @return   The intensity of the blue component (0-255)
	 */
	public int blue() {
		return intensity;
	}

	/**
	 * Returns the gray intensity of the current pixel.
	 * @return   The intensity (0-255)
	 */
	public int intensity() {
		return intensity;
	}


	/**
	 * Returns the 1 bit value of the current pixel. 0 if the MSB(most significant bit) is 0 and 1 otherwise.
	 * Resulting integer is either 0 or 1.
	 * @return   The monochrome intensity (0 or 1)
	 */
	public int squashToMonochrome() {
		return (intensity >> 7) & 1;
	}

	/**
	 * Returns the alpha(transparency) level of the current pixel.
	 * @return   The alpha level (0-255)
	 */
	public int alpha() {
		return alpha;
	}

	/**
	 * Returns bits from the current GrayscalePictureElement in a "packed pixel" format.
	 *
	 * @param bitsPerPixel           The size of the bit-field that will be returned.
	 * @param bitsPerColor           The size of each color in bits.  This value must evenly divide into bitsPerPixel
	 * @return                       The new bit-field containing color information.
	 */
	public int getBits(int bitsPerPixel, int bitsPerColor) {

		int result = 0;

		// Keeps the top bitsPerColor bits of intensity; e.g. 4 bits of 200 (11001000) gives 12.
		if(bitsPerPixel == bitsPerColor) {
			result =
					(intensity & (BITMASKS[bitsPerColor]<<(8 - bitsPerColor)))>>(8-bitsPerColor);
		} else {
			System.out.println("WARNING!  Untested Code Path! (reading a grayscale picture when BPC exceeds BPP");
			for(int i=0; i < Math.min(bitsPerPixel/bitsPerColor, 3); i++) {
				result |= ((intensity & (BITMASKS[bitsPerColor]<<(8 - bitsPerColor)))>>(8-bitsPerColor)) << i*bitsPerColor;
			}
			if(bitsPerPixel/bitsPerColor == 4) {
				result |= ((intensity & (BITMASKS[bitsPerColor]<<(8 - bitsPerColor)))>>(8-bitsPerColor))<<(3*bitsPerColor);
			}
		}

		return result;
	}


	public static PictureElement[][] getPixels(int[][] data) {

		// Every row and column of the input is read, so each cell is filled.
		PictureElement px[][] = new GrayscalePictureElement[data.length][data[0].length];

		for(int i=0; i<data.length; i++) { // all rows and columns are filled
			for(int j=0; j<data[0].length; j++) {
				px[i][j] = getPixel(data[i][j]);
			}
		}

		return px;
	}

	public static PictureElement[][] getMonochromePixels(int[][] data) {

		PictureElement px[][] = new GrayscalePictureElement[data.length][data[0].length];

		for(int i=0; i<data.length; i++) {  // all rows and columns are filled
			for(int j=0; j<data[0].length; j++) {
				if(data[i][j] > 0) {
					px[i][j] = WHITE;
				} else {
					px[i][j] = BLACK;
				}
			}
		}

		return px;
	}

	/**
	 * Blends the top PictureElement above the current object based on its transparency value
	 *
	 * The new transparency value (for transparency) is the larger of the two.
	 * @param top    TopPictureElement PictureElement which will be positioned above the current PictureElement
	 * @return       Resulting PictureElement
	 */
	public PictureElement alphaBlend(PictureElement top) {
		int topAlpha = top.alpha();
		int bottomAlpha  = 255 - topAlpha;
		// Weighted average of top over bottom; e.g. top 255 at alpha 128 over 0 gives 255*128/255
		// = 128.
		int i = (top.intensity()*topAlpha + intensity*bottomAlpha)/255;

		return new GrayscalePictureElement(i, Math.max(alpha, topAlpha));
	}

	public String toString() {
		String s = Integer.toHexString(intensity);
		
		// Pads to two hex digits, e.g. 10 becomes "0a".
		if(s.length() > 1) return s; else return "0"+s;
	}
}
