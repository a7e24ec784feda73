/*
 * Draws the console's idle screen and routes its touches. paintComponent layers a background
 * image, at most one status box picked by a fixed priority of sign, battery, override and NTCIP
 * conditions, an optional serial label, a version label and a column of touch buttons.
 * mousePressed first wakes a blanked backlight, then tests the buttons and then the status box,
 * passing destination ids to ControlConsole.authenticate. While shown, a one-second Swing timer
 * polls nine conditions and repaints only when one changes, and a TimeOut scheduler process blanks
 * the backlight when no touch restarts it. showPane creates that timeout, so it must run before
 * the first touch arrives.
 */
package com.seltanex.controlconsole;

import com.seltanex.display.DisplayController;
import com.seltanex.display.DisplayDriver;
import com.seltanex.display.SolartechVsAgile;
import com.seltanex.events.BatterySource;
import com.seltanex.gui.LowLevelGraphics;
import com.seltanex.gui.TR;
import com.seltanex.info.InformationDaemon;
import com.seltanex.info.Log;
import com.seltanex.util.ControlPane;
import com.seltanex.util.EasyIcon;
import com.seltanex.util.FileUtils;
import com.seltanex.util.SchedulerProcess;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.Timer;

public class SplashScreen extends JComponent implements ControlPane, MouseListener, ActionListener {
        
    private static final long serialVersionUID = 1L;
    /**
     * The image's own size becomes the fixed minimum, preferred and maximum size.
     */
    ImageIcon image;
    Dimension size;
    
    /**
     * True after the timeout blanked the backlight; the next touch only wakes the screen and is
     * not treated as a button press.
     */
    boolean screenOff = false;
    TimeOut timer;
    /**
     * When false, blankScreen ignores requests to blank and forces the backlight on; errorGo
     * clears it and showPane sets it again.
     */
    boolean blankAcceptable;
    
    /**
     * After errorGo these hold the status box area, filled on later paints as press feedback until
     * showPane clears drawBox.
     */
    boolean drawBox = false;
    int boxX1; int boxY1; int boxWidth; int boxHeight;
    
    /**
     * Bounds of the last status box drawn, read by inErrorBox. They keep the old area when a later
     * paint draws no box, and are all zero before the first box, so only the point (0,0) matches
     * then.
     */
    int errorY1;
    int errorY2;
    int errorX1;
    int errorX2;
    
    SplashButton[] buttons;
    
    Timer refreshTimer;
    
    private String softwareVersion;
    
    private String solarcommID = null;
    
    /**
     * A touch button 120 pixels wide and 17 high at x = 2, whose target id goes to
     * ControlConsole.authenticate when it is hit.
     */
    private class SplashButton {
	int x1;
	int y1;
	int x2;
	int y2;
	String text;
	/**
	 * Volatile because paint reads it while touch handling sets and resets it.
	 */
	volatile boolean pressed = false;
	int target;
	
	public SplashButton(int y, String t, int destination) {
	    x1 = 2;
	    y1 = y;
	    x2 = x1 + 120;
	    y2 = y + 17;
	    text = t;
	    target = destination;
	}
	
	public void setText(String text) {
	    this.text = text;
	}
	
	public void reset() {
	    pressed = false;
	}
	
	/**
	 * Inclusive hit test. A hit stops the timeout, repaints the button white at once as feedback,
	 * wakes the backlight and then hands off to authentication.
	 */
	public boolean mousePressed(int x, int y) {
	    pressed = (x1 <= x) && (x  <= x2) && (y1 <= y) && (y  <= y2);
	    if (pressed) {
		timer.setTimerActive(false);
		// The width and height include the extra pixel that the border covers beyond x2 and y2.
		paintImmediately(x1, y1, (x2-x1+2), (y2-y1+2));
		blankScreen(false);
		ControlConsole.authenticate(target);
	    }
	    return pressed;
	}
	
