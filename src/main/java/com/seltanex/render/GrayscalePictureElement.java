/*
 * Models a grey pixel as one 8-bit intensity plus alpha, with red, green and blue all reporting
 * that intensity. Constructors mask the intensity to 0–255 and derive the monochrome fields from
 * its top bit. A static CACHE holds one shared opaque instance per intensity, and getPixel, add,
 * scale and the matrix converters return those instances. Colour addition and alphaBlend build new
 * objects instead. BLACK and WHITE must be initialized before the block that fills CACHE.
 */
package com.seltanex.render;

import org.mongodb.morphia.annotations.Embedded;

/** GrayscalePictureElements represent a grey-scale RGB PictureElement.  For
  * memory and computational resource optimization, these PictureElements represent
  * intensities ONLY (Tri-color RGBA PictureElements are expressed as
  * TrueColorPictureElements.
  *
  */
@Embedded
public final class GrayscalePictureElement extends PictureElement {
	
	protected static final int MAXIMUM_VALUE = 0xFF;

	/**
	 * Entry n has the low n bits set, for n from 0 to 8. Shifted left by 8 - n, it selects the top
	 * n bits of an intensity: n = 3 gives 7 << 5 = 0xE0.
	 */
	protected static final int BITMASKS[] = { 0, 1, 3, 7, 0xF, 0x1F, 0x3F, 0x7F, 0xFF };
	
	protected int alpha;

	public GrayscalePictureElement() {
		super();
	}

	/**
	 * Intensity keeps only its low 8 bits, so 0x1FF becomes 0xFF. Each monochrome field holds bit
	 * 7 shifted one place further right. For 200 (0xC8) they run 0x80, 0x40 and so on down to 1;
	 * for 100 they are all 0.
	 */
	public GrayscalePictureElement(int intensity) {
		this.intensity = intensity & 0xFF;
		this.monochromeIntensity = intensity & 0x80;
		this.monochromeIntensity6 = (intensity & 0x80) >> 1;
		this.monochromeIntensity5 = (intensity & 0x80) >> 2;
		this.monochromeIntensity4 = (intensity & 0x80) >> 3;
		this.monochromeIntensity3 = (intensity & 0x80) >> 4;
		this.monochromeIntensity2 = (intensity & 0x80) >> 5;
		this.monochromeIntensity1 = (intensity & 0x80) >> 6;
		this.monochromeIntensity0 = (intensity & 0x80) >> 7;
		this.alpha = 0xFF;
	}

    public GrayscalePictureElement(int intensity, int alpha) {
		this.intensity = intensity & 0xFF;
		this.monochromeIntensity = intensity & 0x80;
		this.monochromeIntensity6 = (intensity & 0x80) >> 1;
		this.monochromeIntensity5 = (intensity & 0x80) >> 2;
		this.monochromeIntensity4 = (intensity & 0x80) >> 3;
		this.monochromeIntensity3 = (intensity & 0x80) >> 4;
		this.monochromeIntensity2 = (intensity & 0x80) >> 5;
		this.monochromeIntensity1 = (intensity & 0x80) >> 6;
		this.monochromeIntensity0 = (intensity & 0x80) >> 7;
		this.alpha = alpha;
	}

    public GrayscalePictureElement(int red, int green, int blue) {
        // The weights 76, 150 and 29 sum to 255, so equal channels keep their value (v, v, v gives
        // v), and pure red 255 gives 76. Results above 255 wrap through the mask rather than
        // clamp.
        this.intensity = ((76 * red + 150 * green + 29 * blue) / 0xFF) & 0xFF;
		this.monochromeIntensity = intensity & 0x80;
		this.monochromeIntensity6 = (intensity & 0x80) >> 1;
		this.monochromeIntensity5 = (intensity & 0x80) >> 2;
		this.monochromeIntensity4 = (intensity & 0x80) >> 3;
		this.monochromeIntensity3 = (intensity & 0x80) >> 4;
		this.monochromeIntensity2 = (intensity & 0x80) >> 5;
		this.monochromeIntensity1 = (intensity & 0x80) >> 6;
		this.monochromeIntensity0 = (intensity & 0x80) >> 7;
		this.alpha = 0xFF;
    }

