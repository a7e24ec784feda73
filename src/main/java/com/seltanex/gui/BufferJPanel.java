/*
 * Renders a grid of LED intensities as a Swing component and Icon, drawing each board pixel as a
 * square of pixelSize on a pitch of pixelOffset. Optional gaps can follow every 5 columns and
 * every 7 rows. Producers call draw with an array or a DisplayFrame: the buffer is updated, a
 * repaint is queued on the Swing event thread through run, and registered DrawListeners receive
 * the frame under the component's monitor. resizeBoard derives the screen size from board size,
 * pixel geometry, spacing and border insets, and reallocates the buffer, so setBorder and setType
 * also blank the image. Painting draws lit pixels, then an optional module grid, failed-pixel
 * markers and jumpered-out regions on top.
 */
package com.seltanex.gui;

import com.seltanex.protocols.displaydriver.PixelFailureReportPacket;
import com.seltanex.render.BoardDisplayPanel;
import com.seltanex.render.DisplayFrame;
import com.seltanex.render.OperatingEnvironment;
import com.seltanex.util.DrawListener;
import com.seltanex.util.ObjectNotifiable;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Insets;
import java.util.ArrayList;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;

public class BufferJPanel extends JComponent implements BoardDisplayPanel, Icon, Runnable
{

    private static final long									serialVersionUID	= 1L;

    /**
     * Base LED colour. Painting scales it by intensity, and foreground is rebuilt from it whenever
     * it changes.
     */
    protected int																rgb[]							= new int[3];
    /**
     * Indexed [row][column]. It is replaced wholesale by draw(int[][], int) and filled in place by
     * draw(DisplayFrame, int).
     */
    protected volatile int[][]									buffer;
    protected int																boardWidth,
                                              boardHeight,
                                              screenWidth,
                                              screenHeight;

    /**
     * -1 means the module size is unknown, which suppresses the module grid in paintIcon.
     */
    protected int																moduleWidth						= -1,
                                              moduleHeight						= -1;

    protected ArrayList<DrawListener>						listeners							= null;
    protected ArrayList<ObjectNotifiable>				clickListeners				= null;

    protected Color															foreground;

    private JComponent 															nest = null;

    protected volatile PixelFailureReportPacket.Report[]				pixelFailureReports				= null;
    protected volatile PixelFailureReportPacket.Rectangle[]	jumperedOutRegions				= null;
    protected boolean alwaysDrawModuleGrid = false;

    protected static final Color												JUMPERED_MODULE_COLOR = new Color(0xdd, 0x66, 00);

    /**
     * pixelOffset is the full pitch of one board pixel: size plus left and right padding. With the
     * defaults that is 2 + 1 + 1 = 4 screen pixels.
     */
    protected int																pixelSize							= 2,
                                              pixelPadding					= 1,
                                              pixelOffset						= 4;

    protected int																intensity					= 255;

    protected String															type									= "fullmatrix";

    Dimension knownSize;
    Dimension dim = new Dimension();

    protected int interLineSpacing = 0;
    protected int interCharacterSpacing = 0;

    protected final int lineHeight = 7;
    protected final int charWidth = 5;

    

    /**
     * resizeBoard allocates a fresh buffer, which is then replaced by the caller's array; the
     * array is stored, not copied.
     */
    public BufferJPanel(int w, int h, int[][] buf)
    {
	super();
	resizeBoard(w, h);
	buffer = buf;

	rgb[0] = 255;
	rgb[1] = 0xCC;
	rgb[2] = 0;
	foreground = new Color(rgb[0], rgb[1], rgb[2]);
    }

    public BufferJPanel(int w, int h, int suggestedPixelSize, int leftPixelPadding, int rightPixelPadding)
    {
    	super();
    	
    	pixelSize = suggestedPixelSize;
		pixelPadding = leftPixelPadding;
		pixelOffset = suggestedPixelSize + leftPixelPadding + rightPixelPadding;
    	
    	resizeBoard(w, h);

	    rgb[0] = 255;
	    rgb[1] = 0xCC;
	    rgb[2] = 0;
	    foreground = new Color(rgb[0], rgb[1], rgb[2]);
    }

    public BufferJPanel(int w, int h)
    {
	super();
	resizeBoard(w, h);

	rgb[0] = 255;
	rgb[1] = 0;
	rgb[2] = 0;
	foreground = new Color(rgb[0], rgb[1], rgb[2]);
    }

