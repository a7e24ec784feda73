/*
 * Pauses the application after a stretch with no keyboard or mouse input. A one-shot Swing timer
 * counts down, and a global AWT event listener restarts it on every key, mouse or mouse-motion
 * event. When the timer fires, the active tab is told it is inactive, a translucent glass pane
 * with a message covers the main frame, and a key dispatcher swallows keystrokes. A click on the
 * pane or the release of a key removes the overlay, reactivates the saved tab and restarts the
 * countdown. The owner calls dispose to stop the timer and detach the global listener.
 */
package com.seltanex.commandcenter;

import com.seltanex.info.Log;
import com.seltanex.util.EasyIcon;

import java.awt.AWTEvent;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.KeyEventDispatcher;
import java.awt.KeyboardFocusManager;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.AWTEventListener;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;

import javax.swing.BorderFactory;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.Timer;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;

public class PauseOnInactivity implements ActionListener
{
	/**
	 * Default idle time before pausing: 5400 seconds, which is 90 minutes.
	 */
	private static final int DELAY_SECONDS = 5400;
	private static final String LOG_ID = "InactivityDialog";
	@SuppressWarnings("unused")
	private static final String ENTER_KEY_ACTION = "enter key";

	private JFrame parentFrame;
	private final Timer inactivityTimer;
	/**
	 * Set when the timer fires and cleared when the user resumes; while it is set, input events do
	 * not restart the countdown.
	 */
	private boolean isPaused;
	private JPanel glassPanel;
	private CommandCenter caller;
	private ControlCenterTab savedTab;
	private KeyEventDispatcher savedKeyEventDispatcher;

	public PauseOnInactivity(CommandCenter commandCenterCallingInstance)
	{
		this(commandCenterCallingInstance, DELAY_SECONDS);
	}

	public PauseOnInactivity(CommandCenter commandCenterCallingInstance, int inactiveSecondsToPause)
	{
		Log.info(LOG_ID, "start inactivity timer " + inactiveSecondsToPause + " seconds");
		
		this.caller = commandCenterCallingInstance;
		this.parentFrame = CommandCenter.frame;

		// The Swing delay is in milliseconds, so the default 5400 becomes 5,400,000. The product
		// must fit in an int, which keeps inactiveSecondsToPause below about 2,147,483.
		inactivityTimer = new Timer(inactiveSecondsToPause * 1000, this);
		// Fires once per countdown; resumeTimer starts the next one after the user comes back.
		inactivityTimer.setRepeats(false);

		inactivityTimer.restart(); // Startup the timer
		
		Toolkit.getDefaultToolkit().addAWTEventListener(eventListener, AWTEvent.KEY_EVENT_MASK | AWTEvent.MOUSE_MOTION_EVENT_MASK | AWTEvent.MOUSE_EVENT_MASK);
	}

	public void dispose()
	{
		if(inactivityTimer.isRunning())
		{
			inactivityTimer.stop();
		}

		// Clears any overlay, dispatcher and saved-tab state, so nothing goes on blocking input
		// after disposal.
		dismissPausedState();

		Toolkit.getDefaultToolkit().removeAWTEventListener(eventListener);
	}

	private void dismissPausedState()
	{
		parentFrame.removeWindowListener(windowListener);
		// Each removal is guarded, so this also runs when no pause ever happened or when the
		// dispatcher has already removed itself.
		if(savedKeyEventDispatcher != null)
		{
			KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventDispatcher(savedKeyEventDispatcher);
			savedKeyEventDispatcher = null;
		}
		if(glassPanel != null)
		{
			glassPanel.setVisible(false);
		}
		reactivateSavedTab();
		isPaused = false;
	}

	private void resumeTimer()
	{
		isPaused = false;
		inactivityTimer.restart();
	}

