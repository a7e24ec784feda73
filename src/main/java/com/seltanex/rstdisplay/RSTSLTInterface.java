package com.seltanex.rstdisplay;

import com.seltanex.display.DisplayController;
import com.seltanex.formats.Message;
import com.seltanex.formats.SequenceBuffer;
import com.seltanex.formats.SfmString;
import com.seltanex.info.Log;
import com.seltanex.rstdisplay.rstpages.AutomaticLogoutPage;
import com.seltanex.rstdisplay.rstpages.BeaconsPage;
import com.seltanex.rstdisplay.rstpages.BlankingAndPFDPage;
import com.seltanex.rstdisplay.rstpages.BlankingPage;
import com.seltanex.rstdisplay.rstpages.CharCellPage;
import com.seltanex.rstdisplay.rstpages.CompassPage;
import com.seltanex.rstdisplay.rstpages.ConfirmActionPage;
import com.seltanex.rstdisplay.rstpages.ConfirmExitPage;
import com.seltanex.rstdisplay.rstpages.ControllerResetPage;
import com.seltanex.rstdisplay.rstpages.CreateMessagePage;
import com.seltanex.rstdisplay.rstpages.CurrentMessageActionPage;
import com.seltanex.rstdisplay.rstpages.DigiModemPage;
import com.seltanex.rstdisplay.rstpages.DisplayModuleCompassPage;
import com.seltanex.rstdisplay.rstpages.HelpPage1;
import com.seltanex.rstdisplay.rstpages.HelpPage2;
import com.seltanex.rstdisplay.rstpages.HelpPage3;
import com.seltanex.rstdisplay.rstpages.LibraryPage;
import com.seltanex.rstdisplay.rstpages.ManageQuickPicksPage;
import com.seltanex.rstdisplay.rstpages.MessageBoardPage;
import com.seltanex.rstdisplay.rstpages.QuickPicksPage;
import com.seltanex.rstdisplay.rstpages.SaveMessagePage;
import com.seltanex.rstdisplay.rstpages.DateTimePageNew;
import com.seltanex.rstdisplay.rstpages.DisplayBlankPage;
import com.seltanex.rstdisplay.rstpages.DisplayItem;
import com.seltanex.rstdisplay.rstpages.DisplayOnOffPage;
import com.seltanex.rstdisplay.rstpages.DisplayPage;
import com.seltanex.rstdisplay.rstpages.DynamicPFDPage;
import com.seltanex.rstdisplay.rstpages.EMSPage;
import com.seltanex.rstdisplay.rstpages.ErrorPage;
import com.seltanex.rstdisplay.rstpages.ExamplePage;
import com.seltanex.rstdisplay.rstpages.ExcessiveSpeedPage;
import com.seltanex.rstdisplay.rstpages.ExtremeSpeedPage;
import com.seltanex.rstdisplay.rstpages.IPAddressPage;
import com.seltanex.rstdisplay.rstpages.InformationPage;
import com.seltanex.rstdisplay.rstpages.MainMenuPage;
import com.seltanex.rstdisplay.rstpages.NTCIPUTMCPage;
import com.seltanex.rstdisplay.rstpages.ObtainIPPage;
import com.seltanex.rstdisplay.rstpages.PFDFilteringPage;
import com.seltanex.rstdisplay.rstpages.PasscodePage;
import com.seltanex.rstdisplay.rstpages.PhotoCellIntensityOverridePage;
import com.seltanex.rstdisplay.rstpages.PhotoCellLimitsPage;
import com.seltanex.rstdisplay.rstpages.PowerPage;
import com.seltanex.rstdisplay.rstpages.ProvisionUnitPage;
import com.seltanex.rstdisplay.rstpages.RSTConfigPage;
import com.seltanex.rstdisplay.rstpages.RSTConfigPageNew;
import com.seltanex.rstdisplay.rstpages.RSTDisplaySettingsPage;
import com.seltanex.rstdisplay.rstpages.RSTEnableDisablePage;
import com.seltanex.rstdisplay.rstpages.RadarAndSensorPage;
import com.seltanex.rstdisplay.rstpages.RadarPage;
import com.seltanex.rstdisplay.rstpages.RebootConfirmPage;
import com.seltanex.rstdisplay.rstpages.SLTActiveWorkzonePage;
import com.seltanex.rstdisplay.rstpages.SLTConfigPage;
import com.seltanex.rstdisplay.rstpages.SLTEnableDisablePage;
import com.seltanex.rstdisplay.rstpages.SLTInactiveWorkzonePage;
import com.seltanex.rstdisplay.rstpages.SLTModePage;
import com.seltanex.rstdisplay.rstpages.SLTNormalSpeedPage;
import com.seltanex.rstdisplay.rstpages.SLTSpeedLimitPage;
import com.seltanex.rstdisplay.rstpages.ScrollingPage;
import com.seltanex.rstdisplay.rstpages.SelectPanelBaudratePage;
import com.seltanex.rstdisplay.rstpages.SelectPanelTypePage;
import com.seltanex.rstdisplay.rstpages.SerialModemPage;
import com.seltanex.rstdisplay.rstpages.SetDayPage;
import com.seltanex.rstdisplay.rstpages.SetDaylightSavingsPage;
import com.seltanex.rstdisplay.rstpages.SetHourPage;
import com.seltanex.rstdisplay.rstpages.SetIPPage;
import com.seltanex.rstdisplay.rstpages.SetMinutePage;
import com.seltanex.rstdisplay.rstpages.SetMonthPage;
import com.seltanex.rstdisplay.rstpages.SetPasscodePage;
import com.seltanex.rstdisplay.rstpages.SetTimeZonePage;
import com.seltanex.rstdisplay.rstpages.SetUnitConfigPage;
import com.seltanex.rstdisplay.rstpages.SetYearPage;
import com.seltanex.rstdisplay.rstpages.SettingsPage;
import com.seltanex.rstdisplay.rstpages.SignPanelFailSafePage;
import com.seltanex.rstdisplay.rstpages.SignPanelPage;
import com.seltanex.rstdisplay.rstpages.SpeedSettingsPage;
import com.seltanex.rstdisplay.rstpages.SplashPage;
import com.seltanex.rstdisplay.rstpages.SuccessPage;
import com.seltanex.rstdisplay.rstpages.SystemAccountsPage;
import com.seltanex.rstdisplay.rstpages.TestDisplayModulesPage;
import com.seltanex.rstdisplay.rstpages.TestEntirePanelPage;
import com.seltanex.rstdisplay.rstpages.ToolsPage;
import com.seltanex.rstdisplay.rstpages.UnitsPage;
import com.seltanex.rstdisplay.rstpages.WorkZoneSpeedLimitPage;
import com.seltanex.security.AuthCredential;
import com.seltanex.util.AuthCredentialRequester;

import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.List;
import java.util.Stack;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Drives the character LCD menu from keypad bytes read off a local socket. One instance owns the
 * page objects, the navigation state (index, line, start), the back stack and the inactivity
 * timer. Most entry points are synchronized on this instance, because the key reader thread, the
 * timer thread and dataNotify callers all change curPage and the cursor fields.
 */
public class RSTSLTInterface implements Runnable, AuthCredentialRequester {

	// Fields for controlling the inactivity timer and sleep state of the keypad interface
	private Timer timer;
	private TimerTask timerTask;
	
	private boolean sleeping = false;		// True if screen has gone to sleep
	private static boolean keepAwake = false;
	// major fields that keep track of location for function of RSTSLTInterface
	private volatile int currentLine	= 1;
	private volatile int currentIndex	= 1;
	private volatile int currentStart   = 0;
	private volatile boolean editMode   = false;
	public static final int UP          = 0;
	public static final int DOWN        = 1;
	public static final int LEFT        = 2;
	public static final int RIGHT	    = 3;

	
	// Stores a stack of pages that represent the entire page history that got the user to their current page
	// so a back or edit can come back to the correct page, and back function correctly move user backwards
	// through each page menu.
	private Stack<CharCellPage> previousPages = new Stack<CharCellPage>();
	
