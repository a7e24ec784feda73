/*
 * Holds one pixel as red, green, blue and alpha values plus a cached grey intensity, and supplies
 * the pixel arithmetic used by rendering: saturating addition, scaling, alpha blending and
 * averaging. Every operation builds a new element except scale at full intensity, which returns
 * the same object. The static scaleDown combines duplicate and both average methods: it halves the
 * picture by 2x2 box averaging while it is at least twice the target height, then resamples
 * bilinearly to the exact height.
 */
package com.seltanex.render;

public final class TrueColorPictureElement extends PictureElement
{
  /**
   * Entry n has the low n bits set, for n from 0 to 8; getBits shifts one up to select the top n
   * bits of an 8-bit intensity.
   */
  protected static final int[] BITMASKS = { 0x00, 0x01, 0x03, 0x07, 0x0f, 0x1f,
      0x3f, 0x7f, 0xff };

  final int red;
  final int green;
  final int blue;
  private final int alpha;

  /**
   * Creates an opaque grey pixel of the given intensity.
   */
  public TrueColorPictureElement(int intensity)
  {
    this.red = intensity;
    this.green = intensity;
    this.blue = intensity;
    this.intensity = intensity & 0xff;
    // The monochrome values keep only the top intensity bit (0 or 128) and shift it right by 1 to
    // 7 places, so intensity 200 gives 128, 64, 32 and so on down to 1, and anything below 128
    // gives 0 in all of them.
    this.monochromeIntensity  =  intensity & 0x80;
    this.monochromeIntensity6 = (intensity & 0x80) >> 1;
    this.monochromeIntensity5 = (intensity & 0x80) >> 2;
    this.monochromeIntensity4 = (intensity & 0x80) >> 3;
    this.monochromeIntensity3 = (intensity & 0x80) >> 4;
    this.monochromeIntensity2 = (intensity & 0x80) >> 5;
    this.monochromeIntensity1 = (intensity & 0x80) >> 6;
    this.monochromeIntensity0 = (intensity & 0x80) >> 7;
    this.alpha = 0xff;
  }

  /**
   * The grey level is masked to 8 bits for all three channels, and of the monochrome values only
   * the unshifted one is assigned here.
   */
  public TrueColorPictureElement(int intensity, int alpha)
  {
    this.red = intensity & 0xff;
    this.green = intensity & 0xff;
    this.blue = intensity & 0xff;
    this.intensity = intensity & 0xff;
    this.monochromeIntensity  =  intensity & 0x80;
    this.alpha = alpha;
  }

  
  public TrueColorPictureElement(int red, int green, int blue)
  {
    this.red = red;
    this.green = green;
    this.blue = blue;
    // The weights 76, 150 and 29 sum to 255, so white stays 255; pure red (255,0,0) gives 76 and
    // pure green gives 150.
    intensity = (((76 * red) + (150 * green) + (29 * blue)) / 255) & 255;
    this.monochromeIntensity  =  intensity & 0x80;
    this.monochromeIntensity6 = (intensity & 0x80) >> 1;
    this.monochromeIntensity5 = (intensity & 0x80) >> 2;
    this.monochromeIntensity4 = (intensity & 0x80) >> 3;
    this.monochromeIntensity3 = (intensity & 0x80) >> 4;
    this.monochromeIntensity2 = (intensity & 0x80) >> 5;
    this.monochromeIntensity1 = (intensity & 0x80) >> 6;
    this.monochromeIntensity0 = (intensity & 0x80) >> 7;
    this.alpha = 0xff;
  }


  public TrueColorPictureElement(int red, int green, int blue, int alpha)
  {
    this.red = red;
    this.green = green;
    this.blue = blue;
    intensity = (((76 * red) + (150 * green) + (29 * blue)) / 255) & 255;
    this.monochromeIntensity  =  intensity & 0x80;
    this.monochromeIntensity6 = (intensity & 0x80) >> 1;
    this.monochromeIntensity5 = (intensity & 0x80) >> 2;
    this.monochromeIntensity4 = (intensity & 0x80) >> 3;
    this.monochromeIntensity3 = (intensity & 0x80) >> 4;
    this.monochromeIntensity2 = (intensity & 0x80) >> 5;
    this.monochromeIntensity1 = (intensity & 0x80) >> 6;
    this.monochromeIntensity0 = (intensity & 0x80) >> 7;
    this.alpha = alpha;
  }


