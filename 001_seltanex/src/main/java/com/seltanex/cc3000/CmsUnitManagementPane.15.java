package com.seltanex.cc3000;

import com.seltanex.commandcenter.CmsUnitManager;
import com.seltanex.formats.Annotation;
import com.seltanex.formats.DataSource;
import com.seltanex.formats.Image;
import com.seltanex.formats.LineEffects;
import com.seltanex.formats.NestedSequence;
import com.seltanex.formats.Sequence;
import com.seltanex.gui.DataSourcesListModel;
import com.seltanex.gui.TR;
import com.seltanex.info.Log;
import com.seltanex.net.ConnectionManagerConnection;
import com.seltanex.net.DirectConnectionManager;
import com.seltanex.protocols.control.ControlPacketHandler;
import com.seltanex.protocols.events.EventsPacketHandler;
import com.seltanex.protocols.events.EventsSourceConfigurationCommandPacket;
import com.seltanex.protocols.info.InfoEmsCurrentDataPacket;
import com.seltanex.protocols.info.InfoEmsDataLogPacket;
import com.seltanex.protocols.info.InfoPacketHandler;
import com.seltanex.protocols.info.InfoProtocol;
import com.seltanex.protocols.librarian.LibrarianProtocol;
import com.seltanex.protocols.scheduler.SchedulerProtocol;
import com.seltanex.render.LocalDisplayFontManager;
import com.seltanex.render.OperatingEnvironment;
import com.seltanex.scheduler.Schedule;
import com.seltanex.util.AnnotationRequester;
import com.seltanex.util.ChoiceRequester;
import com.seltanex.util.DataSourceRequester;
import com.seltanex.util.ImageRequester;
import com.seltanex.util.LineEffectsRequester;
import com.seltanex.util.MediaFetcher;
import com.seltanex.util.NetworkConnectClient;
import com.seltanex.util.ScheduleRequester;
import com.seltanex.util.ScrollingTextRequester;
import com.seltanex.util.SequenceRequester;
import com.seltanex.util.TextRequester;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.event.ActionListener;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.io.UnsupportedEncodingException;
import java.util.Calendar;
import java.util.LinkedList;
import java.util.Set;
import java.util.Vector;
import javax.swing.JComponent;
import javax.swing.JLayeredPane;
import javax.swing.JOptionPane;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