	//  Pages Current
	public static final int SPLASH_SCREEN = 0;
	CharCellPage splash;
	public static final int MAIN_MENU = 1;
	MainMenuPage mainMenu;
	public static final int DISPLAY_MENU = 2;
	CharCellPage displayMenu;
	public static final int DISPLAY_BLANK = 3;
	CharCellPage displayBlank;
	public static final int DISPLAY_ONOFF = 4;
	CharCellPage displayOnOff;
	public static final int INFO_PAGE = 5;
	CharCellPage infoPage;
	public static final int TOOLS_PAGE = 6;
	CharCellPage toolsPage;
	public static final int SETTINGS_PAGE = 7;
	CharCellPage settingsPage;
	public static final int SET_TIME_PAGE = 8;
	DateTimePageNew setTimePage;
	public static final int SET_MINUTE_PAGE = 9;
	CharCellPage setMinutePage;
	public static final int SET_HOUR_PAGE = 10;
	CharCellPage setHourPage;
	public static final int SET_DAY_PAGE = 11;
	CharCellPage setDayPage;
	public static final int SET_MONTH_PAGE = 12;
	CharCellPage setMonthPage;
	public static final int SET_YEAR_PAGE = 13;
	CharCellPage setYearPage;
	public static final int SET_TIMEZONE_PAGE = 14;
	CharCellPage setTimeZonePage;
	public static final int SET_DAYLIGHT_SAVINGS_PAGE = 15;
	CharCellPage setDaylightSavingsPage;
	public static final int BLANKING_AND_PFD_PAGE = 16;
	CharCellPage blankingAndPFDPage;  
	public static final int RADAR_AND_SENSOR_PAGE = 17;
	CharCellPage radarSensorPage;
	public static final int IP_ADDRESS_PAGE = 18;
	CharCellPage ipPage;
	public static final int SERIAL_MODEM_PAGE = 19;
	CharCellPage serialModemPage;
	public static final int SIGN_PANEL_PAGE = 20;
	CharCellPage signPanelPage;
	public static final int NTCIP_UTMC_PAGE = 21;
	CharCellPage ntcipUtmcPage;
	public static final int PHOTOCELL_LIMITS_PAGE = 22;
	CharCellPage photocellLimitsPage;
	public static final int PHOTOCELL_OVERRIDE_PAGE = 23;
	CharCellPage photocellOverridePage;
	public static final int AUTOMATIC_LOGOUT_PAGE = 24;
	CharCellPage automaticLogoutPage;
	public static final int BLANKING_PAGE = 25;
	CharCellPage blankingPage;
	public static final int SCROLLING_PAGE = 26;
	CharCellPage scrollingPage;
	public static final int DYNAMIC_PFD_PAGE = 27;
	CharCellPage dynamicPFDPage;
	public static final int PFD_FILTERING_PAGE = 28;
	CharCellPage pfdFilteringPage;
	public static final int SIGN_PANEL_FAILSAFE_PAGE = 29;
	CharCellPage signPanelFailsafePage;
	public static final int SYSTEM_ACCOUNTS_PAGE = 30;
	CharCellPage systemAccountsPage;
	public static final int TEST_DISPLAY_MODULES_PAGE = 31;
	CharCellPage testDisplayModulesPage;
	public static final int PROVISION_UNIT_PAGE = 32;
	CharCellPage provisionUnitPage;
	public static final int TEST_ENTIRE_PANEL_PAGE = 33;
	TestEntirePanelPage testEntirePanelPage;
	public static final int CONTROLLER_RESETS_PAGE = 34;
	CharCellPage controllerResetsPage;
	public static final int SELECT_PANEL_TYPE_PAGE = 35;
	public SelectPanelTypePage selectPanelTypePage; 
	public static final int SELECT_PANEL_BAUDRATE_PAGE = 36;
	public SelectPanelBaudratePage selectPanelBaudratePage;
	public static final int SET_UNIT_CONFIG_PAGE = 37;
	CharCellPage setUnitConfigPage;
	public static final int RST_CONFIG_PAGE = 38;
	CharCellPage rstConfigPage;
	public static final int SLT_CONFIG_PAGE = 39;
	CharCellPage sltConfigPage;
	public static final int RST_ENABLE_DISABLE_PAGE = 40;
	CharCellPage rstEnableDisablePage;
	public static final int NORMAL_SPEED_PAGE = 41;
	CharCellPage normalSpeedPage;
	public static final int EXCESSIVE_SPEED_PAGE = 42;
	CharCellPage excessiveSpeedPage;
	public static final int EXTREME_SPEED_PAGE = 43;
	CharCellPage extremeSpeedPage;
	public static final int UNITS_PAGE = 44;
	CharCellPage unitsPage;
	public static final int MODE_PAGE = 45;
	CharCellPage modePage;
	public static final int INACTIVE_WORKZONE_PAGE = 46;
	CharCellPage inactiveWorkzonePage;
	public static final int ACTIVE_WORKZONE_PAGE = 47;
	CharCellPage activeWorkzonePage;
	public static final int SLT_SPEED_LIMIT_PAGE = 48;
	CharCellPage sltSpeedLimitPage;
	public static final int SLT_BEACONS_PAGE = 49;
	CharCellPage sltBeaconsPage;
	public static final int REBOOT_PAGE = 50;
	RebootConfirmPage rebootPage;
	public static final int TEST_PAGE = 51;
	ExamplePage testPage;
	public static final int SET_IP_PAGE = 52;
	SetIPPage setIPPage;
	public static final int OBTAIN_IP_PAGE = 53;
	ObtainIPPage obtainIPPage;
	public static final int ERROR_PAGE = 54;
	ErrorPage errorPage;
	public static final int SUCCESS_PAGE = 55;
	SuccessPage successPage;
	public static final int SLT_ENABLE_DISABLE_PAGE = 56;
	SLTEnableDisablePage sltEnableDisablePage;
	public static final int POWER_PAGE = 57;
	PowerPage powerPage;
	public static final int EMS_PAGE = 58;
	EMSPage emsPage;
	public static final int RST_DISPLAY_PAGE = 59;
	RSTDisplaySettingsPage rstDisplayPage;
	public static final int SPEED_SETTINGS_PAGE = 60;
	SpeedSettingsPage speedSettingsPage;
	public static final int WORKZONE_SPEED_PAGE = 61;
	WorkZoneSpeedLimitPage workZoneSpeedPage;
	public static final int CONFIRM_ACTION_PAGE = 62;
	ConfirmActionPage confirmActionPage;
	public static final int RADAR_PAGE = 63;
	RadarPage radarPage;
	public static final int RST_CONFIG_PAGE_NEW = 64;
	RSTConfigPageNew rstConfigPageNew;
	public static final int CONFIRM_EXIT_PAGE = 65;
	ConfirmExitPage confirmExitPage;
	
	/**
	 * PASSCODE_PAGE has the same value as CONFIRM_EXIT_PAGE (65). The switch in select() only
	 * matches PASSCODE_PAGE, so a page that returns 65 opens the passcode page. Both pages also
	 * end up with id 65, which matters for dataNotify and actionFailed, since those go by id.
	 */
	public static final int PASSCODE_PAGE = 65;
	PasscodePage passcodePage;
	public static final int SET_PASSCODE_PAGE = 66;
	SetPasscodePage setPasscodePage;
	public static final int COMPASS_PAGE = 67;
	CompassPage compassPage;
	// Message pages; their ids are the ones the message pages link to and return.
	public static final int MESSAGE_BOARD_PAGE = 68;
	MessageBoardPage messageBoardPage;
	public static final int LIBRARY_PAGE = 69;
	LibraryPage libraryPage;
	public static final int CREATE_MESSAGE_PAGE = 70;
	CreateMessagePage createMessagePage;
	public static final int SAVE_MESSAGE_PAGE = 71;
	SaveMessagePage saveMessagePage;
	public static final int HELP_PAGE_1 = 72;
	HelpPage1 helpPage1;
	public static final int HELP_PAGE_2 = 73;
	HelpPage2 helpPage2;
	public static final int HELP_PAGE_3 = 74;
	HelpPage3 helpPage3;
	public static final int DIGI_MODEM_PAGE = 76;
	DigiModemPage digiModemPage;
	public static final int DISPLAY_MODULE_COMPASS_PAGE = 77;
	DisplayModuleCompassPage displayModuleCompassPage;
	public static final int CURRENT_MESSAGE_ACTION_PAGE = 80;
	CurrentMessageActionPage currentMessageActionPage;
	public static final int QUICK_PICKS_PAGE = 81;
	QuickPicksPage quickPicksPage;
	public static final int MANAGE_QUICK_PICKS_PAGE = 82;
	ManageQuickPicksPage manageQuickPicksPage;

	/** Message being created on the keypad; also edits its pages on the LCD. */
	private MessageManager messageManager;
	
	public static final int ERROR = -1;
	public static final int DO_NOTHING = 999;
	public static final int CONFIRM_ACTION = 998;

	// The current page that can be drawn at any time, follows a reference to the
	// defined pages above as the user navigates through the menus.
	private CharCellPage curPage;

	private static LCDDriver driver;
	private RSTHandler rstHandler;
	
	private static final int TIMEOUT = 1000 * 60;		// 1 minute in milliseconds
	private long timeoutCheckStart;
	private long timeoutCheckEnd;
	
	public boolean autoLogout = true;
	
	// Setup parameters for character board interface, set in the constructor
	public static int boardHeight = 27;
	public static int boardWidth = 48;
	private static final String LOG_ID = "RSTSLTInterface";
	public boolean debug = true;
	
	private long startTime = 0;
	private long endTime = 0;
	private long startDraw = 0;
	private long endDraw = 0;
	
	static RSTSLTInterface rstInstance = null;
	
	/**
	 * 
	 * @return Singleton instance of RSTSLTInterface class.
	 */
	public static RSTSLTInterface getInstance(int width, int height){
		// Not synchronized: two first calls at the same moment could each construct an instance.
		// width and height only take effect on the first call.
		if (rstInstance == null){
			rstInstance = new RSTSLTInterface(width, height);
			// The interface reads its keypad (the HAL key service) and the USB keyboard on its own
			// threads, so the sign controller only has to create it.
			Thread keypad = new Thread(rstInstance, "RSTSLTInterface");
			keypad.setDaemon(true);
			keypad.start();
			// A USB keyboard, when one is plugged in, types into pages and the message editor.
			Thread keyboard = new Thread(new KeyboardReader(rstInstance), "KeyboardReader");
			keyboard.setDaemon(true);
			keyboard.start();
		}
		return rstInstance;
	}

	/** Singleton constructor **/
	private RSTSLTInterface(int width, int height) {
		if(debug){
			startTime = System.currentTimeMillis(); // Used for gaining run-time of various methods, then displays them to log
			Log.info(LOG_ID, "RSTSLTInterface constructor for a board of width: " + width + "  height: " + height);
		}
		
		// These dimensions are static, so they are shared by every user of the class.
		boardHeight = height;
		boardWidth = width;
		
		try {
			/**Declare RSTHandler for RST communication **/
			rstHandler = new RSTHandler(width, height);
			splash = new SplashPage(this);
			splash.id = SPLASH_SCREEN; // manually set splash id
			
			curPage = splash;
			mainMenu = new MainMenuPage(rstHandler);
			mainMenu.id = MAIN_MENU; // manually set main menu id

			currentLine = 1;
			currentIndex = 1;
			editMode = false;
			
			/** Declare the LCD Driver used to control screen access **/
			driver = new LCDDriver();
		
			// The splash page is drawn before the timer starts, so the screen is already showing
			// when the first timeout check runs.
			drawPage(curPage, 0, false);
			
			/** Start the inactivity timer and turn on backlight **/
			startTimer(TIMEOUT);
			timeoutCheckStart = System.currentTimeMillis();
			backLight(true);
			if(debug){
				endTime = System.currentTimeMillis();
				Log.info(LOG_ID, "RSTSLTInterface constructor 3 completed in: " + (endTime - startTime) + "ms");
			}

			
		} catch (Error | Exception e) {
			Log.error(LOG_ID, "RSTSLTInterface constructor failed", e);
			e.printStackTrace();
		}
	}
	
	/**
	 * Checks whether or not a sign is RSTSLT
	 * @return boolean 
	 */
	public static boolean isRstSltBoard() {
		// An RST/SLT board is detected by the GPIO of its LCD, as the controller does.
		return DisplayController.isRstSltBoard();
	}
	
	public RSTHandler getRSTHandler(){
		return rstHandler;
	}