	public void paint(Graphics g) {
	    if (pressed) {
		paintPressed(g);
	    } else {
		paintNormal(g);
	    }
	}

	public void paintNormal(Graphics g) {
	    FontMetrics fm = g.getFontMetrics();
	    
	    g.setColor(Color.WHITE);
	    // drawRect with width w spans w+1 pixels, so the border runs from x1 to x2+1 and the fill
	    // sits inside it.
	    g.drawRect(x1, y1, (x2-x1+1), (y2-y1+1));
	    g.setColor(Color.BLACK);
	    g.fillRect(x1+1, y1+1, (x2-x1), (y2-y1));
	    g.setColor(Color.WHITE);
	    // Centres the label. A 60-pixel label gives x = 2 + (120 - 60) / 2 = 32, with the baseline
	    // 4 pixels above the bottom edge.
	    g.drawString(text, x1 + (x2-x1-fm.stringWidth(text))/2, y2-4);
	}

	public void paintPressed(Graphics g) {
	    g.setColor(Color.WHITE);
	    g.fillRect(x1, y1, (x2-x1+2), (y2-y1+2));
	}
	
    }

    // Last seen state of the conditions shown on the splash screen; a change triggers a repaint.
    boolean[] displayConditions = new boolean[9];
    /**
     * Scratch array filled on each poll in the same index order as displayConditions, so the two
     * can be compared slot by slot.
     */
    boolean[] tmpDisplayConditions = new boolean[9];
    
    private static final int ERROR_RECT_WIDTH = 260;
    
    public SplashScreen() {
	setOpaque(true);
	
	if ( SolartechVsAgile.solartech ) {
	    image = EasyIcon.getIcon("images/sunrise_splash_320x240.png");
	}
	else {
	    image = EasyIcon.getIcon("images/agile_splashscreen.png");
	}
	
	// First line of the version file, or "?.?" when it cannot be read.
	softwareVersion = getText("/etc/solartech/version");
	
        String provisionType = InformationDaemon.getConfiguration("Provisioning Type");
        String provisionVersion = InformationDaemon.getConfiguration("Provisioning Version");

        // The type and version are joined with no space between them; switchTextLanguage later
        // rebuilds this with the type alone.
        if ( provisionType != null && !"".equals(provisionType))
            softwareVersion += " "+provisionType+provisionVersion;
	
	size = new Dimension(image.getIconWidth(), image.getIconHeight());
	addMouseListener(this);
	
	// Radar-style units get only two buttons at the bottom. Other units get five, spaced 24 pixels
	// apart from y = 120 to y = 216.
	if ( DisplayController.isRadarSpeedTrailer() || DisplayController.isRstV() ) {
	    buttons = new SplashButton[2];
	   buttons[0] = new SplashButton(192, TR.get("?"), 56);
	   buttons[1] = new SplashButton(216, TR.get("Log In"), 49);
	}
	else {
	    buttons = new SplashButton[5];
	    buttons[0] = new SplashButton(120, TR.get("?"), 56);
	    buttons[1] = new SplashButton(144, TR.get("Blank the Sign Panel"), 51);
	    buttons[2] = new SplashButton(168, TR.get("Instant Message"), 59);
	    buttons[3] = new SplashButton(192, TR.get("Quick Picks"), 3);
	    buttons[4] = new SplashButton(216, TR.get("Main Menu"), 2);
	}
	
	if ( SOLARCOMM_ID_FILE.exists() ) {
		try {
			// Keeps characters 1 to 6 of the trimmed file. Shorter content throws, the error is
			// logged and solarcommID stays null, so no serial label is drawn.
			solarcommID = FileUtils.slurp(SOLARCOMM_ID_FILE).trim().substring(1, 7);
		}
		catch ( Exception ex ) {
			Log.error(LOG_ID, ex);
		}
	}
    }
    
    @Override
    public Dimension getMinimumSize() { return size; }
    @Override
    public Dimension getPreferredSize() { return size; }
    @Override
    public Dimension getMaximumSize() { return size; }
    
