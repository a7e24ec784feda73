/*
 * Draws onto an FBWindow. The filling and image methods first clamp their rectangle to the current
 * clip, which is kept in translated user coordinates. They then add the accumulated translation
 * and pass the result, with the foreground colour, to the matching FBWindow call. Translation,
 * clip, font and colour belong to each instance, and create() gives the copy its own clip
 * Rectangle, so clipping or translating a child leaves the parent's clip unchanged. The text
 * methods also pass the clip in device coordinates so the window can cut the text. Many Graphics2D
 * methods only store a value, print their name, return a fixed value or throw
 * UnsupportedOperationException.
 */
package com.seltanex.fbpeer;

import java.awt.AWTError;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.Image;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.font.FontRenderContext;
import java.awt.font.GlyphVector;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.awt.image.BufferedImageOp;
import java.awt.image.ImageObserver;
import java.awt.image.RenderedImage;
import java.awt.image.renderable.RenderableImage;
import java.text.AttributedCharacterIterator;
import java.util.Map;

public class FBGraphics extends Graphics2D implements Cloneable, com.seltanex.gui.LowLevelGraphics {
	/**
	 * Target window for the drawing calls; its w and h size the initial clip and the clip restored
	 * by setClip(null).
	 */
	FBWindow drawable;
	/**
	 * Origin shift added to coordinates just before they reach drawable, while clip stays in the
	 * shifted user frame.
	 */
	private int translateX;
	private int translateY;
    private Rectangle clip;
    private Font font;
    private Color foreground;
    private boolean disposed = false;
    private final boolean isRoot; 


	FBGraphics(FBWindow d, boolean root) {
		drawable = d;
        isRoot = root;
		translateX = 0;
		translateY = 0;

		// The clip starts as the whole window; window and user coordinates match while the
		// translation is zero.
		clip = new Rectangle(0, 0, d.w, d.h);

	}

	public Graphics create() {
		// The clone has its own clip Rectangle, so a later clipRect or translate on it cannot move
		// this object's clip.
		FBGraphics copy = (FBGraphics) clone();
		return copy;
	}

	private static final int min(int a, int b) {
		return a < b ? a : b;
	}

	private static final int max(int a, int b) {
		return a > b ? a : b;
	}

	public void translate(int x, int y) {
		translateX += x;
		translateY += y;
		// The clip moves the opposite way so it still covers the same device pixels: translate(10,
		// 5) turns a clip at (0,0) into one at (-10,-5).
		if (clip != null) {
			clip.x -= x;
			clip.y -= y;
		}
	}
	
	public Color getColor() {
	    return foreground;
	}
	public void setColor(Color c) {
	    // A null colour is ignored and the previous one is kept; foreground stays null until the
	    // first non-null setColor.
	    if (c != null) {
            this.foreground = c;
	    }
	}
	
	/**
	 * Builds a byte with the top two bits set and a 0 to 63 grey level in the low six bits. The
	 * weighted sum r + 2g + b runs 0 to 1020, and shifting right by 4 gives 0 to 63. White gives
	 * 1020 >> 4 = 63, so the result is 0xC0 | 63 = 0xFF. A null colour throws
	 * NullPointerException.
	 */
	public int colorNumber(Color c) {
	    int rv = 0xC0;
	    rv |= ((c.getRed() + c.getGreen()*2 + c.getBlue()) >> 4);
	    return rv;
	}

	public void setPaintMode() {
	}

	public void setXORMode(Color color) {
		throw new UnsupportedOperationException("Not yet implemented");
	}

	public Font getFont() {
		// Installs a 13-point plain Dialog font on first use, so this never returns null.
		if(font == null) {
			setFont(new Font("Dialog", Font.PLAIN, 13) );
		}
		return font;
	}
	public void setFont(Font f) {
	    if (f != null)
	        this.font = f;
	}
	public FontMetrics getFontMetrics(Font font) {
		if(font == null) {
			if(this.font == null) setFont(new Font("Dialog", Font.PLAIN, 13) );
			font = this.font;
		}
		// Metrics come from the font's peer, which must be an FBFontPeer, or the cast fails.
		FBFontPeer fbFontPeer = (FBFontPeer) font.getPeer();
		return fbFontPeer.getFontMetrics(font);
	}

