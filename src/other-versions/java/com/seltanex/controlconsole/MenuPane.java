/*
 * Hosts a menu tree parsed from /etc/menus.txt and turns the action strings it fires into
 * navigation. fireAction either moves between pages of the tree or switches the console to another
 * pane by number. The inner MenuMap answers the named variables the tree reads while laying out
 * and painting, drawing on InformationDaemon, DisplayController and sensor sources. showPane picks
 * the starting page from login state and any entry page set beforehand, and hidePane stops the
 * tree's timer and display. Mouse input goes straight to the tree.
 */
package com.seltanex.controlconsole;

import com.seltanex.display.DisplayController;
import com.seltanex.events.BatterySource;
import com.seltanex.events.TemperatureSource;
import com.seltanex.gui.ScreenKeyboard;
import com.seltanex.gui.TR;
import com.seltanex.info.InformationDaemon;
import com.seltanex.info.Log;
import com.seltanex.menugui.MenuNode;
import com.seltanex.menugui.MenuNodeRoot;
import com.seltanex.security.AuthCredential;
import com.seltanex.util.ControlPane;
import com.seltanex.util.FileUtils;
import com.seltanex.util.GpsPosition;
import com.seltanex.util.MediaFetcher;

import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.io.File;
import java.io.IOException;
import java.text.NumberFormat;
import java.util.Calendar;
import java.util.Collection;
import java.util.Map;
import java.util.Set;

import javax.swing.JButton;
import javax.swing.JComponent;

public class MenuPane extends JComponent implements ControlPane, MouseListener, MouseMotionListener {

	private static final long serialVersionUID = 1L;

	/**
	 * Read once in the constructor; only characters 1 through 6 of its trimmed contents become
	 * solarcommID.
	 */
	private static final File SOLARCOMM_ID_FILE = new File("/st/vars/agent.serial");

	private static final String LOG_ID = "MENU";

	private final MediaFetcher mediaFetcher;

	JButton       okButton;
	JButton       cancelButton;
	final MenuNodeRoot    pages;

	final Map<String,String>   config;

	/**
	 * -1 means page 0; any other value is used by the next forward showPane and then cleared.
	 */
	private int entryPage = -1; // Default to the start page.

	private String softwareVersion;
	private String authName = "none";
	private String solarcommID = "N/A";

	NumberFormat  timeFormat;
	NumberFormat  tempFormat;

	/**
	 * Translated once when the pane is built, so the names stay in the language active at that
	 * moment; indexed by the zero-based Calendar.MONTH.
	 */
	private final String[] MONTHS = new String[] {
			TR.get("January"), TR.get("February"), TR.get("March"), TR.get("April"),
			TR.get("May"), TR.get("June"), TR.get("July"), TR.get("August"), TR.get("September"),
			TR.get("October"), TR.get("November"), TR.get("December") };

	/**
	 * A missing or unreadable /etc/menus.txt makes the constructor throw IOException, so no pane
	 * is built without a menu tree.
	 */
	public MenuPane(MediaFetcher m) throws IOException {		
		mediaFetcher = m;
		setOpaque(true);
		// config must exist before the tree gets this widget, because layOut and paint receive it
		// as their variable source.
		config = new MenuMap();
		pages = MenuNode.parse(FileUtils.slurp("/etc/menus.txt"));
		pages.setWidget(this);

		addMouseListener(this);
		addMouseMotionListener(this);

		softwareVersion = FileUtils.slurpAnyway(new File("/etc/solartech/version"));
		String provisionType = InformationDaemon.getConfiguration("Provisioning Type");
		String provisionVersion = InformationDaemon.getConfiguration("Provisioning Version");
		// Type and version are joined with no space between them, e.g. version "V" with type "T"
		// and version "2" gives "V T2".
		if(provisionType != null && !"".equals(provisionType)) {
			softwareVersion += " " + provisionType + provisionVersion;
		}

		if(MenuPane.SOLARCOMM_ID_FILE.exists()) {
			try {
				// A trimmed value shorter than seven characters makes substring throw; the catch
				// logs it and solarcommID stays "N/A".
				solarcommID = FileUtils.slurp(MenuPane.SOLARCOMM_ID_FILE).trim().substring(1, 7);
			} catch(Exception ex) {
				Log.error(MenuPane.LOG_ID, ex);
			}
		}

		timeFormat = NumberFormat.getInstance();
		// Two minimum integer digits and no fraction turn 5 into "05", so clock fields keep a
		// fixed width.
		timeFormat.setMinimumIntegerDigits(2);
		timeFormat.setMaximumFractionDigits(0);

		tempFormat = NumberFormat.getInstance();
		tempFormat.setMinimumFractionDigits(1);
		tempFormat.setMaximumFractionDigits(1);
	}