    public void resizeBoard(final int width, final int height)
    {
      // Recovers the right padding from the current pitch so the geometry is kept. With the
      // defaults that is 4 - (2 + 1) = 1.
      resizeBoard(width, height, pixelSize, pixelPadding, pixelOffset - (pixelSize + pixelPadding));
    }

    public void resizeBoard(final int width, final int height, int suggestedPixelSize, int leftPixelPadding, int rightPixelPadding)
    {
	buffer = new int[height][width];

	Border b = getBorder();
	Insets in = NULL_INSETS;
	if (b != null)
	    in = b.getBorderInsets(this);

	boardWidth = width;
	boardHeight = height;

	pixelSize = suggestedPixelSize;
	pixelPadding = leftPixelPadding;
	pixelOffset = suggestedPixelSize + leftPixelPadding + rightPixelPadding;

	// Adds interCharacterSpacing extra pixel pitches between each group of charWidth columns. For
	// example, width 10, spacing 2 and pitch 4 give (10 + 2*(2-1))*4 + 2 = 50.
	screenWidth = 
	    (width + Math.max(0, interCharacterSpacing * ((width / charWidth) - 1))) * pixelOffset + 2;
	screenHeight = 
	    (height + Math.max(0, interLineSpacing  * ((height / lineHeight) - 1))) * pixelOffset + 2;

	Dimension d =
	    new Dimension(in.left + screenWidth + in.right, in.top + screenHeight
		+ in.bottom);

	setPreferredSize(d);

	resizedScreen();
	invalidate();
    }

    private final static Insets	NULL_INSETS	= new Insets(0, 0, 0, 0);

    Dimension					oldMinimumSize,
	    oldPreferredSize;

    public void setBorder(Border b)
    {
	super.setBorder(b);
	// Re-runs the size calculation so the new border insets enter the preferred size. This also
	// reallocates and clears the buffer.
	resizeBoard(boardWidth, boardHeight);
    }

    /**
     * Returns a rough approximation of the drawing time based on the number
     * of pixels.
     */
    public int getDrawTime()
    {
	// Shifting right by 10 divides by 1024, e.g. a 96x32 board gives 3072 >> 10 = 3.
	return boardWidth * boardHeight >> 10;
    }

    public boolean isOpaque()
    {
	// Reports opaque because the software path fills its whole area black before drawing pixels.
	return true;
    }

    public int getIconWidth()
    {
	return screenWidth;
    }

    public int getIconHeight()
    {
	return screenHeight;
    }

    public int boardWidth()
    {
	return boardWidth;
    }

    public int boardHeight()
    {
	return boardHeight;
    }

    public void setLedColor(int r, int g, int b)
    {
	rgb[0] = r;
	rgb[1] = g;
	rgb[2] = b;
	foreground = new Color(rgb[0], rgb[1], rgb[2]);
    }

    public int[][] getBuffer()
    {
	return buffer;
    }

    protected void resizedScreen()
    {
	Dimension d;

	Border border = getBorder();
	if (border != null)
	{
	    Insets i = border.getBorderInsets(this);
	    d = new Dimension(screenWidth + i.left + i.right, screenHeight + i.top + i.bottom);
	}
	else
	    d = new Dimension(screenWidth, screenHeight);

	// Minimum, preferred and maximum are all set to the same size so layouts cannot stretch or
	// shrink the board.
	setMinimumSize(d);
	setPreferredSize(d);
	setMaximumSize(d);
    }

    public void run()
    {
	// Runs on the Swing event thread via invokeLater and paints synchronously there.
	paintImmediately(0, 0, getWidth(), getHeight());
    }

    public void draw(int[][] buf, int intensity)
    {
	// Stores the caller's array directly. Listeners get a new DisplayFrame wrapping it while this
	// component's monitor is held, the same one taken by addListener and removeListener.
	buffer = buf;
	SwingUtilities.invokeLater(this);
	synchronized (this)
	{
	    if (listeners != null)
	    {
		DisplayFrame f = new DisplayFrame(buf);

		int count = listeners.size();
		for (int i = 0; i < count; ++i)
		    listeners.get(i).draw(f);
	    }
	}
    }

    public void draw(DisplayFrame frame, int intensity)
    {
	// Writes into the existing buffer under that array's lock instead of swapping in a new array.
	synchronized (buffer)
	{
	    frame.toIntensityArray(buffer);
	}
	SwingUtilities.invokeLater(this);
	synchronized (this)
	{
	    if (listeners != null)
	    {
		int count = listeners.size();
		for (int i = 0; i < count; ++i)
		    listeners.get(i).draw(frame);
	    }
	}
	
	// Set only after every listener has drawn the frame.
	frame.cacheValid = true;
    }