	public Rectangle getClipBounds() {
        // getBounds returns a new Rectangle, so callers cannot move this object's clip through the
        // result.
        return clip != null ? clip.getBounds() : null;
	}

	public Shape getClip() {
		return (clip == null ? null : clip.getBounds());
	}

	/**
	 * Both rectangles are treated as closed ranges, so touching the clip edge counts as a hit.
	 * With clip (0,0,10,10), a rectangle starting at x=10 is not outside because 10 > 10 is false.
	 * A null clip hits everything.
	 */
	public boolean hitClip(int x, int y, int w, int h) {
		boolean hit;
		if (clip == null) {
			hit = true;
		} else {
			int x2 = x + w;
			int y2 = y + h;
			int clipX2 = clip.x + clip.width;
			int clipY2 = clip.y + clip.height;
			// the rectangle misses only if it lies entirely on one side of the clip
			boolean outside = (x < clip.x && x2 < clip.x) || (x > clipX2 && x2 > clipX2)
					|| (y < clip.y && y2 < clip.y) || (y > clipY2 && y2 > clipY2);
			hit = !outside;
		}
		return hit;
	}

    /**
     * Narrows the clip in place to its overlap with the given rectangle; if there is no clip yet,
     * the rectangle becomes the clip.
     */
    public void clipRect(int x, int y, int width, int height) {

        if (clip == null) {
    		clip = new Rectangle(x, y, width, height);
        } else {
        	computeIntersection(x, y, width, height, clip);
        }
    }
	/**
	 * Replaces the clip outright, without intersecting it with the previous one.
	 */
	public void setClip(int x, int y, int width, int height) {
        if (clip != null) {
            clip.setBounds(x, y, width, height);
        } else {
            clip = new Rectangle(x, y, width, height);
        }
	}

	/**
	 * A non-rectangular shape is reduced to its bounding box. Null restores the whole window at
	 * (0,0) without subtracting the translation. Both paths write into the existing clip
	 * Rectangle.
	 */
	public void setClip(Shape c) {
		if (c != null) {
			Rectangle b;
			if (c instanceof Rectangle) {
				b = (Rectangle)c;
			} else {
				b = c.getBounds();
			}
            clip.setBounds(b);
        } else {
            clip.setBounds(0, 0, drawable.w, drawable.h);
        }
	}

	/**
	 * Clamps the source rectangle to the clip and translates only its origin; dx and dy pass
	 * through as offsets. Example: with clip (0,0,100,100), x=-20 and width=50 give cx=0 and
	 * srcWidth=min(max(30,0),100)-0=30.
	 */
	public void copyArea(int x, int y, int width, int height, int dx, int dy) {
		// clip-check x and y
		int cx = min(max(x, clip.x), clip.x + clip.width);
		int cy = min(max(y, clip.y), clip.y + clip.height);
		int srcWidth = min(max(x + width, clip.x), clip.x + clip.width) - cx;
		int srcHeight = min(max(y + height, clip.y), clip.y + clip.height) - cy;
		
		drawable.copyArea(cx + translateX, cy +translateY, srcWidth, srcHeight, dx, dy);
	}

