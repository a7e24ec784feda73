/*
 * Shows a live preview of the message the sign is displaying, along with status text and up to two
 * touch buttons. The constructor attaches a local display-driver client, and its handler receives
 * the current sequence and pixel failure reports. startDisplay borrows a renderer from a pool; the
 * renderer draws the sequence back into this object through the draw methods, and stopDisplay
 * hands it back. Each draw stores an intensity grid and asks for a repaint, and paint draws the
 * status columns, the scaled LED grid, module boundaries and failed pixels. paint also records the
 * button rectangles and actions that the mouse handlers later read.
 */
package com.seltanex.menugui;

import com.seltanex.controlconsole.ControlConsole;
import com.seltanex.display.DisplayController;
import com.seltanex.formats.Message;
import com.seltanex.formats.NestedSequence;
import com.seltanex.formats.Sequence;
import com.seltanex.gui.LowLevelGraphics;
import com.seltanex.gui.TR;
import com.seltanex.info.InformationDaemon;
import com.seltanex.info.Log;
import com.seltanex.net.DirectConnectionManager;
import com.seltanex.protocols.displaydriver.DisplayDriverProtocol;
import com.seltanex.protocols.displaydriver.LocalDisplayDriverProtocol;
import com.seltanex.protocols.displaydriver.PacketHandler;
import com.seltanex.protocols.displaydriver.PixelFailureReportPacket;
import com.seltanex.protocols.displaydriver.SequencePacket;
import com.seltanex.protocols.events.EventsPacketHandler;
import com.seltanex.protocols.librarian.LibrarianProtocol;
import com.seltanex.protocols.librarian.LocalLibrarianProtocol;
import com.seltanex.render.BoardDisplayPanel;
import com.seltanex.render.DisplayFrame;
import com.seltanex.render.LocalSourceProvider;
import com.seltanex.render.OperatingEnvironment;
import com.seltanex.render.SequenceRenderer;
import com.seltanex.util.SequenceRendererThreadPool;

import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.util.HashMap;
import java.util.Map;

/**
 * Acts as the renderer's drawing target and also as its environment, answering the renderer's
 * queries with this machine's local server objects.
 */
public final class MenuNodeMessagePreview extends MenuNode implements BoardDisplayPanel, OperatingEnvironment
{
    final String label;
    final String id;

    private int red   = 0xFF;
    private int green = 0xCC;
    private int blue  =    0;

    /**
     * Quoted title of the current sequence, set by the packet handler; it stays empty until the
     * first sequence packet arrives.
     */
    private String title = "";

    /**
     * Intensity grid from the most recent draw call. While it is null, paint fills the node with
     * the background and skips the title and grid.
     */
    private int[][] pixels;

    /**
     * Private copy of the sequence the driver last reported. The handler disposes the previous
     * copy once the new one is installed.
     */
    private Sequence currentSequence;

    /**
     * The handler forwards a new sequence to the renderer only while this is true and a renderer
     * is checked out.
     */
    private boolean visible = false;
    private SequenceRenderer sequenceRenderer = null;

    private final DisplayDriverProtocol displayDriver;
    
    /**
     * Action fired when the left half of the node is released. paint sets it, and null means
     * presses on that half are ignored.
     */
    private String leftAction = null;

    private String rightAction = null;

    boolean highlightLeft;
    boolean highlightRight;

    /**
     * Button rectangles recorded by paint and reused by mousePressed, so only the pressed button
     * is repainted.
     */
    private int leftX, leftY, leftWidth, leftHeight;
    private int rightX, rightY, rightWidth, rightHeight;
    
    /**
     * Latest reports from the driver, or null until the first report packet arrives; paint marks
     * each reported pixel.
     */
    protected PixelFailureReportPacket.Report[] pixelFailureReports = null;