    @Override
    public void paintComponent (Graphics g) {	
	
	image.paintIcon(this, g, 0, 0);
	FontMetrics metrics = g.getFontMetrics();
		
	int y1 = 0;
	int width = 0;
	
	// Only the first true branch draws a box. The line count passed in sets the box height, so it
	// must match how far the text wraps.
	if ( !DisplayController.workingPerfectly() ) {
	    drawErrorRectangle(g,
			    6,
			    TR.get("ERROR 17: No return data from sign panel."),
			    TR.get("If the controller is connected to a sign panel, an LED module has failed.\n\nTo diagnose the problem, please touch here."));
	}
	else if ( DisplayDriver.getVoltageEmergency() ) {
	    drawErrorRectangle(g,
			    5,
			    TR.get("Error 29: Low voltage emergency."),
			    TR.get("The batteries are not providing enough power to operate the sign panel. Touch here to learn how to conserve power."));
	}
	else if ( DisplayController.dc.displayDrivers[0].getSignOff() && DisplayController.dc.displayDrivers[0].getScheduler().getOverrideSequence() != null) {
	    drawErrorRectangle(g,
			    6,
			    null,
			    TR.get("WARNING: A BLANK Override Message has been set.  All Schedules and Events will be ignored and Sign Panel will remain BLANK until the BLANK Override Message has been cleared. To clear it, touch here."));
	}
	else if ( DisplayController.dc.displayDrivers[0].getSignOff() ) {
	    drawErrorRectangle(g,
			    3,
			    null,
			    TR.get("The sign is currently turned off. Selecting a message or quick pick will turn the sign on again."));
	}
	else if ( "active".equals(InformationDaemon.getConfiguration("NTCIP Interface Status")) ) {
	    drawErrorRectangle(g,
			    3,
			    null,
			    TR.get("This sign is currently controlled by NTCIP. Local control is disabled. To turn NTCIP off, touch here."));
	}
	else if ( DisplayController.dc.displayDrivers[0].getScheduler().getOverrideSequence() != null ) {
	    drawErrorRectangle(g,
			    6,
			    null,
			    TR.get("WARNING: An Override Message has been set. Setting a message and blanking the sign panel will update the override message. All Schedules and Events will be ignored until the Override Message has been cleared. To clear it, touch here."));
	}
	else if ( !BatterySource.batteriesAreInOKShape() ) {
	    drawErrorRectangle(g, 5,
			    TR.get("Error 38: Low voltage condition."), 
			    TR.get("The batteries are below 12 volts. Please charge them as soon as possible.")
				    +" "
				    +( ("true".equals(InformationDaemon.getConfiguration("Power Saving Mode"))) ?
					TR.get("Power Conservation active: Adaptive Blanking is enabled.")
					: TR.get("Touch here to learn how to conserve power.")));
	}
	else if ( !BatterySource.batteriesAreInGoodShape() ) {
		// With batteries between the two limits, the adaptive blanking setting picks which warning
		// is shown.
		if ( "true".equals(InformationDaemon.getConfiguration("Adaptive Blanking Engaged")) ) {
			drawErrorRectangle(g,
							6,
							TR.get("WARNING: Adaptive Blanking Active."),
							TR.get("This sign is inserting blanks between pages to conserve power because the battery voltage is low and Adaptive Blanking is enabled. To learn more about conserving power, touch here."));
		}
		else {
			drawErrorRectangle(g,
						4,
						TR.get("WARNING: Deteriorating Battery Condition."),
						TR.get("Touch here to learn how to conserve power and prolong runtime."));
		}
	}	
		
	// Centred in a 140-pixel box at x = 27. A 40-pixel serial starts at 27 + (140 - 40) / 2 = 77.
	if ( solarcommID != null ) {
		width = metrics.stringWidth(solarcommID);
		y1 = 16;
		
		g.setColor(Color.WHITE);
		g.fillRect(27, y1+1, 138, 12);
		g.setColor(Color.BLACK);
		g.drawRect(27, y1, 138+2, 12+1);
		g.drawString(solarcommID, 27+(140-width)/2, y1+10);
	}
	
	// The version label uses the same centring in a box at x = 180, y = 169.
	width = metrics.stringWidth(softwareVersion);
	y1 = 169;
	
	g.setColor(Color.WHITE);
	g.fillRect(180, y1+1, 138, 12);
	g.setColor(Color.BLACK);
	g.drawRect(180, y1, 138+2, 12+1);
	g.drawString(softwareVersion, 180+(140-width)/2, y1+10);

        // Buttons are hidden while NTCIP is active; mousePressed uses the same test to skip them.
        if ( ! "active".equals(InformationDaemon.getConfiguration("NTCIP Interface Status")) ) {
	    for (int i=0; i<buttons.length; i++) {
		buttons[i].paint(g);
	    }
        }

	// Uses whatever colour the drawing before it left set.
	if (drawBox) {
	    g.fillRect(boxX1, boxY1, boxWidth, boxHeight);
	}
    }
    