	/**
	 * Each recognised action returns at once; only an unmatched action falls through to the error
	 * log at the end. Most actions just switch to a fixed pane number, while NEXT, BACK and page
	 * names stay inside the menu tree.
	 */
	public void fireAction(String action, String param) {
		if ("NEXT".equals(action)) {
			pages.nextPage();
			return;
		}
		else if ("BACK".equals(action)) {
			pages.previousPage();
			return;
		}
		else if("REDRAW".equals(action)) {
			repaint();
			return;
		}
		else if ("LANGUAGE".equals(action)) {
			ControlConsole.go(56);
			return;
		}
		else if ("BLANK".equals(action)) {
			ControlConsole.go(51);
			return;
		}
		else if ("IM".equals(action)) {
			// When the provision turns local editing off, a message is shown and the pane is not
			// switched.
			if("on".equals(InformationDaemon.getConfiguration("Local Editing Disabled"))) {
				mediaFetcher.showText(TR.get("This function is disabled by the current provision."));
			} else {
				ControlConsole.go(59);
			}
			return;
		}
		else if ("QP".equals(action)) {
			ControlConsole.go(3);
			return;
		}
		else if ("SET_QP".equals(action)) {
			ControlConsole.go(23);
			return;
		}
		else if ("SCHEDULE".equals(action)) {
			ControlConsole.go(14);
			return;
		}
		else if ("MESSAGES".equals(action)) {
			ControlConsole.go(7);
			return;
		}
		else if ("TEST_MODULES".equals(action)) {
			ControlConsole.go(12);
			return;
		}
		else if ("HELP".equals(action)) {
			ControlConsole.go(33);
			return;
		}
		else if ("DEBRIS".equals(action)) {
			ControlConsole.go(47);
			return;
		}
		else if ("QP_ACCOUNTS".equals(action)) {
			ControlConsole.go(27);
			return;
		}
		else if ("USER_ACCOUNTS".equals(action)) {
			ControlConsole.go(24);
			return;
		}
		else if ("SUPER_ACCOUNTS".equals(action)) {
			ControlConsole.go(25);
			return;
		}
		else if ("ADMIN_ACCOUNTS".equals(action)) {
			ControlConsole.go(26);
			return;
		}
		else if ("TIME".equals(action)) {
			ControlConsole.go(21);
			return;
		}
		else if ("PHOTOCELL_LIMITS".equals(action)) {
			ControlConsole.go(22);
			return;
		}
		else if ("AUTO_LOGOUT".equals(action)) {
			ControlConsole.go(35);
			return;
		}
		else if ("RESET".equals(action)) {
			ControlConsole.go(50);
			return;
		}
		else if ("SIGN_OVERRIDE".equals(action)) {
			ControlConsole.go(48);
			return;
		}
		else if ("NTCIP".equals(action)) {
			ControlConsole.go(57);
			return;
		}
		else if ("PHYSICAL_PARAMETERS".equals(action)) {
			ControlConsole.go(58);
			return;
		}
		else if ("SECRETS".equals(action)) {
			ControlConsole.go(34);
			return;
		}
		else if ("FONT".equals(action)) {
			ControlConsole.go(37);
			return;
		}
		else if ("IP_ADDR".equals(action)) {
			ControlConsole.go(38);
			return;
		}
		else if ("MODEM".equals(action)) {
			ControlConsole.go(53);
			return;
		}
		else if ("RADAR".equals(action)) {
			ControlConsole.go(54);
			return;
		}
		else if ("BATTERY_OFFSET".equals(action)) {
			ControlConsole.go(55);
			return;
		}
		else if ("LOGOUT".equals(action)) {
			ControlConsole.logOut();
			return;
		}
		else if ("AUTHENTICATE".equals(action)) {
			// Without a required login the console's authentication is cleared and routing checks
			// the speed-limit trailer before the radar test on the first display driver, so a unit
			// matching both goes to pane 73.
			if (AuthCredential.requireLogin())
				pages.goToPage("LOGIN");
			else {
				ControlConsole.setAuthentication(null,null);
				if(DisplayController.isSpeedLimitTrailer())
					ControlConsole.go(73);
				else if(DisplayController.dc.displayDrivers[0].looksLikeRadarSpeedTrailer())
					ControlConsole.go(49);
				else
					pages.goToPage("DISPLAY");
			}
			return;
		}
		else if ("LOGIN".equals(action)) {
			// The text typed on the current page is the credential input; param names the page to
			// open after a successful login.
			AuthCredential cred = AuthCredential.authenticate(pages.getInputText());
			if (cred == null) {
				// A rejected entry clears the field and repaints so the user sees it emptied.
				pages.setInputText("");
				repaint();
			}
			else {
				ControlConsole.credential = cred;
				
				// Level 0 goes to pane 3 and sets SPLASH as the tree's return page; the trailer
				// checks and param apply only to other levels.
				if (cred.level == 0) {
					ControlConsole.go(3);
					pages.setPageForReturn("SPLASH");
				}
				else if(DisplayController.isSpeedLimitTrailer())
					ControlConsole.go(73);
				else if(DisplayController.dc.displayDrivers[0].looksLikeRadarSpeedTrailer())
					ControlConsole.go(49);
				else {
					pages.goToPage(param);
					repaint();
				}
			}
			return;
		}
		else if ("SIGN_TEST".equals(action)) {
			ControlConsole.go(36);
			return;
		}
		else if ("CLEAR_OVERRIDE".equals(action)) {
			ControlConsole.go(60);
			return;
		}
		else if ("POWER_ADVICE".equals(action)) {
			ControlConsole.go(64);
			return;
		}

		else if ("PROVISION".equals(action)) {
			ControlConsole.go(62);
			return;
		}

		else if ("FLASHING_BEACONS".equals(action)) {
			ControlConsole.go(67);
			return;
		}
		else if ("PHOTOCELL_OVERRIDE".equals(action)) {
			ControlConsole.go(68);
			return;
		}
		else if ("".equals(action)) {
			return;
		}
		Log.error(LOG_ID, "FIXME: MenuPane.fireAction: implement action \""+action+"\"");
	}