    public MenuNodeMessagePreview(String tag, HashMap<String,String> options, MenuNode parent, MenuNodeRoot root)
    {
        super(tag, options, 14, parent, root);
        label = options.get("label");
        id = options.get("id");

        LocalDisplayDriverProtocol lddp = null;
        // Registers the client with the first display driver so packets arrive in-process. The
        // listener is added before the queries below, so their replies are not missed.
        displayDriver = lddp = new LocalDisplayDriverProtocol(true);
        DisplayController.dc.displayDrivers[0].addLocalClient(lddp);	        
        displayDriver.addListener(new MyDisplayDriverHandler());

        try
        {
            // Replies to both requests arrive at MyDisplayDriverHandler. If a request fails, the
            // error is printed and construction finishes, and the preview stays empty until
            // packets arrive.
            displayDriver.querySequence();
            displayDriver.requestPixelFailureReport(false);
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
    }

    public void startDisplay()
    {
        // The renderer is configured before it gets a sequence and before rendering is switched
        // on. This object is passed both as the panel and as the environment.
        sequenceRenderer = SequenceRendererThreadPool.checkOutThread(this);				
        sequenceRenderer.setParameters(this, ControlConsole.fontManager, ControlConsole.latency, ControlConsole.drawLatency, this, DisplayController.dc.specialEffects);
        visible = true;
        // A sequence may already have arrived through the handler before the display started, so
        // it is handed over to avoid a blank first render.
        if (currentSequence != null) {
            sequenceRenderer.setSequence(currentSequence);
        }
        sequenceRenderer.setRender(true);
    }

    public void stopDisplay()
    {
        // The null check makes a repeated stop harmless. Clearing the reference also stops the
        // handler from forwarding sequences to a renderer that has gone back to the pool.
        if (sequenceRenderer != null)
        {
            sequenceRenderer.setRender(false, true);
            SequenceRendererThreadPool.returnThread(sequenceRenderer);
            sequenceRenderer = null;
        }
    }

    public void mousePressed(MouseEvent ev)
    {
        // The position is made relative to the node's left edge and split at half the width. For
        // example, with width 200 an mx of 99 counts as left and 100 counts as right.
        int mx = ev.getX()-x;

        if (mx < (width>>1))
        {
            if (leftAction != null)
            {
                // The highlight flag makes paint fill the recorded rectangle instead of outlining
                // the button.
                highlightLeft = true;
                highlightRight = false;
                repaint(leftX, leftY, leftWidth, leftHeight);
            }
        }
        else
        {
            if (rightAction != null)
            {
                highlightLeft = false;
                highlightRight = true;
                repaint(rightX, rightY, rightWidth, rightHeight);
            }
        }
    }

    public void mouseReleased(MouseEvent ev)
    {
        // The release picks its half from its own position, whatever half was pressed. It clears
        // that half's highlight, fires the action with an empty parameter, and then repaints the
        // whole node.
        int mx = ev.getX()-x;

        if (mx < (width>>1))
        {
            highlightLeft = false;
            if (leftAction != null) {
                fireAction(leftAction, "");
            }
        }
        else
        {
            highlightRight = false;
            if (rightAction != null) {
                fireAction(rightAction, "");
            }
        }

        repaint();
    }

    private static final Color LIGHT_GREEN = new Color(0x55,0xFF,0x55);

    public void paint(Graphics g, Map<String,String> config) {
        // Nothing is drawn unless the clip touches this node.
        if (!g.hitClip(x, y, width, height)) return;

        FontMetrics fm = g.getFontMetrics();
        int ascent = fm.getAscent();
        int fontHeight = fm.getHeight();

        // Rows are laid out from font metrics. For example, with fontHeight 16 and ascent 12,
        // statusY = 16+4+12+1 = 33, buttonY = 33+16+4 = 53 and buttonHeight = 28.
        int statusY = fontHeight+(fontHeight>>2)+ascent+1;
        int buttonY = statusY+fontHeight+(fontHeight>>2);
        int buttonHeight = fontHeight + 12;

        // The left column shows one of four states: module failure with a Test Sign button,
        // blanked, adaptive blanking, or normal.
        boolean workingPerfectly = DisplayController.workingPerfectly();

        g.setColor(color);
        g.drawString(TR.get("Status"), 0, ascent+1);
        g.drawLine(0, ascent+2, fm.stringWidth(TR.get("Status")), ascent+2);
        if (!workingPerfectly) {
            g.setColor(Color.RED);
            g.drawString(TR.get("Module Failure"), 0, statusY);
            g.setColor(color);
            // While the button is highlighted, the rectangle recorded by an earlier paint is
            // filled, and the button fields are updated only in the else branch.
            if (highlightLeft) {
                g.fillRect(leftX, leftY, leftWidth, leftHeight);
            }
            else {
                String text = TR.get("Test Sign");
                int tw = fm.stringWidth(text);

                g.drawRect(0, buttonY, tw+16, buttonHeight);
                g.drawString(text, 8, buttonY+8+ascent);

                // The action and rectangle are recorded here for the mouse handlers. In the other
                // status branches leftAction is cleared, so left presses do nothing.
                leftAction = "SIGN_TEST";
                leftX = 0;
                leftY = buttonY;
                leftWidth = tw+16;
                leftHeight = buttonHeight;
            }
        }
        else {
            if (DisplayController.dc.displayDrivers[0].getSignOff()) {
                g.setColor(Color.YELLOW);
                g.drawString(TR.get("Blanked"), 0, statusY);
                leftAction = null;
            }
            else {
                // Check if adaptive blanking is turned on.
                if (("true".equals(InformationDaemon.getConfiguration("Adaptive Blanking Engaged")))) {
                    g.setColor(Color.YELLOW);
                    g.drawString(TR.get("Adaptive Blanking"), 0, statusY);
                    leftAction = null;
                }
                else {
                    g.setColor(LIGHT_GREEN);
                    g.drawString(TR.get("Normal"), 0, statusY);
                    leftAction = null;
                }
            }
        }
        // Check if the flashing beacons are turned on.
        if ("on".equals(InformationDaemon.getConfiguration("Flashing Beacons"))) {
            g.setColor(Color.YELLOW);
            // The lamp line goes one line-and-a-quarter below the status line, or below the Test
            // Sign button when that is shown. With the numbers above this gives 20+33 = 53 or
            // 20+53+28 = 101.
            int text_y = fontHeight + (fontHeight>>2) + (workingPerfectly ? statusY : (buttonY + buttonHeight));
            g.drawString(TR.get("Signal Lamps On"), 0, text_y);
        }
        
        g.setColor(color);
        String text = TR.get("Displaying");
        int tw = fm.stringWidth(text);
        // The right column is right-aligned with a one-pixel margin.
        g.drawString(text, width-tw-1, ascent+1);
        g.drawLine(width-tw-1, ascent+2, width-1, ascent+2);
        // While an override sequence is active, a Clear button is offered; otherwise the source of
        // the current message is labelled.
        if (DisplayController.dc.displayDrivers[0].getScheduler().getOverrideSequence() != null) {
            text = TR.get("Override Message");
            g.drawString(text, width-fm.stringWidth(text)-1, statusY);

            g.setColor(color);
            if (highlightRight) {
                g.fillRect(rightX, rightY, rightWidth, rightHeight);
            }
            else {
                text = TR.get("Clear");
                tw = fm.stringWidth(text);

                g.drawRect(width-tw-18, buttonY, tw+16, buttonHeight);
                g.drawString(text, width-tw-8, buttonY+8+ascent);

                rightAction = "CLEAR_OVERRIDE";
                rightX = width-tw-18;
                rightY = buttonY;
                rightWidth = tw+16;
                rightHeight = buttonHeight;
            }
        }
        else if (currentSequence == null || "_blank".equals(currentSequence.getTitle()) || currentSequence.equals(DisplayController.dc.displayDrivers[0].getScheduler().getDefaultSequence())) {
            text = TR.get("Default Message");
            g.drawString(text, width-fm.stringWidth(text)-1, statusY);
            rightAction = null;
        }
        else {
            text = TR.get("Schedule/Event");
            g.drawString(text, width-fm.stringWidth(text)-1, statusY);
            rightAction = null;
        }

        if (pixels == null) {
            g.setColor(BACKGROUND);
            g.fillRect(x,y,width,height);
            return;
        }

        // Titles longer than 32 characters, counting the added quotes, are cut to 32 and followed
        // by an ellipsis.
        if (title.length() > 32) {
            text = title.substring(0,32)+"...";
        }
        else {
            text = title;
        }
        // Subtraction binds tighter than >>, so this is (width - textWidth) / 2. For example,
        // width 300 and a text width of 100 give dx = 100.
        int dx = width-fm.stringWidth(text)>>1;

        g.drawString(text, x+dx, y+ascent);

        int dy = fontHeight+1;

        // The cast means paint needs a LowLevelGraphics; any other Graphics throws
        // ClassCastException here.
        LowLevelGraphics fbg = (LowLevelGraphics)g;

        // pixelOffset is the LED pitch: the largest whole number that fits the board into the
        // width and into the height below the title. pixelSize is two thirds of it, at least 1,
        // and the rest is gap. For example, width 244, boardWidth 48, height 200, fontHeight 16
        // and boardHeight 24 give min(5, 7) = 5, so size 3, padding 2 and dx = (244 - 240) >> 1 =
        // 2.
        int pixelOffset = Math.min((width-4)/ControlConsole.boardWidth, (height-fontHeight-5)/ControlConsole.boardHeight); // this is the width plus the border (temporarily used)
        int pixelSize = Math.max(1, 2*pixelOffset/3);
        int pixelPadding = pixelOffset-pixelSize;
        dx = width-((pixelOffset)*ControlConsole.boardWidth)>>1;
        
        int boardWidth = ControlConsole.boardWidth;
        int boardHeight = ControlConsole.boardHeight;

        // make sure the graphics object is actually supposed to draw the pixels.
        if (!g.hitClip(x+dx, y+dy, pixelOffset*ControlConsole.boardWidth+1+pixelPadding+2, pixelOffset*ControlConsole.boardHeight+1+pixelPadding+2))
            return;

        
        g.setColor(color);
        // The frame covers the grid plus border and padding. With the example above, 5*48+1+2+2 =
        // 245.
        int screenWidth = pixelOffset*ControlConsole.boardWidth+1+pixelPadding+2;
        int screenHeight = pixelOffset*ControlConsole.boardHeight+1+pixelPadding+2;
        g.drawRect(x+dx, y+dy, screenWidth, screenHeight);

        // The first LED's corner lies inside the one-pixel border and the padding.
        int top_left_x = x+dx+1+pixelPadding;
        int top_left_y = y+dy+1+pixelPadding;
        
        fbg.drawMonochromePixelImage(top_left_x, top_left_y, pixels, ControlConsole.boardWidth, ControlConsole.boardHeight, pixelSize, pixelOffset, pixelPadding);

        if (pixelFailureReports != null) {

            // draw module boundaries.
            if (pixelFailureReports.length > 0) {
                // Module boundaries are drawn only when there is at least one report, using the
                // module size of the first driver of the first display.
                int moduleWidth = DisplayController.dc.displayDrivers[0].drivers[0].moduleWidth;
                int moduleHeight = DisplayController.dc.displayDrivers[0].drivers[0].moduleHeight;
                
                g.setColor(new Color(64,64,64,128));
                // Each inner boundary gets one line, starting from i = 1 so the outer edges are
                // skipped. For example, a board 24 high with modules 8 high gets lines after rows
                // 8 and 16, shifted half a gap up to sit between LEDs.
                int count = boardHeight/moduleHeight;
                for (int i = 1; i < count; ++i ) {
                    g.drawLine(top_left_x+0, top_left_y-pixelPadding/2+i*moduleHeight*pixelOffset, top_left_x+screenWidth-3, top_left_y-pixelPadding/2+i*moduleHeight*pixelOffset);
                }
                count = boardWidth/moduleWidth;
                for (int i = 1; i < count; ++i ) {
                    g.drawLine(top_left_x+i*moduleWidth*pixelOffset+pixelSize/2, top_left_y+0, top_left_x+i*moduleWidth*pixelOffset+pixelSize/2, top_left_y+screenHeight-3);
                }
            }
            

            // draw the pixel failure reports.
            for (PixelFailureReportPacket.Report report : pixelFailureReports) {
                // Each failed pixel becomes a black square outlined in red, at its grid cell.
                g.setColor(Color.BLACK);
                g.fillRect(top_left_x+pixelOffset*report.x+pixelPadding, top_left_y+pixelOffset*report.y+pixelPadding, pixelSize, pixelSize);
                g.setColor(Color.RED);
                g.drawRect(top_left_x+pixelOffset*report.x+pixelPadding, top_left_y+pixelOffset*report.y+pixelPadding, pixelSize, pixelSize);
            }
            
        }
        
    }

    /**
     * The renderer is served by the local server on this machine over its own connection rather
     * than a shared one. The event listener and data-source subscription methods below have empty
     * bodies.
     */
    @Override
    public boolean useLocalServer() {
        return true;
    }

    @Override
    public String getRemoteHostName() {
        return "localhost";
    }

    @Override
    public DirectConnectionManager getConnectionManager() {
        return ControlConsole.connectionManager;
    }

    @Override
    public LocalSourceProvider getLocalSourceProvider() {
        return DisplayController.dc.sourceDaemon;
    }

    @Override
    public boolean useSharedConnection() {
        return false;
    }

    @Override
    public void addListener(EventsPacketHandler h) {
    }

    @Override
    public void removeListener(EventsPacketHandler h) {
    }

    @Override
    public void subscribeToDataSource(String[] sourceID, String[] argument) {
    }

    @Override
    public void unsubscribeToDataSource(String sourceID, String argument) {
    }
    
    public String getConfiguration(String id) {
        return InformationDaemon.getConfiguration(id);
    }

    @Override
    public boolean canDoLineEffects() {
        return true;
    }

    @Override
    public String getMessageBoardType() {
        if (DisplayController.dc.displayDrivers[0].isCharacterCell())
            return "charcell";
        else
            return "fullmatrix";
    }

    @Override
    public Rectangle[][] getCharacterCells() {
        return DisplayController.dc.displayDrivers[0].getCharacterCells();
    }

    /**
     * Each call creates and registers a new local librarian client. Callers return it through
     * doneWithLibrarian, which unregisters local clients and only logs any other kind.
     */
    @Override
    public LibrarianProtocol getLibrarian() {
        LocalLibrarianProtocol llp = new LocalLibrarianProtocol(null, true);
        DisplayController.dc.librarianServer.addLocalClient(llp);
        return llp;
    }

    @Override
    public void doneWithLibrarian(LibrarianProtocol lp) {
        if (lp instanceof LocalLibrarianProtocol) {
            DisplayController.dc.librarianServer.removeLocalClient((LocalLibrarianProtocol)lp);
        }
        else {
            Log.error("CREATE_SEQUENCE", "doneWithLibrarian called with a librarian that didn't come from getLibrarian");
        }
    }

    @Override
    public final void draw(DisplayFrame buffer, int pixelDensity)
    {
        // The first frame gets a new array from the buffer; later frames pass the existing array
        // back to the buffer.
        if (pixels == null)
        {
            pixels = buffer.toIntensityArray();
        }
        else
        {
            buffer.toIntensityArray(pixels);
        }

        repaint(x, y, width, height);
    }

    @Override
    public final void draw(int[][] buffer, int pixelDensity)
    {
        // Keeps the caller's array itself rather than a copy.
        pixels = buffer;
        repaint(x, y, width, height);
    }

    @Override
    public final int getDrawTime()
    {
        return 10;
    }

    @Override
    public final void setLedColor(int r, int g, int b)
    {
        red = r;
        green = g;
        blue = b;
    }

    @Override
    public final int boardWidth() {
        return ControlConsole.boardWidth;
    }

    @Override
    public final int boardHeight() {
        return ControlConsole.boardHeight;
    }

    @Override
    public void selectPanel(boolean selected)
    {
    }

    /**
     * Copies each incoming sequence, as a Message or a NestedSequence, so the preview holds its
     * own instance. The new copy is installed before the old one is released.
     */
    private class MyDisplayDriverHandler extends PacketHandler
    {
        public void sequencePacket(SequencePacket packet)
        {
            Sequence s, item = packet.getSequence();
            String t;

            if (item instanceof Message)
            {
                item = new Message((Message)item);
            }
            else
            {
                item = new NestedSequence(item);
            }

            s = currentSequence;

            t = item.getTitle();
            // The blank sequence's title is shown as BLANK, and every title is wrapped in double
            // quotes, so "_blank" becomes "BLANK" with the quotes.
            if ("_blank".equals(t))
                t = "BLANK";

            title = '"'+t+'"';
            currentSequence = item;

            if (visible && sequenceRenderer != null) {
                sequenceRenderer.setSequence(item);
            }
            // The previous sequence is disposed only after the field and the renderer both point
            // at the new copy.
            if (s != null)
            {
                s.dispose();
            }
        }
        
        public void pixelFailureReportPacket(PixelFailureReportPacket packet) 
        {
            // Replaces the whole array without asking for a repaint, so the markers appear on the
            // next paint.
            pixelFailureReports = packet.reports;
        }
    }

}
