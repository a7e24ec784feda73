package com.seltanex.controlconsole;

import com.seltanex.gui.LowLevelGraphics;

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

import javax.swing.RepaintManager;

/**
 * Graphics of the console when it runs in an ordinary window instead of on the sign's frame
 * buffer (fbpeer): it draws through the window's Graphics2D and adds the frame buffer's
 * LowLevelGraphics operations, which the screens use for wrapped text and LED previews.
 * <p>
 * The console's RepaintManager (install()) paints every screen through an offscreen image whose
 * graphics are ConsoleGraphics; since create() gives ConsoleGraphics again, every component of the
 * window draws with it.
 */
public class ConsoleGraphics extends Graphics2D implements LowLevelGraphics
{
    private final Graphics2D g;

    public ConsoleGraphics(Graphics2D g)
    {
        this.g = g;
    }

    /** g as ConsoleGraphics (g itself when it already is one). */
    public static Graphics wrap(Graphics g)
    {
        if (g instanceof LowLevelGraphics || !(g instanceof Graphics2D))
            return g;
        return new ConsoleGraphics((Graphics2D) g);
    }

    // ------------------------------------------------------------------------------------------
    // LowLevelGraphics, as fbpeer.FBGraphics does it
    // ------------------------------------------------------------------------------------------

    /**
     * Draws text wrapped to width pixels, breaking at whitespace where it can and always at a
     * newline. As on the frame buffer, y is the top of the text and lines are 1.25 font heights
     * apart.
     */
    @Override
    public void drawMultiLineString(String string, int x, int y, int width)
    {
        if (string == null)
            return;
        FontMetrics fm = g.getFontMetrics();
        int fontHeight = fm.getHeight();
        int lineHeight = fontHeight + (fontHeight >> 2);
        int baseline = y + fontHeight;
        for (String paragraph : string.split("\n", -1)) {
            String rest = paragraph.trim();
            while (!rest.isEmpty()) {
                int end = rest.length();
                while (end > 1 && fm.stringWidth(rest.substring(0, end)) > width) {
                    int space = rest.lastIndexOf(' ', end - 1);
                    end = space > 0 ? space : end - 1;
                }
                g.drawString(rest.substring(0, end), x, baseline);
                baseline += lineHeight;
                rest = rest.substring(end).trim();
            }
        }
    }

    /**
     * Draws buffer[row][column] as squares of pixelSize, pixelOffset apart, on black: the LEDs
     * over half intensity in the current colour.
     */
    @Override
    public void drawMonochromePixelImage(int x, int y, int[][] buffer, int width, int height, int pixelSize,
            int pixelOffset, int pixelPadding)
    {
        Color c = g.getColor();
        g.setColor(Color.BLACK);
        g.fillRect(x, y, width * pixelOffset, height * pixelOffset);
        g.setColor(c);
        for (int row = 0; row < Math.min(height, buffer.length); row++) {
            int[] b = buffer[row];
            for (int col = 0; col < Math.min(width, b.length); col++)
                if (b[col] > 127)
                    g.fillRect(x + col * pixelOffset + pixelPadding, y + row * pixelOffset + pixelPadding, pixelSize, pixelSize);
        }
    }

    // ------------------------------------------------------------------------------------------
    // The console's repaint manager
    // ------------------------------------------------------------------------------------------

    /**
     * Makes Swing paint through ConsoleGraphics: offscreen buffers are images whose graphics are
     * ConsoleGraphics (a RepaintManager subclass paints with one image per component tree).
     */
    public static void install()
    {
        RepaintManager.setCurrentManager(new RepaintManager() {
            private BufferedImage buffer;

            @Override
            public Image getVolatileOffscreenBuffer(java.awt.Component c, int proposedWidth, int proposedHeight)
            {
                return null; // the plain offscreen buffer below is used instead
            }

            @Override
            public Image getOffscreenBuffer(java.awt.Component c, int proposedWidth, int proposedHeight)
            {
                int w = Math.max(1, proposedWidth), h = Math.max(1, proposedHeight);
                if (buffer == null || buffer.getWidth() < w || buffer.getHeight() < h) {
                    buffer = new BufferedImage(Math.max(w, buffer == null ? 0 : buffer.getWidth()),
                            Math.max(h, buffer == null ? 0 : buffer.getHeight()), BufferedImage.TYPE_INT_RGB) {
                        @Override
                        public Graphics2D createGraphics()
                        {
                            return new ConsoleGraphics(super.createGraphics());
                        }
                    };
                }
                return buffer;
            }
        });
    }