    /**
     * Height is lines * 11 + 6 but never below 44. Six lines give 72, while three give 39 and so
     * 44. The red border sits one pixel outside the 260-wide white fill.
     */
    public void drawErrorRectangle(Graphics g, int lines, String title, String errorText) {
	int height = Math.max(lines*11+6, 44);
	
	g.setColor(Color.RED);
	g.drawRect(29, 12, ERROR_RECT_WIDTH+1, height+1);
	g.setColor(Color.WHITE);
	g.fillRect(30, 13, ERROR_RECT_WIDTH, height);
	// With a title, a centred red title sits at baseline 24 and the body starts at y = 32. Without
	// one, the body starts at y = 16. The Graphics must be a LowLevelGraphics for the multi-line
	// call.
	if ( title != null ) {
	    FontMetrics metrics = g.getFontMetrics();
	    g.setColor(Color.RED);
	    g.drawString(title, 32 + ((ERROR_RECT_WIDTH - metrics.stringWidth(title))>>1), 24);
	    g.setColor(Color.BLACK);
	    ((LowLevelGraphics)g).drawMultiLineString(errorText, 34, 32, ERROR_RECT_WIDTH -8);
	}
	else {
	    g.setColor(Color.BLACK);
	    ((LowLevelGraphics)g).drawMultiLineString(errorText, 34, 16, ERROR_RECT_WIDTH - 8);
	}
	
	// errorX2 = 290 is 29 + ERROR_RECT_WIDTH + 1, the right edge of the border.
	errorY1 = 12;
	errorY2 = 12 + height;
	errorX1 = 29;
	errorX2 = 290;
    }
    
    /**
     * Inclusive on all four edges.
     */
    public boolean inErrorBox(int x, int y) {
	if (in(x, errorX1, errorX2) && in(y, errorY1, errorY2)) {
	    return true;
	}
	return false;
    }
    
    @Override
    public void showPane(boolean forward) {
	// Entering the pane allows blanking again, clears the press feedback, starts or restarts the
	// timeout and unpresses all buttons before the full repaint. The polling timer is created once
	// and reused.
	blankAcceptable = true;
	drawBox = false;
	ControlConsole.setCenter(this, null);
	if ( timer == null ) {
	    timer = new TimeOut();
	}
	timer.setTimerActive(true);
	for (int i=0; i<buttons.length; i++) {
	    buttons[i].reset();
	}
	paintImmediately(0, 0, ControlConsole.screenDimension.width, ControlConsole.screenDimension.height);
	if ( refreshTimer == null ) {
	    refreshTimer = new Timer(1000, this);
	}
	refreshTimer.start();
    }

    @Override
    public void hidePane() {
	// Only the polling stops here; the timer object is kept for the next showPane.
	if ( refreshTimer != null ) {
	    refreshTimer.stop();
	}
    }
    