	/** Handles a select key press, function of various pages dictated
	 * by a switch command that moves to follower pages via paths.
	 * **/
	synchronized public void select() {
		if(debug){
			startTime = System.currentTimeMillis(); // Used for gaining run-time of various methods, then displays them to log
		}
		timeoutCheckStart = System.currentTimeMillis();
		int pageID = 0;
		try {
			if (sleeping) {
				wakeUp();
				if (debug) {
					endTime = System.currentTimeMillis();
				}
				return;
			}
			if (isEditingMessage()) {
				messageManager.select();
				return;
			}

			// The cursor position is saved before handling the key. A later pageUpdate(true) or a
			// back() to this page can then restore the same scroll and highlight.
			curPage.saveLocation(currentStart, currentIndex, currentLine);

			DisplayItem currentOption = curPage.getOption(currentIndex);

			// The first select on an editable item only enters edit mode and draws the cursor. The
			// second select runs edit(), which either moves to the next stage or commits the
			// value. Only after the commit does the page's own select() see the item.
			if (currentOption.isEditable() && !editMode) {
				editMode = true;
				drawEditItem(currentOption, currentLine, currentOption.getEditIndex());
				if (debug) {
					endTime = System.currentTimeMillis();
					Log.info(LOG_ID, "RSTSLTInterface drawEditItem() completed in " + (endTime - startTime) + "ms");
				}
				return;
			} else if (currentOption.isEditable() && editMode) {
				editMode = edit(currentOption);
				if (editMode) {
					if (debug) {
						endTime = System.currentTimeMillis();
						Log.info(LOG_ID, "RSTSLTInterface select() edit() completed in " + (endTime - startTime) + "ms");
					}
					return; // still editing, wait for the next key press
				}
			}
			
			//once currentOption is not editable, respond to item selection normally
			pageID = curPage.select(currentOption); 
			// An action that started editing a message page gave the LCD to the message manager.
			if (isEditingMessage())
				return;

			// When the confirm-exit page is showing, its answer decides everything. A yes pops the
			// history through back(). A no restores the page that asked, at its saved location.
			if(curPage == confirmExitPage){
				if(confirmExitPage.canExit())
					back();
				else{
					curPage = confirmExitPage.getPreviousPage();
					pageUpdate(true);
				}
				return;
			}
			// CONFIRM_ACTION is a request from the page, not a page id. One ConfirmActionPage is
			// created once and then reused; it remembers the item and the page that asked.
			if(pageID == CONFIRM_ACTION){
				if(confirmActionPage == null){
					confirmActionPage = new ConfirmActionPage(currentOption, curPage);
					confirmActionPage.id = CONFIRM_ACTION_PAGE; // manually set id
					curPage = confirmActionPage;
				}else{
					confirmActionPage.setConfirmItems(currentOption, curPage);
					curPage = confirmActionPage;
				}
			}
			// The confirm page reports its own id when answered. If runAction is set, the action
			// runs on the original page, and the result page decides between the success and error
			// pages. Otherwise the original page is restored and the item's confirm action is
			// armed again.
			if(pageID == CONFIRM_ACTION_PAGE){
				if(confirmActionPage != null && confirmActionPage.runAction){
					confirmActionPage.getActionItem().actionConfirmed();
					pageID = confirmActionPage.getActionPage().select(confirmActionPage.getActionItem());
					curPage = confirmActionPage.getActionPage();
					if(pageID == ERROR){
						actionFailed(confirmActionPage.getActionPage().id);
					}else{
						actionSuccess(pageID);
					}
					confirmActionPage.getActionItem().addConfirmAction();
					if(debug){
						endTime = System.currentTimeMillis();
						Log.info(LOG_ID, "RSTSLTInterface select() confirmAction run completed in " + (endTime - startTime) + "ms");
					}
					return;
				}
				else{
					curPage = confirmActionPage.getActionPage();
					curPage.reset();
					currentOption = confirmActionPage.getActionItem().addConfirmAction();
				}
			}
			/** selection handling of items that do not call actions is ignored	**/
			if (pageID == DO_NOTHING || currentOption.isReadOnly())
				return; 
			// Transient pages are never pushed, so back() skips over them. The peek check stops
			// the same page from being pushed twice in a row when a select does not change pages.
			// A page whose action keeps it on screen (it answers its own id, or fails) is not
			// pushed: back from it would otherwise show the same page again.
			if(curPage != errorPage && curPage != successPage && curPage != confirmActionPage && curPage != passcodePage
					&& pageID != curPage.id && pageID != ERROR){
				if (previousPages.size() ==  0){
					previousPages.add(curPage);
				}
				else if (previousPages.peek() != curPage){
					previousPages.add(curPage);
				}
			}
			/** Handling of successful/failed action **/
			if (currentOption.hasAction() && pageID != ERROR) {
				// keepState pages stay on screen after a successful action: they are redrawn where
				// the cursor was, and no success page is shown.
				if(curPage.keepState){
					pageUpdate(true);
					return;
				}
				// Pages that skip the success page go straight to the page the action returned.
				if(!curPage.skipSuccessPage){
					actionSuccess(pageID);
					if (debug) {
						endTime = System.currentTimeMillis();
						Log.info(LOG_ID, "RSTSLTInterface select() actionSuccess completed in " + (endTime - startTime) + "ms");
					}
					return;
				}
			} else if (currentOption.hasAction() && pageID == ERROR) {
				actionFailed(curPage.id);
				if (debug) {
					endTime = System.currentTimeMillis();
					Log.info(LOG_ID, "RSTSLTInterface select() actionFailed completed in " + (endTime - startTime) + "ms");
				}
				return;
			} else if (pageID == ERROR) {
				return;
			}
		} catch (Error | Exception e) {
			Log.error(LOG_ID, "Error while processing select action, resetting UI ", e);
			reset();
			return;
		}

		/** leave the current page, then switch to the page returned by the selection **/
		curPage.dispose(currentStart, currentIndex, currentLine);

		try {

			switch (pageID) {
			case SPLASH_SCREEN:
				if (splash == null) {
					splash = new SplashPage(this);
					splash.id = SPLASH_SCREEN; // manually set id
					curPage = splash;
				} else {
					curPage = splash;
					curPage.reset();
				}
				break;
	
			case MAIN_MENU:
				if (mainMenu == null) {
					mainMenu = new MainMenuPage(rstHandler);
					mainMenu.id = MAIN_MENU; // manually set main menu id
					curPage = mainMenu;
				} else {
					curPage = mainMenu;
					curPage.reset();
				}
				break;
	
			case DISPLAY_MENU:
				if (displayMenu == null) {
					displayMenu = new DisplayPage();
					displayMenu.id = DISPLAY_MENU; // manually set id
					curPage = displayMenu;
				} else {
					curPage = displayMenu;
					curPage.reset();
				}
				break;
	
			case DISPLAY_BLANK:
				if (displayBlank == null) {
					displayBlank = new DisplayBlankPage(rstHandler);
					displayBlank.id = DISPLAY_BLANK; // manually set id
					curPage = displayBlank;
				} else {
					curPage = displayBlank;
					curPage.reset();
				}
				break;
			case DISPLAY_ONOFF:
				if (displayOnOff == null) {
					displayOnOff = new DisplayOnOffPage();
					displayOnOff.id = DISPLAY_ONOFF; // manually set id
					curPage = displayOnOff;
				} else {
					curPage = displayOnOff;
					curPage.reset();
				}
				break;
	
			case INFO_PAGE:
				if (infoPage == null) {
					infoPage = new InformationPage(this);
					infoPage.id = INFO_PAGE; // manually set id
					curPage = infoPage;
				} else {
					curPage = infoPage;
					curPage.reset();
				}
				break;
	
			case TOOLS_PAGE:
				if (toolsPage == null) {
					toolsPage = new ToolsPage();
					toolsPage.id = TOOLS_PAGE; // manually set id
					curPage = toolsPage;
				} else {
					curPage = toolsPage;
					curPage.reset();
				}
				break;
	
			case SETTINGS_PAGE:
				if (settingsPage == null) {
					settingsPage = new SettingsPage();
					settingsPage.id = SETTINGS_PAGE; // manually set id
					curPage = settingsPage;
				} else {
					curPage = settingsPage;
					curPage.reset();
				}
				break;
	
			case SET_TIME_PAGE:
				if (setTimePage == null) {
					setTimePage = new DateTimePageNew();
					setTimePage.id = SET_TIME_PAGE; // manually set page id
					curPage = setTimePage;
				} else {
					curPage = setTimePage;
					curPage.reset();
				}
				break;
	
			case SET_MINUTE_PAGE:
				if (setMinutePage == null) {
					setMinutePage = new SetMinutePage();
					setMinutePage.id = SET_MINUTE_PAGE; // manually set page id
					curPage = setMinutePage;
				} else {
					curPage = setMinutePage;
					curPage.reset();
				}
				break;
	
			case SET_HOUR_PAGE:
				if (setHourPage == null) {
					setHourPage = new SetHourPage();
					setHourPage.id = SET_HOUR_PAGE; // manually set page id
					curPage = setHourPage;
				} else {
					curPage = setHourPage;
					curPage.reset();
				}
				break;
	
			case SET_DAY_PAGE:
				if (setDayPage == null) {
					setDayPage = new SetDayPage();
					setDayPage.id = SET_DAY_PAGE;
					curPage = setDayPage;
				} else {
					curPage = setDayPage;
					curPage.reset();
				}
				break;
	
			case SET_MONTH_PAGE:
				if (setMonthPage == null) {
					setMonthPage = new SetMonthPage();
					setMonthPage.id = SET_MONTH_PAGE;
					curPage = setMonthPage;
				} else {
					curPage = setMonthPage;
					curPage.reset();
				}
				break;
	
			case SET_YEAR_PAGE:
				if (setYearPage == null) {
					setYearPage = new SetYearPage();
					setYearPage.id = SET_YEAR_PAGE; // manually set page id
					curPage = setYearPage;
				} else {
					curPage = setYearPage;
					curPage.reset();
				}
				break;
	
			case SET_TIMEZONE_PAGE:
				if (setTimeZonePage == null) {
					setTimeZonePage = new SetTimeZonePage();
					setTimeZonePage.id = SET_TIMEZONE_PAGE; // manually set page id
					curPage = setTimeZonePage;
				} else {
					curPage = setTimeZonePage;
					curPage.reset();
				}
				break;
	
			case SET_DAYLIGHT_SAVINGS_PAGE:
				if (setDaylightSavingsPage == null) {
					setDaylightSavingsPage = new SetDaylightSavingsPage();
					setDaylightSavingsPage.id = SET_DAYLIGHT_SAVINGS_PAGE; // manually set page id
					curPage = setDaylightSavingsPage;
				} else {
					curPage = setDaylightSavingsPage;
					curPage.reset();
				}
				break;
	
			case BLANKING_AND_PFD_PAGE:
				if (blankingAndPFDPage == null) {
					blankingAndPFDPage = new BlankingAndPFDPage();
					blankingAndPFDPage.id = BLANKING_AND_PFD_PAGE; // manually set page id
					curPage = blankingAndPFDPage;
				} else {
					curPage = blankingAndPFDPage;
					curPage.reset();
				}
				break;
	
			case RADAR_AND_SENSOR_PAGE:
				if (radarSensorPage == null) {
					radarSensorPage = new RadarAndSensorPage();
					radarSensorPage.id = RADAR_AND_SENSOR_PAGE; // manually set page id
					curPage = radarSensorPage;
				} else {
					curPage = radarSensorPage;
					curPage.reset();
				}
				break;
	
			case IP_ADDRESS_PAGE:
				if (ipPage == null) {
					ipPage = new IPAddressPage();
					ipPage.id = IP_ADDRESS_PAGE; // manually set page id
					curPage = ipPage;
				} else {
					curPage = ipPage;
					curPage.reset();
				}
				break;
	
			case SERIAL_MODEM_PAGE:
				if (serialModemPage == null) {
					serialModemPage = new SerialModemPage();
					serialModemPage.id = SERIAL_MODEM_PAGE; // manually set page id
					curPage = serialModemPage;
				} else {
					curPage = serialModemPage;
					curPage.reset();
				}
				break;
	
			case SIGN_PANEL_PAGE:
				if (signPanelPage == null) {
					signPanelPage = new SignPanelPage();
					signPanelPage.id = SIGN_PANEL_PAGE; // manually set page id
					curPage = signPanelPage;
				} else {
					curPage = signPanelPage;
					curPage.reset();
				}
				break;
	
			case NTCIP_UTMC_PAGE:
				if (ntcipUtmcPage == null) {
					ntcipUtmcPage = new NTCIPUTMCPage();
					ntcipUtmcPage.id = NTCIP_UTMC_PAGE; // manually set page id
					curPage = ntcipUtmcPage;
				} else {
					curPage = ntcipUtmcPage;
					curPage.reset();
				}
				break;
	
			case PHOTOCELL_LIMITS_PAGE:
				if (photocellLimitsPage == null) {
					photocellLimitsPage = new PhotoCellLimitsPage();
					photocellLimitsPage.id = PHOTOCELL_LIMITS_PAGE; // manually set page id
					curPage = photocellLimitsPage;
				} else {
					curPage = photocellLimitsPage;
					curPage.reset();
				}
				break;
	
			case PHOTOCELL_OVERRIDE_PAGE:
				if (photocellOverridePage == null) {
					photocellOverridePage = new PhotoCellIntensityOverridePage();
					photocellOverridePage.id = PHOTOCELL_OVERRIDE_PAGE; // manually set page id
					curPage = photocellOverridePage;
				} else {
					curPage = photocellOverridePage;
					curPage.reset();
				}
				break;
	
			case AUTOMATIC_LOGOUT_PAGE:
				if (automaticLogoutPage == null) {
					automaticLogoutPage = new AutomaticLogoutPage(this);
					automaticLogoutPage.id = AUTOMATIC_LOGOUT_PAGE; // manually set page id
					curPage = automaticLogoutPage;
				} else {
					curPage = automaticLogoutPage;
					curPage.reset();
				}
				break;
	
			case BLANKING_PAGE:
				if (blankingPage == null) {
					blankingPage = new BlankingPage(rstHandler);
					blankingPage.id = BLANKING_PAGE; // manually set page id
					curPage = blankingPage;
				} else {
					curPage = blankingPage;
					curPage.reset();
				}
				break;
	
			case SCROLLING_PAGE:
				if (scrollingPage == null) {
					scrollingPage = new ScrollingPage();
					scrollingPage.id = SCROLLING_PAGE; // manually set page id
					curPage = scrollingPage;
				} else {
					curPage = scrollingPage;
					curPage.reset();
				}
				break;
	
			case DYNAMIC_PFD_PAGE:
				if (dynamicPFDPage == null) {
					dynamicPFDPage = new DynamicPFDPage();
					dynamicPFDPage.id = DYNAMIC_PFD_PAGE; // manually set page id
					curPage = dynamicPFDPage;
				} else {
					curPage = dynamicPFDPage;
					curPage.reset();
				}
				break;
	
			case PFD_FILTERING_PAGE:
				if (pfdFilteringPage == null) {
					pfdFilteringPage = new PFDFilteringPage();
					pfdFilteringPage.id = PFD_FILTERING_PAGE; // manually set page id
					curPage = pfdFilteringPage;
				} else {
					curPage = pfdFilteringPage;
					curPage.reset();
				}
				break;
	
			case SIGN_PANEL_FAILSAFE_PAGE:
				if (signPanelFailsafePage == null) {
					signPanelFailsafePage = new SignPanelFailSafePage();
					signPanelFailsafePage.id = SIGN_PANEL_FAILSAFE_PAGE; // manually set page id
					curPage = signPanelFailsafePage;
				} else {
					curPage = signPanelFailsafePage;
					curPage.reset();
				}
				break;
	
			case SYSTEM_ACCOUNTS_PAGE:
				if (systemAccountsPage == null) {
					systemAccountsPage = new SystemAccountsPage();
					systemAccountsPage.id = SYSTEM_ACCOUNTS_PAGE; // manually set page id
					curPage = systemAccountsPage;
				} else {
					curPage = systemAccountsPage;
					curPage.reset();
				}
				break;
	
			case TEST_DISPLAY_MODULES_PAGE:
				if (testDisplayModulesPage == null) {
					testDisplayModulesPage = new TestDisplayModulesPage();
					testDisplayModulesPage.id = TEST_DISPLAY_MODULES_PAGE;
					curPage = testDisplayModulesPage;
				} else {
					curPage = testDisplayModulesPage;
					curPage.reset();
				}
				break;
	
			case PROVISION_UNIT_PAGE:
				if (provisionUnitPage == null) {
					provisionUnitPage = new ProvisionUnitPage();
					provisionUnitPage.id = PROVISION_UNIT_PAGE; // manually set page id
					curPage = provisionUnitPage;
				} else {
					curPage = provisionUnitPage;
					curPage.reset();
				}
				break;
	
			case TEST_ENTIRE_PANEL_PAGE:
				if (testEntirePanelPage == null) {
					testEntirePanelPage = new TestEntirePanelPage(this);
					testEntirePanelPage.id = TEST_ENTIRE_PANEL_PAGE;
					curPage = testEntirePanelPage;
				} else {
					curPage = testEntirePanelPage;
					curPage.reset();
				}
				break;
	
			case CONTROLLER_RESETS_PAGE:
				if (controllerResetsPage == null) {
					controllerResetsPage = new ControllerResetPage(rstHandler);
					controllerResetsPage.id = CONTROLLER_RESETS_PAGE;
					curPage = controllerResetsPage;
	
				} else {
					curPage = controllerResetsPage;
					curPage.reset();
				}
				break;
	
			case SELECT_PANEL_TYPE_PAGE:
				if (selectPanelTypePage == null) {
					selectPanelTypePage = new SelectPanelTypePage(this);
					selectPanelTypePage.id = SELECT_PANEL_TYPE_PAGE;
					curPage = selectPanelTypePage;
				} else {
					curPage = selectPanelTypePage;
					curPage.reset();
				}
				break;
	
			case SELECT_PANEL_BAUDRATE_PAGE:
				if (selectPanelBaudratePage == null) {
					selectPanelBaudratePage = new SelectPanelBaudratePage(this);
					selectPanelBaudratePage.id = SELECT_PANEL_BAUDRATE_PAGE;
					curPage = selectPanelBaudratePage;
				} else {
					curPage = selectPanelBaudratePage;
					curPage.reset();
				}
				break;
	
			case SET_UNIT_CONFIG_PAGE:
				if (setUnitConfigPage == null) {
					setUnitConfigPage = new SetUnitConfigPage();
					setUnitConfigPage.id = SET_UNIT_CONFIG_PAGE; // manually set page id
					curPage = setUnitConfigPage;
				} else {
					curPage = setUnitConfigPage;
					curPage.reset();
				}
				break;
	
			case RST_CONFIG_PAGE:
				if (rstConfigPage == null) {
					rstConfigPage = new RSTConfigPage();
					rstConfigPage.id = RST_CONFIG_PAGE;
					curPage = rstConfigPage;
				} else {
					curPage = rstConfigPage;
					curPage.reset();
				}
				break;
	
			case SLT_CONFIG_PAGE:
				if (sltConfigPage == null) {
					sltConfigPage = new SLTConfigPage(rstHandler);
					sltConfigPage.id = SLT_CONFIG_PAGE;
					curPage = sltConfigPage;
				} else {
					curPage = sltConfigPage;
					curPage.reset();
				}
				break;
	
			case RST_ENABLE_DISABLE_PAGE:
				if (rstEnableDisablePage == null) {
					rstEnableDisablePage = new RSTEnableDisablePage();
					rstEnableDisablePage.id = RST_ENABLE_DISABLE_PAGE; // manually set page id
					curPage = rstEnableDisablePage;
				} else {
					curPage = rstEnableDisablePage;
					curPage.reset();
				}
				break;
	
			case NORMAL_SPEED_PAGE:
				if (normalSpeedPage == null) {
					normalSpeedPage = new SLTNormalSpeedPage();
					normalSpeedPage.id = NORMAL_SPEED_PAGE;
					curPage = normalSpeedPage;
				} else {
					curPage = normalSpeedPage;
					curPage.reset();
				}
				break;
	
			case EXCESSIVE_SPEED_PAGE:
				if (excessiveSpeedPage == null) {
					excessiveSpeedPage = new ExcessiveSpeedPage();
					excessiveSpeedPage.id = EXCESSIVE_SPEED_PAGE;
					curPage = excessiveSpeedPage;
				} else {
					curPage = excessiveSpeedPage;
					curPage.reset();
				}
				break;
	
			case EXTREME_SPEED_PAGE:
				if (extremeSpeedPage == null) {
					extremeSpeedPage = new ExtremeSpeedPage();
					extremeSpeedPage.id = EXTREME_SPEED_PAGE;
					curPage = extremeSpeedPage;
				} else {
					curPage = extremeSpeedPage;
					curPage.reset();
				}
				break;
	
			case UNITS_PAGE:
				if (unitsPage == null) {
					unitsPage = new UnitsPage();
					unitsPage.id = UNITS_PAGE;
					curPage = unitsPage;
				} else {
					curPage = unitsPage;
					curPage.reset();
	
				}
				break;
	
			case MODE_PAGE:
				if (modePage == null) {
					modePage = new SLTModePage(rstHandler);
					modePage.id = MODE_PAGE; // manually set page id
					curPage = modePage;
				} else {
					curPage = modePage;
					curPage.reset();
				}
				break;
	
			case INACTIVE_WORKZONE_PAGE:
				if (inactiveWorkzonePage == null) {
					inactiveWorkzonePage = new SLTInactiveWorkzonePage();
					inactiveWorkzonePage.id = INACTIVE_WORKZONE_PAGE;
					curPage = inactiveWorkzonePage;
				} else {
					curPage = inactiveWorkzonePage;
					curPage.reset();
				}
				break;
	
			case ACTIVE_WORKZONE_PAGE:
				if (activeWorkzonePage == null) {
					activeWorkzonePage = new SLTActiveWorkzonePage();
					activeWorkzonePage.id = ACTIVE_WORKZONE_PAGE;
					curPage = activeWorkzonePage;
				} else {
	
					curPage = activeWorkzonePage;
					curPage.reset();
				}
				break;
	
			case SLT_SPEED_LIMIT_PAGE:
				if (sltSpeedLimitPage == null) {
					// The speed limit page is told which page led to it. Since curPage is still
					// the page being left at this point, the prior id has to be read before
					// curPage is reassigned.
					sltSpeedLimitPage = new SLTSpeedLimitPage(rstHandler, curPage.id);
					sltSpeedLimitPage.id = SLT_SPEED_LIMIT_PAGE; // manually set page id
					curPage = sltSpeedLimitPage;
				} else {
					sltSpeedLimitPage.priorPage(curPage.id);
					curPage = sltSpeedLimitPage;
					curPage.reset();
				}
				break;
	
			case SLT_BEACONS_PAGE:
				// Like the speed limit page, the beacons page is told which mode page led to it.
				if (sltBeaconsPage == null) {
					sltBeaconsPage = new BeaconsPage();
					sltBeaconsPage.id = SLT_BEACONS_PAGE;
					sltBeaconsPage.priorPage(curPage.id);
					sltBeaconsPage.reset();
					curPage = sltBeaconsPage;
				} else {
					sltBeaconsPage.priorPage(curPage.id);
					curPage = sltBeaconsPage;
					curPage.reset();
				}
				break;
	
			case REBOOT_PAGE:
				if (rebootPage == null) {
					rebootPage = new RebootConfirmPage();
					rebootPage.id = REBOOT_PAGE; // manually set page id
					curPage = rebootPage;
				} else {
					curPage = rebootPage;
					curPage.reset();
				}
				break;
	
			case TEST_PAGE:
				if (testPage == null) {
					testPage = new ExamplePage(this);
					testPage.id = TEST_PAGE; // manually set page id
					curPage = testPage;
				} else {
					curPage = testPage;
					curPage.reset();
				}
				break;
	
			case SET_IP_PAGE:
				if (setIPPage == null) {
					setIPPage = new SetIPPage();
					setIPPage.id = SET_IP_PAGE;
					curPage = setIPPage;
				} else {
					curPage = setIPPage;
					curPage.reset();
				}
				break;
	
			case OBTAIN_IP_PAGE:
				if (obtainIPPage == null) {
					obtainIPPage = new ObtainIPPage();
					obtainIPPage.id = OBTAIN_IP_PAGE;
					curPage = obtainIPPage;
				} else {
					curPage = obtainIPPage;
					curPage.reset();
				}
				break;
				
			case SLT_ENABLE_DISABLE_PAGE:
				if(sltEnableDisablePage == null){
					sltEnableDisablePage = new SLTEnableDisablePage();
					sltEnableDisablePage.id = SLT_ENABLE_DISABLE_PAGE; // manual set page id
					curPage = sltEnableDisablePage;
				} else {
					curPage = sltEnableDisablePage;
					curPage.reset();
				}
				break;
				
			case EMS_PAGE:
				if(emsPage == null){
					emsPage = new EMSPage();
					emsPage.id = EMS_PAGE; // manually set page id
					curPage = emsPage;
				}else{
					curPage = emsPage;
					curPage.reset();
				}
				break;
			case RST_DISPLAY_PAGE:
				if(rstDisplayPage == null){
					rstDisplayPage = new RSTDisplaySettingsPage();
					rstDisplayPage.id = RST_DISPLAY_PAGE; // manually set the page id
					curPage = rstDisplayPage;
				}else{
					curPage = rstDisplayPage;
					rstDisplayPage.reset();
				}
				break;
			case SPEED_SETTINGS_PAGE:
				if(speedSettingsPage == null){
					speedSettingsPage = new SpeedSettingsPage(rstHandler);
					speedSettingsPage.id = SPEED_SETTINGS_PAGE; // manually set page id
					curPage = speedSettingsPage;
				}else{
					curPage = speedSettingsPage;
					speedSettingsPage.reset();
				}
				break;
			case WORKZONE_SPEED_PAGE:
				if(workZoneSpeedPage == null){
					workZoneSpeedPage = new WorkZoneSpeedLimitPage();
					workZoneSpeedPage.id = WORKZONE_SPEED_PAGE;
					curPage = workZoneSpeedPage;					
				}else{
					curPage = workZoneSpeedPage;
					workZoneSpeedPage.reset();
				}
				break;
			case RADAR_PAGE:
				if(radarPage == null){
					radarPage = new RadarPage(this);
					radarPage.id = RADAR_PAGE;
					curPage = radarPage;
				}else{
					curPage = radarPage;
					radarPage.reset();
				}
				break;
			case RST_CONFIG_PAGE_NEW:
				if(rstConfigPageNew == null){
					rstConfigPageNew = new RSTConfigPageNew(rstHandler);
					rstConfigPageNew.id = RST_CONFIG_PAGE_NEW;
					curPage = rstConfigPageNew;
				}else{
					curPage = rstConfigPageNew;
					rstConfigPageNew.reset();
				}
				break;
			case PASSCODE_PAGE:
				if(passcodePage == null){
					passcodePage = new PasscodePage();
					passcodePage.id = PASSCODE_PAGE;
					curPage = passcodePage;
				} else{
					curPage = passcodePage;
					passcodePage.reset();
				}
				break;
			case SET_PASSCODE_PAGE:
				if(setPasscodePage == null){
					setPasscodePage = new SetPasscodePage();
					setPasscodePage.id = SET_PASSCODE_PAGE;
					curPage = setPasscodePage;
				} else{
					curPage = setPasscodePage;
					setPasscodePage.reset();

				}
				break;
			case COMPASS_PAGE:
				if(compassPage == null){
					compassPage = new CompassPage();
					compassPage.id = COMPASS_PAGE;
					curPage = compassPage;
				} else{
					curPage = compassPage;
					compassPage.reset();
				}
				break;
			case MESSAGE_BOARD_PAGE:
				if(messageBoardPage == null){
					messageBoardPage = new MessageBoardPage(this);
					messageBoardPage.id = MESSAGE_BOARD_PAGE;
				} else
					messageBoardPage.reset();
				curPage = messageBoardPage;
				break;
			case LIBRARY_PAGE:
				if(libraryPage == null){
					libraryPage = new LibraryPage(rstHandler);
					libraryPage.id = LIBRARY_PAGE;
				} else
					libraryPage.reset();
				curPage = libraryPage;
				break;
			case CREATE_MESSAGE_PAGE:
				if(createMessagePage == null){
					createMessagePage = new CreateMessagePage(this);
					createMessagePage.id = CREATE_MESSAGE_PAGE;
				} else
					createMessagePage.reset();
				curPage = createMessagePage;
				break;
			case SAVE_MESSAGE_PAGE:
				if(saveMessagePage == null){
					saveMessagePage = new SaveMessagePage(this);
					saveMessagePage.id = SAVE_MESSAGE_PAGE;
				} else
					saveMessagePage.reset();
				curPage = saveMessagePage;
				break;
			case HELP_PAGE_1:
				if(helpPage1 == null){
					helpPage1 = new HelpPage1();
					helpPage1.id = HELP_PAGE_1;
				}
				curPage = helpPage1;
				break;
			case HELP_PAGE_2:
				if(helpPage2 == null){
					helpPage2 = new HelpPage2();
					helpPage2.id = HELP_PAGE_2;
				}
				curPage = helpPage2;
				break;
			case HELP_PAGE_3:
				if(helpPage3 == null){
					helpPage3 = new HelpPage3();
					helpPage3.id = HELP_PAGE_3;
				}
				curPage = helpPage3;
				break;
			case DIGI_MODEM_PAGE:
				if(digiModemPage == null){
					digiModemPage = new DigiModemPage();
					digiModemPage.id = DIGI_MODEM_PAGE;
				} else
					digiModemPage.reset();
				curPage = digiModemPage;
				break;
			case DISPLAY_MODULE_COMPASS_PAGE:
				if(displayModuleCompassPage == null){
					displayModuleCompassPage = new DisplayModuleCompassPage(this, rstHandler);
					displayModuleCompassPage.id = DISPLAY_MODULE_COMPASS_PAGE;
				} else
					displayModuleCompassPage.reset();
				curPage = displayModuleCompassPage;
				break;
			case CURRENT_MESSAGE_ACTION_PAGE:
				if(currentMessageActionPage == null){
					currentMessageActionPage = new CurrentMessageActionPage(this);
					currentMessageActionPage.id = CURRENT_MESSAGE_ACTION_PAGE;
				} else
					currentMessageActionPage.reset();
				curPage = currentMessageActionPage;
				break;
			case QUICK_PICKS_PAGE:
				if(quickPicksPage == null){
					quickPicksPage = new QuickPicksPage(rstHandler);
					quickPicksPage.id = QUICK_PICKS_PAGE;
				} else
					quickPicksPage.reset();
				curPage = quickPicksPage;
				break;
			case MANAGE_QUICK_PICKS_PAGE:
				if(manageQuickPicksPage == null){
					manageQuickPicksPage = new ManageQuickPicksPage(rstHandler);
					manageQuickPicksPage.id = MANAGE_QUICK_PICKS_PAGE;
				} else
					manageQuickPicksPage.reset();
				curPage = manageQuickPicksPage;
				break;
			// Unknown ids, as well as values such as DO_NOTHING that got this far, keep curPage as
			// it is. The page is still redrawn below.
			default:
				break;
			}
			pageUpdate(false);
			
			if (debug) {
				endTime = System.currentTimeMillis();
				Log.info(LOG_ID, "RSTSLTInterface select() completed in " + (endTime - startTime) + "ms");
			}
		} catch (Error | Exception e) {
			Log.error(LOG_ID, "Error while page switching during a select action, resetting UI ", e);
			reset();
		}

	}