	/**
	 * A line is dropped only when both endpoints lie beyond the same clip edge. Otherwise each
	 * coordinate is clamped on its own instead of being cut where the line crosses the edge. With
	 * clip (0,0,100,100), a line from (-10,0) to (10,20) is sent as (0,0) to (10,20).
	 */
	public void drawLine(int x1, int y1, int x2, int y2) {
		int mx = clip.x + clip.width;
		int my = clip.y + clip.height;

		// nothing to draw if the line is entirely outside the clip

		if (y1 < clip.y && y2 < clip.y)
			return;
		if (y1 > my && y2 > my)
			return;

		if (x1 < clip.x && x2 < clip.x)
			return;
		if (x1 > mx && x2 > mx)
			return;

		// otherwise, clamp the endpoints to the clip

		drawable.drawLine(min(max(clip.x, x1), mx) + translateX, min(max(clip.y, y1), my) + translateY, 
						min(max(clip.x, x2), mx) + translateX, min(max(clip.y, y2), my) +translateY, foreground);
	}

	/**
	 * Clamps both corners to the clip, so a rectangle wholly outside ends up with zero width or
	 * height. Example: with clip (0,0,100,100), x=90 and width=30 give cx=90 and
	 * cw=min(max(120,0),100)-90=10; x=150 gives cx=100 and cw=0.
	 */
	public void fillRect(int x, int y, int width, int height) {
		int cx = min(max(clip.x, x), clip.x + clip.width);
		int cy = min(max(clip.y, y), clip.y + clip.height);
		int cw = min(max(x + width, clip.x), clip.x + clip.width) - cx;
		int ch = min(max(y + height, clip.y), clip.y + clip.height) - cy;

		drawable.fillRect(cx + translateX, cy + translateY, cw, ch, foreground);
	}

	public void clearRect(int x, int y, int width, int height) {
		System.err.println("clearRect");
	}

	/**
	 * Builds the outline from four straight edges, inset by half the arc size, and one quarter arc
	 * per corner, starting at 90, 180, 0 and 270 degrees.
	 */
	public void drawRoundRect(int x, int y, int width, int height, int arcWidth, int arcHeight) {
		System.err.println("drawRoundRect");
		int arcRadiusX = arcWidth/2;
		int arcRadiusY = arcHeight/2;
		drawLine(x+arcRadiusX, y, x+width-arcRadiusX, y);
		drawLine(x, y+arcRadiusY, x, y+height-arcRadiusY);
		
		drawLine(x+arcRadiusX, y+height, x+width-arcRadiusX, y+height);
		drawLine(x+width, y+arcRadiusY, x+width, y+height-arcRadiusY);
		drawArc(x, y, arcWidth, arcHeight, 90, 90);
		drawArc(x, y+height-arcHeight, arcWidth, arcHeight, 180, 90);
		drawArc(x+width-arcWidth, y, arcWidth, arcHeight, 0, 90);
		drawArc(x+width-arcWidth, y+height-arcHeight, arcWidth, arcHeight, 270, 90);
		
	}

	/**
	 * Fills a full-height centre strip and two side strips shortened by arcHeight, then the four
	 * corner quarters. Example: width 100, height 60 and arcs of 20 give a centre strip 80 wide
	 * and side strips 10 wide and 40 tall.
	 */
	public void fillRoundRect(int x, int y, int width, int height, int arcWidth, int arcHeight) {
		System.err.println("fillRoundRect");
		int arcRadiusX = arcWidth/2;
		int arcRadiusY = arcHeight/2;
		fillRect(x, y+arcRadiusY, arcRadiusX, height-arcHeight);
		fillRect(x+arcRadiusX, y, width-arcWidth, height);
		fillRect(x+width-arcRadiusX, y+arcRadiusY, arcRadiusX, height-arcHeight);
		fillArc(x, y, arcWidth, arcHeight, 90, 90);
		fillArc(x, y+height-arcHeight, arcWidth, arcHeight, 180, 90);
		fillArc(x+width-arcWidth, y, arcWidth, arcHeight, 0, 90);
		fillArc(x+width-arcWidth, y+height-arcHeight, arcWidth, arcHeight, 270, 90);
	}

	public void drawOval(int x, int y, int width, int height) {
		System.err.println("drawOval");
	}

	public void fillOval(int x, int y, int width, int height) {
		System.err.println("fillOval");
	}

