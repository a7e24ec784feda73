package com.seltanex.commandcenter;
import com.seltanex.formats.Sequence;
import com.seltanex.gui.ListSelectionDialog;
import com.seltanex.gui.TR;
import com.seltanex.info.Log;
import com.seltanex.protocols.carrier.CarrierControlProtocol;
import com.seltanex.protocols.carrier.MsgClientDetails;
import com.seltanex.protocols.librarian.EmbededLibrarianProtocol;
import com.seltanex.protocols.librarian.LibrarianLibraryItemInsertionPacket;
import com.seltanex.protocols.librarian.LibrarianLibraryItemListPacket;
import com.seltanex.protocols.librarian.LibrarianLibraryListPacket;
import com.seltanex.protocols.librarian.LibrarianPacketHandler;
import com.seltanex.protocols.librarian.LibrarianProtocol;
import com.seltanex.protocols.secure.DisconnectListener;
import com.seltanex.render.OperatingEnvironment;
import com.seltanex.util.FileUtils;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.io.File;
import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.prefs.Preferences;

import javax.imageio.ImageIO;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class CommandCenter implements CmsManager, Comparator<UnitData>, OperatingEnvironment, ChangeListener, DisconnectListener {
	private static final File CC_APP_ICON_FILE = new File("solartech.png");
	private static final File SZ_APP_ICON_FILE = new File("smartzone.png");

	public static String APP_NAME;
	public static boolean SMARTZONE = false;

	static JFrame frame;
	public JFrame mainFrame;
	JTabbedPane mainTabs;
	JComponent mainPane = null;
	public MapPage mapPage;
	public PowerUnitMessageBoardPage powerManagementPage;

	private JMenu cmsUnitMenu;
	private final ArrayList<JMenuItem> cmsMenuItems = new ArrayList<>();
	public JMenuItem intensityCurveMenuItem;
	public JMenuItem menuItemNtcip, menuItemRadar;
	
	private static CommandCenter controlCenter;

	private int localBoardWidth = 48;
	private int localBoardHeight = 27;

	final LibrarianProtocol localLibraries;

	public static Preferences preferences;
	public volatile ServerCredential serverCredential;
	public volatile EmbededLibrarianProtocol solarnetLibrarianProtocol;
	public static volatile CarrierControlProtocol carrierControlProtocol;

	private final ArrayDeque<Component> tabHistory = new ArrayDeque<>();

	protected static long checkingForUpdateStartTime;
	
	private static final Object checkingForUpdateLock;

	// when this file exists, the frame is spread across the second screen
	static final File f;

	private static boolean tryUpgradeOverTCP;

	private static volatile boolean initialCheckForUpdateInProgress;

	private JTabbedPane smartzoneTabs;

	public static void createWindowFrame() {
		frame = new JFrame(APP_NAME);
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);

		frame.addComponentListener(new ComponentAdapter() {
			@Override
			public void componentResized(ComponentEvent ev) {
			}
		});

		// The constructor can throw an IOException whose message is exactly "Incorrect password!".
		// That case gets its own dialog and is not logged. Any other failure is shown and logged.
		// Both paths exit with status 1.
		CommandCenter app;
		try {
			controlCenter = app = new CommandCenter();
		} catch (IOException ex) {
			if ("Incorrect password!".equals(ex.getMessage())) {
				JOptionPane.showMessageDialog(
						null,
						TR.get("Incorrect password!"),
						TR.get("Incorrect password!"),
						JOptionPane.ERROR_MESSAGE);
			} else {
				JOptionPane.showMessageDialog(
						null,
						TR.get("Unable to start ") + APP_NAME + ": " + ex,
						TR.get("Error Starting ") + APP_NAME,
						JOptionPane.ERROR_MESSAGE);
				Log.error("CC3000", ex);
			}
			System.exit(1);
			return;
		}
		
		File app_icon_file = SMARTZONE ? SZ_APP_ICON_FILE : CC_APP_ICON_FILE;
		if (app_icon_file.exists()) {
			try {
				frame.setIconImage(ImageIO.read(app_icon_file));
			} catch (Exception ex) {
				Log.warn("CC3000", "Failed to set Application Icon", ex);
			}
		}
		
		frame.setJMenuBar(app.createMenuBar());

		// Network setup runs off the event thread because it waits on the update check and the
		// SolarNet connection. The GUI is only shown afterwards, back on the event thread.
		new Thread(() -> initializeNetworkData(app)).start();
	}

	public static void initializeNetworkData(CommandCenter app) {
		try {
			Log.info("CC3000", "Checking for update.");
			app.waitUntilWeveCheckedForUpdate();
			
			Log.info("CC3000", "Connecting to SolarNet.");
			app.connectToSolarNet();
			
			if (tryUpgradeOverTCP) {
				Log.info("CC3000", "Attempting to upgrade over TCP");
				new Thread(new UpgradeManager(), "TCP Upgrade Manager").start();
			}
				
			MsgClientDetails clientDetails = new MsgClientDetails();
			clientDetails.load();
			clientDetails.setCommandCenterMode(SMARTZONE ? "SmartZone" : "Command Center");
			clientDetails.setCommandCenterVersion("1.1.7-inhouse3");
			// Relies on connectToSolarNet having set serverCredential, and on
			// carrierControlProtocol being ready.
			clientDetails.setUser(app.serverCredential.username);
			clientDetails.setUserOrganization(app.serverCredential.organization);
			try {
				// A failure to send the client details is only logged, so startup carries on.
				carrierControlProtocol.send(clientDetails);
			} catch (IOException ex) {
				Log.warn("CC3000", "Failed to send client details", ex);
			}
			
			Log.info("CC3000", "Showing the main frame.");
			
			SwingUtilities.invokeLater(() -> showGUI(app));

		} catch (Exception | Error ex) {
			alert(TR.get("Unable to launch Command Center: ") + ex);
		}
	}

	public static void showGUI(CommandCenter app) {
		Component contents = app.mainPane;

		// The page is configured and started only after the network setup, because it needs
		// solarnetLibrarianProtocol to be set.
		frame.getContentPane().add(contents, "Center");

		app.powerManagementPage.setOperatingEnvironment(app);
		app.powerManagementPage.setLocalDimensions(app.localBoardWidth, app.localBoardHeight);
		app.powerManagementPage.setLocalLibrary(app.solarnetLibrarianProtocol);
		app.powerManagementPage.start();

		app.mainFrame = frame;
		
		SwingUtilities.invokeLater(() -> {
			frame.setSize(getFrameSize(true));
			// A file named no_maximize in the working directory stops the window from starting
			// maximized.
			if (!new File("no_maximize").exists()) {
				frame.setExtendedState(frame.getExtendedState() | JFrame.MAXIMIZED_BOTH);
			}
			frame.setVisible(true);
			
			Log.info("CC3000", "Activating map tab.");
			app.mapPage.activeTab();

			if (app.localLibraries != null) {
				String options[] = {TR.get("Import Library"), TR.get("Don't Import Library"), TR.get("Don't ask again")};
				int choice = JOptionPane.showOptionDialog(
						frame,
						"A legacy library from Control Center 3000 or an old Command Center has been found. Would you like to import it?",
						TR.get("Import Library"), JOptionPane.YES_NO_CANCEL_OPTION,
						JOptionPane.QUESTION_MESSAGE, null,
						options, options[0]);
				
				// Index 1 is "Don't Import Library". Closing the dialog is treated the same way
				// and leaves the preference unchanged, so the question is asked again next time.
				if (choice == 1 || choice == JOptionPane.CLOSED_OPTION) {
					// do nothing
				} else if (choice == 2) {
					// Only stores the preference. The legacy library is not imported in this
					// session.
					preferences.putBoolean("Don't import cc3000 local library", true);
				} else {
					importLocalLibrary(app.localLibraries);
				}
			}
			Log.info("CC3000", "Done initializing.");
		});
	}
	
	/**
	 * Blocks the network thread until the startup update check is over or has run for 6000 ms
	 * since checkingForUpdateStartTime, whichever comes first. A start time of -1 means no check
	 * was started, so the method returns at once.
	 */
	private void waitUntilWeveCheckedForUpdate() {
		synchronized (checkingForUpdateLock) {
			long now;
			// The remaining timeout is worked out again on each pass, so spurious wakeups and
			// notifies still honour the 6 s limit. For example, with a start time of 1000 and now
			// at 4000, the wait is 3000 ms.
			while (initialCheckForUpdateInProgress && checkingForUpdateStartTime != -1L &&
					checkingForUpdateStartTime + 6000L > (now = System.currentTimeMillis())) {
				try {
					checkingForUpdateLock.wait(checkingForUpdateStartTime + 6000L - now);
				} catch (Exception | Error ex) {
					Log.error("CC3000", ex);
				}
			}
		}
	}

	private static void importLocalLibrary(LibrarianProtocol librarian) {
		// Counts outstanding requests across all three callbacks, which run on different threads.
		// Every change is made under a lock on the array itself, and the import counts as complete
		// when the count reaches 0.
		final int todo_count[] = { 0 };

		librarian.addListener(new LibrarianPacketHandler() {
			LibrarianPacketHandler handler = this;

			@Override
			public void libraryItemInsertionPacket(LibrarianLibraryItemInsertionPacket p) {
				try {
					Sequence item = p.getItem();
					String library = p.getLibraryName();
					Log.info("CC3000", "importing %s:%s from legacy on-disk library.", library, item.getTitle());
					// Each legacy item is copied into the SolarNet library. A failure alerts the
					// user and skips that item only.
					controlCenter.solarnetLibrarianProtocol.sendItem(item);
				} catch (IOException ex) {
					Log.error("CC3000", ex);
					CommandCenter.alert("Unable to import message \"" + p.getItem().getTitle() + "\"");
				} finally {
					// Runs in finally so that a failed item still decrements the count. Otherwise
					// the completion marker would never be written.
					synchronized (todo_count) {
						todo_count[0]--;
						if (todo_count[0] == 0) {
							Log.info("CC3000", "Legacy on-disk library import complete.");
							try {
								FileUtils.writeFile(new File("imported_library_into_command_center.txt"), Long.toString(System.currentTimeMillis()));
							} catch (Exception ex) {
								Log.error("CC3000", ex);
							}
							CommandCenter.info("Import complete.");
						}
					}
				}
			}

			@Override
			public void libraryItemListPacket(LibrarianLibraryItemListPacket p) {
				final String library_name = p.getLibraryName();

				try {
					String items[] = p.getItems();
					synchronized (todo_count) {
						// This list request is now answered, so one is taken off the count. Then
						// one is added for each item that will be requested. A library with no
						// items therefore simply uses up its own slot.
						todo_count[0]--;
						todo_count[0] += items.length;
					}
					for (String i : items)
						librarian.requestLibraryItem(library_name, i);
				} catch (Exception ex) {
					Log.error("CC3000", ex);
					CommandCenter.alert("Error while importing library \"" + library_name + "\": " + ex.toString());
				}
			}

			@Override
			public void libraryListPacket(LibrarianLibraryListPacket p) {
				SwingUtilities.invokeLater(new Runnable() {
					@Override
					public void run() {
						ListSelectionDialog d = new ListSelectionDialog();
						String[] libraries_to_import = d.getSelection("Please select which of the libraries you would like to import.", "Import",
								p.getLibraries());
						if (libraries_to_import != null) {
							synchronized (todo_count) {
								// One slot is added per selected library before any request goes
								// out, so an early reply cannot drive the count to zero while
								// other libraries are still pending.
								todo_count[0] += libraries_to_import.length;
							}
							for (String l : libraries_to_import)
								try {
									librarian.requestLibraryItemList(l);
								} catch (Exception ex) {
									Log.error("CC3000", ex);
									CommandCenter.alert("Unable to import library \"" + l + "\": " + ex);
								}
						} else
							librarian.removeListener(handler);
					}
				});
			}
		});

		try {
			librarian.requestLibraryList();
		} catch (Exception ex) {
			Log.error("CC3000", ex);
		}
	}

	public static Dimension getFrameSize(boolean proscriptive) {
		Rectangle scr = getMaximumWindowBounds();
		Dimension d = null;
		if (!proscriptive && frame != null)
			d = frame.getSize();
		// If the frame has no size yet or is shorter than 100 px, the size is derived from the
		// screen, capped at 1900x1060. It leaves 1 px of width and 32 px of height free. For
		// example, a 1366x768 usable area gives 1365x736.
		if (proscriptive || d == null || d.height < 100) {
			d = new Dimension(Math.min(scr.width - 1, 1900), Math.min(scr.height - 32, 1060));
		}

		try {
			// When the marker file exists, the frame is placed at the x offset given by the second
			// screen's width and made twice that wide. With one screen, index 1 throws, and the
			// catch keeps the single-screen size. The computed size d is still returned, and
			// showGUI passes it to setSize afterwards.
			if(f.exists()) {
				int x = GraphicsEnvironment.getLocalGraphicsEnvironment().getScreenDevices()[1].getDefaultConfiguration().getBounds().width;
				int y = 0;
				int width = x*2;
				int height = GraphicsEnvironment.getLocalGraphicsEnvironment().getScreenDevices()[1].getDefaultConfiguration().getBounds().height;
				frame.setBounds(x, y, width, height);
			}
		} catch(Exception ex) {
			; // Just go back to maximizing to a single screen
		}

		return d;
	}

	@Override
	public int compare(UnitData o1, UnitData o2) {
		// Orders units by id without regard to case, so ids that differ only in case compare as
		// equal.
		return o1.id.compareToIgnoreCase(o2.id);
	}

	@Override
	public void stateChanged(ChangeEvent ev) {
		Component comp = mainTabs.getSelectedComponent();
		if(comp == null) return;
		
		// The tab being left is the top of the history before the new tab is pushed. The new tab
		// is activated before the old one is deactivated. The history is only ever pushed, so it
		// keeps every selection.
		Component last_tab = tabHistory.peek();

		tabHistory.push(comp);

		if (comp instanceof CmsUnitManagementPane) {
			cmsUnitMenu.setEnabled(true);
		} else {
			cmsUnitMenu.setEnabled(false);
		}

		if (comp instanceof ControlCenterTab) {
			((ControlCenterTab) comp).activeTab();
		}
		if (last_tab instanceof ControlCenterTab) {
			((ControlCenterTab) last_tab).inactiveTab();
		}
	}

	public void smartzoneTabChanged(ChangeEvent ev) {
		Component comp = smartzoneTabs.getSelectedComponent();
		if(comp == null) return;
		
		// Shares tabHistory with the main tabs, so switching between the two tab sets still
		// deactivates whichever tab was shown last.
		Component last_tab = tabHistory.peek();

		tabHistory.push(comp);

		if (comp instanceof CmsUnitManagementPane) {
			cmsUnitMenu.setEnabled(true);
		} else {
			cmsUnitMenu.setEnabled(false);
		}

		if (comp instanceof ControlCenterTab) {
			((ControlCenterTab) comp).activeTab();
		}
		if (last_tab instanceof ControlCenterTab) {
			((ControlCenterTab) last_tab).inactiveTab();
		}
	}

	/**
	 * Menu changes are queued onto the event thread, so these enablers can be called from any
	 * thread.
	 */
	public void enableCmsUnitMenu(boolean enable) {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				for (JMenuItem i : cmsMenuItems)
					i.setEnabled(enable);
			}
		});
	}

	public void disableIntensityCurveMenuItem() {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				intensityCurveMenuItem.setEnabled(false);
			}
		});
	}
	
	public void enableNtcipMenu(boolean enabled) {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				menuItemNtcip.setEnabled(enabled);
			}
		});
	}

	public void enableRadarMenu(boolean enabled) {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				menuItemRadar.setEnabled(enabled);
			}
		});
	}

	/**
	 * Returns null when the selected main tab is not a CMS unit pane.
	 */
	public CmsUnitManagementPane getCurrentPane() {
		Component current = mainTabs.getSelectedComponent();
		if (current instanceof CmsUnitManagementPane)
			return (CmsUnitManagementPane) current;
		return null;
	}
}