	/**
	 * This is an implementation of the Map interface that uses the little
	 * config-variable syntax in MenuNode to provide access to some information
	 * about the sign. Only get() is implemented; isEmpty() returns false and
	 * everything else throws UnsupportedOperationExceptions.
	 */
	private class MenuMap implements Map<String, String>
	{

		/**
		 * Keys are compared by equals, so a null or unknown key reaches the error log and yields
		 * the translated "N/A".
		 */
		public String get(Object key)
		{

			// AuthCredential

			if ("credential".equals(key)) {
				if (ControlConsole.credential != null) {
					// The name is fetched only when the credential level differs from the cached
					// authLevel; otherwise the cached authName is returned.
					if (ControlConsole.credential.level != authLevel) {
						authLevel = ControlConsole.credential.level;
						authName = AuthCredential.getCredentialName(ControlConsole.credential);
						return authName;				
					}
					else {
						return authName;
					}
				}
				else
					return "none";
			}

			// software version

			if ("VERSION".equals(key)) {
				return softwareVersion;
			}

			// solarcomm ID

			if ("SOLARCOMMID".equals(key)) {
				return solarcommID;
			}

			// current time

			if ("TIME".equals(key) || "DATE".equals(key) || "DATETIME".equals(key)) {
				// The shared calendar field is reset to the current time on each call, so every
				// lookup reports live time.
				long now = System.currentTimeMillis();
				Calendar c = calendar;
				c.setTimeInMillis(now);
				if ("TIME".equals(key)) {
					// Shows the 24-hour clock and then the 12-hour one, e.g. 13:05 gives "13:05
					// (1:05 PM)"; Calendar.HOUR is 0 at noon and midnight, which is shown as 12.
					return
							timeFormat.format(c.get(Calendar.HOUR_OF_DAY)) + ":" +
									timeFormat.format(c.get(Calendar.MINUTE)) +
									" (" +
									(c.get(Calendar.HOUR) == 0 ? 12 : c.get(Calendar.HOUR)) + ":" +
									timeFormat.format(c.get(Calendar.MINUTE)) +
									" " +
									(c.get(Calendar.AM_PM) == 0 ? TR.get("AM") : TR.get("PM")) +
									")";
				}

				if ("DATE".equals(key)) {
					return
							c.get(Calendar.DAY_OF_MONTH) + " " + MONTHS[c.get(Calendar.MONTH)] + " " + c.get(Calendar.YEAR);
				}

				if ("DATETIME".equals(key)) {
					// Same time text as TIME, with the DATE text appended directly after the
					// closing parenthesis.
					return
							timeFormat.format(c.get(Calendar.HOUR_OF_DAY)) + ":" +
									timeFormat.format(c.get(Calendar.MINUTE)) +
									" (" +
									(c.get(Calendar.HOUR) == 0 ? 12 : c.get(Calendar.HOUR)) + ":" +
									timeFormat.format(c.get(Calendar.MINUTE)) +
									" " +
									(c.get(Calendar.AM_PM) == 0 ? TR.get("AM") : TR.get("PM")) +
									")" +
									c.get(Calendar.DAY_OF_MONTH) + " " + MONTHS[c.get(Calendar.MONTH)] + " " + c.get(Calendar.YEAR);
				}
			}

			// sign uptime

			if ("UPTIME".equals(key)) {
				String uptime = InformationDaemon.getSystemUptime();
				// A null uptime is shown as the literal text "NULL".
				return (uptime != null ? uptime : "NULL");
			}

			// ntcip control info

			if("NTCIP_CONTROL".equals(key)) {
				return InformationDaemon.getConfiguration("NTCIP Interface Status");
			}

			// sign runtime

			if("RUNTIME".equals(key)) {
				// The configured value is shown with a translated "hours" suffix and no
				// conversion.
				return InformationDaemon.getConfiguration("Current Runtime")+" "+TR.get("hours");
			}

			// sign life runtime

			if("LIFE_RUNTIME".equals(key)) {
				return InformationDaemon.getConfiguration("Lifetime Runtime")+" "+TR.get("hours");
			}

			if("PHOTOCELL".equals(key)) {
				return Integer.toString(DisplayController.dc.photoCells.lastRawReading) + " (" + InformationDaemon.getConfiguration("Current Photocell Limits") + ")";
			}

			// Battery voltage

			if("VOLTAGE".equals(key)) {

				// A new two-decimal format is built on each call, so 12.6 prints as "12.60".
				NumberFormat format = NumberFormat.getInstance();
				format.setMinimumFractionDigits(2);
				format.setMaximumFractionDigits(2);
				StringBuilder sb = new StringBuilder();

				// With EMS data the line reports solar, charge, battery and load figures; without
				// it only the battery voltage is shown. Both forms end with the power source in
				// parentheses.
				if(DisplayController.dc.batteryMonitor.haveEmsData()) {
					sb.append(TR.get("Solar:")).append(' ');
					sb.append(format.format(DisplayController.dc.batteryMonitor.getSolarVoltage())).append("V ");
					sb.append(format.format(DisplayController.dc.batteryMonitor.getSolarCurrent())).append("A ");
					sb.append(TR.get("Charge:")).append(' ');
					sb.append(format.format(DisplayController.dc.batteryMonitor.getChargingAmps())).append("A ");
					sb.append(TR.get("Battery:")).append(' ');
					sb.append(format.format(DisplayController.dc.batteryMonitor.getBatteryVoltage())).append("V ");
					sb.append(TR.get("Load:")).append(' ');
					sb.append(format.format(DisplayController.dc.batteryMonitor.getAmpsConsumed())).append("A");
				} else {
					lastBatteryReading = BatterySource.currentVoltage;
					sb.append(TR.get("Battery:")).append(' ');
					sb.append(format.format(lastBatteryReading));
					sb.append("V");
				}
				sb.append(" (");
				sb.append(InformationDaemon.getConfiguration("Power Source"));
				sb.append(")");
				return sb.toString();
			}

			if ("TEMPERATURE".equals(key)) {
				lastTemp = TemperatureSource.currentTempF;
				// The offset is added in Fahrenheit degrees and scaled by 5/9 for Celsius, so an
				// offset of 1.8 adds 1.0 to the Celsius value; one decimal is shown.
				return tempFormat.format(lastTemp + TemperatureSource.temperatureOffset) + "F / " +
						tempFormat.format(TemperatureSource.currentTempC + (5.0 * TemperatureSource.temperatureOffset) / 9.0) + "C";
			}

			if("MAC_ADDR".equals(key)) {
				String mac = InformationDaemon.getMACAddress();
				return (mac != null ? mac : "");
			}

			if("IP_ADDR".equals(key)) {
				String ip = InformationDaemon.getIPAddress();
				return (ip != null ? ip : "");
			}

			if("MODEM_TYPE".equals(key)) {
				return InformationDaemon.getConfiguration("Modem Information");
			}

			if("CELL_STATUS".equals(key)) {
				return InformationDaemon.getConfiguration("Cellular Status");
			}

			if("SIGNAL_STRENGTH".equals(key)) {
				return InformationDaemon.getConfiguration("Modem Signal Strength");
			}

			if("SIGNAL_QUALITY".equals(key)) {
				return InformationDaemon.getConfiguration("Modem Signal Quality");
			}

			if("GPS".equals(key)) {
				GpsPosition position = DisplayController.dc.positionalDataGatherer.getOfficialPosition();
				// No position, or a lock quality of zero or less, is reported as "No Fix".
				if(position == null) {
					return TR.get("No Fix");
				} else if(position.lockQuality > 0) {
					// The first two fields of the ", "-separated form are latitude and longitude;
					// fewer than two fields also gives "No Fix".
					String[] data = position.toOldInfoVariableFormat().split(", ");
					if(data.length < 2) {
						return TR.get("No Fix");
					}
					String latitude = formatGpsReading(data[0], true);
					String longitude = formatGpsReading(data[1], false);
					return latitude + ' ' + longitude;
				} else {
					return TR.get("No Fix");
				}
			}

			if("COMPASS".equals(key)) {
				// The placeholder stays in the log text only when the lookup itself throws before
				// assigning reading.
				String reading = "[exception while fetching reading]";
				try {
					reading = InformationDaemon.getConfiguration("Compass Reading");

					// Null and empty readings are both shown as the translated "N/A".
					if(reading == null || "".equals(reading)) {
						return TR.get("N/A");
					} else {
						return reading;
					}

				} catch(Exception ex) {
					Log.warn(LOG_ID, "Error processing compass line \""+reading+"\"");
					return TR.get("No Heading");
				}
			}

			if ("EMS_AVAILABLE".equals(key)) {
				return InformationDaemon.getConfiguration("EMS Data Available");
			}

			if ("SIGN_SPEED".equals(key)) {
				return Integer.toString( DisplayController.getSignPanelCurrentBitrate() );
			}

			Log.error(LOG_ID, "!!!!! ERROR! MenuPane.MenuMap.get: no such config variable as "+key);
			return TR.get("N/A");
		}