    @Override
    public JComponent getJComponent() {
	return this;
    }
    
    @Override
    public void actionPerformed(ActionEvent ev) {
        Object source = ev.getSource();
        if (source == refreshTimer) {
	    repaintIfAppropriate();
        }
    }
    
    /**
     * Polls the conditions that paintComponent depends on. If, for example, only sign-off changed
     * from false to true, slot 6 differs, it is copied over, and a single full repaint follows.
     */
    private void repaintIfAppropriate() {
	tmpDisplayConditions[0] = !DisplayController.workingPerfectly();
	tmpDisplayConditions[1] = DisplayDriver.getVoltageEmergency();
	tmpDisplayConditions[2] = !BatterySource.batteriesAreInOKShape();
	tmpDisplayConditions[3] = !BatterySource.batteriesAreInGoodShape();
	tmpDisplayConditions[4] = "true".equals(InformationDaemon.getConfiguration("Adaptive Blanking Engaged"));
	tmpDisplayConditions[5] = "true".equals(InformationDaemon.getConfiguration("Power Saving Mode"));
	tmpDisplayConditions[6] = DisplayController.dc.displayDrivers[0].getSignOff();
	tmpDisplayConditions[7] = "active".equals(InformationDaemon.getConfiguration("NTCIP Interface Status"));
	tmpDisplayConditions[8] = DisplayController.dc.displayDrivers[0].getScheduler().getOverrideSequence() != null;
	
	boolean needRepaint = false;
	
	for ( int i = 0; i < displayConditions.length; ++i ) {
	    if ( displayConditions[i] != tmpDisplayConditions[i] ) {
		needRepaint = true;
		displayConditions[i] = tmpDisplayConditions[i];
	    }
	}
	if (needRepaint) {
	    paintImmediately(0, 0, ControlConsole.screenDimension.width, ControlConsole.screenDimension.height);
	}
    }
    

    @Override
    public void mouseEntered(MouseEvent ev) {}
    @Override
    public void mouseExited(MouseEvent ev) {}
    @Override
    public void mouseReleased(MouseEvent ev) {}
    @Override
    public void mouseClicked(MouseEvent ev) {}
    
    @Override
    public void mousePressed(MouseEvent ev) {
	// A wake-up touch is consumed here and restarts the timeout.
	if (screenOff) {
	    blankScreen(false);
	    timer.setTimerActive(true);
	    return;
	}
	int x = ev.getX();
	int y = ev.getY();
	
	if ( ! "active".equals(InformationDaemon.getConfiguration("NTCIP Interface Status")) ) {
	
	    // All buttons are reset first so that at most one shows pressed.
	    for (int i = 0; i < buttons.length; i++) {
		buttons[i].reset();
	    }
	    
	    for (int i = 0; i < buttons.length; i++) {
		// The first hit wins and returns at once, because the button already started
		// authentication and stopped the timeout.
		if (buttons[i].mousePressed(x, y)) {
		    return;
		}
	    }
	}
	
	// Picks the destination in priority order. A touch on the box when none of these tests apply
	// falls through to the refresh below.
	if (inErrorBox(x, y)) {
	    if ( !DisplayController.workingPerfectly() ) {
		errorGo(36);
		return;
	    }
	    if ( "active".equals(InformationDaemon.getConfiguration("NTCIP Interface Status")) ) {
		errorGo(57);
		return;
	    }
	    if ( DisplayController.dc.displayDrivers[0].getScheduler().getOverrideSequence() != null ) {
		errorGo(60);
		return;
	    }
	    if ( !BatterySource.batteriesAreInGoodShape() || !BatterySource.batteriesAreInOKShape() ) {
		errorGo(64);
	    }
	}
	// An ordinary touch refreshes changed conditions, keeps the backlight on and restarts the
	// timeout.
	repaintIfAppropriate();
	blankScreen(false);
	timer.setTimerActive(true);
    }
    
