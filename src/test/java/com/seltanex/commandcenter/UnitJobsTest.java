package com.seltanex.commandcenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeTrue;

import com.seltanex.display.DisplayController;
import com.seltanex.formats.BlankSequence;
import com.seltanex.formats.Message;
import com.seltanex.formats.Sequence;
import com.seltanex.formats.StaticString;
import com.seltanex.protocols.info.InfoSensorLogPacket;
import com.seltanex.protocols.librarian.LocalLibrarianProtocol;
import com.seltanex.protocols.solarnetcontrol.MsgLibraryDescription;
import com.seltanex.protocols.solarnetcontrol.MsgUnitConnected;
import com.seltanex.render.DisplayFont;
import com.seltanex.scheduler.Schedule;
import com.seltanex.scheduler.Scheduler;
import com.seltanex.scheduler.SingletonSchedule;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.awt.event.ActionListener;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.HashSet;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.SpinnerNumberModel;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.table.TableModel;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Jobs of the desktop client on a unit: the sign controller (started in this JVM by the sign
 * part's SignControllerFixture, with its panel and hardware stand-ins) is made a unit of the
 * organization in the client; the SolarNet server connects to it, and the client reaches it only
 * through the server. Started like CommandCenterJobsTest (server process + client window), so the
 * tests need a display (run under xvfb-run); without one they are skipped.
 */
public class UnitJobsTest
{
	private static final long WAIT_MS = 120_000;

	private static File noAutoUpgrade;
	private static File trustStoreOnClassPath;
	private static Class<?> signFixture;
	private static CommandCenter cc;
	private static PowerUnit unit;

	@BeforeClass
	public static void startServerClientAndSign() throws Exception
	{
		assumeTrue("the client needs a display (run under xvfb-run)",
				!GraphicsEnvironment.isHeadless() && System.getenv("DISPLAY") != null);

		Class<?> serverFixture = Class.forName("com.seltanex.solarnet.ServerFixture");
		Method start = serverFixture.getDeclaredMethod("start");
		start.setAccessible(true);
		start.invoke(null);
		File workDir = (File) field(serverFixture, "workDir");
		String rootPassword = (String) field(serverFixture, "ROOT_PASSWORD");

		File classes = new File(UnitJobsTest.class.getProtectionDomain().getCodeSource().getLocation().toURI());
		trustStoreOnClassPath = new File(classes, "solarnet_public_keys.jks");
		Files.copy(new File(workDir, "solarnet_public_keys.jks").toPath(), trustStoreOnClassPath.toPath(),
				StandardCopyOption.REPLACE_EXISTING);
		noAutoUpgrade = new File("no_auto_upgrade");
		if (!noAutoUpgrade.createNewFile())
			noAutoUpgrade = null;

		CommandCenter.main(new String[] {"--server=127.0.0.1", "--login=SolarTech:root:" + rootPassword});
		waitFor("the client to log in", () -> CommandCenter.getCommandCenter() != null
				&& CommandCenter.getCommandCenter().solarnetAccount != null && CommandCenter.getCommandCenter().powerManagementPage != null);
		cc = CommandCenter.getCommandCenter();

		// The sign (the client's window exists already, so the fixture's headless setting is moot).
		signFixture = Class.forName("com.seltanex.display.SignControllerFixture");
		Method signStart = signFixture.getDeclaredMethod("start");
		signStart.setAccessible(true);
		signStart.invoke(null);

		// The user adds the sign as a unit: secure connection to its address, with its password.
		UnitData sign = new UnitData("Unit Jobs Sign", UnitData.CONN_TYPE_SECURE, "127.0.0.1:1",
				(String) field(signFixture, "ROOT_PASSWORD"), "made by UnitJobsTest");
		sign.assetType = 0;
		CommandCenter.createNewUnit(sign);
		waitFor("the server to connect to the sign", () -> {
			for (PowerUnit u : CommandCenter.getAssets().values())
				if ("Unit Jobs Sign".equals(u.unitData.id) && u.isServerConnectedToUnit()) {
					unit = u;
					return true;
				}
			return false;
		});
	}

	@AfterClass
	public static void cleanUp()
	{
		if (noAutoUpgrade != null)
			noAutoUpgrade.delete();
		if (trustStoreOnClassPath != null)
			trustStoreOnClassPath.delete();
	}

	private static Object field(Class<?> c, String name) throws Exception
	{
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(null);
	}

	private static void waitFor(String what, BooleanSupplier condition) throws InterruptedException
	{
		long end = System.currentTimeMillis() + WAIT_MS;
		while (System.currentTimeMillis() < end) {
			if (condition.getAsBoolean())
				return;
			Thread.sleep(250);
		}
		throw new AssertionError("timed out waiting for " + what);
	}

	private static Scheduler signScheduler()
	{
		return DisplayController.dc.displayDrivers[0].getScheduler();
	}

	private static String title(Sequence s)
	{
		return s == null ? null : s.getTitle();
	}

	/** Whether the panel stand-in's last frame has a lit pixel. */
	private static boolean panelLit()
	{
		try {
			Method pixels = signFixture.getDeclaredMethod("panelPixels");
			pixels.setAccessible(true);
			return ((String) pixels.invoke(null)).contains("#");
		} catch (Exception ex) {
			throw new AssertionError(ex);
		}
	}

	/** The management pane the client has open for the unit, once it is connected through the server. */
	private static CmsUnitManagementPane openPane() throws Exception
	{
		SwingUtilities.invokeAndWait(() -> {
			cc.powerManagementPage.setSelected((PowerUnitMessageBoard) unit, true, 0);
			cc.powerManagementPage.manageUnit();
		});
		AtomicReference<CmsUnitManagementPane> pane = new AtomicReference<>();
		waitFor("the unit's management pane to connect", () -> {
			for (Component c : cc.mainTabs.getComponents())
				if (c instanceof CmsUnitManagementPane && unit.unitData.equals(((CmsUnitManagementPane) c).getUnitData()))
					pane.set((CmsUnitManagementPane) c);
			return pane.get() != null && pane.get().isConnected();
		});
		return pane.get();
	}

	/** The page's set-message path: its dialog asks default or override, the user clicks one. */
	private static void setMessage(Sequence s, String choice) throws Exception
	{
		SwingUtilities.invokeLater(() -> cc.powerManagementPage.queueDisplayAction(s, new PowerUnit[] {unit}));
		AtomicReference<AbstractButton> button = new AtomicReference<>();
		waitFor("the default/override choice", () -> {
			for (Window w : Window.getWindows())
				if (w instanceof JDialog && w.isShowing())
					button.compareAndSet(null, button((Container) w, choice));
			return button.get() != null;
		});
		SwingUtilities.invokeAndWait(() -> button.get().doClick());
	}

	private static AbstractButton button(Container c, String text)
	{
		for (Component k : c.getComponents()) {
			if (k instanceof AbstractButton && text.equals(((AbstractButton) k).getText()))
				return (AbstractButton) k;
			if (k instanceof Container) {
				AbstractButton b = button((Container) k, text);
				if (b != null)
					return b;
			}
		}
		return null;
	}

	/** Manage a unit: its management pane opens and reads the sign's own settings through the server. */
	@Test
	public void manageUnitOpensItsPaneThroughTheServer() throws Exception
	{
		CmsUnitManagementPane pane = openPane();
		// what the sign reports about itself: its panel size and software version
		waitFor("the sign's panel size in the pane", () -> pane.boardWidth == 48 && pane.boardHeight == 27);
		waitFor("the sign's software version in the pane", () -> !pane.softwareVersion.isEmpty());
	}

	/**
	 * Set a message (as the default message), blank the panel (as an override), clear the
	 * override: the sign's scheduler and its panel follow each step.
	 */
	@Test
	public void setMessageBlankAndClearOverride() throws Exception
	{
		setMessage(new Message(new StaticString("UNIT TEST"), "unit-jobs-message", 3000), "Default Message");
		waitFor("the message as the sign's default", () -> "unit-jobs-message".equals(title(signScheduler().getDefaultSequence())));
		waitFor("the message on the panel", UnitJobsTest::panelLit);

		setMessage(new BlankSequence(), "Override Message");
		waitFor("the blank override on the sign", () -> "_blank".equals(title(signScheduler().getOverrideSequence())));
		waitFor("a dark panel", () -> !panelLit());

		SwingUtilities.invokeAndWait(() -> cc.powerManagementPage.queueAction(new ClearOverrideMessageAction(new PowerUnit[] {unit})));
		waitFor("the override to be cleared", () -> signScheduler().getOverrideSequence() == null
				|| "".equals(title(signScheduler().getOverrideSequence())));
		waitFor("the default message back on the panel", UnitJobsTest::panelLit);
	}

	/** Create a schedule: the unit pane's schedule editor sends it through the server; the sign keeps it, the editor lists it. */
	@Test
	public void createScheduleForTheUnit() throws Exception
	{
		CmsUnitManagementPane pane = openPane();
		SwingUtilities.invokeAndWait(() -> pane.manageSchedules(0, new HashSet<Schedule>(), null));
		AtomicReference<ScheduleEditor> editor = new AtomicReference<>();
		AtomicReference<JFrame> frame = new AtomicReference<>();
		waitFor("the schedule editor", () -> {
			for (Window w : Window.getWindows())
				if (w instanceof JFrame && w.isShowing() && ((JFrame) w).getTitle().startsWith("Schedules active on")) {
					AbstractButton add = button((Container) w, "Add");
					if (add != null)
						for (ActionListener l : add.getActionListeners())
							if (l instanceof ScheduleEditor) {
								editor.set((ScheduleEditor) l);
								frame.set((JFrame) w);
							}
				}
			return editor.get() != null;
		});
		// What the schedule creation dialog hands back on OK: tomorrow, for one hour.
		long start = System.currentTimeMillis() / 1000L + 86400;
		editor.get().handleRequestedSchedule(new SingletonSchedule(1, start, start + 3600, "unit-jobs-scheduled"));

		waitFor("the schedule on the sign", () -> {
			for (Schedule s : signScheduler().getSchedules())
				if ("unit-jobs-scheduled".equals(s.getScheduledSequence()))
					return true;
			return false;
		});
		// the sign tells its clients; the server passes it on to the editor, which lists it
		waitFor("the schedule in the editor's list", () -> tableShows(frame.get(), "unit-jobs-scheduled"));
	}

	/** Schedule creation dialog closed with Cancel: its preview renderer's thread ends with it. */
	@Test
	public void cancelledScheduleDialogEndsItsRenderer() throws Exception
	{
		CmsUnitManagementPane pane = openPane();
		SwingUtilities.invokeAndWait(() -> pane.getSchedule(0, null, null, s -> {}));
		AtomicReference<AbstractButton> cancel = new AtomicReference<>();
		waitFor("the schedule creation dialog", () -> {
			for (Window w : Window.getWindows())
				if (w instanceof JFrame && w.isShowing() && "Create a Schedule".equals(((JFrame) w).getTitle()))
					cancel.set(button((Container) w, "Cancel"));
			return cancel.get() != null;
		});
		SwingUtilities.invokeAndWait(() -> cancel.get().doClick());
		waitFor("the renderer's thread to end", () -> Thread.getAllStackTraces().keySet().stream()
				.noneMatch(t -> "ScheduleCreatorRenderer".equals(t.getName())));
	}

	/** Librarian manager on the sign's librarian: an attached library moved out of the Choose Libraries chooser is detached. */
	@Test
	public void libraryLeftOutOfTheChooserIsDetached() throws Exception
	{
		LibrarianManager manager = new LibrarianManager("test", null, cc);
		LocalLibrarianProtocol librarian = new LocalLibrarianProtocol(null, true);
		DisplayController.dc.librarianServer.addLocalClient(librarian);
		librarian.addListener(manager.librarianPacketHandler);
		AtomicReference<LibrarianManager.LibraryPanel> panel = new AtomicReference<>();
		waitFor("the first library's panel", () -> {
			manager.libraryPanels.values().forEach(panel::set);
			return panel.get() != null && panel.get().auxListModel != null;
		});
		librarian.attachAuxiliaryLibrary(panel.get().libraryName, "unit-jobs-aux");
		waitFor("the attached library", () -> panel.get().auxListModel.contains("unit-jobs-aux"));

		SwingUtilities.invokeLater(() -> button(panel.get(), "Choose Libraries").doClick());
		AtomicReference<JDialog> chooser = new AtomicReference<>();
		waitFor("the library chooser", () -> {
			for (Window w : Window.getWindows())
				if (w instanceof JDialog && w.isShowing() && "Choose".equals(((JDialog) w).getTitle()))
					chooser.set((JDialog) w);
			return chooser.get() != null;
		});
		SwingUtilities.invokeAndWait(() -> {
			// the chosen list is the chooser's second list
			java.util.List<JList<?>> lists = new java.util.ArrayList<>();
			for (Component k : ((JPanel) ((Container) chooser.get().getContentPane().getComponent(0)).getComponent(0)).getComponents())
				lists.add((JList<?>) ((javax.swing.JScrollPane) k).getViewport().getView());
			lists.get(1).setSelectedValue("unit-jobs-aux", false);
			button(chooser.get(), "\u2190").doClick();
			button(chooser.get(), "OK").doClick();
		});
		waitFor("the library to be detached", () -> !panel.get().auxListModel.contains("unit-jobs-aux"));
	}

	/** Font Set (CMS Unit menu): the chosen set's font list, shipped with the client, becomes the sign's font list. */
	@Test
	public void fontSetChosenInTheClient() throws Exception
	{
		CmsUnitManagementPane pane = openPane();
		File list = new File("/usr/share/fonts/fontList.txt");
		byte[] before = list.exists() ? Files.readAllBytes(list.toPath()) : null;
		try {
			Files.write(list.toPath(), "none\n".getBytes("US-ASCII"));
			SwingUtilities.invokeLater(() -> pane.sendFontList("mtq"));
			waitFor("the set's list as the sign's font list", () -> text(list).startsWith("7pxRoadSafety-normal"));
			waitFor("the reboot advice", () -> pressInDialog("The font set has been set", "OK"));
		} finally {
			if (before != null)
				Files.write(list.toPath(), before);
			else
				list.delete();
		}
	}

	/** View Network Configuration (CMS Unit menu): the unit's network file shows at once, with the address DHCP gave it. */
	@Test
	public void viewNetworkConfigurationWithTheDhcpAddress() throws Exception
	{
		CmsUnitManagementPane pane = openPane();
		File conf = new File("/etc/network.conf");
		byte[] before = conf.exists() ? Files.readAllBytes(conf.toPath()) : null;
		try {
			Files.write(conf.toPath(), "IPV4_MODE=dhcp\n".getBytes("US-ASCII"));
			long asked = System.currentTimeMillis();
			SwingUtilities.invokeAndWait(() -> {
				cc.mainTabs.setSelectedComponent(pane);
				menuItem(CommandCenter.frame.getJMenuBar(), "View Network Configuration").doClick();
			});
			AtomicReference<JFrame> shown = new AtomicReference<>();
			waitFor("the network configuration", () -> {
				for (Window w : Window.getWindows())
					if (w instanceof JFrame && w.isShowing() && "Network Configuration".equals(((JFrame) w).getTitle()))
						shown.set((JFrame) w);
				return shown.get() != null;
			});
			assertTrue(System.currentTimeMillis() - asked < 15000);
			String shownText = ((javax.swing.JTextArea) ((javax.swing.JScrollPane) shown.get().getContentPane().getComponent(0)).getViewport().getView()).getText();
			SwingUtilities.invokeAndWait(() -> shown.get().dispose());
			assertTrue(shownText, shownText.startsWith("IPV4_MODE=dhcp") && shownText.contains("DHCP_IPV4_ADDRESS="));
		} finally {
			if (before != null)
				Files.write(conf.toPath(), before);
			else
				conf.delete();
		}
	}

	/** Sign Panel Management (CMS Unit menu): the dialog shows the modules the sign drives, 8 in each of 3 rows. */
	@Test
	public void signPanelManagementShowsTheSignsModules() throws Exception
	{
		CmsUnitManagementPane pane = openPane();
		AtomicReference<ManualSignConfigurationDialog> d = new AtomicReference<>();
		SwingUtilities.invokeLater(() -> {
			d.set(new ManualSignConfigurationDialog(CommandCenter.frame));
			d.get().show(pane);
		});
		waitFor("the dialog", () -> d.get() != null && d.get().dialog.isShowing());
		Object[] shown = new Object[2];
		SwingUtilities.invokeAndWait(() -> {
			shown[0] = d.get().rows.getValue();
			shown[1] = d.get().columns.getValue();
			d.get().dialog.dispose();
		});
		assertEquals(3, shown[0]);
		assertEquals(8, shown[1]);
	}

	private static String text(File f)
	{
		try {
			return new String(Files.readAllBytes(f.toPath()), "US-ASCII");
		} catch (java.io.IOException ex) {
			return "";
		}
	}

	/** Presses a button of a showing dialog whose message starts with the text; false while there is none. */
	private static boolean pressInDialog(String message, String buttonText)
	{
		for (Window w : Window.getWindows())
			if (w instanceof JDialog && w.isShowing() && shows((Container) w, message)) {
				AbstractButton b = button((Container) w, buttonText);
				SwingUtilities.invokeLater(b::doClick);
				return true;
			}
		return false;
	}

	private static boolean shows(Container c, String textStart)
	{
		for (Component k : c.getComponents()) {
			if (k instanceof javax.swing.text.JTextComponent && ((javax.swing.text.JTextComponent) k).getText().startsWith(textStart))
				return true;
			if (k instanceof javax.swing.JLabel && String.valueOf(((javax.swing.JLabel) k).getText()).startsWith(textStart))
				return true;
			if (k instanceof Container && shows((Container) k, textStart))
				return true;
		}
		return false;
	}

	private static javax.swing.JMenuItem menuItem(javax.swing.MenuElement e, String text)
	{
		for (javax.swing.MenuElement k : e.getSubElements()) {
			if (k instanceof javax.swing.JMenuItem && text.equals(((javax.swing.JMenuItem) k).getText()))
				return (javax.swing.JMenuItem) k;
			javax.swing.JMenuItem found = menuItem(k, text);
			if (found != null)
				return found;
		}
		return null;
	}

	/** Compose on the unit tab: the composer's fonts are the sign's own, fetched through the server. */
	@Test
	public void unitTabComposerGetsTheSignsFonts() throws Exception
	{
		CmsUnitManagementPane pane = openPane();
		DisplayFont font = null;
		for (DisplayFont f : pane.getFontManager().getFonts())
			if ("7pxRoadSafety-normal".equals(f.name))
				font = f;
		assertNotNull("the sign's font in the unit tab's font manager", font);
		assertNotNull(font.get('A'));
	}

	/**
	 * Instant Message from the CMS Units and Map pages (and the library's composer) lay text out
	 * with the organization library's fonts: on a new server those are the current font set of
	 * the organization's sign, which the server files in its font archive.
	 */
	@Test
	public void libraryFontsComeFromTheOrganizationsSign() throws Exception
	{
		File localFonts = new File("local_fonts");
		boolean hadLocalFonts = localFonts.exists();
		try {
			CommandCenter.displayFontManager = null;
			MsgLibraryDescription query = new MsgLibraryDescription();
			query.query = true;
			cc.solarnetControlProtocol.sendMessage(query);
			waitFor("the library's fonts in the client", () -> CommandCenter.displayFontManager != null
					&& CommandCenter.displayFontManager.getFont("7pxRoadSafety-normal") != null);
		} finally {
			if (!hadLocalFonts && localFonts.isDirectory()) {
				for (File f : localFonts.listFiles())
					f.delete();
				localFonts.delete();
			}
		}
	}

	/** Whether a table in the window has a row whose first cell shows the text. */
	private static boolean tableShows(Container c, String text)
	{
		for (Component k : c.getComponents()) {
			if (k instanceof JTable) {
				TableModel m = ((JTable) k).getModel();
				for (int r = 0; r < m.getRowCount(); r++)
					if (text.equals(String.valueOf(m.getValueAt(r, 0))))
						return true;
			} else if (k instanceof Container && tableShows((Container) k, text)) {
				return true;
			}
		}
		return false;
	}

	/** The unit's row in the CMS Units list: the server's status of the unit and the sign's uptime. */
	@Test
	public void unitListShowsTheStatusAndUptime() throws Exception
	{
		PowerUnitMessageBoard board = (PowerUnitMessageBoard) unit;
		board.makeInitialRequests();
		// the status the server worked out for the connected unit ("Normal", "No GPS Fix"...)
		waitFor("the server's status of the unit", () -> !board.statusText.isEmpty() && !board.statusText.contains("Not Connected"));
		waitFor("the sign's uptime", () -> board.unitUptime > 0);
	}

	/** Set Date/Time: the dialog opens with its time zones and shows the sign's time, asked through the server. */
	@Test
	public void dateTimeDialogShowsTheSignsTime() throws Exception
	{
		CmsUnitManagementPane pane = openPane();
		AtomicReference<DateTimeDialog> dialog = new AtomicReference<>();
		SwingUtilities.invokeAndWait(() -> dialog.set(new DateTimeDialog(CommandCenter.frame, pane)));
		Field built = DateTimeDialog.class.getDeclaredField("dialog");
		built.setAccessible(true);
		Field hour = DateTimeDialog.class.getDeclaredField("hourModel");
		hour.setAccessible(true);
		try {
			assertTrue("the dialog was not built", built.get(dialog.get()) != null);
			// the hour shown is 1..12 once the sign's time arrived (0 before)
			waitFor("the sign's time in the dialog", () -> {
				try {
					return ((SpinnerNumberModel) hour.get(dialog.get())).getNumber().intValue() > 0;
				} catch (IllegalAccessException ex) {
					throw new AssertionError(ex);
				}
			});
		} finally {
			pane.removeTimeListener(dialog.get());
			if (built.get(dialog.get()) != null)
				SwingUtilities.invokeAndWait(() -> {
					try {
						((JDialog) built.get(dialog.get())).dispose();
					} catch (IllegalAccessException ex) {
						throw new AssertionError(ex);
					}
				});
		}
	}

	/**
	 * Diagnostics: the request for the sign's sensor log reaches the sign through the server and
	 * its report comes back (a new sign's log may still be empty: the sign samples every quarter hour).
	 */
	@Test
	public void diagnosticsFetchTheSignsSensorLog() throws Exception
	{
		AtomicReference<InfoSensorLogPacket> report = new AtomicReference<>();
		MessageBoardManager m = new MessageBoardManager(unit.communicator, false) {
			@Override
			public void sensorLogs(InfoSensorLogPacket r) {
				report.set(r);
			}
		};
		unit.communicator.addListener(m);
		try {
			unit.communicator.requestSensorLogs(System.currentTimeMillis() - (30L*24L*60L*60L*1000L));
			waitFor("the sign's sensor log report", () -> report.get() != null);
		} finally {
			unit.communicator.removeListener(m);
		}
	}
	/** Sensor logs > Export: each row carries its sample's time, the last row the newest sample's, not the time the logs came in. */
	@Test
	public void sensorLogExportDatesTheRowsByTheirSamples() throws Exception
	{
		long newest = (System.currentTimeMillis() / 900_000L - 8) * 900_000L; // two hours ago, on a quarter hour
		com.seltanex.controlconsole.SensorLogDataPoint[] data = new com.seltanex.controlconsole.SensorLogDataPoint[3];
		for (int i = 0; i < data.length; i++) {
			data[i] = new com.seltanex.controlconsole.SensorLogDataPoint();
			data[i].date = newest - (data.length - 1 - i) * 900_000L;
			data[i].batteryMilliVolts = 12600;
		}
		AtomicReference<SensorLogDialog> d = new AtomicReference<>();
		SwingUtilities.invokeAndWait(() -> {
			d.set(new SensorLogDialog());
			d.get().show(unit, data);
		});
		File csv = File.createTempFile("sensor-log", ".csv");
		try {
			Method export = SensorLogDialog.class.getDeclaredMethod("exportToCsv", File.class);
			export.setAccessible(true);
			export.invoke(d.get(), csv);
			waitFor("the export notice", () -> pressInDialog("Exported the energy data.", "OK"));
			java.util.List<String> rows = Files.readAllLines(csv.toPath());
			String last = rows.get(rows.size() - 1);
			assertTrue(last, last.startsWith(new java.text.SimpleDateFormat("yyyy-MM-dd,HH:mm,").format(new java.util.Date(newest))));
		} finally {
			csv.delete();
			SwingUtilities.invokeAndWait(() -> d.get().dialog.dispose());
		}
	}

	/**
	 * The server reports the unit lost, then connected again: the list's message column, which
	 * showed "(Never connected to unit)" meanwhile, shows what the sign displays once more.
	 */
	@Test
	public void unitListShowsTheMessageAgainAfterTheUnitReconnects() throws Exception
	{
		Field list = PowerUnitMessageBoard.class.getDeclaredField("listComponent");
		list.setAccessible(true);
		Field label = list.getType().getDeclaredField("messageLabel");
		label.setAccessible(true);
		javax.swing.JLabel message = (javax.swing.JLabel) label.get(list.get(unit));
		MsgUnitConnected lost = new MsgUnitConnected();
		lost.query = false;
		lost.lastConnectionAttemptTime = System.currentTimeMillis();
		unit.manager.connectionStatus(lost);
		waitFor("the unit shown as never connected", () -> "(Never connected to unit)".equals(message.getText()));
		MsgUnitConnected back = new MsgUnitConnected();
		back.query = false;
		back.connected = true;
		unit.manager.connectionStatus(back);
		waitFor("the sign's message in the list", () -> !message.getText().startsWith("("));
	}

	/** A message the sign refuses to save (an NTCIP title outside its NTCIP library): the error shows and the tab is no longer busy. */
	@Test
	public void refusedSaveLeavesTheTabIdle() throws Exception
	{
		CmsUnitManagementPane pane = openPane();
		SwingUtilities.invokeLater(() -> button(pane, "New").doClick());
		AtomicReference<JFrame> composer = new AtomicReference<>();
		waitFor("the message composer", () -> {
			for (Window w : Window.getWindows())
				if (w instanceof JFrame && w.isShowing() && "Create/Edit a Message".equals(((JFrame) w).getTitle()))
					composer.set((JFrame) w);
			return composer.get() != null;
		});
		SwingUtilities.invokeLater(() -> finished(composer.get()).doClick());
		AtomicReference<JDialog> title = new AtomicReference<>();
		waitFor("the title prompt", () -> {
			for (Window w : Window.getWindows())
				if (w instanceof JDialog && w.isShowing() && shows((Container) w, "Enter the title"))
					title.set((JDialog) w);
			return title.get() != null;
		});
		SwingUtilities.invokeAndWait(() -> {
			javax.swing.JOptionPane p = (javax.swing.JOptionPane) title.get().getContentPane().getComponent(0);
			p.setInputValue("NTCIP-refused");
			p.setValue(javax.swing.JOptionPane.OK_OPTION);
		});
		waitFor("the sign's refusal", () -> pressInDialog("Error accessing the unit's library", "OK"));
		Field max = CmsUnitManagementPane.class.getDeclaredField("progressMax");
		max.setAccessible(true);
		waitFor("the tab to be idle", () -> {
			try {
				return max.getInt(pane) == -1;
			} catch (IllegalAccessException ex) {
				throw new AssertionError(ex);
			}
		});
	}

	/** Copy from Unit (organization library) lists the messages of the sign's library, asked through the server. */
	@Test
	public void copyFromUnitListsTheSignsMessages() throws Exception
	{
		unit.communicator.putMessage("", new Message(new StaticString("COPY"), "unit-jobs-copied", 3000));
		String[] list = ((PowerUnitMessageBoard) unit).getLibraryList("");
		assertTrue(list != null && java.util.Arrays.asList(list).contains("unit-jobs-copied"));
	}

	/** The composer's Finished button (green, its tool tip "Finished"). */
	private static AbstractButton finished(Container c)
	{
		for (Component k : c.getComponents()) {
			if (k instanceof AbstractButton && "Finished".equals(((AbstractButton) k).getToolTipText()))
				return (AbstractButton) k;
			if (k instanceof Container) {
				AbstractButton b = finished((Container) k);
				if (b != null)
					return b;
			}
		}
		return null;
	}

	/** The unit pane's schedule calendar: a leap February has 29 days whatever month another calendar showed before. */
	@Test
	public void scheduleCalendarShowsFebruary29OfALeapYear() throws Exception
	{
		// a calendar of this computer's month in a common year, as the pane makes first
		new MonthCalendar(null, new java.util.GregorianCalendar(2027, 5, 15).getTimeInMillis(), null, null, null);
		MonthCalendar february = new MonthCalendar(null, 2028, 1, null, null, null);
		assertEquals("days of February 2028", 29, february.getDayCount());
		assertEquals("last second of February 2028",
				new java.util.GregorianCalendar(2028, 1, 29, 23, 59, 59).getTimeInMillis() / 1000, february.getLastDate());
	}

	/**
	 * Photocell Override (CMS Unit menu) for a unit whose settings lack the intensity override
	 * entry: the dialog opens with the override off, so OK clears the override and sends no
	 * manual intensity.
	 */
	@Test
	public void photocellOverrideOkWithoutTheEntrySendsNoOverride() throws Exception
	{
		CmsUnitManagementPane pane = openPane();
		waitFor("the sign's intensity override in the pane", () -> {
			AtomicReference<Boolean> has = new AtomicReference<>(false);
			try {
				SwingUtilities.invokeAndWait(() -> has.set(pane.configurationVariables.containsKey("Display Intensity Override")));
			} catch (Exception ex) {
				throw new AssertionError(ex);
			}
			return has.get();
		});
		SwingUtilities.invokeAndWait(() -> pane.configurationVariables.remove("Display Intensity Override"));
		// a marker value, so the sign shows when the dialog's setting has arrived
		DisplayController.dc.photoCells.displayIntensityOverride = 7;
		try {
			SwingUtilities.invokeLater(pane::launchPhotocellOverrideDialog);
			waitFor("the photocell override dialog", () -> pressInDialog("WARNING:", "Ok"));
			waitFor("the dialog's setting on the sign", () -> DisplayController.dc.photoCells.displayIntensityOverride != 7);
			assertEquals("manual intensity override sent", -1, DisplayController.dc.photoCells.displayIntensityOverride);
		} finally {
			DisplayController.dc.photoCells.displayIntensityOverride = -1;
		}
	}

	/** Closing the schedule import's choice neither clears the sign's schedules nor imports. */
	@Test
	public void closedImportChoiceChoosesNeither() throws Exception
	{
		CmsUnitManagementPane pane = openPane();
		AtomicReference<String> chosen = new AtomicReference<>("none");
		AtomicReference<Boolean> returned = new AtomicReference<>(false);
		SwingUtilities.invokeLater(() -> {
			pane.presentChoice("Import conflicts?", "Import non-conflicting Schedules", "Clear Schedules then Import",
					new com.seltanex.util.ChoiceRequester() {
						public void chosenOK() { chosen.set("import"); }
						public void chosenCancel() { chosen.set("clear and import"); }
					});
			returned.set(true);
		});
		waitFor("the import choice", () -> {
			for (Window w : Window.getWindows())
				if (w instanceof JDialog && w.isShowing() && shows((Container) w, "Import conflicts?")) {
					SwingUtilities.invokeLater(() -> w.dispatchEvent(new java.awt.event.WindowEvent(w, java.awt.event.WindowEvent.WINDOW_CLOSING)));
					return true;
				}
			return false;
		});
		waitFor("the closed choice", returned::get);
		assertEquals("none", chosen.get());
	}

	/** Two users of one data source on the pane: when one unsubscribes, the other stays subscribed. */
	@Test
	public void dataSourceStaysSubscribedForItsOtherUser() throws Exception
	{
		CmsUnitManagementPane pane = openPane();
		pane.subscribeToDataSource(new String[] {"TempF"}, new String[] {""});
		pane.subscribeToDataSource(new String[] {"TempF"}, new String[] {""});
		pane.unsubscribeToDataSource("TempF", "");
		Field users = CmsUnitManagementPane.class.getDeclaredField("dataSourceSubscriptions");
		users.setAccessible(true);
		assertEquals(1, ((java.util.Map<?, ?>) users.get(pane)).get("TempF::::"));
	}
}