	public void drawArc(int x, int y, int width, int height, int arcStart, int arcAngle) {
		System.err.println("drawArc");
	}

	/**
	 * Only the bounding box is clamped; arcStart and arcAngle pass through unchanged, so a box cut
	 * by the clip reaches the window smaller but with the original angles.
	 */
	public void fillArc(int x, int y, int width, int height, int arcStart, int arcAngle) {
	    // clip-check the arc.
		int cx = min(max(clip.x, x), clip.x + clip.width);
		int cy = min(max(clip.y, y), clip.y + clip.height);
		
		// Like cx and cy, the width and height here are measured from the clamped origin.
		int cw = min(max(x + width, clip.x), clip.x + clip.width) - cx;
		int ch = min(max(y + height, clip.y), clip.y + clip.height) - cy;

		drawable.fillArc(cx + translateX, cy + translateY, cw, ch, arcStart, arcAngle, this.foreground);
	}

	public void drawPolyline(int[] xPoints, int[] yPoints, int npoints) {
		System.err.println("drawPolyLine");
	}

	public void drawPolygon(int[] xPoints, int[] yPoints, int npoints) {
		System.err.println("drawPolygon");
	}

	public void fillPolygon(int[] xPoints, int[] yPoints, int npoints) {		
		System.err.println("fillPolygon");
	}

	public void drawString(String string, float x, float y) {
	    // The casts truncate toward zero: 10.7 becomes 10 and -0.5 becomes 0.
	    this.drawString(string, (int)x, (int)y);
	}

    public void drawString(String string, int x, int y) {

       // Among the drawing methods, only the String overloads check disposed.
       if (disposed) {
            throw new AWTError("FBGraphics already disposed");
        }
       		FontMetrics fm = getFontMetrics();
			// y is moved down by the font's descent less one pixel before the translation is
			// added.
			y += (fm.getDescent()-1);
	        drawable.drawText(string, getFont(), x + translateX, y + translateY, clip.x + translateX,
	                        clip.y + translateY, clip.width, clip.height, foreground);
    }

	public void drawString(AttributedCharacterIterator iterator, int x, int y) {
		throw new UnsupportedOperationException("Not yet implemented");
	}

	public void drawString(AttributedCharacterIterator iterator, float x, float y) {
		throw new UnsupportedOperationException("Not yet implemented");
	}