		public void clear()
		{ throw new UnsupportedOperationException(""); }

		public Object clone()
		{ throw new UnsupportedOperationException(""); }

		public boolean containsKey(Object key)
		{ throw new UnsupportedOperationException(""); }

		public boolean containsValue(Object value)
		{ throw new UnsupportedOperationException(""); }

		public Set<Entry<String,String>> entrySet()
		{ throw new UnsupportedOperationException(""); }

		/**
		 * Returns false so callers that check emptiness before looking up a variable still call
		 * get.
		 */
		public boolean isEmpty()
		{ return false; }

		public Set<String> keySet()
		{ throw new UnsupportedOperationException(""); }

		public int size()
		{ throw new UnsupportedOperationException(""); }

		public String remove(Object key)
		{ throw new UnsupportedOperationException(""); }

		public Collection<String> values()
		{ throw new UnsupportedOperationException(""); };

		public void putAll(Map<? extends String, ? extends String> t)
		{ throw new UnsupportedOperationException(""); }

		public String put(String o1, String o2)
		{ throw new UnsupportedOperationException(""); }

	}

	/**
	 * Starts at -1 so the first lookup with a credential whose level is not -1 fetches its name.
	 */
	private int authLevel = -1;
	/**
	 * One Calendar is reused for every time lookup instead of being created per call.
	 */
	private final Calendar calendar = Calendar.getInstance();
	private double lastTemp = -1;
	private double lastBatteryReading = 0;