    private void errorGo(int destination) {
        // Synchronised with blankScreen so that a timeout firing now sees the flag cleared and
        // keeps the backlight on.
        synchronized (this) { blankAcceptable = false; }
        timer.setTimerActive(false);
        boxX1 = errorX1;
        boxY1 = errorY1;
        // Copies the status box bounds so paintComponent can fill the same area on later repaints.
        boxWidth = errorX2 - errorX1;
        boxHeight = errorY2 - errorY1;
        drawBox = true;
        paintImmediately(boxX1, boxY1, boxWidth, boxHeight);
        blankScreen(false);
        ControlConsole.authenticate(destination);
    }
    
    /**
     * Blanking also stops the polling timer and waking restarts it. When blanking is not allowed,
     * any call forces the screen on.
     */
    private synchronized void blankScreen(boolean off) {
	if (blankAcceptable) {
	    screenOff = off;
	    Backlight.on(!off);
	    if ( refreshTimer != null ) {
		if ( off ) {
		    refreshTimer.stop();
		}
		else {
		    refreshTimer.start();
		}
	    }
	}
	else {
	    screenOff = false;
	    Backlight.on(true);
	    if ( refreshTimer != null ) {
		refreshTimer.start();
	    }
	}
    }
    
    // Turns the backlight off after a period without touches.
    private class TimeOut implements Runnable {
	/**
	 * True while schedulerProcess is not registered. setTimerActive adds it when going from
	 * inactive to active, resets it when already active, removes it when deactivating, and does
	 * nothing if deactivated while inactive.
	 */
	public volatile boolean inactive = true;
	private final SchedulerProcess schedulerProcess
	    = new SchedulerProcess(30000, 0, false, this, "Splashscreen Timeout");

	public void setTimerActive(boolean active) {
	    if (inactive) {
		if (active)
		    DisplayController.processScheduler.addProcess(schedulerProcess);
	    } else {
		if (active)
		    DisplayController.processScheduler.resetProcess(schedulerProcess);
		else
		    DisplayController.processScheduler.removeProcess(schedulerProcess);
	    }
	    inactive = !active;
	}

	@Override
	public void run() {
	    blankScreen(true);
	    inactive = true;
	}
    }

    /**
     * Returns only the first line of the file, or "?.?" on any IOException.
     */
    private String getText(String fn) {
	String text;
	try {
	    BufferedReader r = new BufferedReader(new FileReader(fn));
	    text = r.readLine();
	    r.close();
	} catch (IOException ex) {
	    System.out.println(TR.get("Unable to get data") + " (" + ex + ")");
	    text = "?.?";
	}
	return text;
    }
    
    /**
     * Inclusive range test that accepts the bounds in either order.
     */
    private final boolean in(int x, int start, int end) {
	if ((start <= x && x <= end) ||
	    (end <= x && x <= start)) {
	    return true;
	}
	return false;
    }
    
    @Override
    public boolean switchTextLanguage() {
	softwareVersion = getText("/etc/solartech/version");
	
        String provisionType = InformationDaemon.getConfiguration("Provisioning Type");

        if ( provisionType != null && !"".equals(provisionType))
            softwareVersion += " "+provisionType;
	
	if ( DisplayController.dc.displayDrivers[0].looksLikeRadarSpeedTrailer() ) {
	    buttons[1].setText(TR.get("Log In"));
	}
	else {
	    buttons[1].setText(TR.get("Blank the Sign Panel"));
	    buttons[2].setText(TR.get("Instant Message"));
	    buttons[3].setText(TR.get("Quick Picks"));
	    buttons[4].setText(TR.get("Main Menu"));
	}
	return true;
    }

    @Override
    public void dispose()
    {
    }

	private static final File SOLARCOMM_ID_FILE = new File("/st/vars/agent.serial");
	
	private static final String LOG_ID = "SplashScreen";
}