    /**
     * Word-wraps string into lines no wider than width pixels and draws each below the previous
     * one, starting one font height below y.
     */
    public void drawMultiLineString(String string, int x, int y, int width) {
        // It does not install a default as getFont() does, so a font must be set beforehand.
        if (this.font == null)
            throw new IllegalStateException("Unable to draw while font == null");

        char[] chars = string.toCharArray();
        Font font = getFont();
        FontMetrics metrics = getFontMetrics();
        // get max character height and calculate line height
        int fontHeight = metrics.getHeight();
        // Line pitch is the font height plus a quarter: a height of 16 gives 20.
        int lineHeight = fontHeight + (fontHeight >> 2);
        int charCount = chars.length;
        int lastCharIndex = chars.length - 1;
        // First guess at characters per line, taking each character as half as wide as the font is
        // tall: width 200 with height 16 gives 25.
        int charCountGuess = width / (fontHeight >> 1);
        int lineNumber = 0;

        int yCoordinate = metrics.getHeight();
        int index = 0;
        // The loop runs through the last index, and trailing whitespace ends it through the
        // break below.
        while (index <= lastCharIndex) {

            // skip leading whitespace
            for(; index <= lastCharIndex && (chars[index] == ' ' || chars[index] == '\t' || chars[index] == '\n'); ++index);

            if (index > lastCharIndex) break;

            // nextPos is an inclusive end index; the line copied below spans index through
            // nextPos.
            int nextPos = Math.min(index + charCountGuess, lastCharIndex);

                // The guessed span is grown one character at a time while the next extension stays
                // narrower than width, or shrunk while too wide. At least one character after
                // index is kept.
                int len = metrics.charsWidth(chars, index, nextPos - index);
                if (len == width) {
                    System.out.println("Nothing to do");
                } else if (len < width) {
                    if (nextPos < lastCharIndex) {
                        while(nextPos <= lastCharIndex && metrics.charsWidth(chars, index, nextPos + 1 - index) < width) {
                            ++nextPos;
                            len = metrics.charsWidth(chars, index, nextPos - index);
                        }
                    }
                    nextPos = Math.min(nextPos, lastCharIndex);
                } else if (len > width) {
                    while (nextPos > index + 1 && len > width) {
                        --nextPos;
                        len = metrics.charsWidth(chars, index, nextPos - index);
                    }
                    nextPos = Math.max(index + 1, nextPos);
                }

                // try using some word breaking
                int initialNextPos = nextPos;
                if (nextPos < lastCharIndex && chars[nextPos + 1] != ' ' && chars[nextPos + 1] != '\t' && chars[nextPos + 1] != '\n')
                    while (nextPos > index && chars[nextPos] != ' ' && chars[nextPos] != '\t' && chars[nextPos] != '\n')
                        --nextPos;

                // break at first character if needed
                if (nextPos == index)
                    nextPos = initialNextPos;

                // now we need to trim the trailing whitespace but not go off the end of a rather short string
                 while (nextPos > index + 1 && (chars[nextPos] == ' ' || chars[nextPos] == '\t')) --nextPos;
                 nextPos = Math.min(Math.max(index + 1, nextPos), lastCharIndex);

            // if we have a linefeed, break the line there if necessary
            int newlinePos = string.indexOf('\n', index);
            // A newline before the chosen end ends the line there, and the newline is copied as
            // the line's last character.
            if (newlinePos != -1 && newlinePos < nextPos) nextPos = newlinePos;

            char[] line = new char[nextPos - index + 1];
            for(int i = index, j = 0; i <= nextPos; ++i) line[j++] = chars[i];
            if (line[0] != '\n') {
                drawable.drawText(line, font,
                        x + translateX, y + yCoordinate + translateY, x + translateX, y + translateY,
                        clip.x + translateX, clip.y + translateY, clip.width, clip.height,
                        (clip.x + clip.width) - x + 1, (y - clip.y) + 1,
                        y - clip.y, (clip.y + clip.height) - y, foreground);
            }

            // advance to the next line
        	index = nextPos + 1;
        	// A one-character line advances by fontHeight instead of the larger lineHeight.
        	if (line.length == 1 && line[0] != '\n') {
        		yCoordinate += fontHeight;
        	} else {
        		yCoordinate += lineHeight;
        	}
            }
        }

    /**
     * Each buffer cell spans pixelOffset device pixels, so the area before clamping is
     * width*pixelOffset by height*pixelOffset. x_offset and y_offset tell the window how far into
     * the image the clamped area starts. Example: x=-8 with clip.x=0 gives cx=0 and x_offset=8.
     */
    public void drawMonochromePixelImage(int x, int y, int[][] buffer, int width, int height, int pixelSize, int pixelOffset, int pixelPadding) {
        int cx = min(max(clip.x, x), clip.x + clip.width);
        int cy = min(max(clip.y, y), clip.y + clip.height);

        int cw = min(max(x + (width * pixelOffset), clip.x), clip.x + clip.width) - cx;
        int ch = min(max(y + (height * pixelOffset), clip.y), clip.y + clip.height) - cy;

        int x_offset = max(clip.x - x, 0);
        int y_offset = max(clip.y - y, 0);

        drawable.drawMonochromePixelImage(cx + translateX, cy + translateY, x_offset, y_offset, cw, ch, buffer, width, height,
            foreground, pixelSize, pixelOffset, pixelPadding);
    }

