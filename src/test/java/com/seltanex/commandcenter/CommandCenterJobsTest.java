package com.seltanex.commandcenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeTrue;

import com.seltanex.formats.Message;
import com.seltanex.formats.StaticString;
import com.seltanex.net.ConnectionManagerConnection;
import com.seltanex.net.DirectConnectionManager;
import com.seltanex.net.MessageBoardCommunicator;
import com.seltanex.protocols.carrier.CarrierProtocol;
import com.seltanex.protocols.librarian.LibrarianLibraryItemInsertionPacket;
import com.seltanex.protocols.librarian.LibrarianNoSuchSequencePacket;
import com.seltanex.protocols.librarian.LibrarianPacketHandler;
import com.seltanex.protocols.solarnetcontrol.MsgGetUnitList;
import com.seltanex.solarnet.messages.MsgLoginResponse;
import com.seltanex.protocols.solarnetcontrol.MsgOrganizationList;
import com.seltanex.protocols.solarnetcontrol.MsgUserAccount;
import com.seltanex.protocols.unitmultiplexer.StatelessUnitMultiplexerProtocol;
import com.seltanex.stubs.NtcipAgent;

import com.mongodb.MongoClient;
import com.mongodb.MongoClientOptions;
import com.mongodb.MongoCredential;
import com.mongodb.ServerAddress;

