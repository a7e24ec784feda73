/*
 * Previews what the sign is currently showing and reports the sign's status inside a menu panel.
 * The constructor registers a local display-driver client and asks it for the current sequence and
 * a pixel failure report; the inner handler stores each reply as a sequence copy, a quoted title
 * and a failure list. startDisplay checks a renderer out of the pool and gives it any stored
 * sequence; the renderer sends frames back through draw, which keeps the pixel buffer and
 * repaints. paint draws the status and "displaying" columns and records the bounds and action
 * names of any buttons, which the mouse handlers then use, and then draws the board image and
 * failure markers. stopDisplay hands the renderer back to the pool.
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

public final class MenuNodeMessagePreview extends MenuNode implements BoardDisplayPanel, OperatingEnvironment {

	final String label;
	final String id;
	
	private int red = 0xFF, green = 0xCC, blue = 0;
	
	private String title = "";
	/**
	 * Intensity buffer from the most recent draw call; null until the first frame, and while null
	 * paint blanks the node area instead of drawing the board.
	 */
	private int pixels[][];
	private Sequence currentSequence;
	/**
	 * Set by startDisplay; the packet handler forwards a new sequence to the renderer only when
	 * this is true and a renderer is checked out.
	 */
	private boolean visible = false;
	private SequenceRenderer sequenceRenderer = null;
	
	private final DisplayDriverProtocol displayDriver;
	
	/**
	 * Button actions assigned by paint when it draws a button and cleared when the status no
	 * longer offers one; while null, clicks on that half of the panel do nothing.
	 */
	private String leftAction = null, rightAction = null;
	boolean highlightLeft, highlightRight;
	/**
	 * Button bounds recorded by the last paint that drew the button unhighlighted; the press
	 * handler repaints these rectangles and the highlighted state fills them.
	 */
	private int leftX, leftY, leftWidth, leftHeight;
	private int rightX, rightY, rightWidth, rightHeight;
	/**
	 * Latest failure list from the display driver; stays null until the first report arrives.
	 */
	protected PixelFailureReportPacket.Report [] pixelFailureReports = null;
	
	
	public MenuNodeMessagePreview(String tag, HashMap<String, String> options, MenuNode parent, MenuNodeRoot root) {
		
		super(tag, options, 14, parent, root);
		
		label = options.get("label");
		id = options.get("id");
		
		LocalDisplayDriverProtocol lddp;
		// The local protocol is attached as a client of the first display driver, and the listener
		// is added before the queries below so that their replies reach MyDisplayDriverHandler.
		displayDriver = lddp = new LocalDisplayDriverProtocol(true);
		DisplayController.dc.displayDrivers[0].addLocalClient(lddp);
		displayDriver.addListener(new MyDisplayDriverHandler());

		// A failure in either request is only printed, and the preview then stays blank until a
		// sequence packet arrives.
		try {
			displayDriver.querySequence();
			displayDriver.requestPixelFailureReport(false);
		}
		catch(Exception ex) {
			ex.printStackTrace();
		}
	}

	@Override
	public void startDisplay() {
		// The checked-out renderer is given back to the pool by stopDisplay.
		sequenceRenderer = SequenceRendererThreadPool.checkOutThread(this);
		sequenceRenderer.setParameters(this, ControlConsole.fontManager, ControlConsole.latency, ControlConsole.drawLatency, this, DisplayController.dc.specialEffects);
		visible = true;
		// A sequence that arrived while no renderer was checked out was only stored by the packet
		// handler, so it is handed to the renderer here.
		if (currentSequence != null) {
			sequenceRenderer.setSequence(currentSequence);
		}
		sequenceRenderer.setRender(true);
	}

	@Override
	public void stopDisplay() {
		// The null check turns stopDisplay into a no-op when no renderer is checked out, for
		// example on a repeated call.
		if (sequenceRenderer != null) {
			sequenceRenderer.setRender(false, true);
			SequenceRendererThreadPool.returnThread(sequenceRenderer);
			sequenceRenderer = null;
		}
	}

	@Override
	public void mousePressed(MouseEvent ev) {
		
		// The button is chosen by which half of the node was pressed, not by hit-testing its
		// rectangle; with width 400, mx = 150 is below 200 and selects the left button.
		int mx = ev.getX() - x;

		if (mx < (width>>1)) {
			if (leftAction != null) {
				highlightLeft = true;
				highlightRight = false;
				repaint(leftX, leftY, leftWidth, leftHeight);
			}
		}
		else {
			if (rightAction != null) {
				highlightLeft = false;
				highlightRight = true;
				repaint(rightX, rightY, rightWidth, rightHeight);
			}
		}
	}
	
	@Override
	public void mouseReleased(MouseEvent ev) {
		
		int mx = ev.getX() - x;

		// The release fires the action of the half it lands in, even when the press was on the
		// other half; the full repaint then redraws the button outline.
		if (mx < (width>>1)) {
			highlightLeft = false;
			if (leftAction != null) {
				fireAction(leftAction, "");
			}
		}
		else {
			highlightRight = false;
			if (rightAction != null) {
				fireAction(rightAction, "");
			}
		}
		repaint();
	}
	
	private final static Color LIGHT_GREEN = new Color(85, 255, 85);
	
	@Override
	public void paint(Graphics g, Map<String, String> config) {
		
		// Nothing is painted when the node lies outside the clip area.
		if (!g.hitClip(x, y, width, height)) return;
		
		FontMetrics fm = g.getFontMetrics();
		
		int ascent = fm.getAscent();
		int fontHeight = fm.getHeight();

		// The status row sits one line plus a quarter line below the heading, and the button row
		// another line and a quarter lower; with fontHeight 16 and ascent 12, statusY = 16+4+12+1
		// = 33, buttonY = 33+16+4 = 53 and buttonHeight = 28.
		int statusY = fontHeight + (fontHeight>>2) + ascent + 1;
		int buttonY = statusY + fontHeight + (fontHeight>>2);
		int buttonHeight = fontHeight + 12;

		boolean workingPerfectly = DisplayController.workingPerfectly();
		
		g.setColor(color);
		g.drawString(TR.get("Status"), 0, ascent + 1);
		g.drawLine(0, ascent + 2, fm.stringWidth(TR.get("Status")), ascent+2);
		
		// The Test Sign button is offered only while a module failure is reported; each of the
		// other status branches clears leftAction.
		if (!workingPerfectly) {
			g.setColor(Color.RED);
			g.drawString(TR.get("Module Failure"), 0, statusY);
			g.setColor(color);
			// While highlighted, the button is filled using the bounds saved by an earlier paint,
			// so its text is not drawn and the bounds are not updated.
			if (highlightLeft) {
				g.fillRect(leftX, leftY, leftWidth, leftHeight);
			}
			else {
				String text = TR.get("Test Sign");
				int tw = fm.stringWidth(text);
				
				g.drawRect(0, buttonY, tw + 16, buttonHeight);
				g.drawString(text, 8, buttonY + 8 + ascent);
				
				leftAction = "SIGN_TEST";
				leftX = 0;
				leftY = buttonY;
				leftWidth = tw + 16;
				leftHeight = buttonHeight;
			}
		}
		else {
			if (DisplayController.dc.displayDrivers[0].getSignOff()) {
				g.setColor(Color.YELLOW);
				g.drawString(TR.get("Blanked"), 0, statusY);
				leftAction = null;
			}
			else if ("true".equals(InformationDaemon.getConfiguration("Adaptive Blanking Engaged"))) {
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
			
		// The lamp notice goes one row below the status line when the sign is working, or one row
		// below the Test Sign button when a failure is shown.
		if ("on".equals(InformationDaemon.getConfiguration("Flashing Beacons"))) {
			g.setColor(Color.YELLOW);
			int text_y = fontHeight + (fontHeight>>2) + ( (workingPerfectly) ? statusY : (buttonY + buttonHeight));
			g.drawString(TR.get("Signal Lamps On"), 0, text_y);
		}
		
		g.setColor(color);
		String text = TR.get("Displaying");
		int tw = fm.stringWidth(text);
		g.drawString(text, width - tw - 1, ascent + 1);
		g.drawLine(width - tw - 1, ascent + 2, width - 1, ascent+2);

		// An active override takes precedence and offers the Clear button; otherwise "Default
		// Message" covers no sequence, the blank sequence or the scheduler's default, and anything
		// else is labelled "Schedule/Event".
		if (DisplayController.dc.displayDrivers[0].getScheduler().getOverrideSequence() != null) {
			text = TR.get("Override Message");
			g.drawString(text, width - fm.stringWidth(text) - 1, statusY);
			g.setColor(color);
			if (highlightRight) {
				g.fillRect(rightX, rightY, rightWidth, rightHeight);
			}
			else {
				text = TR.get("Clear");
				tw = fm.stringWidth(text);
				
				// The Clear button spans from width - tw - 18 to width - 2, and its text starts 10
				// pixels inside the button's left edge.
				g.drawRect(width - tw - 18, buttonY, tw + 16, buttonHeight);
				g.drawString(text, width - tw - 8, buttonY + 8 + ascent);
			
				rightAction = "CLEAR_OVERRIDE";
				rightX = width - tw - 18;
				rightY = buttonY;
				rightWidth = tw + 16;
				rightHeight = buttonHeight;
			}
		}
		else if (currentSequence == null || "_blank".equals(currentSequence.getTitle()) || currentSequence.equals(DisplayController.dc.displayDrivers[0].getScheduler().getDefaultSequence())) {
			text = TR.get("Default Message");
			g.drawString(text, width - fm.stringWidth(text) - 1, statusY);
			rightAction = null;
		}
		else {
			text = TR.get("Schedule/Event");
			g.drawString(text, width - fm.stringWidth(text) - 1, statusY);
			rightAction = null;
		}
		
		// Until the renderer delivers a frame, the node is filled with the background and painting
		// stops here.
		if (pixels == null) {
			g.setColor(BACKGROUND);
			g.fillRect(x, y, width, height);
			return;
		}
		
		// Titles longer than 32 characters, counting the quotes added by the packet handler, are
		// cut and end with "...".
		if (title.length() > 32) {
			text = title.substring(0, 32) + "...";
		}
		else {
			text = title;
		}
		int dx = (width - fm.stringWidth(text)) >> 1;
		g.drawString(text, x + dx, y + ascent);
		
		int dy = fontHeight + 1;
		
		LowLevelGraphics fbg = (LowLevelGraphics) g;
		
		// pixelOffset is the integer LED pitch that fits both directions after a 4-pixel
		// horizontal margin and the title row plus 5 pixels; LEDs take two thirds of it. Example:
		// width 404, height 221, fontHeight 16, board 96x48 gives 400/96 = 4 and 200/48 = 4, so
		// pitch 4, size max(1, 8/3) = 2, padding 2, and dx = (404 - 384)/2 = 10.
		int pixelOffset = Math.min((width - 4) / ControlConsole.boardWidth, (height - fontHeight - 5) / ControlConsole.boardHeight);
		int pixelSize = Math.max(1, 2*pixelOffset/3);
		int pixelPadding = pixelOffset - pixelSize;
		dx = (width - (pixelOffset * ControlConsole.boardWidth))>>1;
		int boardWidth = ControlConsole.boardWidth;
		int boardHeight =  ControlConsole.boardHeight;
		if (!g.hitClip(x + dx, y + dy, pixelOffset * ControlConsole.boardWidth + 1 + pixelPadding + 2, pixelOffset * ControlConsole.boardHeight + 1 + pixelPadding + 2)) return;

		g.setColor(color);
		int screenWidth = pixelOffset * ControlConsole.boardWidth + 1 + pixelPadding + 2;
		int screenHeight = pixelOffset * ControlConsole.boardHeight + 1 + pixelPadding + 2;
		g.drawRect(x + dx, y + dy, screenWidth, screenHeight);
		
		// The LED image starts inside the one-pixel frame border and one padding gap.
		int top_left_x = x + dx + 1 + pixelPadding;
		int top_left_y = y + dy + 1 + pixelPadding;
		
		fbg.drawMonochromePixelImage(top_left_x, top_left_y, pixels, ControlConsole.boardWidth, ControlConsole.boardHeight, pixelSize, pixelOffset, pixelPadding);
		
		if (pixelFailureReports != null) {
			
			// Module borders are drawn only when at least one failure is reported, using the first
			// driver's module size; with integer division, boardHeight 48 and moduleHeight 16 give
			// count 3, so lines are drawn at i = 1 and 2.
			if (pixelFailureReports.length > 0) {
				// Draw borders between modules
				
				int moduleWidth = DisplayController.dc.displayDrivers[0].drivers[0].moduleWidth;
				int moduleHeight = DisplayController.dc.displayDrivers[0].drivers[0].moduleHeight;
				
				g.setColor(new Color(64, 64, 64, 128));
				
				int count = boardHeight / moduleHeight;
				for (int  i = 1; i < count; i++) {
					g.drawLine(top_left_x + 0, top_left_y - (pixelPadding / 2) + i * moduleHeight * pixelOffset, top_left_x + screenWidth - 3, top_left_y - (pixelPadding / 2) + i * moduleHeight * pixelOffset);
				}
				
				count = boardWidth / moduleWidth;
				for (int i = 1; i < count; i++) {
					g.drawLine(top_left_x + i * moduleWidth * pixelOffset + (pixelSize / 2), top_left_y + 0, top_left_x + i * moduleWidth * pixelOffset + (pixelSize / 2), top_left_y + screenHeight - 3);
				}
			}
			
			// Each failed pixel is blacked out and outlined in red at its LED position.
			for (PixelFailureReportPacket.Report report: pixelFailureReports) {
				
				// square just like the LEDs
				g.setColor(Color.BLACK);
				g.fillRect(top_left_x + report.x * pixelOffset + pixelPadding, top_left_y + report.y * pixelOffset + pixelPadding, pixelSize, pixelSize);
				g.setColor(Color.RED);
				g.drawRect(top_left_x + report.x * pixelOffset + pixelPadding, top_left_y + report.y * pixelOffset + pixelPadding, pixelSize, pixelSize);		
			}			
		} 
	}
	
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

	/**
	 * The event-listener and data-source methods do nothing, so the renderer gets no events or
	 * data-source updates through this environment.
	 */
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

	@Override
	public String getConfiguration(String id) {
		return InformationDaemon.getConfiguration(id);
	}

	@Override
	public boolean canDoLineEffects() {
		return true;
	}

	@Override
	public String getMessageBoardType() {
		if (DisplayController.dc.displayDrivers[0].isCharacterCell()) {
			return "charcell";
		}
		else {
			return "fullmatrix";
		}
	}
	
	@Override
	public Rectangle[][] getCharacterCells() {
		return DisplayController.dc.displayDrivers[0].getCharacterCells();
	}

	/**
	 * Each call registers a new local librarian client, which doneWithLibrarian removes again, so
	 * every call needs a matching release.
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
	public final void draw(int [][] buffer, int pixelDensity) {
		// The renderer's buffer is kept by reference, and only the node area is repainted.
		pixels = buffer;
		repaint(x, y, width, height);
	}

	@Override
	public final void draw(DisplayFrame buffer, int pixelDensity) {
		// The first frame allocates the intensity array, and later frames fill that same array in
		// place.
		if (pixels == null) pixels = buffer.toIntensityArray();
		else buffer.toIntensityArray(pixels);
		repaint(x, y, width, height);
	}

	@Override
	public final int getDrawTime() {
		return 10;
	}

	@Override
	public final void setLedColor(int red, int green, int blue) {
		this.red = red;
		this.green = green;
		this.blue = blue;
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
	public void selectPanel(boolean selected) {
	}

	private class MyDisplayDriverHandler extends PacketHandler {
		
		@Override
		public void sequencePacket(SequencePacket packet) {	
			
			// A Message goes through its copy constructor and any other sequence is wrapped in a
			// NestedSequence; the resulting object is the one disposed when the next sequence
			// replaces it.
			Sequence item = packet.getSequence();
			if (item instanceof Message) {
				item = new Message((Message)item);
			}
			else {
				item = new NestedSequence(item);
			}
			
			// The previous sequence is disposed only after the new one has been stored and handed
			// to the renderer.
			Sequence s = currentSequence;
			
			String t = item.getTitle();
			// The internal "_blank" title is shown as BLANK, and every title is wrapped in double
			// quotes for display.
			if ("_blank".equals(t)) {
				t = "BLANK";
			}
			
			title = '"' + t + '"';
			currentSequence = item;
			
			if (visible && sequenceRenderer != null) {
				sequenceRenderer.setSequence(item);
			}
			
			if (s != null) s.dispose();			
		}

		@Override
		public void pixelFailureReportPacket(PixelFailureReportPacket packet) {
			// The list is replaced as a whole and nothing is repainted here; it shows up on the
			// next paint.
			pixelFailureReports = packet.reports;
		}
	}
}
