/*
 * Drives a sign's test output through a CmsUnitManagementPane from a modal, two-tab dialog: one
 * tab runs a sign-wide pattern test and the other steps through single modules. show() stores the
 * pane, reads its grid size, puts it in the current tab's mode, starts a Swing timer and then
 * blocks while the dialog is open. Each timer tick reaches actionPerformed, which calls testSign
 * or testModule depending on the selected tab. A tab switch stops the timer and starts a thread
 * that changes the pane's mode, waits, then restarts the timer, while switchCount under the
 * instance lock lets a later switch or the window close cancel that thread.
 */
package com.seltanex.cc3000;

import com.seltanex.gui.TR;
import com.seltanex.util.EasyIcon;

import java.awt.Container;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.Timer;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class ModuleTestDialog implements ActionListener, WindowListener, ChangeListener {
	
	/**
	 * Delays in milliseconds for the refresh timer: the short sign period is used when Auto is
	 * selected, the long one for any chosen module type, and the module period when stepping
	 * single modules.
	 */
	private static final int SIGN_TEST_SHORT_PERIOD = 2000;
	private static final int SIGN_TEST_LONG_PERIOD = 8000;
	private static final int MODULE_TEST_PERIOD = 1000;
	
	/**
	 * Set false when the Finished button disposes the dialog.
	 */
	boolean canceled;
	JDialog dialog;
	JTextField usernameInput;
	JPasswordField passwordInput;
	JPasswordField repeatInput;
	AbstractButton okButton;
	AbstractButton cancelButton;
	
	AbstractButton signButton;
	
	AbstractButton upButton;
	AbstractButton rightButton;
	AbstractButton downButton;
	AbstractButton leftButton;
	JToggleButton mt31bButton;
	JToggleButton mt2ndGenV3Button;
	JToggleButton mtV3HDButton;
	JToggleButton mtV6_38Button;
	JToggleButton mtV6_19Button;
	JToggleButton defaultButton;
	
	JTextArea info;
	JTextField location;
	
	/**
	 * Created by each show() call; its ticks run the test of the selected tab.
	 */
	Timer refreshTimer;
	// Counts tab switches and closes; a switch-over thread acts only while its count is current.
	private volatile int switchCount = 0;
	/**
	 * Grid size read from the pane in show(); row and column are the zero-based position of the
	 * module under test.
	 */
	int modulesPerRow;
	int rowCount;
	int column = 0;
	int row = 0;
	/**
	 * Index into patterns, cycling 0 to 3 on each sign-test tick.
	 */
	private int pattern = 0;
	
	/**
	 * Null until show() is called, which stateChanged checks before doing anything.
	 */
	CmsUnitManagementPane cmsPane;
	
	/**
	 * Mode code passed to setTestMode(int) for the sign test; 255 goes with Auto, the other codes
	 * with the module type buttons.
	 */
	int currentTestMode = 255;
	
	String signHelpText = TR.get("The Controller is currently sending a test pattern to all LED display modules in the sign panel. This test pattern should display on all LED display modules and will enable you to quickly and easily locate the failed LED display module(s). Remove the bottom-right most LED display module from sign panel and replace with the Bypass Plug provided. Use the removed LED display module to replace the first non-functioning LED display module in the sign panel. All LED display modules in sign panel should now display test pattern. If all LED display modules in sign panel still do not display test pattern, replace the last functioning LED display module in sign panel with removed LED display module. All LED display modules in sign panel should now display test pattern. If all LED display modules in sign panel still do not display test pattern more than one LED display module has failed - please call the factory for technical assistance: 1-800-475-5442.");
	String moduleHelpText = TR.get("Module Test allows you to determine by visual inspection if a particular LED display module has a bad pixel.");
	
	JTabbedPane tabs;
	
	/**
	 * True while the first tab is selected; it picks the test the timer runs and the mode restored
	 * on close.
	 */
	private boolean signTest = true;
	private JToggleButton mt2ndGenV5Button;

	public ModuleTestDialog(JFrame parent) {
		createGui(parent);
	}
	
	private void createGui(JFrame parent) {
		// The dialog is modal, so setVisible in show() blocks until the dialog is disposed.
		dialog = new JDialog(parent, TR.get("Module & Sign Test"), true);
		dialog.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		dialog.addWindowListener(this);
		
		Container mainContentPane = dialog.getContentPane();
		mainContentPane.setLayout(new BoxLayout(mainContentPane, BoxLayout.PAGE_AXIS));
		
		tabs = new JTabbedPane();
		tabs.addChangeListener(this);
		mainContentPane.add(tabs);
		
		JPanel contentPane = new JPanel();
		contentPane.setLayout(new BoxLayout(contentPane, BoxLayout.PAGE_AXIS));
		tabs.addTab(TR.get("Sign Panel Test"), contentPane);
		
		// The info field is reassigned for the second tab, so it ends up holding the module tab's
		// text area.
		info = new JTextArea(signHelpText);
		info.setEditable(false);
		info.setLineWrap(true);
		info.setWrapStyleWord(true);
		info.setBorder(BorderFactory.createEmptyBorder(4, 8, 4, 8));
		info.setMargin(new Insets(4, 8, 4, 8));
		contentPane.add(info);
		contentPane.add(Box.createVerticalStrut(20));
		
		// Use this flag to suppress the module type selection buttons.
		boolean supports_module_type_selection = true;
		
		if (supports_module_type_selection) {
			JComponent bp = new Box(BoxLayout.X_AXIS);
			contentPane.add(bp);
			bp.add(Box.createHorizontalGlue());
			
			// The group keeps at most one module type toggle selected at a time.
			ButtonGroup bg = new ButtonGroup();
			
			AbstractButton button = defaultButton = new JToggleButton(TR.get("Auto"));
			button.addActionListener(this);
			bp.add(button);
			bg.add(button);
			
			bp.add(Box.createHorizontalStrut(12));
			
			button = mt31bButton = new JToggleButton(TR.get("6x9 v1"));
			button.addActionListener(this);
			bp.add(button);
			bg.add(button);
			
			bp.add(Box.createHorizontalStrut(12));
			
			button = mt2ndGenV3Button = new JToggleButton(TR.get("6x9 v2"));
			button.addActionListener(this);
			bp.add(button);
			bg.add(button);
			
			bp.add(Box.createHorizontalStrut(12));
			
			button = mt2ndGenV5Button = new JToggleButton(TR.get("12x9 v2"));
			button.addActionListener(this);
			bp.add(button);
			bg.add(button);
			
			bp.add(Box.createHorizontalStrut(12));
			
			button = mtV3HDButton = new JToggleButton(TR.get("8x10"));
			button.addActionListener(this);
			bp.add(button);
			bg.add(button);
			
			bp.add(Box.createHorizontalStrut(12));
			
			button = mtV6_38Button = new JToggleButton(TR.get("12x16")); 
			button.addActionListener(this);
			bp.add(button);
			bg.add(button);
			
			bp.add(Box.createHorizontalStrut(12));
			
			button = mtV6_19Button = new JToggleButton(TR.get("24x32"));
			button.addActionListener(this);
			bp.add(button);
			bg.add(button);
			
			
			bp.add(Box.createHorizontalGlue());
		}
		
		contentPane.add(Box.createVerticalStrut(20));
		contentPane.add(Box.createVerticalGlue());
		
		contentPane = new JPanel();
		contentPane.setLayout(new BoxLayout(contentPane, BoxLayout.PAGE_AXIS));
		tabs.addTab(TR.get("Individual Module Test"), contentPane);	
		
		info = new JTextArea(moduleHelpText);
		info.setEditable(false);
		info.setLineWrap(true);
		info.setWrapStyleWord(true);
		info.setBorder(BorderFactory.createEmptyBorder(4, 8, 4, 8));
		info.setMargin(new Insets(4, 8, 4, 8));
		contentPane.add(info);
		
		// Shows the 1-based number of the module under test.
		contentPane.add(location = new JTextField(30));
		location.setEditable(false);
		location.setAlignmentX(0.5f);
		location.setHorizontalAlignment(JTextField.CENTER);
		
		AbstractButton button = upButton = new JButton(EasyIcon.getIcon("images/up_arrow.png"));
		button.setAlignmentX(0.5f);
		button.addActionListener(this);
		contentPane.add(button);
		
		JPanel p = new JPanel();
		p.setLayout(new BoxLayout(p, BoxLayout.LINE_AXIS));
		p.setAlignmentX(0.5f);
		contentPane.add(p);
		p.add(Box.createHorizontalGlue());
		button = leftButton = new JButton(EasyIcon.getIcon("images/left_arrow.png"));
		button.addActionListener(this);
		p.add(button);
		p.add(Box.createHorizontalStrut(24));
		button = rightButton = new JButton(EasyIcon.getIcon("images/right_arrow.png"));
		button.addActionListener(this);
		p.add(button);
		p.add(Box.createHorizontalGlue());
		button = downButton = new JButton(EasyIcon.getIcon("images/down_arrow.png"));
		button.setAlignmentX(0.5f);
		button.addActionListener(this);
		contentPane.add(button);
		
		contentPane.add(Box.createVerticalGlue());
		
		p = new JPanel();
		p.setLayout(new BoxLayout(p, BoxLayout.LINE_AXIS));
		mainContentPane.add(p);
		p.add(Box.createHorizontalGlue());
		button = okButton = new JButton(TR.get("Finished"));
		button.addActionListener(this);
		p.add(button);
		
		dialog.setSize(600, 400);
	}

	@Override
	public void stateChanged(ChangeEvent ev) {
		signTest = tabs.getSelectedIndex() == 0;
		final int switchId;
		synchronized (this) {
			// The timer is stopped first so no old-period tick fires during the mode change; the
			// null check skips events that arrive before show() has supplied a pane.
			if (refreshTimer != null) refreshTimer.stop();
			if (cmsPane == null) return;
			switchId = ++switchCount;
		}
		// The mode change runs off the event thread because it sleeps for 5 or 10 seconds; the
		// sign path turns module test off and waits before applying currentTestMode, and the
		// module path sends -1 and waits before enabling module test.
		new Thread() {
			public void run() {
				if (signTest) {
					cmsPane.setTestMode(false);
					try {
						Thread.sleep(5000);
					} catch(Exception ex) {
						ex.printStackTrace();
					}
					// A newer switch or a close bumps switchCount, so a stale thread stops here;
					// for example, two switches within 5 seconds leave the first thread holding id
					// 1 while the count is 2.
					if (switchId != switchCount || !dialog.isDisplayable()) return;
					cmsPane.setTestMode(currentTestMode);
					if (defaultButton.isSelected()) {
						refreshTimer.setDelay(SIGN_TEST_SHORT_PERIOD);
					} else {
						refreshTimer.setDelay(SIGN_TEST_LONG_PERIOD);
					}
				} else {
					cmsPane.setTestMode(-1);
					try {
						Thread.sleep(10000);
					} catch(Exception ex) {
						ex.printStackTrace();
					}
					if (switchId != switchCount || !dialog.isDisplayable()) return;
					cmsPane.setTestMode(true);
					refreshTimer.setDelay(MODULE_TEST_PERIOD);
				}
				synchronized (ModuleTestDialog.this) {
					// A close or another switch during the sends above leaves the timer stopped.
					if (switchId != switchCount) return;
					// The first tick comes one second after the restart, whatever period was just
					// chosen.
					refreshTimer.setInitialDelay(MODULE_TEST_PERIOD);
					refreshTimer.start();
				}
			}
		}.start();
	}

	/**
	 * Timer ticks and button presses both arrive here and are told apart by event source.
	 */
	public void actionPerformed(ActionEvent ev) {
		Object source = ev.getSource();
		if (source == refreshTimer) {
			if (signTest)
				testSign();
			else
				testModule();
			return;
		}
		if (source == upButton) {
			// Up and down clamp at the first and last row instead of wrapping.
			row = Math.max(0, row - 1);
			testModule();
			return;
		}
		if (source == downButton) {
			row = Math.min(rowCount - 1, row + 1);
			testModule();
			return;
		}
		if (source == leftButton) {
			// Left moves back in reading order and wraps; with 4 modules per row and 3 rows, left
			// from row 0, column 0 goes to row 2, column 3, shown as Module #12.
			if (column > 0)
				--column;
			else if (row > 0) {
				--row;
				column = modulesPerRow - 1;
			} else {
				row = rowCount - 1;
				column = modulesPerRow - 1;
			}
			testModule();
			return;
		}
		if (source == rightButton) {
			// Right moves forward in reading order and wraps from the last module back to row 0,
			// column 0.
			if (column < modulesPerRow - 1)
				++column;
			else if (row < rowCount - 1) {
				++row;
				column = 0;
			}
			else {
				row = 0;
				column = 0;
			}
			testModule();
			return;
		}
		if (source == okButton) {
			canceled = false;
			dialog.dispose();
			return;
		}
		// Each module type button stores its code and sends it at once; the stored code is applied
		// again by show() and by a switch back to the sign tab.
		if (source == mt31bButton) {
			cmsPane.setTestMode(currentTestMode = 0); 
			return;
		}
		if (source == mt2ndGenV3Button) {
			cmsPane.setTestMode(currentTestMode = 1);
			return;
		}
		if (source == mt2ndGenV5Button) {
			cmsPane.setTestMode(currentTestMode = 5);
			return;
		}
		if (source == mtV3HDButton) {
			cmsPane.setTestMode(currentTestMode = 2);
			return;
		}
		if (source == mtV6_38Button) {
			cmsPane.setTestMode(currentTestMode = 3);
			return;
		}
		if (source == mtV6_19Button) {
			cmsPane.setTestMode(currentTestMode = 4);
			return;
		}
		if (source == defaultButton) {
			cmsPane.setTestMode(currentTestMode = 255);
			return;
		}
	}

	/**
	 * Pattern numbers passed to testSignPanel in turn, so pattern 3 is sent on every second tick.
	 */
	private final static int patterns[] = { 2, 3, 4, 3 };
	private final void testSign() {
		cmsPane.testSignPanel(patterns[pattern]);
		// Modulo 4 matches the array length, so the index stays within 0 to 3.
		pattern = (pattern + 1) % 4;
	}
	
	private final void testModule() {
		cmsPane.testModule(row, column, 0);
		// Modules are numbered row by row from 1; with 5 per row, row 1, column 2 is Module #8.
		location.setText(TR.get("Module #") + (row * modulesPerRow + column + 1));
	}
	
	/**
	 * Must be called before the dialog is shown, since the timer and the tab switch code both use
	 * the pane and grid size set here.
	 */
	public void show(CmsUnitManagementPane pane) {
		cmsPane = pane;
		modulesPerRow = cmsPane.getModulesPerRow();
		rowCount = cmsPane.getRowCount();
		
		if (signTest) {
			cmsPane.setTestMode(currentTestMode);
			// Selects the toggle for the stored mode so the group reflects what was sent to the
			// pane.
			switch (currentTestMode) {
				case 255: defaultButton.setSelected(true); break;
				case 0: mt31bButton.setSelected(true); break;
				case 1: mt2ndGenV3Button.setSelected(true); break;
				case 2: mtV3HDButton.setSelected(true); break;
				case 3: mtV6_38Button.setSelected(true); break;
				case 4: mtV6_19Button.setSelected(true); break;
			}
		} else {
			cmsPane.setTestMode(true);
			testModule();
		}
		// A new timer starts before setVisible because the modal call does not return until the
		// dialog closes.
		refreshTimer = new Timer(SIGN_TEST_SHORT_PERIOD, this);
		refreshTimer.start();
		
		dialog.setVisible(true);
	}
	
	/**
	 * Runs after the dialog is disposed, either by Finished or by the close box; bumping
	 * switchCount under the lock stops any pending switch thread from restarting the timer.
	 */
	@Override
	public void windowClosed(WindowEvent ev) {
		synchronized (this) {
			++switchCount;
			refreshTimer.stop();
		}
		// Takes the pane out of the mode used by the selected tab, sending the same value the
		// switch thread sends when leaving that tab.
		if (signTest)
			cmsPane.setTestMode(-1);
		else
			cmsPane.setTestMode(false);
	}
	
	/**
	 * The other window events need no handling.
	 */
	@Override public void windowActivated(WindowEvent ev) { }
	@Override public void windowClosing(WindowEvent ev) { }
	@Override public void windowDeactivated(WindowEvent ev) { }
	@Override public void windowDeiconified(WindowEvent ev) { }
	@Override public void windowIconified(WindowEvent ev) { }
	@Override public void windowOpened(WindowEvent ev) { }
}