	/** Redraws the current page starting at its first selectable option **/
	synchronized private void pageUpdate(boolean returnToPreviousState) {
		if (debug) {
			startTime = System.currentTimeMillis();
		}
		
		int firstAvailableOption = 0;
		boolean foundStartLocation = false;
		
		// The cursor goes to the first option that is marked as start or is not read-only. If no
		// option qualifies, it falls back to line 1, just under the title. The option index and
		// the screen line are set to the same value, which assumes the page starts drawing at
		// option 0.
		for(DisplayItem item : curPage.options){
			if(item.isStart() || !item.isReadOnly()){
				foundStartLocation = true;
				break;
			}
			firstAvailableOption++;
		}
		if (foundStartLocation == false){
			// no selectable option, default to the first line below the title
			firstAvailableOption = 1;
		}
		currentIndex = firstAvailableOption;
		currentLine = firstAvailableOption;
		drawPage(curPage, 0, returnToPreviousState);
		if (debug) {
			endTime = System.currentTimeMillis();
			Log.info(LOG_ID, "RSTSLTInterface pageUpdate() completed in " + (endTime - startTime) + "ms");
		}
	}

	/** Draws up to four options of a page, starting at the given option index **/
	synchronized private void drawPage(CharCellPage page, int start, boolean returnToPreviousState) {
		int drawLocation = 0;
		currentStart = start;
		
		// When restoring, the page's saved start, index and line replace the arguments. The splash
		// page is never restored this way.
		if(returnToPreviousState && curPage != splash){
			currentStart = start = curPage.pageStart;
			currentIndex = curPage.pageIndex;
			currentLine = curPage.pageLine;
		}
		if (debug) {
			startDraw = System.currentTimeMillis();
		}

		// Clears the screen before drawing. An empty or null option list resets to splash. If
		// splash itself were empty, this would recurse through reset().
		driver.printString(0, 0, "", true);
		if (page.options == null || page.options.size() == 0) {
			reset();
			if (debug) {
				endTime = System.currentTimeMillis();
				Log.error(LOG_ID, "RSTSLTInterface drawPage() failed due to null page components in " + (endTime - startTime) + "ms");
			}
			return;
		}
		// The screen has four rows, so at most four options are drawn from start. drawItem returns
		// 1 or 0, so an item that overflows still takes one counted row here.
		for (int i = start; i < start + 4 && i < page.options.size(); i++) {

			DisplayItem curItem = page.getOption(i);

			if (curItem == null)
				break;
			
			// Only the option at currentIndex gets the '>' marker. The splash page is drawn
			// without a marker.
			if (i == currentIndex && page != splash) {
				drawLocation += drawItem(curItem, drawLocation, true);
			}
			else { 
				drawLocation += drawItem(curItem, drawLocation, false);
			}

			if (drawLocation >= 4)
				break;
	
		}
		if (debug) {
			endDraw = System.currentTimeMillis();
			Log.info(LOG_ID, "RSTSLTInterface drawPage() completed in " + (endDraw - startDraw) + "ms");
		}
	}