	public boolean drawImage(Image image, int x, int y, ImageObserver observer) {

		// Passing a null observer means the size is read as it stands now.
		int width = image.getWidth(null);
		int height = image.getHeight(null);
		
		// clip image to actual size.
        int cx = min(max(clip.x, x), clip.x + clip.width);
        int cy = min(max(clip.y, y), clip.y + clip.height);
        int cw = min(max(x + width, clip.x), clip.x + clip.width) - cx;
        int ch = min(max(y + height, clip.y), clip.y + clip.height) - cy;

        // The source offset max(cx-x,0) is how many image pixels the clip cuts off at the left
        // (likewise at the top): an image at x=-5 with clip.x=0 starts from source column 5. Image
        // types other than the two handled here throw RuntimeException.
        if(image instanceof FBImage) {
        	drawable.drawImage(((FBImage)image).pixmap, cx + translateX, cy + translateY, max(cx-x, 0), max(cy-y, 0), cw, ch);
        } else if(image instanceof FBVolatileImage) {
        	// if the clip covers the whole screen, flip to the other buffer instead of copying
        	if (clip.x == 0 && clip.y == 0 && clip.width == 640 && clip.height == 480) {
        		FBWindow w = FBVolatileImage.pixmap;
        		if (w == FBVolatileImage.w1) {
        			FBVolatileImage.pixmap = FBVolatileImage.w2;
        			FBWindow.pan(0, 0);
        		}else {
        			FBVolatileImage.pixmap = FBVolatileImage.w1;
        			FBWindow.pan(0, 480);
        		}
        	} else
        	drawable.drawImage(((FBVolatileImage)image).pixmap, cx + translateX, cy + translateY, max(cx-x, 0), max(cy-y, 0), cw, ch);
        } else {
       		throw new RuntimeException("DrawImage Partially Implemented.");
        }	

		return true;
	}

	public boolean drawImage(Image image, int x, int y, int width, int height, ImageObserver observer) {
		throw new UnsupportedOperationException("Not yet implemented");
	}

	public boolean drawImage(Image image, int x, int y, Color bgcolor, ImageObserver observer) {
		throw new UnsupportedOperationException("Not yet implemented");
	}

	public boolean drawImage(Image image, int x, int y, int width, int height, Color bgcolor, ImageObserver observer) {
		throw new UnsupportedOperationException("Not yet implemented");
	}

	public boolean drawImage(Image image, int dx1, int dy1, int dx2, int dy2, int sx1, int sy1, int sx2, int sy2, ImageObserver observer) {
		return drawImage(image, dx1, dy1, dx2, dy2, sx1, sy1, sx2, sy2, null, observer);
	}

	public boolean drawImage(Image image, int dx1, int dy1, int dx2, int dy2, int sx1, int sy1, int sx2, int sy2, Color bgcolor, ImageObserver observer) {
		System.err.println("drawImage2");

		return false;
	}

	public boolean drawImage(Image img, AffineTransform xform, ImageObserver obs) {
		// Only the translation part of the transform is used, truncated to int; scale, rotation
		// and shear are dropped.
		return drawImage(img, (int)xform.getTranslateX(), (int)xform.getTranslateY(), obs);
	}
	
	public void drawImage(BufferedImage img, BufferedImageOp op, int x, int y) {
		throw new UnsupportedOperationException("not yet implemented.");
	}
	
	/**
	 * Only sets the flag; a second call does nothing.
	 */
	public void dispose() {
	    if (!disposed) {
			disposed = true;
        }
	}

    protected Object clone() {
        try {
            // Since the class implements Cloneable, super.clone() cannot throw here. The copy
            // shares drawable, font and colour references but gets a new clip Rectangle.
            FBGraphics copy = (FBGraphics)super.clone();
            if (clip != null)
                copy.clip = new Rectangle(clip);
            return copy;
        } catch (CloneNotSupportedException ex) {
            throw new RuntimeException("Assertion failed.");
        }
    }



