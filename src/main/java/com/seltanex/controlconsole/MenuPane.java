/*
 * Shows a menu tree parsed from a text file as a control-console pane, and turns the menu's
 * actions into pane switches, page moves and logins. The constructor builds the menu tree,
 * registers this pane as its widget, and reads the version and serial strings it will display.
 * When the pane paints, the menu looks up live values such as time, power, temperature, GPS and
 * modem status through the MenuMap adapter, which builds a fresh string for each lookup.
 * fireAction maps each action name either to a numbered pane through ControlConsole.go or to page
 * navigation inside the menu. showPane picks the starting page, using the one-shot entryPage and
 * the login state, and hidePane stops the menu's timer and display.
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

/**
 * Acts as its own mouse listener, so input and painting both go straight through to the same
 * MenuNodeRoot.
 */
public class MenuPane extends JComponent implements ControlPane, MouseListener, MouseMotionListener
{
    private static final long serialVersionUID = 1L;
	/**
	 * The constructor reads this file only if it exists and keeps six characters of its trimmed
	 * content as the displayed ID.
	 */
	private static final File SOLARCOMM_ID_FILE = new File("/st/vars/agent.serial");

    private static final String LOG_ID = "MENU";

    //////////////////////////////////////////////////////////////////////////////
    
    // The menu code (MenuNode and related classes) looks up menu
    // variables through the config map. Its "get" method is handed a
    // string like "VOLTAGE" and produces the string to put into the
    // menu. This is how the generic menu widget gets connected to the
    // rest of the control console. Only "get" and "isEmpty" are
    // supported.
    