	/** Used to show message to user on-off while an action is pending
	 * And does not include navigation to any other pages than what it is called to show
	 */
	public static void inProgress(String message) {
		try {
			// Clear display, then print message to line 1
			driver.printString(0, 0, "", true);
			driver.printString(1, 0, message, false);
		} catch (Error | Exception e) {
			Log.error(LOG_ID, "inProgress message for RSTSLTInterface failed to write to screen ", e);
		}
	}

	public static void keepAwake(boolean awake) {
		keepAwake = awake;
	}

	/** Used when drawing the page lines to put a depth spacer to demonstrate key value pairs **/
	private String depthBuffer(int depth) {
		String spaces = "";
		for (int i = 0; i < depth; i++) {
			spaces += " ";
		}
		return spaces;
	}

	/** Used when drawing a page, keeps line drawn over by overflow-->should never exceed the length of the screen **/
	private String clearLine(int depth, String data) {

		// Pads the text with spaces up to column 20, so a shorter edited value overwrites what was
		// left on the line. Text at or beyond 20 columns, counting depth, gets no padding.
		int start = depth + data.length();
		int end = 20;

		String retval = data;
		for (int i = start; i < end; i++) {
			retval += " ";
		}
		return retval;
	}

	// Invoked internally to draw one option on the given row, with the
	// selection marker if it is selected, and scroll carets where needed
	private int drawItem(DisplayItem lineItem, int row, boolean selection) {
		try {
			int depth = lineItem.getDepth();

			String dataToDraw = lineItem.getText();
			int linesDrawn = 1;
			
			if(lineItem.hasData()){
				dataToDraw = dataToDraw + ": " + lineItem.getData();
			}

			///////////////////////////////////////////////////////////////////
			/** LCD Driver interface  **/
			
			/** selected item print **/
			if (selection && !lineItem.isReadOnly()) {
				// The '>' marker is drawn one column left of the item's depth, so selected and
				// unselected text start in the same column. This assumes depth is at least 1 for
				// selectable items.
				driver.printString(row, depth - 1, ">" + dataToDraw, false);
		
			}
			/** unselected item print **/
			else {
				driver.printString(row, 0, depthBuffer(lineItem.getDepth()) + dataToDraw, false);
			}
			/** carets at the top and bottom of page to signal scrolling **/		
			
			if(row == 3 && (lineItem != curPage.options.get(curPage.options.size() - 1)))
				drawScrollDownCaret();
			
			if(row == 0 && (lineItem != curPage.options.get(0)))
				drawScrollUpCaret();
			
			return linesDrawn;
		} catch (Error | Exception e) {
			Log.info(LOG_ID, "Error in drawItem: ", e);
			reset();
			return 0;
		}

	}