	public ScreenKeyboard getKeyboard() {
		return ControlConsole.keyboard;
	}

	public void setEntryPage(int page) {
		entryPage = page;
	}

	// ======================================================================
	// ControlPane interface


	@Override
	public void showPane(boolean forward) {
		// A logged-out console always starts at page 0, ignoring direction and entryPage.
		if (ControlConsole.credential == AuthCredential.LOGGED_OUT) {
			pages.setCurrentPage(0);
		}
		else {
			if (forward) {
				if (entryPage == -1) {
					pages.setCurrentPage(0);
				}
				else {
					pages.setCurrentPage(entryPage);
				}
			}
			else {
				// Going back lets the tree reset itself instead of picking a page here.
				pages.reset();
			}

			// Landing on the splash page counts as logging out, so the credential is dropped.
			if (pages.currentPageIsSplash()) {
				ControlConsole.credential = AuthCredential.LOGGED_OUT;
			}
		}
		// The entry page applies once; clearing it makes the next forward showing start at page 0
		// again.
		entryPage = -1;
		ControlConsole.setCenter(this, null);
		// The pane is placed in the console before the tree starts displaying.
		pages.startDisplay();
	}

	@Override
	public void hidePane() {
		// Both the tree's timer and its display are stopped so neither keeps running while another
		// pane is shown.
		pages.stopTimer();
		pages.stopDisplay();
	}

