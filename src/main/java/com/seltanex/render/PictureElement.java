package com.seltanex.render;

import org.mongodb.morphia.annotations.Embedded;

/**
 * One pixel of a frame: a grey level (GrayscalePictureElement) or a colour (TrueColorPictureElement),
 * with an alpha. Frames are PictureElement[row][column] arrays; the static helpers below work on
 * those arrays and encode them for the LED modules.
 */
@Embedded
public abstract class PictureElement
{
  /** Grey level, 0 (off) to 255 (full). */
  protected int intensity;

  /**
   * The top bit of the intensity (0x80 when the pixel is lit, else 0), and that bit moved down to
   * bit 6 ... bit 0, so that lit pixels can be ORed straight into a packed monochrome byte.
   */
  protected int monochromeIntensity;
  protected int monochromeIntensity6;
  protected int monochromeIntensity5;
  protected int monochromeIntensity4;
  protected int monochromeIntensity3;
  protected int monochromeIntensity2;
  protected int monochromeIntensity1;
  protected int monochromeIntensity0;

  public abstract int red();
  public abstract int green();
  public abstract int blue();
  public abstract int intensity();
  public abstract int alpha();

  /** 1 when the pixel is lit on a one-colour board (intensity 128 or more), else 0. */
  public abstract int squashToMonochrome();

  /** The pixel packed into bitsPerPixel bits with bitsPerColor bits per colour. */
  public abstract int getBits(int bitsPerPixel, int bitsPerColor);

  public abstract PictureElement add(PictureElement other);
  public abstract PictureElement add(int pixelIntensity);

  /** The pixel dimmed by a 0..255 factor. */
  public abstract PictureElement scale(int intensity);

  /** This pixel with top drawn over it according to top's alpha. */
  public abstract PictureElement alphaBlend(PictureElement top);

  /** Sets the top-left width x height pixels of px to black. */
  public static void clear(PictureElement[][] px, int width, int height)
  {
    PictureElement black = GrayscalePictureElement.BLACK;
    for (int i = 0; i < height; i++)
    {
      PictureElement[] row = px[i];
      for (int j = 0; j < width; j++)
        row[j] = black;
    }
  }

  /** Copies the pixels of source into dest (same size; pixels are shared, they are immutable). */
  public static void copyBuffer(PictureElement[][] source, PictureElement[][] dest)
  {
    for (int i = 0; i < source.length; i++)
      System.arraycopy(source[i], 0, dest[i], 0, source[i].length);
  }

  /** The number of lit pixels in the top-left width x height area. */
  public static int getDensity(PictureElement[][] px, int width, int height)
  {
    int lit = 0;
    for (int i = 0; i < height; i++)
    {
      PictureElement[] row = px[i];
      for (int j = 0; j < width; j++)
        if (row[j] != null)
          lit += row[j].squashToMonochrome();
    }
    return lit;
  }

  /** True when no pixel in the top-left width x height area has any intensity. */
  public static boolean isBlank(PictureElement[][] px, int width, int height)
  {
    for (int i = 0; i < height; i++)
    {
      PictureElement[] row = px[i];
      for (int j = 0; j < width; j++)
        if (row[j] != null && row[j].intensity() > 0)
          return false;
    }
    return true;
  }

  /** Writes the intensities of the first width pixels of a row into intensities. */
  public static void fillIntensityArray(PictureElement[] px, int[] intensities, int width)
  {
    for (int j = 0; j < width; j++)
      intensities[j] = (px[j] == null) ? 0 : px[j].intensity();
  }

  /** The intensities of a frame, [row][column]. */
  public static int[][] toIntensityArray(PictureElement[][] px)
  {
    int[][] result = new int[px.length][];
    for (int i = 0; i < px.length; i++)
    {
      result[i] = new int[px[i].length];
      fillIntensityArray(px[i], result[i], px[i].length);
    }
    return result;
  }

  // ---------------------------------------------------------------------------------------------
  // LED module encoders. Each packs the module whose top-left pixel is (x, y) of the frame into
  // stream at offset, in the layout the module reports its pixel states in (columns last-first),
  // and returns the number of lit pixels. Pixels outside the frame are off.
  // ---------------------------------------------------------------------------------------------

  private static PictureElement pixelAt(PictureElement[][] px, int x, int y)
  {
    if (y < 0 || y >= px.length || x < 0 || x >= px[y].length)
      return null;
    return px[y][x];
  }

  private static boolean lit(PictureElement p)
  {
    return p != null && p.squashToMonochrome() == 1;
  }

  /**
   * V7 (and V4 CC Gen3) modules: 6 x 9 cell holding 5 x 7 LEDs. One leading zero byte, then one
   * byte per LED column, column 5 first down to column 1; bit r holds pixel row r (rows 1 to 7).
   */
  public static int encodeV7(byte[] stream, int offset, DisplayFrame frame, int x, int y)
  {
    PictureElement[][] px = frame.getPixels();
    int litCount = 0;
    stream[offset] = 0;
    int pos = offset + 1;
    for (int col = 5; col >= 1; col--)
    {
      int b = 0;
      for (int row = 1; row <= 7; row++)
      {
        PictureElement p = pixelAt(px, x + col, y + row);
        if (lit(p))
        {
          b |= monochromeBit(p, row);
          litCount++;
        }
      }
      stream[pos++] = (byte) b;
    }
    return litCount;
  }

  /** The lit bit of p at position bit (0 to 7) of a byte. */
  private static int monochromeBit(PictureElement p, int bit)
  {
    switch (bit)
    {
      case 0: return p.monochromeIntensity0;
      case 1: return p.monochromeIntensity1;
      case 2: return p.monochromeIntensity2;
      case 3: return p.monochromeIntensity3;
      case 4: return p.monochromeIntensity4;
      case 5: return p.monochromeIntensity5;
      case 6: return p.monochromeIntensity6;
      default: return p.monochromeIntensity;
    }
  }

  /** V4 CC Gen3 modules use the V7 layout. */
  public static int encodeV4CCG3(byte[] stream, int offset, DisplayFrame frame, int x, int y)
  {
    return encodeV7(stream, offset, frame, x, y);
  }

  /**
   * Gen3 modules with 9 rows: one big-endian 16-bit word per column, last column first; bits 4 to
   * 12 hold rows 0 to 8, the other bits are zero.
   */
  private static int encodeNineRowColumns(byte[] stream, int offset, DisplayFrame frame, int x, int y, int columns)
  {
    PictureElement[][] px = frame.getPixels();
    int litCount = 0;
    int pos = offset;
    for (int col = columns - 1; col >= 0; col--)
    {
      int word = 0;
      for (int row = 0; row < 9; row++)
      {
        if (lit(pixelAt(px, x + col, y + row)))
        {
          word |= 1 << (4 + row);
          litCount++;
        }
      }
      stream[pos++] = (byte) (word >> 8);
      stream[pos++] = (byte) word;
    }
    return litCount;
  }

  /** V3 Gen3 modules: 6 x 9 pixels in 12 bytes. */
  public static int encodeV3G3(byte[] stream, int offset, DisplayFrame frame, int x, int y)
  {
    return encodeNineRowColumns(stream, offset, frame, x, y, 6);
  }

  /** V4 Gen3 modules: 12 x 9 pixels in 24 bytes. */
  public static int encodeV4G3(byte[] stream, int offset, DisplayFrame frame, int x, int y)
  {
    return encodeNineRowColumns(stream, offset, frame, x, y, 12);
  }
}