	private void drawScrollDownCaret(){
		driver.printChar(3, 0, '^', false);
	}
	
	private void drawScrollUpCaret(){
		driver.printChar(0, 0, '^', false);
	}
	// Invoked internally to scroll through an item by a found edit pattern, each
	// unique pattern implementation dictates how editing works
	private void drawEditItem(DisplayItem lineItem, int row, int col) {
		try {
			int depth = lineItem.getDepth();
			String dataToDraw = lineItem.getText();
			
			if(lineItem.hasData()){
				dataToDraw = dataToDraw + ": " + lineItem.getData();
			}

			if (!lineItem.isReadOnly()) {

				// In edit mode the line is redrawn padded, and the hardware cursor is then placed
				// at the edit column. Read-only items only move the cursor.
				driver.printString(row, depth - 1, clearLine(depth, ">" + dataToDraw), false);
						
			}
			driver.goTo(row, col);
		} catch (Error | Exception e) {
			Log.info(LOG_ID, "Error drawing item being edited to the LCD: ", e);
			reset();
			return;
		}
	}

	/** Selectable option index moves up one location. Selector is highlighted for current item in menu **/
	synchronized public void up() {
		try {
			if (debug) {
				startTime = System.currentTimeMillis();
			}

			timeoutCheckStart = System.currentTimeMillis();
			if (sleeping) {
				wakeUp();
				return;
			}
			if (isEditingMessage()) {
				messageManager.up();
				return;
			}
			/** Executing up function - we will always define our current option as the option at the current index in the page's options array **/
			DisplayItem currentItem = curPage.getOption(currentIndex);
			
			if (editMode) {
				int editCol = 0; 
				editCol = curPage.edit(currentItem, RSTSLTInterface.UP); 
				drawEditItem(currentItem, currentLine, editCol);	
				if (debug) {
					endTime = System.currentTimeMillis();
					Log.info(LOG_ID, "RSTSLTInterface up() editItem() completed in " + (endTime - startTime) + "ms");
				}
				curPage.saveLocation(currentStart, currentIndex, currentLine);

				return;
			}

			// Otherwise do code for non-editable option, if it is at the top of the page,
			// there is no more traversing up
			DisplayItem nextItem = null;

			// Without this guard, getOption(currentIndex - 1) would be read at index -1.
			if (currentIndex - 1 < 0) {
				return;
			} else
				nextItem = curPage.getOption(currentIndex - 1);

			// Option 0 is treated as a title. Moving up from the first selectable row, or from a
			// start item, redraws the page from the top with line 1 highlighted.
			if (currentItem.isStart() || currentIndex == 1) {
				currentIndex = 1;
				currentLine = 1;
				drawPage(curPage, 0, false);
				return;

			}

			// If the cursor (>) is at the top line of the display, need to redraw the
			// screen to show data further up
			if (currentLine == 0) {
				// An overflowing item takes two display rows, so the cursor skips two indices to
				// reach the selectable item above it.
				if (nextItem != null && nextItem.overflow)
					currentIndex -= 2;
				else
					currentIndex--;

				drawPage(curPage, currentIndex - currentLine, false);
			}

			// If next option is overflowing, need to account for it for proper highlights
			else if (nextItem != null && nextItem.overflow) {

				if(currentLine == 1){
					currentLine--;
					currentIndex -= 2;
					drawPage(curPage, currentIndex - currentLine, false);
				}
				else{
					drawItem(currentItem, currentLine, false);
					currentLine -= 2;
					currentIndex -= 2;
					drawItem(curPage.options.get(currentIndex), currentLine, true);
				}
			} else {

				// Up stops at a read-only item instead of stepping over it.
				if (nextItem.isReadOnly()) {
					return;
				} else {
					// Otherwise set pane on LCD accordingly, only if the next item is not of read
					// only type
					drawItem(currentItem, currentLine, false);
					currentLine--;
					currentIndex--;
					drawItem(curPage.options.get(currentIndex), currentLine, true);

				}
			}
			curPage.saveLocation(currentStart, currentIndex, currentLine);
			if (debug) {
				endTime = System.currentTimeMillis();
				Log.info(LOG_ID, "RSTSLTInterface up() completed in " + (endTime - startTime) + "ms " + Thread.currentThread().getName());
			}

		} catch (Error | Exception e) {
			Log.error(LOG_ID, "Exception navigating up(): ", e);
			reset();
		}
	}

	/**
	 * Not synchronized, unlike up(). It still changes the same cursor fields and curPage, and can
	 * run alongside the timer or dataNotify.
	 */
	public void down() {
		try {

			if (debug) {
				startTime = System.currentTimeMillis();
			}
			timeoutCheckStart = System.currentTimeMillis();
			if (sleeping) {
				wakeUp();
				return;
			}
			if (isEditingMessage()) {
				messageManager.down();
				return;
			}
			DisplayItem currentItem = curPage.getOption(currentIndex);

			if (currentItem == null)
				return;

			DisplayItem nextItem = null;

			if (editMode) {
				int editCol = 0;
				editCol = curPage.edit(currentItem, RSTSLTInterface.DOWN);

				drawEditItem(currentItem, currentLine, editCol);
				if (debug) {
					endTime = System.currentTimeMillis();
					Log.info(LOG_ID, "RSTSLTInterface down() editItem() completed in " + (endTime - startTime) + "ms");
				}
				curPage.saveLocation(currentStart, currentIndex, currentLine);
				return;
			}
			// At the last option, down does nothing.
			if (currentIndex + 1 >= curPage.options.size()) {
				return;
			} else {
				nextItem = curPage.getOption(currentIndex + 1);
			}
			//If statement rework created to allow for panning when overflow occurs
			if(nextItem.overflow && currentIndex + 1 >= curPage.options.size() - 1){
				if(currentLine == 3){
					currentLine = 2;
					drawPage(curPage, currentIndex - currentLine, false);
				}
				return;
			}
				
			// If the cursor (>) is at the bottom line of the screen, must scroll screen to
			// show further data
			if (currentLine == 3) {
				// On the bottom row the index advances, by two past an overflowing item, and the
				// window is redrawn so the new item sits on line 3. Example: index 5 on line 3
				// becomes index 6, and drawing starts at option 3.
				currentIndex++;
		
				if (nextItem != null && nextItem.overflow) {
					currentIndex++;
				} 
				
				if (debug) {
					endTime = System.currentTimeMillis();
					Log.info(LOG_ID, "RSTSLTInterface down() about to drawPage completed in " + (endTime - startTime) + "ms");
				}
				drawPage(curPage, currentIndex - currentLine, false);
			}
			else {

				// If the next item in the nextItems is overflowing a line, drawItem needs to go
				// down 2 lines to show the entire item
				if (nextItem != null && nextItem.overflow) {
					if(currentLine == 2){
						currentIndex += 2;
						currentLine++;
						drawPage(curPage, currentIndex - currentLine, false);
					}
					else{
						drawItem(currentItem, currentLine, false);
						currentLine += 2;
						currentIndex += 2;
						drawItem(curPage.options.get(currentIndex), currentLine, true);
					}
				} else {
					// Otherwise set pane on LCD accordingly
					drawItem(currentItem, currentLine, false);
					currentLine++;
					currentIndex++;
					drawItem(curPage.options.get(currentIndex), currentLine, true);
					
				}

			}
			curPage.saveLocation(currentStart, currentIndex, currentLine);
			if (debug) {
				endTime = System.currentTimeMillis();
				Log.info(LOG_ID, "RSTSLTInterface down() completed in " + (endTime - startTime) + "ms");
			}
		} catch (Error | Exception e) {
			Log.info(LOG_ID, "Exception navigating down(): ", e);
			reset();
		}

	}
	