    private class MenuMap implements Map<String, String>
    {
	@Override
    public String get(Object key)
	{
	    // The credential's display name is cached and looked up again only when the credential's
	    // level differs from the cached authLevel. authLevel starts at -1, so the first lookup
	    // after any login computes it.
	    if ("credential".equals(key)) {
		
		if (ControlConsole.credential == null)
		    return "none";
		
		else if (ControlConsole.credential.level != authLevel) {
		    authLevel = ControlConsole.credential.level;
		    authName = AuthCredential.getCredentialName(ControlConsole.credential);
		}
		return authName;
    	    }
	    if ("VERSION".equals(key)) {
	    	return softwareVersion;
	    }
    	    else if ("SOLARCOMMID".equals(key)) {
    	    	return solarcommID;
    	    }
	    // DATE and TIME are the same calendar breakdown formatted
	    // differently, so time, date, and date/time share it.
	    else if ("TIME".equals(key) ||
		     "DATE".equals(key) ||
		     "DATETIME".equals(key)) {

		// The shared calendar field is reset to the current time on every lookup, so each call
		// formats the moment it was made.
		final long now = System.currentTimeMillis();
		Calendar c = calendar;
		c.setTimeInMillis(now);
		
		// This makes "5:15" into "05:15", etc.

		if ("TIME".equals(key))
		    return  timeFormat.format(c.get(Calendar.HOUR_OF_DAY)) + ":" +
			    timeFormat.format(c.get(Calendar.MINUTE)) +
		    " (" +
			    (c.get(Calendar.HOUR) == 0 ? 12 : c.get(Calendar.HOUR)) + ":" +
			    timeFormat.format(c.get(Calendar.MINUTE)) + " " +
			    (c.get(Calendar.AM_PM) == Calendar.AM ? TR.get("AM") : TR.get("PM")) +
		    ")";

	        else if ("DATE".equals(key))
		    return
			""+c.get(Calendar.DAY_OF_MONTH)+" "+MONTHS[c.get(Calendar.MONTH)]+" "+c.get(Calendar.YEAR);
		
		else if ("DATETIME".equals(key))
		    return
			timeFormat.format(c.get(Calendar.HOUR_OF_DAY)) + ":" +
			timeFormat.format(c.get(Calendar.MINUTE)) +
					" (" +
								(c.get(Calendar.HOUR) == 0 ? 12 : c.get(Calendar.HOUR)) + ":" +
								timeFormat.format(c.get(Calendar.MINUTE)) + " " +
								(c.get(Calendar.AM_PM) == Calendar.AM ? TR.get("AM") : TR.get("PM")) +
					")" +
			    c.get(Calendar.DAY_OF_MONTH)+" "+MONTHS[c.get(Calendar.MONTH)]+" "+c.get(Calendar.YEAR);
	    }
	    // A null uptime is shown as the literal text "NULL", not left blank.
	    if ("UPTIME".equals(key)) {
		String sUptime = InformationDaemon.getSystemUptime();
		return (sUptime != null) ? sUptime : "NULL";
	    }
	    else if ("NTCIP_CONTROL".equals(key)) {
		return InformationDaemon.getConfiguration("NTCIP Interface Status");
	    }
	    else if ("RUNTIME".equals(key))
		return InformationDaemon.getConfiguration("Current Runtime") + " " + TR.get("hours");
	    else if ("LIFE_RUNTIME".equals(key))
		return InformationDaemon.getConfiguration("Lifetime Runtime") + " " + TR.get("hours");
	    else if ("PHOTOCELL".equals(key))
		return Integer.toString(DisplayController.dc.photoCells.lastRawReading) +
		    " (" + InformationDaemon.getConfiguration("Current Photocell Limits") + ")";
	    else if ("VOLTAGE".equals(key)) {
		// Two fixed decimals in the default locale, so 12.5 is shown as "12.50".
		NumberFormat format = NumberFormat.getInstance();
		format.setMinimumFractionDigits(2);
		format.setMaximumFractionDigits(2);
		StringBuilder sb = new StringBuilder();
                
		// With EMS data the line lists solar volts and amps, charge amps, battery volts and load
		// amps. Without it, only the battery voltage from BatterySource is shown, and that value
		// is also kept in lastBatteryReading.
		if (DisplayController.dc.batteryMonitor.haveEmsData())
		{
		    sb.append(TR.get("Solar:")).append(" ");
	                sb.append(format.format(DisplayController.dc.batteryMonitor.getSolarVoltage()));
	                sb.append("V ");
	                sb.append(format.format(DisplayController.dc.batteryMonitor.getSolarCurrent()));
	                sb.append("A ");
	                sb.append(TR.get("Charge:")).append(" ");
	                sb.append(format.format(DisplayController.dc.batteryMonitor.getChargingAmps()));
	                sb.append("A ");
	                sb.append(TR.get("Battery:")).append(" ");
	                sb.append(format.format(DisplayController.dc.batteryMonitor.getBatteryVoltage()));
	                sb.append("V ");
	                sb.append(TR.get("Load:")).append(" ");
	                sb.append(format.format(DisplayController.dc.batteryMonitor.getAmpsConsumed()));
	                sb.append("A");
		}
		else
		{
		    lastBatteryReading = BatterySource.currentVoltage;
		    sb.append(TR.get("Battery:")).append(" ");
	                sb.append(format.format(lastBatteryReading));
	                sb.append("V");
		}
		
		/*
		 * Additionally show the source of the power.
		 */
		sb.append(" (");
			// The power source is appended in parentheses in both branches.
			sb.append(InformationDaemon.getConfiguration("Power Source"));
		sb.append(")");
                
                return sb.toString();
	    }
	    else if ("TEMPERATURE".equals(key)) {
		// The offset is given in Fahrenheit, and 5/9 of it is added to the Celsius value. Example:
		// 68F with an offset of 9 gives "77.0F", and 20C plus 5 gives "25.0C".
		lastTemp = TemperatureSource.currentTempF;
		return tempFormat.format(lastTemp+TemperatureSource.temperatureOffset) + "F" + " / " 
			+ tempFormat.format(TemperatureSource.currentTempC+(5.0*TemperatureSource.temperatureOffset)/9.0) + "C";
	    }
	    else if("MAC_ADDR".equals(key)){
	    	// A null address becomes an empty string rather than an error text.
	    	String mac_addr = InformationDaemon.getMACAddress();
		return (mac_addr != null) ? mac_addr : "";
	    }
	    else if("IP_ADDR".equals(key)){
	    	String ip_addr = InformationDaemon.getIPAddress();
		return (ip_addr != null) ? ip_addr : "";
	    }
	    else if("MODEM_TYPE".equals(key))
	    	return InformationDaemon.getConfiguration("Modem Information");
	    else if("CELL_STATUS".equals(key)){
		return InformationDaemon.getConfiguration("Cellular Status");
	    }
	    else if("SIGNAL_STRENGTH".equals(key)){
		return InformationDaemon.getConfiguration("Modem Signal Strength");
	    }
	    else if("SIGNAL_QUALITY".equals(key))
	    	return InformationDaemon.getConfiguration("Modem Signal Quality");
	    else if ("GPS".equals(key)) {
	    	GpsPosition pos = DisplayController.dc.positionalDataGatherer.getOfficialPosition();
	    	// A missing position and a position with lockQuality 0 or less both give "No Fix".
	    	if (pos == null) {
		    return TR.get("No Fix");
	    	}
	    	if (pos.lockQuality > 0) {
		    // The old info format is split on ", " into latitude then longitude. With fewer than
		    // two parts there is nothing to format, so "No Fix" is returned.
		    String []p = pos.toOldInfoVariableFormat().split(", ");
		    // Check to make sure the value returned for the
		    // position actually made sense.
		    if (p.length < 2)
			return TR.get("No Fix");

		    String lat = formatGpsReading(p[0], true);
		    String lon = formatGpsReading(p[1], false);

		    return lat + " " + lon;

	    	}
		return TR.get("No Fix");
	    }
	    else if ("COMPASS".equals(key)) {
	    	// s is set before the try, so the warning still has text to print if getConfiguration
	    	// throws before assigning it.
	    	String s = "[exception while fetching reading]";
	    	try {
	    		s = InformationDaemon.getConfiguration("Compass Reading");
	    		// A null or empty reading is shown as N/A rather than an empty field.
	    		if (s == null || "".equals(s))
	    			return TR.get("N/A");
			return s;
	    	} catch (Exception ex) {
	    		Log.warn(LOG_ID, "Error processing compass line \"" + s + "\"");
	    		return TR.get("No Heading");
	    	}
	    }
	    else if ("EMS_AVAILABLE".equals(key)) {
		return InformationDaemon.getConfiguration("EMS Data Available");
	    } 
	    
	    else if ("SIGN_SPEED".equals(key)) {
		return Integer.toString(DisplayController.getSignPanelCurrentBitrate());
	    }
	    // Unknown keys do not throw. The error is logged and N/A is shown, so a typo in the menu
	    // file appears on screen as N/A.
	    Log.error(LOG_ID, "!!!!! ERROR! MenuPane.MenuMap.get: no such config variable as "+key);
		return TR.get("N/A");
	}
	/**
	 * The menu code only calls get and isEmpty, so every other Map operation throws.
	 */
	@Override
	public void clear() {
	    throw new UnsupportedOperationException("");
	}
	@Override
	public Object clone() {
	    throw new UnsupportedOperationException("");
	}
	@Override
	public boolean containsKey(Object key){
	    throw new UnsupportedOperationException("");
	}
	@Override
	public boolean containsValue(Object value){
	    throw new UnsupportedOperationException("");
	}
	@Override
	public Set<Map.Entry<String, String>> entrySet() {
	    throw new UnsupportedOperationException("");
	}
	@Override
	public boolean isEmpty() {
	    // Reports non-empty even though the map stores nothing, because every value is computed on
	    // demand in get.
	    return false;
	}
	@Override
	public Set<String> keySet() {
	    throw new UnsupportedOperationException("");
	}
	@Override
	public int size() {
	    throw new UnsupportedOperationException("");
	}
	@Override
	public String remove(Object k){
	    throw new UnsupportedOperationException("");
	}
	@Override
	public Collection<String> values() {
	    throw new UnsupportedOperationException("");
	}
	@Override public void putAll(Map<? extends String, ? extends String> map) {
	    throw new UnsupportedOperationException("");
	}
	@Override
	public String put(String k, String v) {
	    throw new UnsupportedOperationException("");
	}
    }