	@Override
	public void actionPerformed(ActionEvent arg0)
	{
		Object source = arg0.getSource();
		if(source == inactivityTimer)
		{
			isPaused = true;
			inactivateSelectedTab();
			Log.info(LOG_ID, "application paused due to inactivity");
			enterPausedState();
		}
	}

	private void enterPausedState()
	{
		parentFrame.addWindowListener(windowListener);

		if(glassPanel == null)
		{
			glassPanel = new JPanel(new GridBagLayout()) 
			{
				// Allow paint into the Glass Panel and still control the
				// opaqueness by making the glass panel non-opaque and painting here
				protected void paintComponent(Graphics g)
				{
					super.paintComponent(g);
					// An alpha of 80 out of 255 darkens the frame while leaving it visible under
					// the non-opaque panel.
					g.setColor(new Color(0, 0, 0, 80));
					g.fillRect(0, 0, getWidth(), getHeight());
				}
			};
			glassPanel.setOpaque(false);

			JPanel pauseMessage = new JPanel();
			pauseMessage.setBorder(new CompoundBorder(new EmptyBorder(5, 5, 5, 5), BorderFactory.createLineBorder(Color.BLACK, 3)));
			pauseMessage.setOpaque(true);
			pauseMessage.setBackground(Color.WHITE);
			pauseMessage.setForeground(Color.BLACK);
			pauseMessage.add(new JLabel("<html><h3>Paused due to inactivity<br><br>Click or Press a key to resume</h3></html>"));
			pauseMessage.setVisible(true);
			glassPanel.add(pauseMessage, new GridBagConstraints());
		}

		Image cursorImage = EasyIcon.getIcon("images/snoozecursor.png").getImage();
		glassPanel.setCursor(Toolkit.getDefaultToolkit().createCustomCursor(cursorImage, new Point(0, 31), "snooze"));

		parentFrame.setGlassPane(glassPanel);

		glassPanel.addMouseListener(new MouseAdapter()
		{
			public void mouseClicked(MouseEvent e)
			{
				dismissPausedState();
				resumeTimer();
			}
		});

		savedKeyEventDispatcher = new KeyEventDispatcher()
		{
			@Override
			public boolean dispatchKeyEvent(KeyEvent e)
			{
				// Resuming waits for the release, so the waking key's press and release are both
				// consumed here and never reach the focused component.
				if(e.getID() == KeyEvent.KEY_RELEASED)
				{
					// The dispatcher removes itself first, so the null check in dismissPausedState
					// skips a second removal.
					KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventDispatcher(savedKeyEventDispatcher);
					savedKeyEventDispatcher = null;
					dismissPausedState();
					resumeTimer();
				}
				// Returning true consumes every key event while the application is paused.
				return true;
			}
		};

		KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(savedKeyEventDispatcher);

		glassPanel.setVisible(true);
		parentFrame.revalidate();
		parentFrame.repaint();
	}

	private void inactivateSelectedTab()
	{
		Component selectedTab = caller.findActiveTab();
		if(selectedTab instanceof ControlCenterTab)
		{
			savedTab = (ControlCenterTab) selectedTab;
			savedTab.inactiveTab();
		}
	}

	private void reactivateSavedTab()
	{
		if(savedTab != null)
		{
			savedTab.activeTab();
			savedTab = null;
		}
	}
	
	private final AWTEventListener eventListener = new AWTEventListener()
	{
		public void eventDispatched(AWTEvent arg0)
		{
			// After the one-shot timer fires it is no longer running, so input during a pause does
			// not start a new countdown.
			if(!isPaused && inactivityTimer.isRunning())
			{
				inactivityTimer.restart();
			}
		}
	};

	private final WindowListener windowListener = new WindowAdapter()
	{
		public void windowDeiconified(WindowEvent e)
		{
			// Redraws the frame when it is restored from the iconified state, so the overlay shows
			// again.
			if(parentFrame != null)
			{
				parentFrame.revalidate();
				parentFrame.repaint();
			}
		}
	};
}