public class CmsUnitManagementPane extends JLayeredPane
		implements
			ActionListener,
			EventsPacketHandler,
			MediaFetcher,
			OperatingEnvironment,
			MouseListener,
			MouseMotionListener,
			NetworkConnectClient,
			CmsUnitManager {

	public LibrarianProtocol librarian;
	private SchedulerProtocol scheduler;
	private LocalDisplayFontManager fontManager;

	private final Vector<Schedule> timeBasedSchedules = new Vector<Schedule>();
	private final Vector<Schedule> dataBasedSchedules = new Vector<Schedule>();

	private DataSourcesListModel dataSourcesListModel;
	private JProgressBar progressBar;
	private HistoricalPowerGraphDialog historicalPowerGraphDialog;

	private volatile String progressLabel = null;
	private volatile int progressMax = -1;
	private volatile int progressValue = -1;

	public final UnitData unitData;
	private DirectConnectionManager connectionManager;
	private String connectionAddress;

	private final Object disconnectLock = new Object();

	public final String unitName;

	public int boardWidth;
	public int boardHeight;
	private int hardwareFrameDelay;

	private volatile InfoEmsCurrentDataPacket currentEmsData = null;
	HistoricalEmsDataCache historicalEmsDataCache;

	private boolean resetInProgress = false;
	private int resetProgress = 0;
	public ControlCenter controlCenter;

	private final String commPort;
	private final String commSpeed;

	// Stores logged EMS data in the history cache and keeps the current
	// EMS readings up to date.
	private class MyInfoPacketHandler extends InfoPacketHandler {

		@Override
		public void emsDataLogPacket(InfoEmsDataLogPacket p) {
			double[] bv = p.getBatteryVolts();
			double[] bw = p.getBatteryWatts();
			double[] sv = p.getSolarVolts();
			double[] sw = p.getSolarWatts();

			// Negative values are replaced with 0.
			for (int i = 0; i < bv.length; i++) {
				if (bv[i] < 0.0)
					bv[i] = 0.0;
			}
			for (int i = 0; i < bw.length; i++) {
				if (bw[i] < 0.0)
					bw[i] = 0.0;
			}
			for (int i = 0; i < sv.length; i++) {
				if (sv[i] < 0.0)
					sv[i] = 0.0;
			}
			for (int i = 0; i < sw.length; i++) {
				if (sw[i] < 0.0)
					sw[i] = 0.0;
			}

			try {
				historicalEmsDataCache.addData(bv, bw, sv, sw);
			} catch (Exception ex) {
				ex.printStackTrace();
			}

			if (historicalPowerGraphDialog != null)
				historicalEmsDataCache.setData(
						CmsUnitManagementPane.this,
						historicalPowerGraphDialog);
		}

		public void emsCurrentDataPacket(InfoEmsCurrentDataPacket p) {
			currentEmsData = p;
			setBatteryVoltageLabel();
		}

	}

	private String formatGpsReading(String r, boolean lat) {
		// An empty reading throws here; callers must pass at least one character.
		String first = r.substring(0, 1);
		if (lat) {
			if (first.equals("-")) {
				// Replaces every '-' in the string, not only the leading one; a reading is
				// expected to hold a sign only at the front.
				r = r.replace("-", "S");
			} else if (first.equals("+")) {
				r = r.replace("+", "N");
			} else
				r = "N" + r;
		} else {
			if (first.equals("-")) {
				r = r.replace("-", "W");
			} else if (first.equals("+")) {
				r = r.replace("+", "E");
			} else
				r = "E" + r;
		}
		// The raw reading carries six implied decimal places; the point is inserted before the
		// last six characters. Example: "+40123456" becomes "N40.123456". Input shorter than six
		// characters after the sign swap throws.
		int dp = r.length() - 6;
		return r.substring(0, dp) + "." + r.substring(dp);
	}

	private String formatGpsReadingForGoogle(String r, boolean lat) {
		String first = r.substring(0, 1);
		if (lat) {
			if (first.equals("-")) {
				r = r.substring(1) + "s";
			} else if (first.equals("+")) {
				r = r.substring(1) + "n";
			} else
				r = r + "n";
		} else {
			if (first.equals("-")) {
				r = r.substring(1) + "w";
			} else if (first.equals("+")) {
				r = r.substring(1) + "e";
			} else
				r = r + "e";
		}
		// The hemisphere letter is now the last character, so the point goes before the last seven
		// characters (six digits plus the letter). Example: "-74123456" becomes "74.123456w".
		int dp = r.length() - 7;
		return r.substring(0, dp) + "." + r.substring(dp);
	}

	private class ControlHandler extends ControlPacketHandler {

	}

	@Override
	public void getScrollingText(ScrollingTextRequester r, String top,
			String scroll, String bottom, int pps) {
		ScrollingTextDialog d = new ScrollingTextDialog(ControlCenter.frame,
				this, fontManager, boardWidth, r, top, scroll, bottom, pps);
		d.show();
	}

	@Override
	public void manageSchedules(int interfaceType, Set<Schedule> schedules,
			Calendar c) {
		ScheduleEditorFrame f = new ScheduleEditorFrame(this, "", schedules,
				interfaceType);
		scheduler.addListener(f.editor.schedulerPacketHandler);
	}

	@Override
	public void getSchedule(int interfaceType, Schedule schedule, Calendar c,
			ScheduleRequester r) {
		ScheduleCreationDialog d = new ScheduleCreationDialog(this, interfaceType, schedule, c, r, boardWidth, boardHeight, fontManager, dataSourcesListModel, timeBasedSchedules, dataBasedSchedules, this);
		librarian.addListener(d.librarianPacketHandler);
	}

	@Override
	public void getPixelDisplaySizes(int boardWidth, int boardHeight, int[] sizes, boolean editing) {
		Dimension d = controlCenter.mainFrame.getSize();
		// Scales the non-editing height limits to the window: a 1000-pixel-high frame gives a
		// factor of 1.0, a 700-pixel frame 0.5. Frames at or below 400 pixels give a factor of
		// zero or less, so only the smallest sizes are chosen.
		double heightFactor = (d.height - 400) / 600.0;

		// Each nested test narrows the board size; smaller boards get larger values in sizes. The
		// array must hold at least three entries.
		if (editing) {
			if (boardWidth <= 200 && boardHeight <= 130) {
				if (boardWidth <= 120 && boardHeight <= 90) {
					if (boardWidth <= 90 && boardHeight <= 70) {
						if (boardWidth <= 80 && boardHeight <= 40) {
							if (boardWidth <= 64 && boardHeight <= 32) {
								sizes[0] = 5;
								sizes[1] = 2;
								sizes[2] = 2;
							}
							else {
								sizes[0] = 3;
								sizes[1] = 2;
								sizes[2] = 1;
							}
						}
						else {
							sizes[0] = 3;
							sizes[1] = 1;
							sizes[2] = 1;
						}
					}
					else {
						sizes[0] = 2;
						sizes[1] = 1;
						sizes[2] = 1;
					}
				}
				else {
					sizes[0] = 2;
					sizes[1] = 1;
					sizes[2] = 0;
				}
			}
			else {
				sizes[0] = 2;
				sizes[1] = 0;
				sizes[2] = 0;
			}
		}
		else {
			// Unlike the editing branch, the height limits here shrink or grow with the window
			// height, while the width limits stay fixed.
			if (boardWidth <= 200 && !(boardHeight > 130.0 * heightFactor)) {
				if (boardWidth <= 120 && !(boardHeight > 90.0 * heightFactor)) {
					if (boardWidth <= 90 && !(boardHeight > 70.0 * heightFactor)) {
						if (boardWidth <= 80 && !(boardHeight > 40.0 * heightFactor)) {
							if (boardWidth <= 64 && !(boardHeight > 32.0 * heightFactor)) {
								sizes[0] = 4;
								sizes[1] = 2;
								sizes[2] = 2;
							}
							else {
								sizes[0] = 3;
								sizes[1] = 2;
								sizes[2] = 1;
							}
						}
						else {
							sizes[0] = 2;
							sizes[1] = 1;
							sizes[2] = 1;
						}
					}
					else {
						sizes[0] = 2;
						sizes[1] = 1;
						sizes[2] = 0;
					}
				}
				else {
					sizes[0] = 1;
					sizes[1] = 1;
					sizes[2] = 0;
				}
			}
			else {
				sizes[0] = 1;
				sizes[1] = 0;
				sizes[2] = 0;
			}
		}
	}

	@Override
	public void getNewSequence(String prompt, SequenceRequester r) {
		new MessageCompositionFrame(this,
				boardWidth, boardHeight, dataSourcesListModel, fontManager, r, this);
	}

	@Override
	public void getSequence(String prompt, SequenceRequester r, Sequence s) {
		new MessageCompositionFrame(this, boardWidth, boardHeight,
				dataSourcesListModel, fontManager, r, s == null ? null
						: new NestedSequence(s), this);
	}

	@Override
	public void getLibrarySequence(String prompt, SequenceRequester r) {
		SequenceChooser.chooseMessage(r, boardWidth, boardHeight,
				hardwareFrameDelay);
	}

	@Override
	public void getString(String prompt, TextRequester r, String text) {
		r.handleText(JOptionPane.showInputDialog(null, prompt, text));
	}

	@Override
	public void getString(JComponent parent, String prompt, TextRequester r, String text) {
		r.handleText(JOptionPane.showInputDialog(parent, prompt, text));
	}

	public void getStaticString(String prompt, TextRequester r) {
	}

	@Override
	public void getMultiString(String prompt, TextRequester r) {
	}

	@Override
	public void getSpecialEffects(Annotation[] messageAnnotations, Annotation[] pageAnnotations, LineEffects lineEffects, AnnotationRequester r, LineEffectsRequester ler) {
		new AnnotationEditingDialog(ControlCenter.frame, this).editAnnotations(messageAnnotations, pageAnnotations,
				librarian.getProtocolVersion() >= 9 ? lineEffects : null, r, ler);
	}

	@Override
	public void getLineEffects(LineEffects defaults, LineEffectsRequester r) {
		new LineEffectsDialog(ControlCenter.frame, this).editLineEffects(defaults, r);
	}

	@Override
	public void getImage(String prompt, ImageRequester r, Image i) {
		int type = 0;
		// Type stays 0 for boards up to 60x40 and is 1 for anything larger. The inner test can
		// never be true inside this branch, so type 2 is never chosen here.
		if (boardWidth <= 60 && boardHeight <= 40) {
			if (boardWidth > 100 || boardHeight > 80) type = 2;
		}
		else type = 1;
		if (i == null)
			new ImageEditingFrame(this, r, true, type, fontManager, boardWidth, boardHeight, false);
		else
			new ImageEditingFrame(this, r, type, fontManager, i);
	}

	@Override
	public void getDynamicString(String prompt, TextRequester r, String ds) {
		new DynamicTextEditorFrame(this, this, r, dataSourcesListModel,
				boardWidth, boardHeight, fontManager, ds);
	}

	@Override
	public void chooseDataSource(String prompt, DataSourceRequester r,
			DataSource ds) {
		new DataSourceChooserFrame(this, dataSourcesListModel, r, ds);
	}

	@Override
	public void getLongString(String prompt, TextRequester r) {
	}

	@Override
	public void getTextAreaBlock(String prompt) {
	}

	@Override
	public boolean useTooltips() {
		return true;
	}

	@Override
	public boolean framed() {
		return true;
	}

	@Override
	public void showText(String text) {
		alert(text);
	}

	@Override
	public void presentChoice(String prompt, String ok, String cancel, ChoiceRequester r) {
		// Cancel is placed first, so it maps to YES_OPTION; closing the dialog returns neither
		// option and counts as OK.
		if (JOptionPane.showOptionDialog(null, prompt, TR.get("Choose"),
				JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, null,
				new String[] { cancel, ok }, null) == JOptionPane.YES_OPTION) {
			r.chosenCancel();
		} else {
			r.chosenOK();
		}
	}

	@Override
	public void showTemporaryText(String text) {
		System.out.println("FIXME: implement CmsUnitManagementPane.showTemporaryText()");
	}

	private int progressID = 0;
	private volatile int progressDisplayValue;
	private volatile int currentProgressMax;

	@Override
	public int initializeProgressDisplay(final String label, final int max) {
		progressLabel = label;
		progressValue = 0;
		progressMax = max;

		setGuiBusy(true);
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				progressBar.setString(label);
				progressBar.setStringPainted(true);
				progressBar.setMinimum(0);
				progressBar.setMaximum(max);
				progressBar.setValue(0);
				progressBar.paintImmediately(0, 0, progressBar.getWidth(), progressBar.getHeight());
				// A maximum of 1 is shown as an indeterminate bar rather than a real fraction.
				progressBar.setIndeterminate(max == 1);
			}
		});

		// The mask keeps the id positive and wraps it before it can overflow, so it never reaches
		// -1, which clearProgress treats as "clear any".
		progressID = (progressID + 1) & 0x0FFFFFFF;

		return progressID;
	}

	private volatile int clearProgressOnDisplay = -1;

	/**
	 * Runs on the event thread. The value is only drawn if no new progress display with a
	 * different maximum has started since displayProgress queued it.
	 */
	private final Runnable progressRunnable = new Runnable() {
		public void run() {
			if (currentProgressMax == progressMax) {
				progressBar.setValue(progressDisplayValue);
				progressBar.paintImmediately(0, 0, progressBar.getWidth(), progressBar.getHeight());
			}
			// Clearing is deferred to here so that the final value is painted first; the id keeps
			// a stale completion from clearing a newer progress display.
			if (clearProgressOnDisplay != -1) {
				int id = clearProgressOnDisplay;
				clearProgressOnDisplay = -1;
				clearProgress(id);
			}
		}
	};

	@Override
	public void displayProgress(final int progress) {
		if (progressMax == -1) return; // ignore calls made before the progress display is initialized
		if (progress == 0)
			Log.warn("CMS", "Displaying progress "+progress+" of "+progressMax);
		// Reaching the maximum schedules the display to be cleared after the last value is shown.
		if (progress >= progressMax) clearProgressOnDisplay = progressID;
		currentProgressMax = progressMax;
		progressDisplayValue = progress;
		SwingUtilities.invokeLater(progressRunnable);
	}

	@Override
	public void clearProgress() {
		clearProgress(-1);
	}

	@Override
	public void clearProgress(int id) {
		// An id of -1 clears unconditionally; otherwise only the display that handed out this id
		// is cleared.
		if (id == -1 || id == progressID) {
			progressBar.setIndeterminate(false);
			setGuiBusy(false);
			progressLabel = null;
			progressMax = -1;
			progressValue = -1;

			try {
				// Sleeps on the calling thread, which is the event thread when reached through
				// progressRunnable, so the full bar stays visible briefly before it is reset.
				Thread.sleep(100);
			} catch (InterruptedException ex) {
			}

			progressBar.setValue(0);
			progressBar.setStringPainted(false);
			progressBar.paintImmediately(0, 0, progressBar.getWidth(), progressBar.getHeight());

			resetInProgress = false;
			resetProgress = 0;
		}
	}

	@Override
	public void askToSetOverrideSchedule(String sequenceTitle,
			boolean initiateProgress) {
		OverrideMessageDialog d = new OverrideMessageDialog(
				ControlCenter.frame, sequenceTitle);
		d.go(this, sequenceTitle, initiateProgress);
	}

	public void emergencyReboot() {

		System.out.println("emergency reboot!");

		try {

			String address = unitData.connectionAddress;
			int connType = 0;
			if ("tcp/mux".equals(unitData.connectionType)) {
				connType = 1;
			}
			if ("modem".equals(unitData.connectionType)) {
				connType = 2;
				// Modem connections encode port and speed into the address as port@speed:address.
				address = commPort + "@" + commSpeed + ":" + address;
			}

			String password = unitData.password;
			byte[] comm_secret = {'p', 'l', 'a', 'c', 'e', 'h', 'o', 'l',
					'd', 'e', 'r' };

			// An empty or missing password falls back to the built-in secret.
			if (password != null && !"".equals(password)) {
				try {
					comm_secret = password.getBytes("UTF-8");
				} catch (UnsupportedEncodingException e) {
					// no-op: we just keep the fallback comm_secret.
				}
			}

			DirectConnectionManager cm = new DirectConnectionManager (address, connType, comm_secret, true);

			// The connection is opened with its own manager, separate from the pane's normal
			// connection, so a reboot can be sent even when that connection is unusable.
			cm.addDisconnectListener(disconnectLock);
			cm.start();
			cm.connect(this);
			// Port 40001 is the channel the info protocol is connected over.
			ConnectionManagerConnection c = cm.getConnection(40001);
			InfoProtocol id = new InfoProtocol(cm, comm_secret, false, true, false);
			id.connect(c);
			id.addListener(new MyInfoPacketHandler());
			id.start();
			// The manager is disconnected right after the command is sent; success here only means
			// the command went out, not that the unit rebooted.
			id.rebootMachine();
			cm.disconnect();
			info(TR.get("The reboot command has been sent to the unit."));

		} catch (Exception ex) {
			alert (TR.get("Unable to perform emergency reboot of") + " " + unitName + ": " + ex);
			ex.printStackTrace();
		}
	}

	private final void sleeep(long ms) {
		try { Thread.sleep(ms); }
		catch(Exception ex) { ex.printStackTrace(); }
	}
	
	/**
	 * Watchdog thread: once started, it disconnects the pane's connection if stopTimer is not
	 * called within ControlCenter.connectionTimeout seconds.
	 */
	private class ConnectionTimer extends Thread {
		private volatile long timeout;
		private volatile boolean dontTime = true;
		private volatile boolean running = true;

		public void shutDown() {
			running = false;

			synchronized (this) {
				this.notify();
			}
		}

		public void startTimer() {
			// The timeout is absolute wall-clock time; dontTime is cleared only after the deadline
			// is set, so the waiting loop never sees an old deadline.
			timeout = System.currentTimeMillis() + ControlCenter.connectionTimeout * 1000;
			dontTime = false;
			synchronized (this) {
				this.notify();
			}
		}

		public void stopTimer() {
			dontTime = true;
			synchronized (this) {
				this.notify();
			}
		}

		public void run() {
			while (running) {
				synchronized (this) {
					while (running && dontTime) {
						try {
							wait();
						} catch (InterruptedException ex) {
						}
					}
				}

				if (!running) break;

				synchronized (this) {
					// Loops to absorb spurious wakeups; a notify from stopTimer or shutDown ends
					// the wait early.
					while (running && !dontTime && System.currentTimeMillis() < timeout) {
						try {
							wait(timeout - System.currentTimeMillis());
						} catch (InterruptedException ex) {
						}
					}
				}

				// Still timing after the deadline means stopTimer was never called, so the
				// connection is dropped.
				if (!dontTime) {
					Log.info("CMS", "ConnectionTimer: connection took too long, disconnecting.");
					connectionManager.disconnect();
					alert(TR.get("The connection took too long to establish. Disconnecting."));
				}

				dontTime = true;
			}
		}
	}

	/**
	 * Runs queued tasks one at a time, in order, on its own thread.
	 */
	private final class Runner extends Thread {
		private final LinkedList<Runnable> queue = new LinkedList<Runnable>();
		/**
		 * Starts false, so run exits at once unless this is set true before the thread starts.
		 */
		private boolean running;

		public void run() {
			while (running) {
				synchronized (this) {
					while (running && queue.size() == 0) {
						try {
							wait();
						} catch (Exception ex) {
							ex.printStackTrace();
						}
					}
				}

				// Tasks still queued when stopping are dropped, not run.
				if (running) {
					queue.removeFirst().run();
				}
			}
		}

		public void enqueue(Runnable r) {
			synchronized (this) {
				queue.add(r);
				notify();
			}
		}

		public void stopRunning() {
			synchronized (this) {
				running = false;
				notifyAll();
			}
		}
	}

	private static final byte[] NULL_BYTE_ARRAY = new byte[0];

	@Override
	public boolean canDoLineEffects() {
		if (librarian.getProtocolVersion() >= 9)
			return true;

		return false;
	}

	// Pops open the module re-programming dialog.
	public void reprogramDisplayModules() {

		ModuleReprogrammingDialog d = new ModuleReprogrammingDialog(
				ControlCenter.frame);
		d.show(this);

	}

	public void clearLocalCache() {
		unitData.clearCache();
	}

	@Override
	public LibrarianProtocol getLibrarian() {
		return librarian;
	}

	@Override
	public void doneWithLibrarian(LibrarianProtocol lp) {
	}

	@Override
	public String getMessageBoardType() {
		return "fullmatrix";
	}

	@Override
	public Component getComponent() {
		return this;
	}

	@Override
	public com.seltanex.commandcenter.UnitData getUnitData() {
		throw new UnsupportedOperationException();
	}

	@Override
	public Rectangle[][] getCharacterCells() {
		return null;
	}

	@Override
	public void sourceConfigurationCommand(
			EventsSourceConfigurationCommandPacket p) {
	}

	@Override
	public boolean hasUncommittedChanges() {
		return false;
	}
}

// vim: ts=4 sw=4