    //////////////////////////////////////////////////////////////////////////////

	private final MediaFetcher mediaFetcher;
    JButton okButton;
    JButton cancelButton;

    /**
     * The menu tree parsed from /etc/menus.txt. It is painted with config, which supplies the live
     * values.
     */
    final MenuNodeRoot pages;
    final Map<String, String> config;

    /**
     * The page to open on the next forward showPane. -1 means page 0, and showPane resets it to -1
     * after each use.
     */
    private int entryPage = -1;
    
    private String softwareVersion;
    private String authName = "none";
    private String solarcommID = "N/A";

	/**
	 * Throws IOException when the menu file cannot be read. In that case the pane is not built.
	 */
	public MenuPane(MediaFetcher fetcher)
			throws IOException {
		
        mediaFetcher = fetcher;
        
		setOpaque(true);
		config = new MenuMap();

		pages = MenuNode.parse(FileUtils.slurp("/etc/menus.txt"));
		// Registers this pane as the menu tree's widget.
		pages.setWidget(this);

		addMouseListener(this);
		addMouseMotionListener(this);
		
		// When a provisioning type is set, the type and its version are appended after a space.
		// Example: type "T" and version "2" add " T2".
		softwareVersion = FileUtils.slurpAnyway(new File("/etc/solartech/version"));
		String provisioningType = InformationDaemon.getConfiguration("Provisioning Type");
		String provisioningTypeVersion = InformationDaemon.getConfiguration("Provisioning Version");
		if(provisioningType != null && !"".equals(provisioningType)){
			softwareVersion = softwareVersion+" "+provisioningType+provisioningTypeVersion;
		}
		
		if(SOLARCOMM_ID_FILE.exists()){
	        	try{
	        	    // Takes the characters at index 1 to 6 of the trimmed content. Shorter content
	        	    // makes substring throw, which is logged, and the ID stays "N/A".
	        	    solarcommID = FileUtils.slurp(SOLARCOMM_ID_FILE).trim().substring(1, 7);
	        	}catch(Exception e){
	        	    Log.error(LOG_ID, e);
	        	}
	    }
		
        // At least two integer digits, so a minute of 5 is shown as "05".
        timeFormat = NumberFormat.getInstance();
        timeFormat.setMinimumIntegerDigits(2);
        timeFormat.setMaximumFractionDigits(0);
		
        // Exactly one decimal place, so 77 is shown as "77.0".
        tempFormat = NumberFormat.getInstance();
        tempFormat.setMinimumFractionDigits(1);
        tempFormat.setMaximumFractionDigits(1);
    }