    // ------------------------------------------------------------------------------------------
    // Graphics2D, delegated
    // ------------------------------------------------------------------------------------------

    @Override public Graphics create() { return new ConsoleGraphics((Graphics2D) g.create()); }
    @Override public void dispose() { g.dispose(); }

    @Override public void draw(Shape s) { g.draw(s); }
    @Override public boolean drawImage(Image img, AffineTransform xform, ImageObserver obs) { return g.drawImage(img, xform, obs); }
    @Override public void drawImage(BufferedImage img, BufferedImageOp op, int x, int y) { g.drawImage(img, op, x, y); }
    @Override public void drawRenderedImage(RenderedImage img, AffineTransform xform) { g.drawRenderedImage(img, xform); }
    @Override public void drawRenderableImage(RenderableImage img, AffineTransform xform) { g.drawRenderableImage(img, xform); }
    @Override public void drawString(String str, int x, int y) { g.drawString(str, x, y); }
    @Override public void drawString(String str, float x, float y) { g.drawString(str, x, y); }
    @Override public void drawString(AttributedCharacterIterator it, int x, int y) { g.drawString(it, x, y); }
    @Override public void drawString(AttributedCharacterIterator it, float x, float y) { g.drawString(it, x, y); }
    @Override public void drawGlyphVector(GlyphVector gv, float x, float y) { g.drawGlyphVector(gv, x, y); }
    @Override public void fill(Shape s) { g.fill(s); }
    @Override public boolean hit(Rectangle rect, Shape s, boolean onStroke) { return g.hit(rect, s, onStroke); }
    @Override public GraphicsConfiguration getDeviceConfiguration() { return g.getDeviceConfiguration(); }
    @Override public void setComposite(Composite comp) { g.setComposite(comp); }
    @Override public void setPaint(Paint paint) { g.setPaint(paint); }
    @Override public void setStroke(Stroke s) { g.setStroke(s); }
    @Override public void setRenderingHint(RenderingHints.Key key, Object value) { g.setRenderingHint(key, value); }
    @Override public Object getRenderingHint(RenderingHints.Key key) { return g.getRenderingHint(key); }
    @Override public void setRenderingHints(Map<?, ?> hints) { g.setRenderingHints(hints); }
    @Override public void addRenderingHints(Map<?, ?> hints) { g.addRenderingHints(hints); }
    @Override public RenderingHints getRenderingHints() { return g.getRenderingHints(); }
    @Override public void translate(int x, int y) { g.translate(x, y); }
    @Override public void translate(double tx, double ty) { g.translate(tx, ty); }
    @Override public void rotate(double theta) { g.rotate(theta); }
    @Override public void rotate(double theta, double x, double y) { g.rotate(theta, x, y); }
    @Override public void scale(double sx, double sy) { g.scale(sx, sy); }
    @Override public void shear(double shx, double shy) { g.shear(shx, shy); }
    @Override public void transform(AffineTransform tx) { g.transform(tx); }
    @Override public void setTransform(AffineTransform tx) { g.setTransform(tx); }
    @Override public AffineTransform getTransform() { return g.getTransform(); }
    @Override public Paint getPaint() { return g.getPaint(); }
    @Override public Composite getComposite() { return g.getComposite(); }
    @Override public void setBackground(Color color) { g.setBackground(color); }
    @Override public Color getBackground() { return g.getBackground(); }
    @Override public Stroke getStroke() { return g.getStroke(); }
    @Override public void clip(Shape s) { g.clip(s); }
    @Override public FontRenderContext getFontRenderContext() { return g.getFontRenderContext(); }