import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GraphicsEnvironment;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.AWTEventListener;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import org.bson.Document;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.ListModel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.table.TableModel;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Jobs of the desktop client, run the way the README starts it: the SolarNet server on the
 * MongoDB stand-in (started by the server tests' fixture), and the Command Center in this JVM
 * with "--server=127.0.0.1 --login=SolarTech:root:&lt;password&gt;", a no_auto_upgrade file in the
 * working directory and the server's certificate in solarnet_public_keys.jks. The client is a
 * real window, so the tests need a display (run them under xvfb-run); without one they are
 * skipped.
 */
public class CommandCenterJobsTest
{
	private static final long WAIT_MS = 60_000;

	private static File noAutoUpgrade;
	private static File trustStoreOnClassPath;
	private static File localFonts;
	private static String rootPassword;
	private static Class<?> serverFixture;
	private static CommandCenter cc;

	@BeforeClass
	public static void startServerAndClient() throws Exception
	{
		assumeTrue("the client needs a display (run under xvfb-run)",
				!GraphicsEnvironment.isHeadless() && System.getenv("DISPLAY") != null);

		// One server per test JVM: the server tests' fixture (package-private, so by reflection).
		Class<?> fixture = serverFixture = Class.forName("com.seltanex.solarnet.ServerFixture");
		Method start = fixture.getDeclaredMethod("start");
		start.setAccessible(true);
		start.invoke(null);
		Field workDir = fixture.getDeclaredField("workDir");
		workDir.setAccessible(true);
		Field password = fixture.getDeclaredField("ROOT_PASSWORD");
		password.setAccessible(true);
		rootPassword = (String) password.get(null);

		// The client reads its trust store from the class path first.
		File classes = new File(CommandCenterJobsTest.class.getProtectionDomain().getCodeSource().getLocation().toURI());
		trustStoreOnClassPath = new File(classes, "solarnet_public_keys.jks");
		Files.copy(new File((File) workDir.get(null), "solarnet_public_keys.jks").toPath(), trustStoreOnClassPath.toPath(),
				StandardCopyOption.REPLACE_EXISTING);
		noAutoUpgrade = new File("no_auto_upgrade");
		if (!noAutoUpgrade.createNewFile())
			noAutoUpgrade = null; // was there before: leave it
		// As the README starts it: local_fonts/ holds the shipped fonts (the library previews lay text out with them).
		localFonts = new File("local_fonts");
		if (localFonts.mkdir()) {
			for (File f : new File("src/main/resources/fonts").listFiles())
				Files.copy(f.toPath(), new File(localFonts, f.getName()).toPath());
		} else {
			localFonts = null; // was there before: leave it
		}

		CommandCenter.main(new String[] {"--server=127.0.0.1", "--login=SolarTech:root:" + rootPassword});
		waitFor("the client to log in and load its pages", () -> {
			CommandCenter c = CommandCenter.getCommandCenter();
			return c != null && c.solarnetAccount != null && c.accountsPage != null && c.accountsPage.getUserList() != null
					&& c.organizationsPage != null && c.organizationsPage.getOrganizationList() != null;
		});
		cc = CommandCenter.getCommandCenter();
	}

	@AfterClass
	public static void cleanUp()
	{
		if (noAutoUpgrade != null)
			noAutoUpgrade.delete();
		if (trustStoreOnClassPath != null)
			trustStoreOnClassPath.delete();
		if (localFonts != null) {
			for (File f : localFonts.listFiles())
				f.delete();
			localFonts.delete();
		}
	}

	private static void waitFor(String what, BooleanSupplier condition) throws InterruptedException
	{
		long end = System.currentTimeMillis() + WAIT_MS;
		while (System.currentTimeMillis() < end) {
			if (condition.getAsBoolean())
				return;
			Thread.sleep(200);
		}
		throw new AssertionError("timed out waiting for " + what);
	}

	/** Whether a list in the component (as the user sees it) has an entry showing the text. */
	private static boolean listShows(Container c, String text)
	{
		AtomicBoolean found = new AtomicBoolean();
		try {
			SwingUtilities.invokeAndWait(() -> found.set(listContains(c, text)));
		} catch (Exception ex) {
			throw new AssertionError(ex);
		}
		return found.get();
	}

	private static boolean listContains(Container c, String text)
	{
		for (Component k : c.getComponents()) {
			if (k instanceof JList) {
				ListModel<?> m = ((JList<?>) k).getModel();
				for (int i = 0; i < m.getSize(); i++)
					if (m.getElementAt(i) != null && text.equals(m.getElementAt(i).toString()))
						return true;
			} else if (k instanceof Container && listContains((Container) k, text)) {
				return true;
			}
		}
		return false;
	}

	/** Whether a table of the page (as the user sees it) has a cell showing the text. */
	private static boolean pageTableShows(Container page, String text)
	{
		AtomicBoolean found = new AtomicBoolean();
		try {
			SwingUtilities.invokeAndWait(() -> found.set(tableShows(page, text)));
		} catch (Exception ex) {
			throw new AssertionError(ex);
		}
		return found.get();
	}

	private static boolean tableShows(Container c, String text)
	{
		for (Component k : c.getComponents()) {
			if (k instanceof JTable) {
				TableModel m = ((JTable) k).getModel();
				for (int r = 0; r < m.getRowCount(); r++)
					for (int col = 0; col < m.getColumnCount(); col++)
						if (m.getValueAt(r, col) != null && text.equals(m.getValueAt(r, col).toString()))
							return true;
			} else if (k instanceof Container && tableShows((Container) k, text)) {
				return true;
			}
		}
		return false;
	}

	/** Chooses a menu item of the main window by its text, as the user does. */
	private static void clickMenuItem(String text) throws Exception
	{
		AtomicBoolean clicked = new AtomicBoolean();
		SwingUtilities.invokeAndWait(() -> {
			for (int i = 0; i < CommandCenter.frame.getJMenuBar().getMenuCount() && !clicked.get(); i++)
				clicked.set(click(CommandCenter.frame.getJMenuBar().getMenu(i), text));
		});
		assertTrue("menu item " + text, clicked.get());
	}

	private static boolean click(JMenu menu, String text)
	{
		if (menu == null)
			return false;
		for (int i = 0; i < menu.getItemCount(); i++) {
			JMenuItem item = menu.getItem(i);
			if (item instanceof JMenu && click((JMenu) item, text))
				return true;
			if (item != null && !(item instanceof JMenu) && text.equals(item.getText())) {
				item.doClick();
				return true;
			}
		}
		return false;
	}

	/** Waits for a visible dialog that the test accepts and returns it. */
	private static JDialog waitForDialog(String what, java.util.function.Predicate<JDialog> wanted) throws InterruptedException
	{
		AtomicReference<JDialog> found = new AtomicReference<>();
		waitFor(what, () -> {
			for (Window w : Window.getWindows())
				if (w instanceof JDialog && w.isShowing() && wanted.test((JDialog) w)) {
					found.set((JDialog) w);
					return true;
				}
			return false;
		});
		return found.get();
	}

	/** The JOptionPane a message or confirm dialog shows, or null. */
	private static JOptionPane optionPane(Container c)
	{
		for (Component k : c.getComponents()) {
			if (k instanceof JOptionPane)
				return (JOptionPane) k;
			if (k instanceof Container) {
				JOptionPane p = optionPane((Container) k);
				if (p != null)
					return p;
			}
		}
		return null;
	}

	private static String message(JDialog d)
	{
		JOptionPane p = optionPane(d);
		return p == null ? "" : String.valueOf(p.getMessage());
	}

	/** Closes a dialog as the OK button would. */
	private static void ok(JDialog d) throws Exception
	{
		SwingUtilities.invokeAndWait(() -> {
			JOptionPane p = optionPane(d);
			if (p != null)
				p.setValue(JOptionPane.OK_OPTION);
			else
				d.dispose();
		});
	}

	/** A CMS Units page choice (as "delete the selected schedules?") closed with the window's close button is a cancel. */
	@Test
	public void closedChoiceOnTheUnitsPageCancels() throws Exception
	{
		AtomicReference<String> chosen = new AtomicReference<>();
		SwingUtilities.invokeLater(() -> cc.powerManagementPage.presentChoice("Delete the selected schedules?", "Delete", "Cancel",
				new com.seltanex.util.ChoiceRequester() {
					public void chosenOK() { chosen.set("OK"); }
					public void chosenCancel() { chosen.set("Cancel"); }
				}));
		JDialog d = waitForDialog("the choice", w -> "Delete the selected schedules?".equals(message(w)));
		SwingUtilities.invokeAndWait(() -> d.dispatchEvent(new java.awt.event.WindowEvent(d, java.awt.event.WindowEvent.WINDOW_CLOSING)));
		waitFor("the page's answer", () -> chosen.get() != null);
		assertEquals("Cancel", chosen.get());
	}

	/** Log in: the client is logged in as root; the same login with a wrong password is refused. */
	@Test
	public void logInAndWrongPasswordRefused() throws Exception
	{
		assertEquals("root", cc.solarnetAccount.username);
		assertNotNull(CommandCenter.currentSolarNetOrganizationID);

		// The client's login step (CommandCenter.connectToSolarNet) with a wrong password.
		DirectConnectionManager cm = new DirectConnectionManager("127.0.0.1", 5, null, false);
		cm.connect(null);
		ConnectionManagerConnection c = cm.getConnection(2006);
		MsgLoginResponse refused = new CarrierProtocol().authenticate("SolarTech", "root", "not-the-password", CommandCenter.VERSION,
				false, c.getInputStream(), c.getOutputStream());
		assertNotNull(refused);
		assertFalse(refused.success);
	}

	/** The accounts page's save creates a user on the server; the page then lists it. */
	@Test
	public void accountsPageCreatesUser() throws Exception
	{
		MsgUserAccount acct = new MsgUserAccount();
		acct.username = "client-test-user";
		acct.password = "client-test-password";
		acct.fullName = "Client Test";
		acct.email = "client.test@localhost";
		acct.enabled = true;
		acct.canCreateMessages = true;
		cc.updateUsers(new java.util.HashSet<>(Collections.singleton(acct)));

		waitFor("the new user in the accounts page", () -> pageTableShows(cc.accountsPage, "client-test-user"));
	}

	/** Accounts page, enabled-only view: two selected rows and Delete Account mark exactly those two accounts deleted. */
	@Test
	public void deleteAccountDeletesTheSelectedAccounts() throws Exception
	{
		java.util.HashSet<MsgUserAccount> accounts = new java.util.HashSet<>();
		for (String name : new String[] {"delete-test-a", "delete-test-b", "delete-test-c"}) {
			MsgUserAccount acct = new MsgUserAccount();
			acct.username = name;
			acct.password = "delete-test-password";
			acct.fullName = name;
			acct.email = name + "@localhost";
			acct.enabled = true;
			acct.canCreateMessages = true;
			accounts.add(acct);
		}
		cc.updateUsers(accounts);
		waitFor("the new users in the accounts page", () -> pageTableShows(cc.accountsPage, "delete-test-a")
				&& pageTableShows(cc.accountsPage, "delete-test-b") && pageTableShows(cc.accountsPage, "delete-test-c"));

		SwingUtilities.invokeAndWait(() -> {
			JTable table = first(cc.accountsPage, JTable.class, t -> true);
			for (int r = 0; r < table.getRowCount(); r++)
				if ("delete-test-a".equals(table.getValueAt(r, 0)) || "delete-test-b".equals(table.getValueAt(r, 0)))
					table.addRowSelectionInterval(r, r);
			first(cc.accountsPage, AbstractButton.class, b -> "Delete Account".equals(b.getText())).doClick();
		});
		ok(waitForDialog("the delete notice", d -> "Alert".equals(d.getTitle()) && optionPane(d) != null));
		Set<String> deleted = new HashSet<>();
		for (MsgUserAccount acct : cc.accountsPage.getUserList().users)
			if (acct.deleted)
				deleted.add(acct.username);
		// Cancel Changes: nothing of this reaches the server.
		SwingUtilities.invokeAndWait(() -> first(cc.accountsPage, AbstractButton.class, b -> "Cancel Changes".equals(b.getText())).doClick());
		assertEquals(new HashSet<>(java.util.Arrays.asList("delete-test-a", "delete-test-b")), deleted);
	}

	/** The organizations page's save creates an organization; the page then lists it. */
	@Test
	public void organizationsPageCreatesOrganization() throws Exception
	{
		MsgOrganizationList.Organization org = new MsgOrganizationList.Organization();
		org.name = "Client Test Organization";
		org.enabled = true;
		cc.updateOrganizations(new java.util.HashSet<>(Collections.singleton(org)));

		waitFor("the new organization in the organizations page",
				() -> pageTableShows(cc.organizationsPage, "Client Test Organization"));
	}

	/** Organizations page: Create New, then a search typed before the new row has a name still filters the table. */
	@Test
	public void organizationsSearchWithAnUnnamedNewOrganization() throws Exception
	{
		waitFor("the organizations", () -> cc.organizationsPage.getOrganizationList().length > 0);
		String name = cc.organizationsPage.getOrganizationList()[0].name;
		try {
			SwingUtilities.invokeAndWait(() -> {
				first(cc.organizationsPage, AbstractButton.class, b -> "Create New".equals(b.getText())).doClick();
				first(cc.organizationsPage, JTextField.class, f -> f.getToolTipText() != null && f.getToolTipText().startsWith("A quick filter"))
						.setText(name);
			});
			assertTrue(pageTableShows(cc.organizationsPage, name));
		} finally {
			SwingUtilities.invokeAndWait(() -> cc.organizationsPage.clearFilter());
			cc.requestSolarnetOrganizations(); // as Cancel Changes: the unsaved row goes
			waitFor("the unsaved row gone", () -> java.util.Arrays.stream(cc.organizationsPage.getOrganizationList()).allMatch(o -> o.name != null));
		}
	}

	/** Organizations page: an edit taken back with Cancel Changes is not sent by a later Save Changes. */
	@Test
	public void organizationsCancelledEditIsNotSaved() throws Exception
	{
		waitFor("the organizations", () -> cc.organizationsPage.getOrganizationList().length > 0);
		TableModel m = first(cc.organizationsPage, JTable.class, t -> true).getModel();
		SwingUtilities.invokeAndWait(() -> {
			m.setValueAt("client-test-cancelled", 0, 6); // the Comment column
			first(cc.organizationsPage, AbstractButton.class, b -> "Cancel Changes".equals(b.getText())).doClick();
		});
		waitFor("the list again", () -> !pageTableShows(cc.organizationsPage, "client-test-cancelled"));
		// Each save's list replies come in order: the second save's shows all of the first's.
		for (String name : new String[] {"Client Test Saved Organization", "Client Test Later Organization"}) {
			SwingUtilities.invokeAndWait(() -> {
				first(cc.organizationsPage, AbstractButton.class, b -> "Create New".equals(b.getText())).doClick();
				m.setValueAt(name, 0, 0);
				first(cc.organizationsPage, AbstractButton.class, b -> "Save Changes".equals(b.getText())).doClick();
			});
			waitFor("the saved organization", () -> pageTableShows(cc.organizationsPage, name));
		}
		assertFalse(pageTableShows(cc.organizationsPage, "client-test-cancelled"));
	}

	/** A unit made in the client comes back in the unit list: the map page and the CMS Units tab show it. */
	@Test
	public void tabsAndMapListTheOrganizationsUnits() throws Exception
	{
		UnitData sign = new UnitData("client-test-sign", UnitData.CONN_TYPE_SOLARNET, "", "", "made by CommandCenterJobsTest");
		sign.assetType = 0;
		CommandCenter.createNewUnit(sign);
		CommandCenter.sendControlMessage(new MsgGetUnitList());

		waitFor("the new sign among the client's units", () -> {
			for (PowerUnit u : CommandCenter.getAssets().values())
				if ("client-test-sign".equals(u.unitData.id))
					return true;
			return false;
		});
		PowerUnit unit = null;
		for (PowerUnit u : CommandCenter.getAssets().values())
			if ("client-test-sign".equals(u.unitData.id))
				unit = u;
		assertTrue(unit instanceof PowerUnitMessageBoard);
		final PowerUnit shown = unit;
		waitFor("the sign on the map page", () -> cc.mapPage.getAssets().contains(shown));
		waitFor("the sign in the CMS Units tab", () -> {
			AtomicBoolean listed = new AtomicBoolean();
			try {
				SwingUtilities.invokeAndWait(() -> listed.set(cc.powerManagementPage.entries.contains(shown)));
			} catch (Exception ex) {
				throw new AssertionError(ex);
			}
			return listed.get();
		});
	}

	/**
	 * Reports: the Organization menu's bad battery report comes back from the server (here
	 * empty: the new units have no battery history); the software version report offers the
	 * released TRAFIX versions the server knows (one is stored in its database first) and, after
	 * OK, comes back for the chosen version.
	 */
	@Test
	public void badBatteryAndSoftwareVersionReports() throws Exception
	{
		clickMenuItem("Bad Battery Report");
		JDialog battery = waitForDialog("the bad battery report", d -> d instanceof BadBatteryReportDialog
				|| message(d).contains("Bad Battery Report"));
		ok(battery);

		storeReleasedVersion("TRAFIX-3.2.12");
		clickMenuItem("Software Version Report");
		JDialog choose = waitForDialog("the software version choice", d -> SoftwareVersionReportDialog.REPORT_TITLE.equals(d.getTitle())
				&& optionPane(d) != null);
		ok(choose);
		JDialog report = waitForDialog("the software version report", d -> d instanceof SoftwareVersionReportDialog
				|| message(d).contains("Software Version Report"));
		ok(report);
	}

	/** Stores a released TRAFIX version in the server's database (as a release would). */
	private static void storeReleasedVersion(String version) throws Exception
	{
		Field mongoField = serverFixture.getDeclaredField("mongo");
		mongoField.setAccessible(true);
		Field workDir = serverFixture.getDeclaredField("workDir");
		workDir.setAccessible(true);
		java.net.InetSocketAddress address = ((de.bwaldvogel.mongo.MongoServer) mongoField.get(null)).getLocalAddress();
		String dbPassword = new String(Files.readAllBytes(new File((File) workDir.get(null), "solarnet_mongo_password.txt").toPath())).trim();
		MongoClient client = new MongoClient(new ServerAddress("127.0.0.1", address.getPort()),
				MongoCredential.createCredential("solarnet", "SolarNetTest", dbPassword.toCharArray()), MongoClientOptions.builder().build());
		try {
			client.getDatabase("SolarNetTest").getCollection("Upgrade").insertOne(new Document("tag", "TRAFIX")
					.append("version", version).append("releaseDate", System.currentTimeMillis())
					.append("critical", false).append("important", false));
		} finally {
			client.close();
		}
	}

	/** Provision Selection: a provision chosen in the list and the window closed instead of Apply provisions nothing. */
	@Test
	public void closedProvisionDialogAppliesNoProvision() throws Exception
	{
		ProvisionDialog dialog = new ProvisionDialog(CommandCenter.frame);
		AtomicReference<Object> chosen = new AtomicReference<>("not returned");
		Thread shown = new Thread(() -> chosen.set(dialog.show(null, "", "")));
		shown.start();
		waitFor("the provision dialog", () -> dialog.dialog.isShowing());
		SwingUtilities.invokeAndWait(() -> {
			try {
				ProvisionDialog.Provision p = new ProvisionDialog.Provision("test-provision\t1\t1\tTest Provision\thttp://127.0.0.1/test.stp\t0");
				dialog.model.addElement(p);
				dialog.list.setSelectedValue(p, false);
			} catch (Exception ex) {
				throw new AssertionError(ex);
			}
			dialog.dialog.dispatchEvent(new java.awt.event.WindowEvent(dialog.dialog, java.awt.event.WindowEvent.WINDOW_CLOSING));
		});
		shown.join(WAIT_MS);
		assertEquals(null, chosen.get());
	}

	/** Foreign Sensors tab > New: the user names the sensor and saves; the server makes it and the tab's page gets it. */
	@Test
	public void foreignSensorsPageNewCreatesASensor() throws Exception
	{
		SwingUtilities.invokeLater(() -> cc.foreignSensorsManagementPage.createUnit());
		JDialog d = waitForDialog("the new unit dialog", w -> "Add a New Unit".equals(w.getTitle()));
		SwingUtilities.invokeAndWait(() -> {
			first(d, JTextField.class, f -> true).setText("client-test-sensor");
			first(d, AbstractButton.class, b -> "Save".equals(b.getText())).doClick();
		});
		waitFor("the new sensor among the client's foreign sensors", () -> {
			for (PowerUnit u : CommandCenter.getAssets().values())
				if ("client-test-sensor".equals(u.unitData.id))
					return u instanceof PowerUnitForeignSensor;
			return false;
		});
	}

	/** Foreign Sensors tab > Edit: the dialog shows the sensor's stored API, user name and device id. */
	@Test
	public void foreignSensorEditShowsTheStoredSettings() throws Exception
	{
		UnitData sensor = new UnitData("client-edit-sensor", null, null, "pw", "");
		sensor.assetType = 7;
		sensor.foreignSensorApi = "pi-lit doppler radar";
		sensor.foreignSensorUsername = "api-user";
		sensor.foreignSensorId = "device-7";
		CommandCenter.createNewUnit(sensor);
		AtomicReference<PowerUnit> unit = new AtomicReference<>();
		waitFor("the new sensor in the client", () -> {
			for (PowerUnit u : CommandCenter.getAssets().values())
				if ("client-edit-sensor".equals(u.unitData.id))
					unit.set(u);
			return unit.get() != null;
		});
		AtomicReference<NewCmsUnitDialog> edit = new AtomicReference<>();
		// as the page's Edit makes it
		SwingUtilities.invokeAndWait(() -> edit.set(new NewCmsUnitDialog(CommandCenter.frame, unit.get().unitData, true, true, false, true,
				cc.organizationsPage.getOrganizationList(), CommandCenter.currentSolarNetOrganizationID)));
		SwingUtilities.invokeAndWait(() -> edit.get().dialog.dispose());
		assertEquals("pi-lit doppler radar", edit.get().foreignSensorApiInput.getSelectedItem());
		assertEquals("api-user", edit.get().foreignSensorUsernameInput.getText());
		assertEquals("device-7", edit.get().foreignSensorIdInput.getText());
	}

	/** An NTCIP sign's unit tab lists each of the sign's 10 message slots, and Edit on a slot opens its message at the first click. */
	@Test
	public void ntcipUnitTabListsEverySlotAndEditsAMessage() throws Exception
	{
		try (NtcipAgent sign = new NtcipAgent("public")) {
			sign.load("stubs/ntcip-sign.txt");
			sign.makeMessageSlots();
			UnitData data = new UnitData("client-ntcip-sign", "ntcip", "127.0.0.1:" + sign.getPort(), "public", "");
			data.assetType = 0;
			data.ntcipTransportType = "udp";
			CommandCenter.createNewUnit(data);
			AtomicReference<PowerUnit> unit = new AtomicReference<>();
			waitFor("the sign in the client", () -> {
				for (PowerUnit u : CommandCenter.getAssets().values())
					if ("client-ntcip-sign".equals(u.unitData.id) && u.isServerConnectedToUnit())
						unit.set(u);
				return unit.get() != null;
			});
			SwingUtilities.invokeAndWait(() -> cc.manageCmsUnit(unit.get().unitData, true));
			AtomicReference<CmsNtcipUnitManagementPane> pane = new AtomicReference<>();
			for (Component c : cc.mainTabs.getComponents())
				if (c instanceof CmsNtcipUnitManagementPane)
					pane.set((CmsNtcipUnitManagementPane) c);
			// what Load Messages From Sign Library does once the slot preferences are settled
			Method load = CmsNtcipUnitManagementPane.class.getDeclaredMethod("loadMessages");
			load.setAccessible(true);
			load.invoke(pane.get());
			waitFor("the sign's message slots in the tab", () -> pane.get().messagesTable.getRowCount() == 10);

			SwingUtilities.invokeAndWait(() -> {
				for (int row = 0; row < 10; row++)
					if ("2".equals(pane.get().messagesTable.getValueAt(row, 0))) // the stand-in's stored message
						pane.get().messagesTable.setRowSelectionInterval(row, row);
				pane.get().editMessage();
			});
			JDialog edit = waitForDialog("the message to edit", w -> "Edit Message".equals(w.getTitle()));
			SwingUtilities.invokeAndWait(() -> first(edit, AbstractButton.class, b -> "Cancel".equals(b.getText())).doClick());
		}
	}

	private static <T extends Component> T first(Container c, Class<T> type, java.util.function.Predicate<T> wanted)
	{
		for (Component k : c.getComponents()) {
			if (type.isInstance(k) && wanted.test(type.cast(k)))
				return type.cast(k);
			if (k instanceof Container) {
				T found = first((Container) k, type, wanted);
				if (found != null)
					return found;
			}
		}
		return null;
	}

	/**
	 * Library: a composed message saved the way the message manager saves it (to the
	 * organization's librarian) is stored by the server and listed by the map page's message
	 * manager.
	 */
	@Test
	public void composedMessageIsSavedToTheOrganizationsLibrary() throws Exception
	{
		Message message = new Message(new StaticString("ROAD WORK AHEAD"), "client-test-message", 3000);
		cc.solarnetLibrarianProtocol.sendItem(message);
		waitFor("the message in the map page's message list", () -> listShows(cc.mapPage.messageManager, "client-test-message"));
	}

	/**
	 * A library message asked for by a name the library lacks is answered as missing, and the
	 * connection stays in step: the message asked for next arrives whole.
	 */
	@Test
	public void missingLibraryMessageLeavesTheNextOneIntact() throws Exception
	{
		cc.solarnetLibrarianProtocol.sendItem(new Message(new StaticString("LANE CLOSED"), "client-test-second", 3000));
		waitFor("the second message in the map page's message list", () -> listShows(cc.mapPage.messageManager, "client-test-second"));
		LinkedBlockingQueue<String> replies = new LinkedBlockingQueue<>();
		LibrarianPacketHandler handler = new LibrarianPacketHandler() {
			@Override
			public void noSuchSequencePacket(LibrarianNoSuchSequencePacket p) { replies.add("missing " + p.getSequenceName()); }
			@Override
			public void libraryItemInsertionPacket(LibrarianLibraryItemInsertionPacket p) { replies.add(p.getItem().getTitle()); }
		};
		cc.solarnetLibrarianProtocol.addListener(handler);
		try {
			cc.solarnetLibrarianProtocol.requestLibraryItem("Working", "no-such-message");
			cc.solarnetLibrarianProtocol.requestLibraryItem("Working", "client-test-second");
			Set<String> got = new HashSet<>();
			for (int i = 0; i < 2; i++) {
				String reply = replies.poll(WAIT_MS, TimeUnit.MILLISECONDS);
				assertNotNull("a reply to each request", reply);
				got.add(reply);
			}
			assertEquals(new HashSet<>(java.util.Arrays.asList("missing no-such-message", "client-test-second")), got);
		} finally {
			cc.solarnetLibrarianProtocol.removeListener(handler);
		}
	}
	/** The row of the library page's tree whose path shows these names below its root, or null. */
	private static javax.swing.tree.TreePath libraryPageRow(MessageManagementPage page, String... names)
	{
		Object node = page.tree.getModel().getRoot();
		javax.swing.tree.TreePath path = new javax.swing.tree.TreePath(node);
		for (String name : names) {
			Object next = null;
			for (int i = 0; i < page.tree.getModel().getChildCount(node) && next == null; i++)
				if (name.equals(page.tree.getModel().getChild(node, i).toString()))
					next = page.tree.getModel().getChild(node, i);
			if (next == null)
				return null;
			path = path.pathByAddingChild(node = next);
		}
		return path;
	}

	/**
	 * On the library page, cuts the message (sent to the organization's library first) and pastes
	 * it onto the row below the librarian that the names give; returns what the library then
	 * answers for the message: its title, or "missing" and the title.
	 */
	private static String cutAndPaste(String title, String... destination) throws Exception
	{
		cc.solarnetLibrarianProtocol.sendItem(new Message(new StaticString("KEEP ME"), title, 3000));
		waitFor("the message in the map page's message list", () -> listShows(cc.mapPage.messageManager, title));
		MessageManagementPage page = cc.libraryManager;
		// What the client does once the library's fonts are at hand (the test server lists none).
		page.setLocalLibrarian(cc.solarnetLibrarianProtocol);
		String librarian = " " + CommandCenter.APP_NAME;
		AtomicReference<javax.swing.tree.TreePath> row = new AtomicReference<>();
		waitFor("the library in the library page", () -> {
			try {
				SwingUtilities.invokeAndWait(() -> row.set(libraryPageRow(page, librarian, "Working")));
			} catch (Exception ex) {
				throw new AssertionError(ex);
			}
			return row.get() != null;
		});
		javax.swing.tree.TreePath library = row.get();
		SwingUtilities.invokeAndWait(() -> page.tree.expandPath(library));
		row.set(null);
		waitFor("the message in the library page", () -> {
			try {
				SwingUtilities.invokeAndWait(() -> row.set(libraryPageRow(page, librarian, "Working", title)));
			} catch (Exception ex) {
				throw new AssertionError(ex);
			}
			return row.get() != null;
		});
		javax.swing.tree.TreePath message = row.get();

		Field clipboardField = MessageManagementPage.class.getDeclaredField("clipboard");
		clipboardField.setAccessible(true);
		java.util.Map<?, ?> clipboard = (java.util.Map<?, ?>) clipboardField.get(page);
		SwingUtilities.invokeAndWait(() -> {
			page.tree.setSelectionPath(message);
			page.actionPerformed(new java.awt.event.ActionEvent(page.menuItemCut, 0, ""));
		});
		waitFor("the cut message on the clipboard", () -> clipboard.containsKey(librarian + "::::Working::::" + title));
		String[] names = new String[destination.length + 1];
		names[0] = librarian;
		System.arraycopy(destination, 0, names, 1, destination.length);
		SwingUtilities.invokeAndWait(() -> {
			page.tree.setSelectionPath(libraryPageRow(page, names));
			page.actionPerformed(new java.awt.event.ActionEvent(page.menuItemPaste, 0, ""));
		});
		waitFor("the paste to finish", () -> page.getMaximum() == -1);

		LinkedBlockingQueue<String> replies = new LinkedBlockingQueue<>();
		LibrarianPacketHandler handler = new LibrarianPacketHandler() {
			@Override
			public void noSuchSequencePacket(LibrarianNoSuchSequencePacket p) { replies.add("missing " + p.getSequenceName()); }
			@Override
			public void libraryItemInsertionPacket(LibrarianLibraryItemInsertionPacket p) { replies.add(p.getItem().getTitle()); }
		};
		cc.solarnetLibrarianProtocol.addListener(handler);
		try {
			cc.solarnetLibrarianProtocol.requestLibraryItem("Working", title);
			return replies.poll(WAIT_MS, TimeUnit.MILLISECONDS);
		} finally {
			cc.solarnetLibrarianProtocol.removeListener(handler);
		}
	}

	/** Library page: a message cut and pasted back into the library it came from stays there. */
	@Test
	public void messageCutAndPastedIntoItsOwnLibraryIsKept() throws Exception
	{
		assertEquals("client-test-cut", cutAndPaste("client-test-cut", "Working"));
	}

	/** Library page: a cut message pasted onto the librarian's row (no library) is not deleted. */
	@Test
	public void messageCutAndPastedOntoALibrarianIsKept() throws Exception
	{
		assertEquals("client-test-cut-librarian", cutAndPaste("client-test-cut-librarian"));
		JDialog alert = waitForDialog("the alert", d -> message(d).contains("destination library"));
		ok(alert);
	}

	/** Library (CMS Units page): selecting an organization library message shows it in the side bar's preview. */
	@Test
	public void selectedLibraryMessageIsPreviewed() throws Exception
	{
		cc.solarnetLibrarianProtocol.sendItem(new Message(new StaticString("PREVIEW"), "client-test-preview", 3000));
		MessageManagementDialog library = cc.powerManagementPage.messageManager;
		waitFor("the message in the CMS Units page's library", () -> listShows(library, "client-test-preview"));
		SwingUtilities.invokeAndWait(() -> library.list.setSelectedValue("client-test-preview", false));
		Field buffer = com.seltanex.gui.BufferJPanel.class.getDeclaredField("buffer");
		buffer.setAccessible(true);
		waitFor("the message in the preview", () -> {
			try {
				for (int[] row : (int[][]) buffer.get(library.previewPanel))
					for (int pixel : row)
						if (pixel != 0)
							return true;
				return false;
			} catch (IllegalAccessException ex) {
				throw new AssertionError(ex);
			}
		});
	}

	/** SolarComm sensors: a sensor's first double-click connects its management dialog without holding up the window. */
	@Test
	public void solarCommSensorDialogConnectsOffTheEventThread() throws Exception
	{
		UnitData ud = new UnitData();
		ud.id = ud.solarnetID = "client-test-solarcomm";
		ud.sensorType = "Wavetronix::SpeedLane";
		ud.solarnetOrganization = "SolarTech";
		ud.solarnetUsername = "root";
		ud.solarnetPassword = rootPassword;
		MessageBoardCommunicator comm = MessageBoardCommunicator.getCommunicator(new StatelessUnitMultiplexerProtocol(), ud);
		AtomicReference<PowerUnitSolarCommSensor> sensor = new AtomicReference<>();
		SwingUtilities.invokeAndWait(() -> sensor.set(new PowerUnitSolarCommSensor(cc.mapPage, cc.smartZoneMapPage,
				cc.solarCommTrafficSensorPage, ud, comm)));
		SwingUtilities.invokeLater(() -> sensor.get().manageSensor());
		long start = System.currentTimeMillis();
		SwingUtilities.invokeAndWait(() -> {});
		long waited = System.currentTimeMillis() - start;
		ok(waitForDialog("the sensor's dialog", d -> "SolarComm Sensor Management".equals(d.getTitle())));
		assertTrue("the event thread waited " + waited + " ms", waited < 3000);
	}

	/**
	 * The message composer (as Instant Message and the library's Edit open it) has only the size it
	 * sets while it has a window: its packed size (the sequence pane asks for 100000 x 100000)
	 * overflows an X11 window's 16-bit size, and a window once given it could keep it (34668 x 34512).
	 */
	@Test
	public void composerWindowHasOnlyItsSetSize() throws Exception
	{
		Set<Dimension> sizes = new CopyOnWriteArraySet<>();
		AtomicReference<JFrame> composer = new AtomicReference<>();
		// Hierarchy events come as the window is made and with each of its resizes.
		AWTEventListener sizesWithAWindow = e -> {
			Component c = (Component) e.getSource();
			Window w = c instanceof Window ? (Window) c : SwingUtilities.getWindowAncestor(c);
			if (w instanceof JFrame && "Create/Edit a Message".equals(((JFrame) w).getTitle()) && w.isDisplayable()) {
				composer.set((JFrame) w);
				sizes.add(w.getSize());
			}
		};
		Toolkit.getDefaultToolkit().addAWTEventListener(sizesWithAWindow, AWTEvent.HIERARCHY_EVENT_MASK | AWTEvent.HIERARCHY_BOUNDS_EVENT_MASK);
		AtomicReference<Dimension> setSize = new AtomicReference<>();
		waitFor("the main window", () -> cc.mainFrame != null);
		try {
			SwingUtilities.invokeAndWait(() -> {
				cc.powerManagementPage.getSequence("", s -> true, new Message(new StaticString(""), "Instant Message", 2000));
				setSize.set(composer.get().getSize());
			});
		} finally {
			Toolkit.getDefaultToolkit().removeAWTEventListener(sizesWithAWindow);
			SwingUtilities.invokeAndWait(() -> composer.get().dispose());
		}
		assertEquals(Collections.singleton(setSize.get()), sizes);
	}
}