  @Override
  public int red()
  {
    return red;
  }

  @Override
  public int green()
  {
    return green;
  }

  @Override
  public int blue()
  {
    return blue;
  }


  public static int intensity(int r,int g,int b)
  {
	  return ((76* r) + (150 * g) + (29 * b) ) /255;
  }
  
  @Override
  public int intensity()
  {
    return intensity;
  }

  @Override
  public int squashToMonochrome()
  {
    // Returns 1 for intensities 128 to 255 and 0 below that.
    return (intensity >> 7) & 1;
  }
  
  @Override
  public int alpha()
  {
    return alpha;
  }

  @Override
  public int getBits(int bitsPerPixel, int bitsPerColor) {
      int result = 0;
      if (bitsPerPixel == 1) {
          // The shift binds before the AND, so the mask is moved into the top bits, applied and
          // shifted back: bitsPerColor 2 with intensity 200 (binary 11001000) gives 3. Any
          // bitsPerPixel other than 1 returns 0.
          result = (this.intensity & BITMASKS[bitsPerColor] << (8 - bitsPerColor)) >> (8 - bitsPerColor);
      }
      return result;
  }

  @Override
  public PictureElement add(PictureElement other)
  {
    // Each channel, alpha included, is summed and capped at 255; another element of this class is
    // read through its fields, any other through its accessors.
    if (other instanceof TrueColorPictureElement)
    {
      TrueColorPictureElement p = (TrueColorPictureElement) other;
      return new TrueColorPictureElement(min(red + p.red, 255), min(
          green + p.green, 255), min(blue + p.blue, 255), min(alpha + p.alpha, 255));
    }
    return new TrueColorPictureElement(min(red + other.red(), 255), min(
        green + other.green(), 255), min(blue + other.blue(), 255), min(alpha + other.alpha(), 255));
  }

  @Override
  public PictureElement add(int pixelIntensity)
  {
    return new TrueColorPictureElement(min(red + pixelIntensity, 255), min(
            green + pixelIntensity, 255), min(blue + pixelIntensity, 255), min(alpha, 255));
  }
  

  @Override
  public final PictureElement scale(int intensity)
  {
    // Otherwise each colour channel becomes channel*intensity/255, truncated, so red 200 scaled by
    // 128 becomes 100; alpha is kept.
    if (intensity == 255)
    {
      return this;
    }
    return new TrueColorPictureElement(intensity * red / 255, intensity * green
        / 255, intensity * blue / 255, alpha);
  }


  private static final int max(int a, int b)
  {
    return a > b ? a : b;
  }
  
  private static final int min(int a, int b)
  {
    return a < b ? a : b;
  }


  @Override
  public PictureElement alphaBlend(PictureElement top)
  {
    int topAlpha = top.alpha();
    int bottomAlpha = 0xff - topAlpha;
    // The top colour is weighted by its alpha and this colour by the remainder, so top alpha 255
    // yields the top colour and 0 yields this one; top red 255 at alpha 128 over red 0 gives 128.
    int r = (top.red()   * topAlpha + red   * bottomAlpha) / 0xff;
    int g = (top.green() * topAlpha + green * bottomAlpha) / 0xff;
    int b = (top.blue()  * topAlpha + blue  * bottomAlpha) / 0xff;

    return new TrueColorPictureElement(r,g,b,max(alpha, topAlpha));
  }
  

  public static TrueColorPictureElement[][]
         duplicate(TrueColorPictureElement[][] buf)
  {
    // New row arrays receive the same element references, so elements are shared; every row is
    // taken to be as wide as the first.
    int h = buf.length;
    int w = buf[0].length;

    TrueColorPictureElement[][] b =
        new TrueColorPictureElement[h][w];
    
    for (int i = 0; i < h; i++)
    {
      for (int j = 0; j < w; j++)
        b[i][j] = buf[i][j];
    }
    
    return b;
  }