    // Handle menu actions. The values passed as "action" names match
    // what is encoded in the menu pages; most of them switch the
    // control console to another pane.

    public void fireAction(String action, final String param) {
		// Most actions switch panes by number through ControlConsole.go, while NEXT, BACK, REDRAW
		// and the login actions act on the menu tree itself.
		if ("NEXT".equals(action))
		    pages.nextPage();
		else if ("BACK".equals(action))
		    pages.previousPage();
		else if ("REDRAW".equals(action))
		    repaint();
		else if ("LANGUAGE".equals(action))
	    	ControlConsole.go(56);
		else if ("BLANK".equals(action))
	    	ControlConsole.go(51);
		else if ("IM".equals(action)){
		    // Local editing is refused only when the setting is exactly "on". Any other value
		    // opens pane 59.
		    if("on".equals(InformationDaemon.getConfiguration("Local Editing Disabled"))){
				mediaFetcher.showText(TR.get("This function is disabled by the current provision."));
		    }else{
		    	ControlConsole.go(59);
		    }
		}
		else if ("QP".equals(action))
	    	ControlConsole.go(3);
		else if ("SET_QP".equals(action))
	    	ControlConsole.go(23);
		else if ("SCHEDULE".equals(action))
	    	ControlConsole.go(14);
		else if ("MESSAGES".equals(action))
	    	ControlConsole.go(7);
		else if ("TEST_MODULES".equals(action))
	    	ControlConsole.go(12);
		else if ("HELP".equals(action))
	    	ControlConsole.go(33);
		else if ("DEBRIS".equals(action))
	    	ControlConsole.go(47);
		else if ("QP_ACCOUNTS".equals(action))
	    	ControlConsole.go(27);
		else if ("USER_ACCOUNTS".equals(action))
		    ControlConsole.go(24);
		else if ("SUPER_ACCOUNTS".equals(action))
			ControlConsole.go(25);
		else if ("ADMIN_ACCOUNTS".equals(action))
		    ControlConsole.go(26);
		else if ("TIME".equals(action))
		    ControlConsole.go(21);
		else if ("PHOTOCELL_LIMITS".equals(action))
	    	ControlConsole.go(22);
		else if ("AUTO_LOGOUT".equals(action))
	    	ControlConsole.go(35);
		else if ("RESET".equals(action))
	    	ControlConsole.go(50);
		else if ("SIGN_OVERRIDE".equals(action))
		    ControlConsole.go(48);
		else if ("NTCIP".equals(action))
		ControlConsole.go(57);
		else if ("PHYSICAL_PARAMETERS".equals(action))
		ControlConsole.go(58);
		else if ("SECRETS".equals(action))
	    	ControlConsole.go(34);
		else if ("FONT".equals(action))
	    	ControlConsole.go(37);
		else if ("IP_ADDR".equals(action))
	    	ControlConsole.go(38);
		else if ("MODEM".equals(action))
		    ControlConsole.go(53);
		else if ("RADAR".equals(action))
		    ControlConsole.go(54);
		else if ("BATTERY_OFFSET".equals(action))
		    ControlConsole.go(55);
		
		else if ("LOGOUT".equals(action)) 
		    ControlConsole.logOut();
		
		else if ("AUTHENTICATE".equals(action)) {
		    // When no login is required, authentication is cleared and trailer types skip the
		    // menu: speed-limit trailers go to pane 73, radar trailers and RstV go to pane 49, and
		    // all others go to the DISPLAY page.
		    if (AuthCredential.requireLogin())
			pages.goToPage("LOGIN");
		    else {
			ControlConsole.setAuthentication(null, null);
			// Skip the menu for speed limit and radar speed
			// trailers
			if(DisplayController.isSpeedLimitTrailer())
			    ControlConsole.go(73);
            else if(DisplayController.isRadarSpeedTrailer() || DisplayController.isRstV())
				ControlConsole.go(49);
			else
			    pages.goToPage("DISPLAY");
		    }
		}
		
		else if ("LOGIN".equals(action)) {
		    // Check to see if it's a valid credential
		    AuthCredential cred = AuthCredential.authenticate(pages.getInputText());
		    // If not, change the input field
		    if (cred == null) {
			// A rejected entry clears the input and repaints, so the login page stays up for
			// another try.
			pages.setInputText("");
			repaint();
		    }
		    // Else go where the menu for that parameter says
		    // to go.
		    else {
			ControlConsole.credential = cred;
			// A level-0 credential goes straight to pane 3, with SPLASH set as the page to return
			// to. Other levels follow the same trailer routing as AUTHENTICATE, and otherwise go
			// to the page named by param.
			if (cred.level == 0) {
			    ControlConsole.go(3);
			    pages.setPageForReturn("SPLASH");
			}
			
			// Skip the menu for speed limit and radar speed
			// trailers
			else if(DisplayController.isSpeedLimitTrailer())
			    ControlConsole.go(73);
            else if(DisplayController.isRadarSpeedTrailer() || DisplayController.isRstV())
				ControlConsole.go(49);
			else{
				pages.goToPage(param);
				repaint();
			}
		    }
		}
		
		else if ("SIGN_TEST".equals(action))
	    	ControlConsole.go(36);
		else if ("CLEAR_OVERRIDE".equals(action))
	    	ControlConsole.go(60);
		else if ("POWER_ADVICE".equals(action))
	    	ControlConsole.go(64);
		else if ("PROVISION".equals(action))
		    ControlConsole.go(62);
		else if ("FLASHING_BEACONS".equals(action))
			ControlConsole.go(67);
		else if ("PHOTOCELL_OVERRIDE".equals(action))
			ControlConsole.go(68);
		else if ("".equals(action))
	    	return;
		else
		    Log.error(LOG_ID, "FIXME: MenuPane.fireAction: implement action \""+action+"\"");
    }