    public void clearBoard()
    {
	if (buffer != null)
	{
	    // Zeros only the boardHeight by boardWidth area, so the buffer must be at least that
	    // large.
	    for (int i = 0; i < boardHeight; ++i)
		for (int j = 0; j < boardWidth; ++j)
		    buffer[i][j] = 0;
	}
	SwingUtilities.invokeLater(this);
    }

    /**
     * Accepts a list of pixels to be highlighted as failing.
     */
    public void setFailedPixels( PixelFailureReportPacket.Report[] reports ) {
	pixelFailureReports = reports;
	repaint();
    }

    public void setJumperedRegions( PixelFailureReportPacket.Rectangle[] jumpered_regions ) {
	jumperedOutRegions = jumpered_regions;
	repaint();
    }

    public void setModuleDimensions(int mw, int mh) {
	moduleWidth = mw;
	moduleHeight = mh;
    }

    public void setAlwaysDrawModuleGrid(boolean always) {
	alwaysDrawModuleGrid = always;
    }

    public void setNest(JComponent n) {
	nest = n;
    }

    public void selectPanel(boolean select) {
	if(nest != null) {
	    nest.repaint();
	}
    }

    private static final int min(int a, int b)
    {
	return a < b ? a : b;
    }

    public void paintIcon(Component c, Graphics g, int x, int y)
    {
	if (g instanceof LowLevelGraphics)
	{
	    if (buffer == null)
	    {
		g.setColor(Color.BLACK);
		g.fillRect(x, y, screenWidth, screenHeight);
		return;
	    }

		// Scales each colour channel by intensity out of 255, e.g. intensity 128 turns a red of
		// 255 into 128.
		g.setColor(new Color(Math.min(intensity * rgb[0] / 255, 255), Math.min(intensity * rgb[1] / 255, 255), Math.min(
					 intensity * rgb[2] / 255, 255)));

		((LowLevelGraphics) g).drawMonochromePixelImage(x, y,
						buffer, boardWidth, boardHeight, pixelSize, pixelOffset, pixelPadding);
	}
	else
	{ // Software version

	    g.setPaintMode();
	    g.setColor( Color.BLACK );
	    g.fillRect(x, y, screenWidth, screenHeight);

	    if (buffer == null)
		return;

	    int v_offset = 0;
	    int h_offset = 0;
	    
	    // The software path adds 30 before scaling and clamps at 255, so intensity 255 gives
	    // 285*255/255 = 285, clamped to 255.
	    g.setColor(new Color(min((intensity + 30) * rgb[0] / 255, 255), min((intensity + 30) * rgb[1] / 255, 255), min(
		(intensity + 30) * rgb[2] / 255, 255)));
	    
	    for (int i = 0; i < Math.min(boardHeight, buffer.length); i++)
	    {
		int b[] = buffer[i];
		h_offset = 0;

		// Every lineHeight rows the vertical offset grows by interLineSpacing pitches, e.g. at row
		// 7 with spacing 3 and pitch 4 it grows by 12 pixels.
		if(i > 0 && (i % lineHeight ) == 0) {
		    v_offset += pixelOffset * interLineSpacing;
		}

		for (int j = 0; j < Math.min(boardWidth, b.length); j++)
		{
		    if(j > 0 && (j % charWidth) == 0) {
			h_offset += pixelOffset * interCharacterSpacing;
		    }

		    // Values are treated as on or off: only those above 127 light a pixel.
		    if (b[j] > 127)
		    {
			g.fillRect(x + pixelOffset * j + pixelPadding + h_offset, y + pixelOffset * i + pixelPadding + v_offset, pixelSize, pixelSize);
		    }
		}
	    }
	}

	
        // The grid is drawn only when there is something to show, either non-empty failure or
        // jumper data or alwaysDrawModuleGrid, and only once module dimensions have been set.
        if ( (pixelFailureReports != null || jumperedOutRegions != null || alwaysDrawModuleGrid) &&
	     ((pixelFailureReports != null && pixelFailureReports.length > 0) ||
	      alwaysDrawModuleGrid ||
	      (jumperedOutRegions != null && jumperedOutRegions.length > 0)) &&
	     moduleWidth != -1 ) {
	    
	    g.setColor(Color.DARK_GRAY);
	    // Draws only interior boundaries, e.g. a 32-row board with 8-row modules gets 3 horizontal
	    // lines.
	    int count = boardHeight / moduleHeight;
	    for(int i = 1; i < count; i++) { // Draw Horizontal Bars
		g.drawLine( 0, y-pixelPadding/2 + i*moduleHeight*pixelOffset, screenWidth+pixelPadding, y-pixelPadding/2 + i*moduleHeight*pixelOffset );
	    }
	    
	    count = boardWidth / moduleWidth;
	    for(int i = 1; i < count; i++) { // Draw Vertical Bars
		g.drawLine( x-pixelPadding + i*moduleWidth*pixelOffset + pixelSize/2, 0, x-pixelPadding + i*moduleWidth*pixelOffset + pixelSize/2, screenHeight+pixelPadding );
	    }
	    
	}
	
	if ( pixelFailureReports != null ) {
	    // Each failed pixel's cell is blanked black and outlined in red, using the same cell
	    // position as the software pixel drawing.
	    for(PixelFailureReportPacket.Report report : pixelFailureReports) { // Highlight the failed Pixels
		g.setColor( Color.BLACK );
		g.fillRect( x+pixelOffset*report.x+pixelPadding, y+pixelOffset*report.y+pixelPadding, pixelSize, pixelSize );
		g.setColor( Color.RED );
		g.drawRect( x+pixelOffset*report.x+pixelPadding, y+pixelOffset*report.y+pixelPadding, pixelSize, pixelSize );
	    }
	}

	if ( jumperedOutRegions != null ) {
	    for ( PixelFailureReportPacket.Rectangle r : jumperedOutRegions ) { // Highlight Jumpered out regions
		g.setColor( Color.DARK_GRAY );
		// Regions are given in board pixels and converted to screen space by the pitch, with the
		// padding trimmed from the size.
		g.fillRect( x+pixelOffset*r.x+pixelPadding,                          y+pixelOffset*r.y+pixelPadding,
		    		  pixelOffset*r.width-pixelPadding,                                 pixelOffset*r.height-pixelPadding);
		g.setColor( JUMPERED_MODULE_COLOR );
		g.drawRect( x+pixelOffset*r.x+pixelPadding,                          y+pixelOffset*r.y+pixelPadding,
				  pixelOffset*r.width-pixelPadding,                                 pixelOffset*r.height-pixelPadding);
	    }
	}

    }