	@Override
	public JComponent getJComponent() {
		return this;
	}

	@Override
	public boolean switchTextLanguage() {
		return false;
	}

	// ======================================================================
	// MouseListener interface


	@Override
	public void mouseClicked(MouseEvent ev) {
		// Each mouse event is handed unchanged to the menu tree; this component does no
		// hit-testing of its own.
		pages.mouseClicked(ev);
	}

	@Override
	public void mouseEntered(MouseEvent ev) {
		pages.mouseEntered(ev);
	}

	@Override
	public void mouseExited(MouseEvent ev) {
		pages.mouseExited(ev);
	}

	@Override
	public void mousePressed(MouseEvent ev) {
		pages.mousePressed(ev);
	}

	@Override
	public void mouseReleased(MouseEvent ev) {
		pages.mouseReleased(ev);
	}

	// ----------------------------------------------------------------------
	// MouseMotionListener interface


	@Override
	public void mouseDragged(MouseEvent ev) {
		pages.mouseDragged(ev);
	}

	@Override
	public void mouseMoved(MouseEvent ev) {
		// Not used.
	}



	// ======================================================================
	// JComponent methods


	@Override
	public void paintComponent(Graphics g) {
		int width = getWidth();
		int height = getHeight();

		// The clip is written into the reused rectangle, avoiding a new object on each paint.
		g.getClipBounds(clip);
		// Layout is redone only when the clip covers the whole component; a partial repaint reuses
		// the last layout and just paints.
		if (clip.x == 0 && clip.y == 0 &&
				clip.width == width && clip.height == height)
		{
			pages.layOut(getWidth(), getHeight(), config);
		}

		pages.paint(g, config);
	}

	Rectangle clip = new Rectangle();

	// ======================================================================
	// ControlPane disposal

	@Override
	public void dispose() {
		Log.error(LOG_ID, "FIXME: implement "+getClass()+".dispose()!");
	}

	/**
	 * Replaces a leading sign with a hemisphere letter, or prefixes N or E when no sign is
	 * present, then puts a point before the last six characters. For example, latitude "+40123456"
	 * becomes "N40123456", length 9, dp 3, giving "N40.123456".
	 */
	private String formatGpsReading(String r, boolean lat)
	{
		String first = r.substring(0,1);
		if(lat)
		{
			if(first.equals("-"))
				r = r.replace("-","S");
			else if(first.equals("+"))
				r = r.replace("+","N");
			else
				r = "N"+r;
		}
		else
		{
			if(first.equals("-"))
				r = r.replace("-","W");
			else if(first.equals("+"))
				r = r.replace("+","E");
			else
				r = "E"+r;
		}

		int dp = r.length() - 6;

		return r.substring(0,dp) + "." + r.substring(dp);
	}

	public void goSplashScreen()
	{
		Log.info(LOG_ID, "goSplashScreen()");
		// Returns to page 0, the same page showPane uses for a logged-out console, and repaints so
		// it shows at once.
		pages.setCurrentPage(0);
		repaint();
	}
}