    @Override public Color getColor() { return g.getColor(); }
    @Override public void setColor(Color c) { g.setColor(c); }
    @Override public void setPaintMode() { g.setPaintMode(); }
    @Override public void setXORMode(Color c1) { g.setXORMode(c1); }
    @Override public Font getFont() { return g.getFont(); }
    @Override public void setFont(Font font) { g.setFont(font); }
    @Override public FontMetrics getFontMetrics(Font f) { return g.getFontMetrics(f); }
    @Override public Rectangle getClipBounds() { return g.getClipBounds(); }
    @Override public Rectangle getClipBounds(Rectangle r) { return g.getClipBounds(r); }
    @Override public boolean hitClip(int x, int y, int width, int height) { return g.hitClip(x, y, width, height); }
    @Override public void clipRect(int x, int y, int width, int height) { g.clipRect(x, y, width, height); }
    @Override public void setClip(int x, int y, int width, int height) { g.setClip(x, y, width, height); }
    @Override public Shape getClip() { return g.getClip(); }
    @Override public void setClip(Shape clip) { g.setClip(clip); }
    @Override public void copyArea(int x, int y, int width, int height, int dx, int dy) { g.copyArea(x, y, width, height, dx, dy); }
    @Override public void drawLine(int x1, int y1, int x2, int y2) { g.drawLine(x1, y1, x2, y2); }
    @Override public void fillRect(int x, int y, int width, int height) { g.fillRect(x, y, width, height); }
    @Override public void drawRect(int x, int y, int width, int height) { g.drawRect(x, y, width, height); }
    @Override public void clearRect(int x, int y, int width, int height) { g.clearRect(x, y, width, height); }
    @Override public void drawRoundRect(int x, int y, int w, int h, int aw, int ah) { g.drawRoundRect(x, y, w, h, aw, ah); }
    @Override public void fillRoundRect(int x, int y, int w, int h, int aw, int ah) { g.fillRoundRect(x, y, w, h, aw, ah); }
    @Override public void drawOval(int x, int y, int width, int height) { g.drawOval(x, y, width, height); }
    @Override public void fillOval(int x, int y, int width, int height) { g.fillOval(x, y, width, height); }
    @Override public void drawArc(int x, int y, int w, int h, int start, int arc) { g.drawArc(x, y, w, h, start, arc); }
    @Override public void fillArc(int x, int y, int w, int h, int start, int arc) { g.fillArc(x, y, w, h, start, arc); }
    @Override public void drawPolyline(int[] xs, int[] ys, int n) { g.drawPolyline(xs, ys, n); }
    @Override public void drawPolygon(int[] xs, int[] ys, int n) { g.drawPolygon(xs, ys, n); }
    @Override public void fillPolygon(int[] xs, int[] ys, int n) { g.fillPolygon(xs, ys, n); }
    @Override public boolean drawImage(Image img, int x, int y, ImageObserver o) { return g.drawImage(img, x, y, o); }
    @Override public boolean drawImage(Image img, int x, int y, int w, int h, ImageObserver o) { return g.drawImage(img, x, y, w, h, o); }
    @Override public boolean drawImage(Image img, int x, int y, Color bg, ImageObserver o) { return g.drawImage(img, x, y, bg, o); }
    @Override public boolean drawImage(Image img, int x, int y, int w, int h, Color bg, ImageObserver o) { return g.drawImage(img, x, y, w, h, bg, o); }
    @Override public boolean drawImage(Image img, int dx1, int dy1, int dx2, int dy2, int sx1, int sy1, int sx2, int sy2, ImageObserver o)
    {
        return g.drawImage(img, dx1, dy1, dx2, dy2, sx1, sy1, sx2, sy2, o);
    }
    @Override public boolean drawImage(Image img, int dx1, int dy1, int dx2, int dy2, int sx1, int sy1, int sx2, int sy2, Color bg, ImageObserver o)
    {
        return g.drawImage(img, dx1, dy1, dx2, dy2, sx1, sy1, sx2, sy2, bg, o);
    }
}