    public GrayscalePictureElement(int red, int green, int blue, int alpha) {
		this.intensity = ((76 * red + 150 * green + 29 * blue) / 0xFF) & 0xFF;
		this.monochromeIntensity = intensity & 0x80;
		this.monochromeIntensity6 = (intensity & 0x80) >> 1;
		this.monochromeIntensity5 = (intensity & 0x80) >> 2;
		this.monochromeIntensity4 = (intensity & 0x80) >> 3;
		this.monochromeIntensity3 = (intensity & 0x80) >> 4;
		this.monochromeIntensity2 = (intensity & 0x80) >> 5;
		this.monochromeIntensity1 = (intensity & 0x80) >> 6;
		this.monochromeIntensity0 = (intensity & 0x80) >> 7;
		this.alpha = alpha;
    }

	// Copies intensities into cached pixels, unrolled eight at a time.
    public static final void getPixels(int w, int h, int[][] source, PictureElement[][] dest) {
		// Rounds w down to a multiple of 8, less one block, so the tail loop finishes the row. For
		// example, w = 20 gives 8: columns 0–7 go unrolled and 8–19 go through the tail. A w below
		// 8 runs only the tail.
		final int unrolledLimit = (w & 0xFFF8) - 8;
		for (int i = 0; i < h; i++) {
			int[] sourceRow = source[i];
			PictureElement[] destRow = dest[i];
			int j = 0;

			// destRow[j] is evaluated before sourceRow[j++] increments j, so both sides use the
			// same column. Source values index CACHE unclamped and must lie in 0–255.
			for (; j < unrolledLimit;) {
				destRow[j] = CACHE[sourceRow[j++]];
				destRow[j] = CACHE[sourceRow[j++]];
				destRow[j] = CACHE[sourceRow[j++]];
				destRow[j] = CACHE[sourceRow[j++]];
				destRow[j] = CACHE[sourceRow[j++]];
				destRow[j] = CACHE[sourceRow[j++]];
				destRow[j] = CACHE[sourceRow[j++]];
				destRow[j] = CACHE[sourceRow[j++]];
			}
			for (; j < w; j++)
				destRow[j] = CACHE[sourceRow[j]];
		}
    }

	public final static GrayscalePictureElement getPixel(int intensity) {
		// Clamps before indexing, so -5 gives BLACK and 300 gives WHITE; either way the result is
		// a shared opaque instance.
		return CACHE[(intensity < 0) ? 0 : (intensity > MAXIMUM_VALUE) ? MAXIMUM_VALUE : intensity];
	}

    private final static int min(int a, int b) {
        return (a < b) ? a : b;
    }

    private final static int max(int a, int b) {
        return (a > b) ? a : b;
    }

    public final GrayscalePictureElement add(GrayscalePictureElement p) {
        // Sums clamp, so 200 + 100 gives 255. The result carries the cache's full alpha, not this
        // pixel's alpha.
        return getPixel(intensity + p.intensity);
    }

    public final PictureElement add(int pixelIntensity) {
        return getPixel(intensity + pixelIntensity);
    }

    public final PictureElement add(PictureElement other) {
        // A colour operand gets this intensity added to each channel and the two alphas summed,
        // each capped at 255 with no lower bound. Any other element contributes only its
        // intensity.
        if(other instanceof TrueColorPictureElement) {
            TrueColorPictureElement p = (TrueColorPictureElement)other;
            return new TrueColorPictureElement(min(intensity + p.red(), MAXIMUM_VALUE),
                                               min(intensity + p.green(), MAXIMUM_VALUE),
                                               min(intensity + p.blue(), MAXIMUM_VALUE),
                                               min(alpha + p.alpha(),MAXIMUM_VALUE));
        }
        else
            return getPixel(intensity + other.intensity());
    }

	public final PictureElement scale(int intensity) {
        // The parameter shadows the field. A factor of 255 keeps the intensity; a factor of 128
        // turns 200 into 25600 / 255 = 100.
        return getPixel((intensity * this.intensity) / MAXIMUM_VALUE);
    }

    public int red() { return intensity; }
    public int green() { return intensity; }
    public int blue() { return intensity; }
    public int intensity() { return intensity; }
	@Override public int squashToMonochrome() { return (intensity >> 7) & 0x01; }

    public int alpha() { return alpha; }