    //////////////////////////////////////////////////////////////////////////////
    // ControlPane implementation
    //////////////////////////////////////////////////////////////////////////////

    private int authLevel = -1;
    
    NumberFormat timeFormat;
    NumberFormat tempFormat;
    /**
     * One calendar is reused by every date and time lookup in MenuMap.get instead of being created
     * per call.
     */
    private final Calendar calendar = Calendar.getInstance();

    /**
     * The month names are translated once, when the pane is built.
     */
    private final String []MONTHS = {
	TR.get("January"),
	TR.get("February"),
	TR.get("March"),
	TR.get("April"),
	TR.get("May"),
	TR.get("June"),
	TR.get("July"),
	TR.get("August"),
	TR.get("September"),
	TR.get("October"),
	TR.get("November"),
	TR.get("December")
    };

    public ScreenKeyboard getKeyboard() {
	return ControlConsole.keyboard;
    }

    /**
     * Takes effect only on the next forward showPane, which then clears it.
     */
    public void setEntryPage(int page) {
	entryPage = page;
    }

    /**
     * When logged out, the pane always opens at page 0. Otherwise a forward move opens entryPage
     * or page 0, and a backward move calls pages.reset(). Landing on a splash page marks the
     * console as logged out.
     */
    public void showPane(boolean forward) {

    	if (ControlConsole.credential == AuthCredential.LOGGED_OUT) {
    	    pages.setCurrentPage(0);
	}
	else {
	    if (forward)
	    {
			if(entryPage == -1)
		    	pages.setCurrentPage(0);
			else
		    	pages.setCurrentPage(entryPage);
		}
	    else {
		pages.reset();
	    }
	
	    if (pages.currentPageIsSplash())
			ControlConsole.credential = AuthCredential.LOGGED_OUT;
	}
	// Clearing entryPage here makes a requested page apply to one showing only.
	entryPage = -1;
	ControlConsole.setCenter(this, null);
	pages.startDisplay();
    }

