/*
 * Draws the idle home screen: a background image, at most one status box picked by priority from
 * display, battery, override and NTCIP state, an ID label, a version label and touch buttons. A
 * one-second Swing timer polls nine conditions and repaints only when one changes. A TimeOut
 * process, registered with the display controller's scheduler, blanks the backlight when it runs.
 * A touch first wakes a dark screen; otherwise it hit-tests the buttons and then the status box,
 * and the matched destination number goes to ControlConsole.authenticate. blankAcceptable, set in
 * showPane and cleared in errorGo, keeps the backlight on once a touch has started navigation.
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

public class SplashScreen extends JComponent implements ControlPane, MouseListener, ActionListener
{
	private static final long serialVersionUID = 1L;

	ImageIcon image;
	Dimension size;

	/**
	 * True while blankScreen(true) has darkened the backlight; the next touch only wakes the
	 * screen.
	 */
	boolean screenOff = false;
	/**
	 * Created once, in the first showPane call; mousePressed and the buttons use it without a null
	 * check.
	 */
	TimeOut timer;
	/**
	 * When false, blankScreen ignores requests to darken and forces the backlight on.
	 */
	boolean blankAcceptable;
	
	/**
	 * When set, paintComponent fills this rectangle over the status box. errorGo sets it as touch
	 * feedback, and showPane clears it.
	 */
	boolean drawBox = false;
	int boxX1;
	int boxY1;
	int boxWidth;
	int boxHeight;

	/**
	 * Bounds of the last status box drawn, written by drawErrorRectangle and read by inErrorBox
	 * and errorGo.
	 */
	int errorY1;
	int errorY2;
	int errorX1;
	int errorX2;

	SplashButton[] buttons;

	Timer refreshTimer;
	
	private String softwareVersion;
	
	private String solarcommID = null;
	
	private static final int ERROR_RECT_WIDTH = 260;
	
	private static final File SOLARCOMM_ID_FILE = new File("/st/vars/agent.serial");
	
	private final static String LOG_ID = "SplashScreen";
	
	public SplashScreen()
	{
		setOpaque(true);
		
		// Picks one of the two splash images by a static flag.
		if (SolartechVsAgile.solartech)
		{
			image = EasyIcon.getIcon("images/sunrise_splash_320x240.png");
		}
		else
		{
			image = EasyIcon.getIcon("images/agile_splashscreen.png");
		}
		
		 softwareVersion = getText("/etc/solartech/version");
		 String provisionType = InformationDaemon.getConfiguration("Provisioning Type");
		 String provisionVersion = InformationDaemon.getConfiguration("Provisioning Version");
		 if (provisionType != null && !"".equals(provisionType)) {
			 // With a non-empty provisioning type, version "1.2", type "A" and provisioning
			 // version "3" give "1.2 A3".
			 softwareVersion += (" " + provisionType + provisionVersion);
		 }

		// The component's minimum, preferred and maximum sizes are all fixed to the image size.
		size = new Dimension(image.getIconWidth(),image.getIconHeight());

		addMouseListener(this);
		
		// The third constructor argument of each button is the destination it authenticates to.
		// The radar trailer layout keeps only the bottom two slots, and the other layout uses five
		// slots spaced 24 pixels apart from y=120.
		if(DisplayController.dc.displayDrivers[0].looksLikeRadarSpeedTrailer())
		{
			buttons = new SplashButton[2];
			buttons[0] = new SplashButton(192,TR.get("?"),56);
			buttons[1] = new SplashButton(216,TR.get("Log In"),49);
		}
		else
		{
			buttons = new SplashButton[5];
			buttons[0] = new SplashButton(120,TR.get("?"),56);
			buttons[1] = new SplashButton(144,TR.get("Blank the Sign Panel"),51);
			buttons[2] = new SplashButton(168,TR.get("Instant Message"),59);
			buttons[3] = new SplashButton(192,TR.get("Quick Picks"),3);
			buttons[4] = new SplashButton(216,TR.get("Main Menu"),2);
		}
		
		if(SOLARCOMM_ID_FILE.exists())
		{
			try
			{
				// Keeps characters 1 through 6 of the trimmed file text; "X123456789" gives
				// "123456". Text shorter than 7 characters throws, the error is logged, and
				// solarcommID stays null, so no ID label is drawn.
				solarcommID = FileUtils.slurp(SOLARCOMM_ID_FILE).trim().substring(1, 7);
			}
			catch(Exception ex)
			{
				Log.error(LOG_ID, ex);
			}
		}
	}

	public Dimension getMinimumSize() { return size; }
	public Dimension getPreferredSize() { return size; }
	public Dimension getMaximumSize() { return size; }

	/**
	 * Draw order matters: the image comes first, then one status box, then the ID and version
	 * labels, then the buttons, with the touch-feedback fill last on top.
	 */
	public void paintComponent(Graphics g)
	{
		image.paintIcon(this,g,0,0);
		FontMetrics metrics = g.getFontMetrics();

		// The else-if chain shows only the highest-priority condition. The blank-override case is
		// tested before plain sign-off and before NTCIP, so that combination gets its own warning.
		if(!DisplayController.workingPerfectly())
		{
			drawErrorRectangle(g, 6, TR.get("ERROR 17: No return data from sign panel."), TR.get("If the controller is connected to a sign panel, an LED module has failed.\n\nTo diagnose the problem, please touch here."));
		}
		else if(DisplayDriver.getVoltageEmergency())
		{
			drawErrorRectangle(g, 5, TR.get("Error 29: Low voltage emergency."), TR.get("The batteries are not providing enough power to operate the sign panel. Touch here to learn how to conserve power."));
		}
		else if(DisplayController.dc.displayDrivers[0].getSignOff() && DisplayController.dc.displayDrivers[0].getScheduler().getOverrideSequence()!=null)
		{
			drawErrorRectangle(g, 6, null, TR.get("WARNING: A BLANK Override Message has been set.  All Schedules and Events will be ignored and Sign Panel will remain BLANK until the BLANK Override Message has been cleared. To clear it, touch here."));
		}
		else if(DisplayController.dc.displayDrivers[0].getSignOff())
		{
			drawErrorRectangle(g, 3,null, TR.get("The sign is currently turned off. Selecting a message or quick pick will turn the sign on again."));
		}
		else if("active".equals(InformationDaemon.getConfiguration("NTCIP Interface Status")))
		{
			drawErrorRectangle(g, 3,null,TR.get("This sign is currently controlled by NTCIP. Local control is disabled. To turn NTCIP off, touch here."));
		}
		else if(DisplayController.dc.displayDrivers[0].getScheduler().getOverrideSequence()!=null)
		{
			drawErrorRectangle(g, 6,null, TR.get("WARNING: An Override Message has been set. Setting a message and blanking the sign panel will update the override message. All Schedules and Events will be ignored until the Override Message has been cleared. To clear it, touch here."));
		}
		else if(!BatterySource.batteriesAreInOKShape())
		{
			// The second sentence depends on whether power saving mode is configured as "true".
			drawErrorRectangle(g, 5, TR.get("Error 38: Low voltage condition."), TR.get("The batteries are below 12 volts. Please charge them as soon as possible.") +" "+ ("true".equals(InformationDaemon.getConfiguration("Power Saving Mode")) ? TR.get("Power Conservation active: Adaptive Blanking is enabled.") : TR.get("Touch here to learn how to conserve power.")));
		}
		else if(!BatterySource.batteriesAreInGoodShape())
		{
			if("true".equals(InformationDaemon.getConfiguration("Adaptive Blanking Engaged")))
			{
				drawErrorRectangle(g, 6, TR.get("WARNING: Adaptive Blanking Active."), TR.get("This sign is inserting blanks between pages to conserve power because the battery voltage is low and Adaptive Blanking is enabled. To learn more about conserving power, touch here."));
			}
			else
			{
				drawErrorRectangle(g, 4, TR.get("WARNING: Deteriorating Battery Condition."), TR.get("Touch here to learn how to conserve power and prolong runtime."));
			}
		}
		
		if (solarcommID != null)
		{
			// The ID label is 140 pixels wide (260 - 120) at x=27 and is centred: text 40 pixels
			// wide starts at 27 + 50 = 77. It is drawn after the status box, so it sits on top of
			// the box's upper area.
			int stringWidth = metrics.stringWidth(solarcommID);
			int y = 16;
			
			g.setColor(Color.WHITE);
			g.fillRect(27, y + 1, ERROR_RECT_WIDTH - 122, 12);
			
			g.setColor(Color.BLACK);
			g.drawRect(27, y, ERROR_RECT_WIDTH - 120, 13);
			g.drawString(solarcommID, 27 + ((ERROR_RECT_WIDTH - 120) - stringWidth) / 2, y+10);
		}
		
		// Same 140-pixel label at x=180, y=169; text 60 pixels wide starts at 180 + 40 = 220.
		int stringWidth = metrics.stringWidth(softwareVersion);
		int y = 169;
		
		g.setColor(Color.WHITE);
		g.fillRect(180, y + 1, ERROR_RECT_WIDTH - 122, 12);
		
		g.setColor(Color.BLACK);
		g.drawRect(180, y, ERROR_RECT_WIDTH - 120, 13);
		g.drawString(softwareVersion, 180 + ((ERROR_RECT_WIDTH - 120) - stringWidth) / 2, y+10);

		// Buttons are hidden while NTCIP is active, matching mousePressed, which hit-tests them
		// only in that case too.
		if (!"active".equals(InformationDaemon.getConfiguration("NTCIP Interface Status"))) {
			for (int i = 0; i < buttons.length; i++) {
				buttons[i].paint(g);
			}
		}
		
		if(drawBox)
		{
			g.fillRect(boxX1,boxY1,boxWidth,boxHeight);
		}
	}

	/**
	 * lineCount sizes the box: its height is max(lineCount*11+6, 44), so 3 lines give 44 and 6
	 * lines give 72. The red border sits one pixel outside the white fill. The Graphics must be a
	 * LowLevelGraphics, or the casts below throw.
	 */
	public void drawErrorRectangle(Graphics g,int lineCount, String label, String text)
	{
		int rectHeight = Math.max(lineCount*11+6,44);

		g.setColor(Color.RED);
		g.drawRect(29,12,ERROR_RECT_WIDTH + 1,rectHeight + 1);
		g.setColor(Color.WHITE);
		g.fillRect(30,13,ERROR_RECT_WIDTH,rectHeight);

		if(label!=null)
		{
			FontMetrics metrics = g.getFontMetrics();
			g.setColor(Color.RED);
			// The subtraction binds before the shift, so the label is centred as 32 + (260 -
			// width)/2 at baseline 24. Body text then starts at y=32, or at y=16 when there is no
			// label, wrapped within 252 pixels.
			g.drawString(label,32 + (ERROR_RECT_WIDTH - metrics.stringWidth(label) >> 1),24);
			g.setColor(Color.BLACK);
			LowLevelGraphics llg = (LowLevelGraphics)g;
			llg.drawMultiLineString(text,34,32,252);
		}
		else
		{
			g.setColor(Color.BLACK);
			LowLevelGraphics llg = (LowLevelGraphics)g;
			llg.drawMultiLineString(text,34,16,252);
		}

		// Stores the hit area, x 29 to 290 and y 12 to 12+height, for inErrorBox and errorGo.
		errorY1 = 12;
		errorY2 = 12 + rectHeight;
		errorX1 = 29;
		errorX2 = 29 + ERROR_RECT_WIDTH + 1;
	}

	public boolean inErrorBox(int x, int y)
	{
		return (in(x,errorX1,errorX2) && in(y,errorY1,errorY2));
	}

	public void showPane(boolean forward)
	{
		// Re-allows blanking and clears the touch feedback that errorGo may have left set.
		blankAcceptable = true;
		drawBox = false;
		ControlConsole.setCenter(this,null);

		// Starts the inactivity timeout, or resets it if it is already registered.
		if(timer == null) timer = new TimeOut();
		timer.setTimerActive(true);

		for(int i = 0; i < buttons.length; i++)
		{
			buttons[i].reset();
		}

		// Paints synchronously so the screen is current before the refresh timer begins polling.
		paintImmediately(0,0,ControlConsole.screenDimension.width,ControlConsole.screenDimension.height);

		if(refreshTimer == null)
		{
			// The refresh timer is built once with a 1000 ms delay and this pane as its listener.
			refreshTimer = new Timer(1000,this);
		}
		refreshTimer.start();
	}

	public void hidePane()
	{
		// Only the refresh polling stops here; the timeout is left as it is.
		if(refreshTimer!=null) refreshTimer.stop();
	}

	public JComponent getJComponent()
	{
		return this;
	}

	//  Timeout management
	private class TimeOut implements Runnable
	{
		/**
		 * True while the scheduler process is not registered; this decides whether an activation
		 * adds the process or resets it.
		 */
		public volatile boolean inactive = true;
		private final SchedulerProcess schedulerProcess = new SchedulerProcess(30000,0,false,this,"Splashscreen Timeout");
	
		public void setTimerActive(boolean active)
		{
			// Not registered and activating adds the process; registered and activating resets it;
			// registered and deactivating removes it; not registered and deactivating does
			// nothing.
			if (inactive) {
				if (active) {
					DisplayController.processScheduler.addProcess(schedulerProcess);
				}
			}
			else {
				if (active) {
					DisplayController.processScheduler.resetProcess(schedulerProcess);
				}
				else {
					DisplayController.processScheduler.removeProcess(schedulerProcess);
				}
			}
			inactive = !active;
		}
	
		public void run()
		{
			// Marked inactive after firing, so the next setTimerActive(true) adds the process
			// again instead of resetting it.
			blankScreen(true);
			inactive = true;
		}
	}

	public void actionPerformed(ActionEvent ev)
	{
		Object source = ev.getSource();
		if(source == refreshTimer)
		{
			repaintIfAppropriate();
		}
	}

	private void repaintIfAppropriate()
	{
		// Samples the nine conditions that affect painting. displayConditions starts all false, so
		// the first tick repaints whenever any condition is already true.
		tmpDisplayConditions[0] = !DisplayController.workingPerfectly();
		tmpDisplayConditions[1] = DisplayDriver.getVoltageEmergency();
		tmpDisplayConditions[2] = !BatterySource.batteriesAreInOKShape();
		tmpDisplayConditions[3] = !BatterySource.batteriesAreInGoodShape();
		tmpDisplayConditions[4] = "true".equals(InformationDaemon.getConfiguration("Adaptive Blanking Engaged"));
		tmpDisplayConditions[5] = "true".equals(InformationDaemon.getConfiguration("Power Saving Mode"));
		tmpDisplayConditions[6] = DisplayController.dc.displayDrivers[0].getSignOff();
		tmpDisplayConditions[7] = "active".equals(InformationDaemon.getConfiguration("NTCIP Interface Status"));
		tmpDisplayConditions[8] = DisplayController.dc.displayDrivers[0].getScheduler().getOverrideSequence()!=null;
		boolean needRepaint = false;

		// Any time one of these conditions changes, we repaint the screen.
		for(int i=0; i<displayConditions.length; i++)
		{
			if(displayConditions[i]!=tmpDisplayConditions[i])
			{
				needRepaint = true;
				displayConditions[i] = tmpDisplayConditions[i];
			}
		}

		if(needRepaint)
		{
			paintImmediately(0,0,ControlConsole.screenDimension.width,ControlConsole.screenDimension.height);
		}
	}

	boolean[] displayConditions = new boolean[9];
	boolean[] tmpDisplayConditions = new boolean[9];

	public void mouseEntered(MouseEvent ev) {}
	public void mouseExited(MouseEvent ev) {}
	public void mouseReleased(MouseEvent ev) {}
	public void mouseClicked(MouseEvent ev) {}

	public void mousePressed(MouseEvent ev)
	{
		// A touch on a dark screen only wakes it and restarts the timeout; it never triggers a
		// button.
		if(screenOff) { blankScreen(false); timer.setTimerActive(true); return; }

		//  Mouse coordinates
		int x = ev.getX();
		int y = ev.getY();

		if (!"active".equals(InformationDaemon.getConfiguration("NTCIP Interface Status"))) {
			// All buttons are cleared before the hit test; the first button hit handles the touch
			// and ends it.
			for(int i = 0; i < buttons.length; i++) buttons[i].reset();
			for(int i = 0; i < buttons.length; i++) { if(buttons[i].mousePressed(x,y)) return; }
		}

		// Destinations are chosen in this order: display fault, NTCIP, override, then battery.
		// Display-fault, NTCIP and override touches return after errorGo.
		if(inErrorBox(x,y))
		{
			if(!DisplayController.workingPerfectly()) { errorGo(36); return; }
			else if("active".equals(InformationDaemon.getConfiguration("NTCIP Interface Status")))  { errorGo(57); return; }
			else if(DisplayController.dc.displayDrivers[0].getScheduler().getOverrideSequence()!=null) { errorGo(60); return; }
			else if(!BatterySource.batteriesAreInGoodShape() || !BatterySource.batteriesAreInOKShape()) { errorGo(64); }
		}

		// Any touch that is not returned from above refreshes the screen, keeps the backlight on
		// and restarts the timeout.
		repaintIfAppropriate();
		blankScreen(false);
		timer.setTimerActive(true);
	}

	private void errorGo(int destination)
	{
		// This locks the same monitor as blankScreen, so a timeout firing on another thread sees
		// the flag and cannot darken the screen during navigation.
		synchronized(this) { blankAcceptable = false; }
		timer.setTimerActive(false);

		// Do Box Animation
		boxX1 = errorX1;
		boxY1 = errorY1;
		boxWidth = (errorX2 - errorX1);
		boxHeight = (errorY2 - errorY1);
		drawBox = true;
		// Paints only the box region synchronously, so the feedback shows before authenticate
		// takes over.
		paintImmediately(boxX1,boxY1,boxWidth,boxHeight);

		blankScreen(false);
		ControlConsole.authenticate(destination);
	}

	/**
	 * When blanking is allowed, off controls the backlight, and the refresh timer stops while the
	 * screen is dark. Otherwise the screen is forced on and the timer restarted, whatever off is.
	 */
	private synchronized void blankScreen(boolean off)
	{
		if(blankAcceptable)
		{
			screenOff = off;
			Backlight.on(!off);
			if(refreshTimer!=null)
			{
				if(off)
				{
					refreshTimer.stop();
				}
				else
				{
					refreshTimer.start();
				}
			}
		}
		else
		{
			screenOff = false;
			Backlight.on(true);
			if(refreshTimer!=null)
			{
				refreshTimer.start();
			}
		}
	}
	
	/**
	 * Returns the file's first line, or null for an empty file. If reading fails, it prints the
	 * error to standard output and returns "?.?".
	 */
	private String getText(String fileName)
	{
		try
		{
			BufferedReader r = new BufferedReader(new FileReader(fileName));
			String text = r.readLine();
			r.close();
			return text;
		}
		catch(IOException ex)
		{
			System.out.println(TR.get("Unable to get data")+" ("+ex+")");
			return "?.?";
		}
	}

	private final boolean in(int x, int bound1, int bound2) { return (bound1 <= x && x <= bound2) || (bound2 <= x && x <= bound1); }

	/**
	 * Each button is a 121-by-18 hit rectangle at x 2 to 122 that carries a destination number.
	 */
	private class SplashButton
	{
		int x1;
		int y1;
		int x2;
		int y2;
		String text;
		volatile boolean pressed = false;
		int target;

		public SplashButton(int y, String text, int target)
		{
			this.x1 = 2;
			this.y1 = y;
			this.x2 = x1 + 120;
			this.y2 = y + 17;
			this.text = text;
			this.target = target;
		}
		
		public void setText(String text)
		{
			this.text = text;
		}

		public void reset() { pressed = false; }

		public boolean mousePressed(int x, int y)
		{
			// Both bounds are included, so a touch at x=122 still hits.
			pressed = (x1 <= x && x <= x2 && y1 <= y && y <= y2);
			if(pressed)
			{
				timer.setTimerActive(false);
				// The pressed look is painted synchronously before authenticate is called. The
				// timeout is stopped first, so the screen does not blank during navigation.
				paintImmediately(x1,y1,x2 - x1 + 2, y2 - y1 + 2);
				blankScreen(false);
				ControlConsole.authenticate(target);
			}
			return pressed;
		}


		public void paint(Graphics g)
		{
			if(pressed) paintPressed(g);
			else paintNormal(g);
		}

		public void paintNormal(Graphics g)
		{
			FontMetrics fm = g.getFontMetrics();

			g.setColor(Color.WHITE);
			g.drawRect(x1,y1,x2 - x1 + 1, y2 - y1 + 1);

			g.setColor(Color.BLACK);
			// A white 1-pixel border surrounds the black fill, and the white text is centred
			// horizontally with its baseline 4 pixels above the bottom edge.
			g.fillRect(x1 + 1,y1 + 1,x2 - x1, y2 - y1);

			g.setColor(Color.WHITE);
			g.drawString(text, x1 + ((x2 - x1) - fm.stringWidth(text)) / 2, y2 - 4);
		}

		public void paintPressed(Graphics g)
		{
			g.setColor(Color.WHITE);
			// The fill is 2 pixels larger than the normal body, so it also covers the border.
			g.fillRect(x1,y1,x2 - x1 + 2, y2 - y1 + 2);
		}
	}

	public boolean switchTextLanguage()
	{
		// The version string is rebuilt with only the provisioning type appended, unlike the
		// constructor, which also appends the provisioning version.
		softwareVersion = getText("/etc/solartech/version");
		String provisionType = InformationDaemon.getConfiguration("Provisioning Type");
		if (provisionType != null && !"".equals(provisionType)) {
			softwareVersion += (" " + provisionType);
		}

		// The labels are translated again in the current language. Button 0 keeps its "?" text,
		// and the trailer layout has only index 1 to relabel.
		if(DisplayController.dc.displayDrivers[0].looksLikeRadarSpeedTrailer()) buttons[1].setText(TR.get("Log In"));
		else
		{
			buttons[1].setText(TR.get("Blank the Sign Panel"));
			buttons[2].setText(TR.get("Instant Message"));
			buttons[3].setText(TR.get("Quick Picks"));
			buttons[4].setText(TR.get("Main Menu"));
		}
		return true;
	}

	public void dispose()
	{
	}
}