	public void scroll(){
		
		
	}

	synchronized public void back() {
		try {
			if (debug) {
				startTime = System.currentTimeMillis();
			}
			timeoutCheckStart = System.currentTimeMillis();
			if (sleeping) {
				wakeUp();
				return;
			}
			if (isEditingMessage()) {
				messageManager.back();
				return;
			}
			// Pages that warn on exit go to the shared ConfirmExitPage first. It keeps the leaving
			// page and its top option, so a "no" can return to the same view.
			if(curPage.warnOnExit && !editMode){
				if(confirmExitPage == null){
					confirmExitPage = new ConfirmExitPage(curPage, currentIndex - currentLine, curPage.getExitWarn());
					confirmExitPage.id = CONFIRM_EXIT_PAGE;
					curPage.saveLocation(currentStart, currentIndex, currentLine);
					curPage = confirmExitPage;
					currentLine = 1;
					currentIndex = 1;
					drawPage(confirmExitPage, 0, false);
					return;
				}else{
					confirmExitPage.update(curPage, currentIndex - currentLine, curPage.getExitWarn());
					curPage = confirmExitPage;
					currentLine = 1;
					currentIndex = 1;
					drawPage(confirmExitPage, 0, false);
					return;
				}
			}
			else if (editMode) {
				
				DisplayItem curOption = curPage.options.get(currentIndex);
				
				// In multi-stage edits, back steps one stage back. Going below stage 0 leaves edit
				// mode and redraws the page at its saved location.
				if(curOption.isMultiStageEditable()){
					int curIndex = curOption.getMultiEditIndex();
					curIndex--;
					curOption.setMultiEditIndex(curIndex);
					if(curOption.getMultiEditIndex() < 0){
						curOption.setMultiEditIndex(0);
						editMode = false;
						curPage.reset();
						pageUpdate(true);
					}else{
						drawEditItem(curPage.options.get(currentIndex), currentLine, curPage.getCurrentEditIndex(curOption));
					}
					if (debug) {
						endTime = System.currentTimeMillis();
						Log.info(LOG_ID, "RSTSLTInterface back() while editing multi stage completed in " + (endTime - startTime) + "ms");
					}
					return;
				}else{
					editMode = false;
					curPage.reset();
					pageUpdate(true); // reset current page highlight location
					if (debug) {
						endTime = System.currentTimeMillis();
						Log.info(LOG_ID, "RSTSLTInterface back() while in edit() completed in " + (endTime - startTime) + "ms");
					}
				}
				
			} else {
				// An empty history leaves the page unchanged. Pages reached by reset or home are
				// not pushed, so back does nothing there.
				if (previousPages.size() == 0)
					return;

				curPage.dispose(currentStart, currentIndex, currentLine);
				curPage = previousPages.pop();
				curPage.reset();
				pageUpdate(true);

			}
			
			if (debug) {
				endTime = System.currentTimeMillis();
				Log.info(LOG_ID, "RSTSLTInterface back() completed in " + (endTime - startTime) + "ms");
			}
			
		} catch (Error | Exception e) {
			Log.error(LOG_ID, "Error in back() function: " + e);
			reset();
		}
	}

	/** Called after user has selected an item, update the edit so that the user only must select the item again to go the next edit     **/
	synchronized public boolean edit(DisplayItem currentOption) {
		try {
			if (debug) {
				startTime = System.currentTimeMillis();
			}

			boolean stillEditing = true;
			if(currentOption.isMultiStageEditable()){
				int currentEditIndex = currentOption.getMultiEditIndex();
				currentEditIndex++;				
				currentOption.setMultiEditIndex(currentEditIndex);
				int editIndex = curPage.getCurrentEditIndex(currentOption);				
				// Once the stage index reaches the stage count, the edit is done. Confirmed edits
				// arm a confirm action, and others arm a plain action. The caller's select() then
				// runs that action.
				if (currentOption.getMultiEditIndex() >= currentOption.getMultiEditLength()) {
					// last stage edited, add the item's action
					if(currentOption.getConfirmEdit()){
						currentOption.addConfirmAction();
					}else
					{	
						currentOption.addAction();
					}
				stillEditing = false;
				if (debug) {
					endTime = System.currentTimeMillis();
					Log.info(LOG_ID, "RSTSLTInterface edit() done editing pin page in " + (endTime - startTime) + "ms");
				}
				} else {
					drawEditItem(currentOption, currentLine, editIndex);
				}
				return stillEditing;
			}
			else{	
				if(currentOption.getConfirmEdit()){
					currentOption.addConfirmAction();
				}else
					currentOption.addAction();
				stillEditing = false;
				if(debug){
					endTime = System.currentTimeMillis();
					Log.info(LOG_ID, "RSTSLTInterface edit() completed in " + (endTime - startTime) + "ms" );

				}
				return stillEditing;	
			}
		} catch (Error | Exception e) {
			Log.info("RSTSLTInterface", "Error in edit function: ", e);
			reset();
			return false;
		}
	}


	/**
	 * Goes to splash and drops all history, edit state and keepAwake. Nearly every failure path
	 * calls this to recover.
	 */
	synchronized public void reset() {
		try {
			if (debug) {
				startTime = System.currentTimeMillis();
				Log.info(LOG_ID, "RSTSLTInterface reset()");
			}
			stopMessageEdit();
			curPage = splash;
			currentLine = 1;
			currentIndex = 1;
			editMode = false;
			previousPages.clear();
			keepAwake = false;
			drawPage(curPage, 0, false);
			if (debug) {
				endTime = System.currentTimeMillis();
				Log.info(LOG_ID, "RSTSLTInterface reset() completed in " + (endTime - startTime) + "ms");
			}
		} catch (Error | Exception e) {
			Log.error(LOG_ID, "Failed to reset RSTSLTInterface: ", e);
		}
	}
	
	/**
	 * Reset method which lets external classes set the start up page of the character board interface.
	 *
	 * @param resetPage
	 */

	synchronized public void reset(CharCellPage resetPage) {
		if (debug) {
			startTime = System.currentTimeMillis();
			Log.info(LOG_ID, "RSTSLTInterface reset(page) on page: " + resetPage.id);
		}
		stopMessageEdit();
		curPage = resetPage;
		currentLine = 1;
		currentIndex = 1;
		editMode = false;
		previousPages.clear();
		keepAwake = false;
		drawPage(curPage, 0, false);
		if (debug) {
			endTime = System.currentTimeMillis();
			Log.info(LOG_ID, "RSTSLTInterface reset(page) completed in " + (endTime - startTime) + "ms");
		}
	}
	
	// Redraws the current page when another thread reports new data for the
	// page with the given id
	synchronized public void dataNotify(int id) {
		try {
			if (debug) {
				startTime = System.currentTimeMillis();

			}
			// Redraws only if the page reporting new data is the one on screen. The saved cursor
			// state is restored rather than reset.
			if (curPage.id == id) {
				drawPage(curPage, currentIndex-currentLine, true);
				if (debug) {
					endTime = System.currentTimeMillis();
					Log.info(LOG_ID, "RSTSLTInterface dataNotify() completed in " + (endTime - startTime) + "ms");
				}
			}
		} catch (Error | Exception e) {
			Log.error(LOG_ID, "Exception in dataNotify (Thread based page update) for RSTSLTInterface: ", e);
			e.printStackTrace();
		}
	}

	/**
	 * Home first leaves edit mode if active, then asks to confirm on warned pages. From the main
	 * menu it opens the power page, and from any other page it returns to the main menu with the
	 * history cleared. On splash it does nothing.
	 */
	synchronized public void home() {
		try {
			if (debug) {
				startTime = System.currentTimeMillis();
			}
			timeoutCheckStart = System.currentTimeMillis();
			if (isEditingMessage()) {
				messageManager.finish();
				return;
			}
			if(editMode){
				editMode = false;
				curPage.reset();
				pageUpdate(true);
				return;
			} else if(curPage.warnOnExit){
				if(confirmExitPage == null){
					confirmExitPage = new ConfirmExitPage(curPage, currentIndex - currentLine, curPage.getExitWarn());
					confirmExitPage.id = CONFIRM_EXIT_PAGE;
					curPage.saveLocation(currentStart, currentIndex, currentLine);
					curPage = confirmExitPage;
					currentLine = 1;
					currentIndex = 1;
					drawPage(confirmExitPage, 0, false);
					return;
				}else{
					confirmExitPage.update(curPage, currentIndex - currentLine, curPage.getExitWarn());
					curPage = confirmExitPage;
					currentLine = 1;
					currentIndex = 1;
					drawPage(confirmExitPage, 0, false);
					return;
				}
			} else if (curPage == mainMenu)
			{
				// The power page id is left unset, unlike other pages.
				if(powerPage == null)
					powerPage = new PowerPage();
				else
					powerPage.reset();
				curPage = powerPage;
				currentLine = 1;
				currentIndex = 1;
				editMode = false;
				previousPages.clear();
				drawPage(curPage, 0, false);
			} else if (curPage == splash)
				return;
			else {
				reset(mainMenu);
			}
			
			if (debug) {
				endTime = System.currentTimeMillis();
				Log.info(LOG_ID, "RSTSLTInterface home() completed in " + (endTime - startTime) + "ms");

			}
		} catch (Error | Exception e) {	
			Log.info(LOG_ID, "Error/Exception in Home() function: ",e );
			reset();
		}
	}

	/**
	 * Runs the steps that sleep undid: reconnect the RST link, light the screen, and restart the
	 * idle timer. The key that caused the wake-up is otherwise ignored by every handler.
	 */
	private synchronized void wakeUp() {
		rstHandler.connect();
		backLight(true);
		startTimer(TIMEOUT);
		sleeping = false;
	}