    /**
     * Stops the menu's timer and display when the pane is hidden.
     */
    public void hidePane() {
	pages.stopTimer();
	pages.stopDisplay();
    }

    public JComponent getJComponent() {
	return this;
    }

    public boolean switchTextLanguage()
    {
		// Always returns false.
		return false;
    }

    //////////////////////////////////////////////////////////////////////////////
    // Mouse events
    //////////////////////////////////////////////////////////////////////////////

    // These pass the mouse events along to the menu itself.

    public void mouseClicked(MouseEvent e) { pages.mouseClicked(e); }
    public void mouseEntered(MouseEvent e) { pages.mouseEntered(e); }
    public void mouseExited(MouseEvent e) { pages.mouseExited(e); }
    public void mousePressed(MouseEvent e) { pages.mousePressed(e); }
    public void mouseReleased(MouseEvent e) { pages.mouseReleased(e); }
    public void mouseDragged(MouseEvent e) { pages.mouseDragged(e); }
    /**
     * Moves without a button pressed are not passed to the menu, unlike drags.
     */
    public void mouseMoved(MouseEvent e) { }

    //////////////////////////////////////////////////////////////////////////////

    // Lay the menu out again only when the whole component is repainted.
    public void paintComponent(Graphics g) {
	int width = getWidth();
	int height = getHeight();
	// Layout runs only when the clip covers the whole component. Partial repaints reuse the last
	// layout and only paint over it.
	g.getClipBounds(clip);
	if (clip.x == 0 && clip.y == 0 &&
	    clip.width == width && clip.height == height) {
	    pages.layOut(getWidth(), getHeight(), config);
	}
	// Painting reads values through config, so every repaint calls MenuMap.get again for each
	// variable shown.
	pages.paint(g, config);
    }
    /**
     * Reused on each paint to receive the clip bounds.
     */
    Rectangle clip = new Rectangle();

    @Override
    public void dispose() {
	Log.error(LOG_ID, "FIXME: implement "+getClass()+".dispose()!");
    }

    //////////////////////////////////////////////////////////////////////////////

    private double lastTemp = -1.0;
    private double lastBatteryReading = 0.0;
    
    /**
     * The first character is read, so s must not be empty. A leading sign becomes the hemisphere
     * letter, and an unsigned value gets N or E added in front. Note that replace changes every
     * occurrence of the sign character in s, not only the first.
     */
    private String formatGpsReading(String s, boolean lat) {
	
	String leadingCharacter = s.substring(0, 1);
	
	
	if (lat) {
	    if (leadingCharacter.equals("-")) {
		s = s.replace("-", "S");
	    }
	    else if (leadingCharacter.equals("+")) {
		s = s.replace("+", "N");
	    }
	    else {
		s = "N" + s;
	    }
	}
	else {
	    if (leadingCharacter.equals("-")) {
		s = s.replace("-", "W");
	    }
	    else if (leadingCharacter.equals("+")) {
		s = s.replace("+", "E");
	    }
	    else {
		s = "E" + s;
	    }
	}

	// Insert the decimal point before the last six digits.
	s = s.substring(0, s.length() - 6) + "." + s.substring(s.length() - 6);
	
	return s;
    }

	/**
	 * Returns to page 0 and repaints without changing the credential. showPane, by contrast, marks
	 * the console logged out when it lands on a splash page.
	 */
	public void goSplashScreen() {
		Log.info(LOG_ID, "goSplashScreen()");
		pages.setCurrentPage(0);
		repaint();
	}
}