	/**
	 * bitsPerColor indexes BITMASKS, so it must be 0–8. With 24 bits per pixel and 8 per colour,
	 * intensity 0xC8 yields 0xC8C8C8.
	 */
	@Override
	public int getBits(int bitsPerPixel, int bitsPerColor) {
		int result = 0;

		if(bitsPerPixel != bitsPerColor) {
			// The loop fills at most 3 colour slots, as many as fit, and a fourth slot is written
			// only when exactly four fit.
			System.out.println("WARNING!  Untested Code Path! (reading a grayscale picture when BPC exceeds BPP");
			// Replicate the intensity bits into each colour slot of the pixel.
			for(int i = 0; i < Math.min(bitsPerPixel / bitsPerColor, 3); i++)
				result |= ((intensity & BITMASKS[bitsPerColor] << (8 - bitsPerColor)) >> (8 - bitsPerColor)) << (i * bitsPerColor);
			if(bitsPerPixel / bitsPerColor == 4)
				result |= ((intensity & BITMASKS[bitsPerColor] << (8 - bitsPerColor)) >> (8 - bitsPerColor)) << (3 * bitsPerColor);
			return result;
		}

		// Shift binds tighter than &, so the mask moves to the top bits first. With bitsPerColor 4
		// and intensity 0xC8, this gives 0xC8 & 0xF0 = 0xC0, shifted down to 0xC.
		result = (intensity & BITMASKS[bitsPerColor] << (8 - bitsPerColor)) >> (8 - bitsPerColor);
		return result;
	}

    /**
     * The column count comes from the first row, so data needs at least one row and no shorter
     * rows. The array's runtime type is GrayscalePictureElement[][], so storing another
     * PictureElement kind in it throws ArrayStoreException.
     */
    public static PictureElement[][] getPixels(int[][] data) {
        PictureElement[][] pixels = new GrayscalePictureElement[data.length][data[0].length];
		// Every entry of the data matrix is converted.
		for (int i = 0; i < data.length; i++)
			for (int j = 0; j < data[0].length; j++)
				pixels[i][j] = getPixel(data[i][j]);
        return pixels;
    }

	/** Converts an intensity matrix into a matrix of
	 * monochrome pictureElements.
	 */
	 public static PictureElement[][] getMonochromePixels(int data[][]) {
        PictureElement[][] pixels = new GrayscalePictureElement[data.length][data[0].length];
		// Any positive value maps to WHITE; zero and negatives map to BLACK. Every entry of the
		// data matrix is converted.
		for (int i = 0; i < data.length; i++)
			for (int j = 0; j < data[0].length; j++)
				if(data[i][j] > 0)
					pixels[i][j] = WHITE;
				else
					pixels[i][j] = BLACK;
        return pixels;
	 }

	/**
	 * Weights the top's intensity by its alpha and this intensity by the remainder. A top of 255
	 * at alpha 128 over 0 gives 32640 / 255 = 128. The result is a new instance carrying the
	 * larger alpha.
	 */
	public PictureElement alphaBlend(PictureElement top){
		int topAlpha=top.alpha();
		int bottomAlpha= MAXIMUM_VALUE -topAlpha;
		int blended=(top.intensity()*topAlpha + intensity*bottomAlpha) / MAXIMUM_VALUE;
		return new GrayscalePictureElement(blended, Math.max(alpha, topAlpha));
	}

	/**
	 * Static initializers run in text order, so these two must stay above the CACHE block that
	 * copies them. Moved below it, CACHE[0] and CACHE[255] would be null.
	 */
	public static final GrayscalePictureElement BLACK = new GrayscalePictureElement(0);
	public static final GrayscalePictureElement WHITE = new GrayscalePictureElement(MAXIMUM_VALUE);

	// Monochrome pixels: black and white.
    public static final GrayscalePictureElement[] MCACHE = {
		BLACK, WHITE
	};

	public static final GrayscalePictureElement[] CACHE = new GrayscalePictureElement[256];
	static
    {
        // The ends reuse BLACK and WHITE, so getPixel(0) is the very object BLACK. The loop fills
        // only 1–254.
        CACHE[0] = BLACK;
        for (int i = 1; i < MAXIMUM_VALUE; i++)
        {
            CACHE[i] = new GrayscalePictureElement(i);
        }
        CACHE[MAXIMUM_VALUE] = WHITE;
    }

	@Override
	public String toString() {
		String h = Integer.toHexString(intensity);
		if(h.length() > 1)
			return h;
		else
			return "0"+h;
	}
}