	/**
	 * timer must be non-null here. It is always set by startTimer in the constructor before any
	 * task can call this.
	 */
	private void stopTimer() {
		timer.cancel();
		timer.purge();
	}

	/**
	 * Starts the inactivity timer, when no interaction happened for the timeout period the interface goes to sleep unless kept awake
	 */
	private void startTimer(int timeOut) {
		// Every call overwrites timer and timerTask. stopTimer() can only cancel the most recent
		// Timer.
		timer = new Timer();
		timerTask = new TimerTask() {
			@Override
			public void run() {
				// Runs on the Timer's own thread. timeoutCheckStart is written by key handlers
				// without sharing a lock with this code, so the gap computed below may be slightly
				// stale.
				timeoutCheckEnd = System.currentTimeMillis();
				long timeoutGap = timeoutCheckEnd - timeoutCheckStart;
				//now see if enough time has elapsed since last interaction to confirm time has passed or interaction made, if not restart timer
				if (timeoutCheckEnd - timeoutCheckStart >= TIMEOUT) {
					Log.info(LOG_ID, "Timeout scheduler inactivity time hit: sleep");
					// When keepAwake is set, the interface never sleeps; it just rechecks every
					// full TIMEOUT. reset() clears keepAwake, so the flag lasts only until the
					// next reset.
					if (!keepAwake) {
						rstHandler.disconnect();
						backLight(false);
						// Order matters here: reset() redraws the splash while the backlight is
						// already off. stopTimer() then cancels this Timer, and only after that is
						// sleeping set. The next key press then only wakes the interface (see
						// wakeUp) and does not act on a page.
						reset();
						stopTimer();
						sleeping = true;
					} else {
						
						// A new Timer is created without cancelling the current one. The old Timer
						// thread stays alive until it is cancelled or collected.
						startTimer(TIMEOUT);
					}
				} else {
					// restart the timer for the rest of the timeout
					
					stopTimer();
					// stopTimer() cancels the Timer running this very task before startTimer
					// replaces the field with a new Timer. The cast is safe because timeoutGap is
					// below TIMEOUT in this branch, so the delay stays positive.
					startTimer(TIMEOUT - (int) timeoutGap);
				}
			}
		};
		timer.schedule(timerTask, timeOut);
		
	}
	
	public boolean isSleeping(){
		return sleeping;
	}
	private void actionSuccess(int pageID){
		try{
			String successText = curPage.getActionResponse();
			if(successPage == null){
				// A single success page is reused for every action. It shows the acting page's
				// response text and takes pageID as the page to continue to.
				successPage = new SuccessPage(pageID, curPage.getActionResponse());
			}else{
				successPage.update(pageID, successText);
			}
			curPage = successPage;
			pageUpdate(false);
		}catch(Error | Exception e){
			Log.error(LOG_ID, "Error notifying user of action item success: ", e);
			reset();
		}
	}
	
	private void actionFailed(int pageID){
		try{
			String errorText = curPage.getActionResponse();
			if(errorPage == null){
				// A single error page is reused. pageID here is the id of the failing page, not a
				// target page.
				errorPage = new ErrorPage(pageID, curPage.getActionResponse());
			}else{
				errorPage.update(pageID, errorText);
			}
			curPage = errorPage;
			pageUpdate(false);
		}catch(Error | Exception e){
			Log.error(LOG_ID, "Error notifying user of action item success: ", e);
			reset();

		}
	}

	public String getStatus ( ) {
		String status = "";
		
		try{
			DisplayItem curOption = curPage.getOption(currentIndex);
			if(curOption.hasData())
				status += curOption.getText();
			
			if(curOption.hasData())
				status += curOption.getData();
			
			status += "    index:" + Integer.toString(currentIndex);
			status += "    line:" + Integer.toString(currentLine);				
			
		}catch(Error | Exception e ){
			Log.info(LOG_ID, "Error checking page status: ", e);
		}

		return status;
	}
	/** Turns the backlight of the LCD on or off **/
	public void backLight(boolean on) {
		if(on)
			driver.turnOnBackLight();
		else
			driver.turnOffBackLight();
	}

	/** Waits up to 100 ms for the next key byte; false once a byte arrives (left unread) or the stream has ended. */
	private static boolean noKeyWithin100ms(Socket socket, PushbackInputStream in) throws IOException {
		socket.setSoTimeout(100);
		try {
			int next = in.read();
			if (next != -1)
				in.unread(next);
			return false;
		} catch (SocketTimeoutException e) {
			return true;
		} finally {
			socket.setSoTimeout(0);
		}
	}

	/** Reads key presses from the local HAL socket and calls the interface's navigation functions **/
	@Override
	public void run() {
		
		
		int retryCount = 0;
		while(true){
			// The HAL key service is on localhost port 3249. A failed connect or read is logged
			// and retried in this loop, and the loop never exits. In the connect-failure path
			// there is no sleep, so retries follow each other at once.
			try(Socket mountSocket = new Socket("127.0.0.1",3249)){

				PushbackInputStream mountSocketIn =  new PushbackInputStream(mountSocket.getInputStream());
try {
				while(true) {
					int ret = mountSocketIn.read();
					// end of stream, reconnect
					if(ret == -1) break;
					// Bits are tested from high to low, so only one action runs per byte. For
					// example, 0x14 (16 and 4 set) only calls back(), and 0x0A (8 and 2 set) only
					// calls home().
					if((ret & 16) == 16) {
						back();
					} else if((ret & 8) == 8) {
						home();
					} else if((ret & 4) == 4) {
						// Any bytes queued during the select are dropped, so key bounce or repeats
						// cannot trigger a second selection on the page just opened.
						select();
						while(mountSocketIn.available()!=0) mountSocketIn.read();
					} else if((ret & 2) == 2) {
						down();
						if(editMode) {
							// repeat while the key is held
							int waitTime = 0;
							// Hold-to-repeat while editing: the loop polls every 100 ms until
							// another byte arrives. After about 600 ms with no new byte (waitTime
							// > 5), it repeats down() every 100 ms. It stops when the HAL sends
							// another byte or ends the stream.
							while(noKeyWithin100ms(mountSocket, mountSocketIn)) {
								waitTime++;
								if(waitTime>5) down();
							}
						} else {
							while(mountSocketIn.available()!=0) mountSocketIn.read();
						}
					} else if((ret & 1) == 1) {
						up();
						if(editMode) {
							// repeat while the key is held
							int waitTime = 0;
							// Same hold-to-repeat as for down: after about 600 ms with no new
							// byte, up() repeats every 100 ms until the next byte arrives or the
							// stream ends.
							while(noKeyWithin100ms(mountSocket, mountSocketIn)) {
								waitTime++;
								if(waitTime>5) up();
							}
						} else {
							while(mountSocketIn.available()!=0) mountSocketIn.read();			
						}
					}
					// A byte of exactly 10 ends the inner loop just as end of stream does. The
					// socket is then closed and reopened after the one second pause below. Byte 10
					// has already triggered home() by this point, because bit 8 is set in it.
					if(ret == 10) break;
				}
				} catch( Error | Exception e){
					Log.error(LOG_ID, "Exception thrown in input read loop: ", e);
				}
				mountSocket.close();
				// retryCount only grows and is only used in the log message. Nothing limits the
				// number of reconnect attempts.
				retryCount++;
				Thread.sleep(1000);
			}catch(Error | Exception e){
				retryCount++;
				Log.error(LOG_ID, "Lost connection to HAL, reconnect loop attempt: " + retryCount);
			}
		
		}
	}

	// ---------------------------------------------------------------- message creation

	/** The message being created on the keypad; pages fill it and the LCD edits its pages. */
	public synchronized MessageManager getMessageManager() {
		if (messageManager == null)
			messageManager = new MessageManager(this, driver);
		return messageManager;
	}

	private boolean isEditingMessage() {
		return messageManager != null && messageManager.isActive();
	}

	/** A reset takes the LCD back from the message editor; the edited page is not kept. */
	private void stopMessageEdit() {
		if (messageManager != null)
			messageManager.stop();
	}

	/** Edits a page (0 based) of the message on the LCD; keys go to the message manager until it is done. */
	public void createMessage(int page) {
		getMessageManager().editPage(page);
	}

	/** The message manager gave the LCD back: the create page is redrawn with the new page. */
	synchronized void messageEditFinished() {
		curPage.reset();
		pageUpdate(true);
	}

	/**
	 * Saves the message built in the message manager to the library under the title, one stage
	 * per page. The instant message is also shown at once as the override message.
	 */
	public boolean finishMessage(String title) {
		MessageManager mm = getMessageManager();
		int lines = mm.getLineCount();
		int time = (int) Math.round(mm.getDisplayTime() * 1000);
		List<String> pages = mm.getPages();
		if (pages.isEmpty())
			pages.add("");
		SequenceBuffer buf = new SequenceBuffer(title);
		for (String page : pages) {
			String[] l = page.split("\n", -1);
			StringBuilder text = new StringBuilder();
			for (int i = 0; i < lines; i++)
				text.append(i < l.length ? l[i] : "").append('\n');
			buf.addStage(new Message(new SfmString(lines, text.toString())), time, 0);
		}
		boolean saved = rstHandler.saveMessage(buf);
		if (saved && "Instant Message".equals(title))
			saved = rstHandler.chooseOverrideMessage(title);
		mm.clearPageData();
		rstHandler.setCurrentMessageTitle(null);
		rstHandler.getSequences();
		return saved;
	}

	/** Cuts text to at most length characters; null stays null. */
	public static String trimToLength(String text, int length) {
		if (text == null || text.length() <= length)
			return text;
		return text.substring(0, length);
	}

	// ---------------------------------------------------------------- USB keyboard (KeyboardReader)

	/** A typed character edits the item being edited. */
	public synchronized void handleChar(char c) {
		if (sleeping || !editMode)
			return;
		DisplayItem item = curPage.getOption(currentIndex);
		drawEditItem(item, currentLine, curPage.keyboardChar(item, c));
	}

	public void handleSpace() {
		handleChar(' ');
	}

	public synchronized void handleBackspace() {
		if (sleeping || !editMode) {
			back();
			return;
		}
		DisplayItem item = curPage.getOption(currentIndex);
		drawEditItem(item, currentLine, curPage.keyboardBackspace(item));
	}

	public void handleEscape() {
		back();
	}

	public void handleEnter() {
		select();
	}

	/** Arrow keys: up and down move (or change the value being edited), left goes back. */
	public void handleArrow(int which) {
		if (which == MessageManager.KEY_UP)
			up();
		else if (which == MessageManager.KEY_DOWN)
			down();
		else if (which == MessageManager.KEY_LEFT)
			back();
	}

	@Override
	public void handleAuthCredential(AuthCredential c) {
		// nothing to do

	}
}