    /**
     * Writes the overlap of (x,y,w,h) and rect into rect, or (0,0,0,0) when they do not overlap.
     * Example: rect (0,0,100,100) with (50,50,100,100) gives dx=50 and dw=100-50=50, so rect
     * becomes (50,50,50,50). Touching rectangles give a width of 0, which still counts as overlap.
     */
    private static void computeIntersection(int x, int y, int w, int h, Rectangle rect) {
        int x2 = rect.x;
        int y2 = rect.y;
        int w2 = rect.width;
        int h2 = rect.height;
        int dx = (x > x2) ? x : x2;
        int dy = (y > y2) ? y : y2;
        int dw = (x + w < x2 + w2) ? (x + w - dx) : (x2 + w2 - dx);
        int dh = (y + h < y2 + h2) ? (y + h - dy) : (y2 + h2 - dy);
        if (dw >= 0 && dh >= 0) {
            rect.setBounds(dx, dy, dw, dh);
        } else {
            rect.setBounds(0,0,0,0);
        }
    }

	@Override
	public GraphicsConfiguration getDeviceConfiguration() {
			// Each call builds a new configuration on a new device rather than reusing one.
			return new FBGraphicsConfiguration(new FBGraphicsDevice());
	}

	@Override
	public FontRenderContext getFontRenderContext() {
		// An identity transform with antialiasing and fractional metrics both off.
		return new FontRenderContext(new AffineTransform(), false, false);
	}

	@Override
	public RenderingHints getRenderingHints() {
		// Always reports antialiasing off; the hint setters below do not change this.
		return new RenderingHints(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
	}

	@Override
	public Object getRenderingHint(RenderingHints.Key hintKey) {
		if(hintKey == RenderingHints.KEY_ANTIALIASING)
			return RenderingHints.VALUE_ANTIALIAS_OFF;
		return null;
	}

	@Override
	public void addRenderingHints(Map<?, ?> hints) {
	}

	@Override
	public void setRenderingHints(Map<?, ?> hints) {
		
	}

	@Override
	public void setRenderingHint(RenderingHints.Key hintKey, Object hintValue) {
	}
	Composite composite = null;
	@Override
	public void setComposite(Composite comp) {
		composite = comp;
	}

    public Composite getComposite(){
            return composite;
    }

	@Override
	public void clip(Shape s) {
		
	}

	@Override
	public void draw(Shape s) {
		
	}

	@Override
	public void fill(Shape s) {
		
	}

	@Override
	public void drawGlyphVector(GlyphVector g, float x, float y) {
		
	}

	@Override
	public void drawRenderableImage(RenderableImage img,
			AffineTransform xform) {
		
	}

	@Override
	public void drawRenderedImage(RenderedImage img, AffineTransform xform) {
		
	}

	@Override
	public boolean hit(Rectangle rect, Shape s, boolean onStroke) {
		
		return false;
	}

    Color background = Color.BLACK;
    public void setBackground(Color color){
    	background = color;
    }
    public Color getBackground() {
    	return background;
    }
	public void transform(AffineTransform Tx) {
		
		
	}

	AffineTransform affineTransform;
	public void setTransform(AffineTransform Tx) {
		affineTransform = Tx;
		
	}

	/**
	 * Returns null until setTransform is called; the int translate() offsets are not reflected in
	 * it.
	 */
	public AffineTransform getTransform() {
		return affineTransform;
	}

	Stroke stroke;
	public void setStroke(Stroke s) {
		stroke = s;
		
	}

	public Stroke getStroke() {
		return stroke;
	}
	Paint paint;
	public void setPaint(Paint paint) {
		this.paint = paint;
		
	}

	public Paint getPaint() {
		return paint;
	}

	public void rotate(double theta) {
		
		
	}

	public void rotate(double theta, double x, double y) {
		
		
	}
	public void scale(double sx, double sy) {
		
		
	}

	public void shear(double shx, double shy) {
		
		
	}


	

	public void translate(double tx, double ty) {
		
		
	}

}