  public static TrueColorPictureElement
      average(TrueColorPictureElement p1, TrueColorPictureElement p2,
              TrueColorPictureElement p3, TrueColorPictureElement p4)
  {
    return new TrueColorPictureElement((p1.red + p2.red + p3.red + p4.red) / 4,
        (p1.green + p2.green + p3.green + p4.green) / 4,
        (p1.blue + p2.blue + p3.blue + p4.blue) / 4,
        (p1.alpha + p2.alpha + p3.alpha + p4.alpha) / 4
                                         );
  }

  
  public static TrueColorPictureElement average(TrueColorPictureElement p00,
      TrueColorPictureElement p01, TrueColorPictureElement p10,
      TrueColorPictureElement p11, double xWeight, double yWeight)
  {
    // xWeight is the share of the left pixel in each pair and yWeight the share of the top row;
    // casts truncate, so xWeight 0.25 between reds 100 and 200 gives 175.
    int rt = (int) (xWeight * (p00.red - p01.red) + p01.red);
    int rb = (int) (xWeight * (p10.red - p11.red) + p11.red);
    int r = (int) (yWeight * (rt - rb) + rb);

    int gt = (int) (xWeight * (p00.green - p01.green) + p01.green);
    int gb = (int) (xWeight * (p10.green - p11.green) + p11.green);
    int g = (int) (yWeight * (gt - gb) + gb);

    int bt = (int) (xWeight * (p00.blue - p01.blue) + p01.blue);
    int bb = (int) (xWeight * (p10.blue - p11.blue) + p11.blue);
    int b = (int) (yWeight * (bt - bb) + bb);
    
    int at = (int) (xWeight * (p00.alpha - p01.alpha) + p01.alpha);
    int ab = (int) (xWeight * (p10.alpha - p11.alpha) + p11.alpha);
    int a =  (int) (yWeight * (at - ab) + ab);

    return new TrueColorPictureElement(r, g, b, a);
  }

  /**
   * Averages 2x2 blocks of pixels, then interpolates the result down to the
   * requested height.
   */
  public static TrueColorPictureElement[][] scaleDown(
      TrueColorPictureElement[][] buffer, int newHeight, boolean overwrite
  )
  {
    TrueColorPictureElement[][] source = buffer;

    // The halving passes write into the grid in place, so without overwrite the caller's grid is
    // copied first.
    if (!overwrite)
      source = duplicate(source);

    int h = buffer.length;
    int w = buffer[0].length;

    // Each pass halves the rows and columns into the upper-left corner while the picture is at
    // least twice the requested height; an odd last row or column is dropped.
    while (h >= newHeight * 2)
    {
      // Writing to row i, column j never touches a cell that this pass still has to read, so each
      // average sees only values from before the pass.
      for (int i = 0; i < h / 2; i++)
      {
        for (int j = 0; j < w / 2; j++)
        {
          source[i][j] =
              average(
                  source[2 * i][2 * j],
                  source[2 * i][2 * j + 1],
                  source[2 * i + 1][2 * j],
                  source[2 * i + 1][2 * j + 1]
                     );
        }
      }
      h /= 2;
      w /= 2;
    }

    // A 64-row picture scaled to 10 rows halves twice to 16 rows, giving width w*10/16 and a ratio
    // of 1.6.
    int newWidth = (int) ((double) w * newHeight / h);

    System.out.println("Scaling down to " + newWidth + "x" + newHeight);

    double ratio = (double) h / (double) newHeight;
    TrueColorPictureElement[][] dest =
        new TrueColorPictureElement[newHeight][newWidth];

    for (int y = 0; y < newHeight; y++)
    {
      // A +0.5 offset samples between neighbours; the last row and column pair with themselves.
      double v = y * (ratio) + 0.5;

      // With ratio 1.6, row y=1 samples v=2.1, so y1 is 2, y2 is 3 and the upper row gets weight
      // 0.9.
      double yWeight = 1 - v % 1;
      int y1 = (int) v;
      int y2 = Math.min(y1 + 1, h - 1);

      for (int x = 0; x < newWidth; x++)
      {
        double u = x * (ratio) + 0.5;

        double xWeight = 1 - u % 1;
        int x1 = (int) u;
        int x2 = Math.min(x1 + 1, w - 1);

        dest[y][x] =
            average(source[y1][x1], source[y1][x2], source[y2][x1],
                source[y2][x2], xWeight, yWeight);
      }
    }

    return dest;
  }
}