    public void setDisplayIntensity(int i)
    {
	// Clamped to at least 30 so lit pixels never fade to invisible.
	intensity = Math.max(30, i);
    }

    public void paintComponent(Graphics g)
    {
	Border border = getBorder();
	if (border != null)
	{
	    Insets i = border.getBorderInsets(this);
	    // The icon is offset by the border insets so it paints inside the border.
	    paintIcon(null, g, i.left, i.top);
	}
	else
	    paintIcon(null, g, 0, 0);
    }

    public synchronized void addListener(DrawListener l)
    {
	if (listeners == null)
	    listeners = new ArrayList<DrawListener>();
	listeners.add(l);
    }

    public synchronized void removeListener(DrawListener l)
    {
	if (listeners != null)
	    listeners.remove(l);
    }

    public static void printImage(int[][] pix)
    {
    	int height = pix.length;
    	if( height > 0) {
    		// Always prints a fixed 27-row by 48-column window, so any non-empty array must be at
    		// least that large.
    		for(int i = 0; i < 27; i++) {
    			for(int j = 0; j < 48; j++) {
    				if(pix[i][j] > 0)
    					System.out.print("*");
    				else
    					System.out.print(" ");
    			}
    			System.out.println("|");
    		}
    		System.out.println("------------------------------------------------");
    	}
    }

    /**
     * Takes the board type of the environment the previewed messages are rendered in.
     */
    public void setType(OperatingEnvironment env) {
	setType(env.getMessageBoardType());
    }

    public void setType(String mbType) {
	// Character-cell boards get gaps between lines and characters. Line-matrix boards get only a
	// line gap and keep the current character gap. Every other type has no gaps.
	if("charcell".equals(mbType)) {
	    interLineSpacing = 3;
	    interCharacterSpacing = 2;
	} else if("linematrix".equals(mbType)) {
	    interLineSpacing = 3;
	} else {
	    interLineSpacing = 0;
	    interCharacterSpacing = 0;
	}

	// Recomputes the screen size for the new spacing; this also reallocates the buffer.
	resizeBoard(boardWidth,boardHeight);
    }
}
