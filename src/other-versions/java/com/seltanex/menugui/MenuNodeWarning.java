/*
 * Shows the active sign warnings one at a time in a bordered box, with a Next button when more
 * than one holds, and a touch on the text fires the shown warning's action. checkConditions
 * recomputes nine flags from display, battery and configuration state on every paint, mouse
 * release and repaint query. The parallel titles, warnings and actions arrays, filled by
 * assignText during reset, share their slot numbers with those flags. index selects the warning
 * shown, and advanceToNextWarning moves it cyclically to the next slot whose flag is set. paint
 * stores the Next button's bounds, which the mouse handlers read, and the warning count, which
 * needRepaint compares against.
 */
package com.seltanex.menugui;

import com.seltanex.display.DisplayController;
import com.seltanex.display.DisplayDriver;
import com.seltanex.events.BatterySource;
import com.seltanex.gui.LowLevelGraphics;
import com.seltanex.gui.TR;
import com.seltanex.info.InformationDaemon;

import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class MenuNodeWarning extends MenuNode {

	/**
	 * Sets the length of all four per-warning arrays; slot i of each array describes condition i
	 * of checkConditions.
	 */
	private final int COUNT = 9;

	int index = 0;
	private final boolean [] displayCondition = new boolean[COUNT];
	private final String [] titles = new String[COUNT];
	private final String [] warnings = new String[COUNT];
	private final String [] actions = new String[COUNT];
	
	/**
	 * Count seen by the last paint, so needRepaint can tell when a condition has appeared or
	 * cleared.
	 */
	private int currentWarningsCount = 0;
	
	/**
	 * Bounds of the Next button from the last paint; X stays -1 while no button is drawn, which
	 * sends a release straight to the warning's action.
	 */
	int nextButtonX = -1;
	int nextButtonY = -1;
	int nextButtonWidth;
	int nextButtonHeight;
	
	boolean highlight = false;
	
	public MenuNodeWarning ( String tag, HashMap<String, String> options, MenuNode parent, MenuNodeRoot root ) {
		super(tag, options, 8, parent, root);
	}

	@Override
	public void paint(Graphics g, Map<String, String> config) {
		if ( g.hitClip(x,y,width,height) ) {	
			// The count is stored here, so a later needRepaint only reports a change against what
			// is on screen.
			int count = currentWarningsCount = checkConditions();
			if ( count > 0 ) {
				// If the current warning isn't valid, advance to the next available
				if ( !displayCondition[index] ) advanceToNextWarning();
				if ( !displayCondition[index] ) return;
				
				FontMetrics metrics = g.getFontMetrics();
				int ascent = metrics.getAscent();
				int lineHeight = metrics.getHeight() + 2;
								
				int offset_x, offset_y;
				offset_x = x + 4;
				offset_y = y + 2;
				
				g.setColor(background);
				g.fillRect(x + 1, y + 1, width - 2, height - 2);
				
				g.setColor(EMPHASIS); 
				g.drawRect(x, y, width - 1, height - 1 );				
								
				String label = titles[index];
				String text = warnings[index];
				
				if ( label != null )  {
					g.setColor(EMPHASIS);
					// Centres the title: with width 200 and a title 100 pixels wide, it starts 50
					// pixels right of offset_x.
					g.drawString(label, offset_x + (( width - metrics.stringWidth(label)) >> 1 ), offset_y + ascent);
					g.setColor(color);
					((LowLevelGraphics)g).drawMultiLineString(text, offset_x, offset_y + lineHeight + 1, width - 10);
				} else {
					g.setColor(color);
					((LowLevelGraphics)g).drawMultiLineString(text, offset_x, offset_y, width - 10);
				}
				
				// The Next button only appears when a second warning can be reached.
				if ( count > 1 ) {
					int hPadding = 32;
					int vPadding = 16;
					String btext = TR.get("Next");
					int sw = metrics.stringWidth(btext);
					int sh = metrics.getHeight();
					int w = nextButtonWidth = sw + hPadding;
					int h = nextButtonHeight = sh + vPadding;
					// Anchors the button 2 pixels inside the bottom-right corner; with "Next" 40
					// pixels wide it is 72 pixels wide.
					int ox = nextButtonX = x + width - w - 2;
					int oy = nextButtonY = y + height - h - 2;
					g.setColor(color);
					if ( highlight ) {
						g.fillRect(ox, oy, w, h);
					} else {
						g.drawRect(ox,oy,w, h);
						g.drawString(btext, ox + hPadding/2 + 2, oy + vPadding/2 + ascent + 2);
					}
				}
			} else {
				// Clearing X marks the button as absent for the mouse handlers.
				nextButtonY = -1;
				nextButtonX = -1;
			}
		}
	}
	
	@Override
	public void mousePressed(MouseEvent ev) {
		int mx = ev.getX();
		int my = ev.getY();
		
		// The press only marks highlight; the release decides whether the Next button was used.
		if ( nextButtonX != -1 && nextButtonX <= mx && nextButtonY <= my ) {
			highlight = true;
			repaint( nextButtonX, nextButtonY, nextButtonWidth, nextButtonHeight );
		}
	}
	
	@Override
	public void mouseReleased(MouseEvent ev) {
		int mx = ev.getX();
		int my = ev.getY();
		
		if ( nextButtonX != -1 ) {
			// A release needs an earlier highlighted press; otherwise the touch counts as a touch
			// on the warning text.
			if ( highlight && nextButtonX <= mx && nextButtonY <= my ) {
				highlight = false;
				advanceToNextWarning();
				repaint();
			} else {
				// Conditions are re-read so an action only fires for a warning that still holds;
				// if it has cleared, the box is repainted.
				checkConditions();
				if ( displayCondition[index] ) {
					if ( actions[index] != null ) fireAction( actions[index], "" );
				} else  repaint();
			}
		} else {
			checkConditions();
			if ( displayCondition[index] ) {
				if ( actions[index] != null ) fireAction( actions[index], "" );
			} else {
				repaint();
			}
		}
	}
	
	@Override
	public boolean needRepaint() {
		int count = checkConditions();
		if ( count != currentWarningsCount ) {
			return true;
		}
		// A shown warning whose condition has cleared also forces a repaint, so paint can advance
		// past it.
		if ( !displayCondition[index] ) {
			return true;
		}
		return false;
	}
	
	/**
	 * Steps at most COUNT times, so with no flag set index ends where it started. Example: from
	 * index 2 with flags 4 and 7 set, it stops at 4.
	 */
	public void advanceToNextWarning() {
		for (int i = 0; i < COUNT; i++) {
			index = (index + 1 ) % COUNT;
			if ( displayCondition[index] ) return;
		}
	}

	@Override
	public void reset() {
		highlight = false;
		checkConditions();
		// With index at -1 the first step lands on 0, so after a reset the lowest-numbered active
		// warning is shown.
		index = -1;
		advanceToNextWarning();
		assignText();
	}
	
	public int checkConditions() {
		displayCondition[0] = !DisplayController.workingPerfectly();
		displayCondition[1] = DisplayDriver.getVoltageEmergency();
		displayCondition[2] = DisplayController.dc.displayDrivers[0].getSignOff();
		// Slots 3 and 7 exclude each other: the override warning is shown only while the NTCIP
		// interface status is not "active", and the NTCIP warning only while it is.
		displayCondition[3] = DisplayController.dc.displayDrivers[0].getScheduler().getOverrideSequence() != null && !"active".equals(InformationDaemon.getConfiguration("NTCIP Interface Status"));
		displayCondition[4] = !BatterySource.batteriesAreInOKShape();
		displayCondition[5] = "true".equals( InformationDaemon.getConfiguration("Adaptive Blanking Engaged") );
		displayCondition[6] = !BatterySource.batteriesAreInGoodShape();
		displayCondition[7] = "active".equals(InformationDaemon.getConfiguration("NTCIP Interface Status"));
		displayCondition[8] = "true".equals(InformationDaemon.getConfiguration("Display No GPS Communication Error")) && DisplayController.dc.positionalDataGatherer.isGpsUnreachable();
		
		int count = 0;
		for ( boolean condition : displayCondition ) if ( condition ) count++;
		return count;
	}
	
	/**
	 * A null title makes paint draw the warning text from the top of the box, and a null action
	 * makes a touch on it do nothing.
	 */
	private void assignText() {
		titles[0] = TR.get("ERROR 17: No return data from sign panel.");
		// The text of warning 0 depends on whether this file exists when reset runs.
		if ( new File("/etc/string_info_1.dat").exists() ) {
			warnings[0] = TR.get("If controller is connected to only one sign panel and sign panel is functioning properly, please Log-In and use Tools -> Controller Resets -> Reset Sign Type to clear this error.  Otherwise touch here to diagnose LED Module Failure(s) in attached sign panel(s).");
		} else {
			warnings[0] = TR.get("If the controller is connected to a sign panel, an LED module has failed. To diagnose the problem, please touch here.");
		}
		actions[0] = "SIGN_TEST";
		
		titles[1] = TR.get("Error 29: Low voltage emergency.");
		warnings[1] = TR.get("The batteries are not providing enough power to operate the sign panel. Touch here to learn how to conserve power.");
		actions[1] = "POWER_ADVICE";
		
		titles[2] = null;
		warnings[2] = TR.get("The sign is currently turned off. Selecting a message or quick pick will turn the sign on again.");
		actions[2] = null;
		
		titles[3] = null;
		warnings[3] = TR.get("WARNING: An Override Message has been set. Setting a message or blanking the sign panel will update the override message. All Schedules and Events will be ignored until the Override Message has been cleared. To clear it, touch here.");
		actions[3] = "CLEAR_OVERRIDE";
		
		titles[4] = TR.get("WARNING 38: Low voltage condition.");
		warnings[4] = TR.get("The batteries are below 12 volts. Please charge them as soon as possible.");
		actions[4] = "POWER_ADVICE";
		
		titles[5] = TR.get("WARNING: Adaptive Blanking Active.");
		warnings[5] = TR.get("This sign is inserting blanks between pages to conserve power because the battery voltage is low and Adaptive Blanking is enabled. To learn more about conserving power, touch here.");
		actions[5] = "POWER_ADVICE";
		
		titles[6] = TR.get("WARNING: Deteriorating Battery Condition.");
		warnings[6] = TR.get("Touch here to learn how to conserve power and prolong runtime.");
		actions[6] = "POWER_ADVICE";
		
		titles[7] = null;
		warnings[7] = TR.get("This sign is currently controlled by NTCIP. Local control is disabled. To turn NTCIP off, touch here.");
		actions[7] = "NTCIP";
		
		titles[8] = null;
		warnings[8] = TR.get("Condition 18: Internal GPS functionality is not available.");
		actions[8] = null;
	}
}
