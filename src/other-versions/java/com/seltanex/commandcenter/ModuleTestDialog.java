/*
 * Runs a modal two-tab test dialog: the first tab cycles a whole-sign test pattern under a
 * selectable module type mode, and the second lights one module at a time that the user steps
 * through with arrow buttons. show starts a Swing Timer whose ticks come back to actionPerformed,
 * which calls testSign or testModule according to the selected tab. A tab change hands off on a
 * background thread that ends the old mode, waits, starts the new one and restarts the timer.
 * switchCount, updated under the dialog's own lock, lets a later tab change or a window close
 * cancel that restart; closing stops the timer and takes the pane out of test mode.
 */
package com.seltanex.commandcenter;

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
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.Timer;
import javax.swing.WindowConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class ModuleTestDialog implements ActionListener, WindowListener, ChangeListener {
    /**
     * Timer periods in milliseconds: the short one is used with Auto and the long one with a fixed
     * module type. The module period is used for the single-module tab and as the first delay
     * after a tab change.
     */
    private static final int SIGN_TEST_SHORT_PERIOD = 2000;
    private static final int SIGN_TEST_LONG_PERIOD = 8000;
    private static final int MODULE_TEST_PERIOD = 1000;

    boolean		canceled;
    JDialog		dialog;
    JTextField		usernameInput;
    JPasswordField	passwordInput;
    JPasswordField      repeatInput;
    AbstractButton	okButton;
    AbstractButton	cancelButton;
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
    Timer refreshTimer;
    // Counts tab switches and closes; a switch-over thread acts only while its count is current.
    private volatile int switchCount = 0;
    /**
     * Grid size read from the pane in show; the arrow buttons keep row and column inside it.
     */
    int modulesPerRow;
    int rowCount;
    int column = 0;
    int row = 0;
    /**
     * Index into patterns for the next sign test tick, cycling 0 to 3.
     */
    private int pattern = 0;
    CmsUnitManagementPane cmsPane;
    /**
     * Last module type mode sent from the sign tab, 255 for Auto; show and a return to the sign
     * tab send it again, so the choice survives tab changes and reopening.
     */
    int currentTestMode = 255;
    
    
    String signHelpText = TR.get("The Controller is currently sending a test pattern to all LED display modules in the sign panel. "
				 +"This test pattern should display on all LED display modules and will enable you to quickly and easily locate the failed LED display module(s). "
				 +"Remove the bottom-right most LED display module from sign panel and replace with the Bypass Plug provided. "
				 +"Use the removed LED display module to replace the first non-functioning LED display module in the sign panel. "
				 +"All LED display modules in sign panel should now display test pattern. "
				 +"If all LED display modules in sign panel still do not display test pattern, replace the last functioning LED display module in sign panel with removed LED display module. "
				 +"All LED display modules in sign panel should now display test pattern. "
				 +"If all LED display modules in sign panel still do not display test pattern more than one LED display module has failed - please call the factory for technical assistance: 1-800-475-5442.");
    String moduleHelpText = TR.get("Module Test allows you to determine by visual inspection if a particular LED display module has a bad pixel.");
    JTabbedPane	tabs;
    /**
     * True while the first tab is selected; the timer handler, the switch thread and windowClosed
     * read it to pick the sign or module path.
     */
    private boolean		signTest = true;
	private JToggleButton mt2ndGenV5Button;

	
    public ModuleTestDialog(JFrame parent) {
	createGui(parent);
    }

	
    private void createGui(JFrame parent) {
	dialog = new JDialog(parent, TR.get("Module & Sign Test"), true);
	dialog.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
	dialog.addWindowListener(this);
		
	Container mainContentPane = dialog.getContentPane();
	mainContentPane.setLayout(new BoxLayout(mainContentPane, BoxLayout.PAGE_AXIS));
	
	tabs = new JTabbedPane();
	// The listener is attached before the tabs exist, so adding the first tab already fires
	// stateChanged; the null cmsPane check there makes that event do nothing beyond setting
	// signTest.
	tabs.addChangeListener(this);
	mainContentPane.add(tabs);

	JPanel contentPane = new JPanel();
	contentPane.setLayout(new BoxLayout(contentPane, BoxLayout.PAGE_AXIS));
	tabs.addTab(TR.get("Sign Panel Test"), contentPane);

	info = new JTextArea(signHelpText);
	info.setEditable(false);
	info.setLineWrap(true);
	info.setWrapStyleWord(true);
        info.setBorder(BorderFactory.createEmptyBorder(4,8,4,8));
        info.setMargin(new Insets(4,8,4,8));
	contentPane.add(info);

	contentPane.add(Box.createVerticalStrut(20));

	boolean supports_module_type_selection = true;
	if (supports_module_type_selection) {
		Box buttonPanel = new Box(BoxLayout.X_AXIS);
		contentPane.add(buttonPanel);
		buttonPanel.add(Box.createHorizontalGlue());
		// Mutually exclusive toggles; none is selected until show selects the one matching
		// currentTestMode.
		ButtonGroup group = new ButtonGroup();
		AbstractButton button;
		button = defaultButton = new JToggleButton(TR.get("Auto"));
		button.addActionListener(this);
		buttonPanel.add(button);
		group.add(button);
		buttonPanel.add(Box.createHorizontalStrut(12));
		button = mt31bButton = new JToggleButton(TR.get("6x9 v1"));
		button.addActionListener(this);
		buttonPanel.add(button);
		group.add(button);
		buttonPanel.add(Box.createHorizontalStrut(12));
		button = mt2ndGenV3Button = new JToggleButton(TR.get("6x9 v2"));
		button.addActionListener(this);
		buttonPanel.add(button);
		group.add(button);

		buttonPanel.add(Box.createHorizontalStrut(12));
		button = mt2ndGenV5Button = new JToggleButton(TR.get("12x9 v2"));
		button.addActionListener(this);
		buttonPanel.add(button);
		group.add(button);
		
		buttonPanel.add(Box.createHorizontalStrut(12));
		button = mtV3HDButton = new JToggleButton(TR.get("8x10"));
		button.addActionListener(this);
		buttonPanel.add(button);
		group.add(button);
		buttonPanel.add(Box.createHorizontalStrut(12));

		button = mtV6_38Button = new JToggleButton(TR.get("12x16"));
		button.addActionListener(this);
		buttonPanel.add(button);
		group.add(button);
		
		buttonPanel.add(Box.createHorizontalStrut(12));
		button = mtV6_19Button = new JToggleButton(TR.get("24x32"));
		button.addActionListener(this);
		buttonPanel.add(button);
		group.add(button);

		buttonPanel.add(Box.createHorizontalGlue());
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
        info.setBorder(BorderFactory.createEmptyBorder(4,8,4,8));
        info.setMargin(new Insets(4,8,4,8));
	contentPane.add(info);
	
	
	// Read-only field showing the 1-based number of the module under test.
	contentPane.add(location = new JTextField(30));
	location.setEditable(false);
	location.setAlignmentX(0.5f);
	location.setHorizontalAlignment(JTextField.CENTER);

	AbstractButton button;
	button = upButton = new JButton(EasyIcon.getIcon("images/up_arrow.png"));
	button.setAlignmentX(0.5f);
	button.addActionListener(this);
	contentPane.add(button);

	JPanel panel = new JPanel();
	panel.setLayout(new BoxLayout(panel, BoxLayout.LINE_AXIS));
	panel.setAlignmentX(0.5f);
	contentPane.add(panel);

	panel.add(Box.createHorizontalGlue());

	button =  leftButton = new JButton(EasyIcon.getIcon("images/left_arrow.png"));
	button.addActionListener(this);
	panel.add(button);

	panel.add(Box.createHorizontalStrut(24));
	
	button = rightButton = new JButton(EasyIcon.getIcon("images/right_arrow.png"));
	button.addActionListener(this);
	panel.add(button);

	panel.add(Box.createHorizontalGlue());

	
	button = downButton = new JButton(EasyIcon.getIcon("images/down_arrow.png"));
	button.setAlignmentX(0.5f);
	button.addActionListener(this);
	contentPane.add(button);



	contentPane.add(Box.createVerticalGlue());
	
	panel = new JPanel();
	panel.setLayout(new BoxLayout(panel, BoxLayout.LINE_AXIS));
	mainContentPane.add(panel);
	
	// Glue to push the Finished button to the right.
	panel.add(Box.createHorizontalGlue());
	
	okButton = new JButton(TR.get("Finished"));
	okButton.addActionListener(this);
	panel.add(okButton);
	
	dialog.setSize(600, 400);
    }

    
    @Override
    public void stateChanged(ChangeEvent ev) {
	// Set before the lock and the null check, so it tracks the selected tab even before show.
	signTest = tabs.getSelectedIndex() == 0;
	
	final int switchId;
	// Stopping the timer and taking a new switch id happen under the same lock that windowClosed
	// uses, so a close and a switch cannot interleave here.
	synchronized (this) {
	    if (refreshTimer != null) refreshTimer.stop();
	    if(cmsPane == null) return;
	    switchId = ++switchCount;
	}
	
	// The sleeps run on a separate thread so the event thread stays responsive during the
	// hand-off.
	new Thread() {
	    @Override
	    public void run() {
		if (signTest) {
		    // Entering the sign tab first sends the same stop call that windowClosed uses for the
		    // module tab. It then waits 5 seconds before sending the stored module type mode.
		    cmsPane.setTestMode(false);
		    try {
			Thread.sleep(5000);
		    } catch(Exception ex) {
			ex.printStackTrace();
		    }
		    
		    // Abandons the hand-off if another tab change or a close bumped switchCount during the
		    // sleep.
		    if (switchId != switchCount) return;
		    cmsPane.setTestMode(currentTestMode);
		    
		    if(defaultButton.isSelected()) {
			refreshTimer.setDelay(SIGN_TEST_SHORT_PERIOD);
		    } else {
			refreshTimer.setDelay(SIGN_TEST_LONG_PERIOD);
		    }
		} else {
		    // Entering the module tab sends the stop call that windowClosed uses for the sign tab,
		    // then waits 10 seconds before turning module test on.
		    cmsPane.setTestMode(-1);
		    try {
			Thread.sleep(10000);
		    } catch(Exception ex) {
			ex.printStackTrace();
		    }
		    
		    if (switchId != switchCount) return;
		    cmsPane.setTestMode(true);
		    refreshTimer.setDelay(MODULE_TEST_PERIOD);
		}

		// Checked again under the lock that windowClosed holds while it stops the timer. The first
		// tick then comes MODULE_TEST_PERIOD after start, whatever delay was chosen above.
		synchronized (ModuleTestDialog.this) {
		    // A close or another switch during the sends above leaves the timer stopped.
		    if (switchId != switchCount) return;
		    refreshTimer.setInitialDelay(MODULE_TEST_PERIOD);
		    refreshTimer.start();
		}
	    }
	}.start();
    }

	
    @Override
    public void actionPerformed(ActionEvent ev) {
	Object source = ev.getSource();
	if (source == refreshTimer) {
	    if (signTest) {
		testSign();
	    } else {
		testModule();
	    }
	    return;
	} else if (source == upButton) {
	    // Up and down clamp without wrapping: up at row 0 stays at 0, and down on the last row
	    // stays there.
	    row = Math.max(0, row - 1);
	    testModule();
	    return;
	} else if (source == downButton) {
	    row = Math.min(rowCount - 1, row + 1);
	    testModule();
	    return;
	} else if (source == leftButton) {
	    // Left steps back through modules in row-major order and wraps. With 3 per row and 2 rows,
	    // row 1 column 0 goes to row 0 column 2, and row 0 column 0 goes to row 1 column 2.
	    if (column > 0) column--;
	    else if (row > 0) {
		row--;
		column = modulesPerRow - 1;
	    } else {
		row = rowCount - 1;
		column = modulesPerRow - 1;
	    }
		
	    testModule();
	    return;
	} else if (source == rightButton) {
	    // Right mirrors left: past the last module of the last row it returns to row 0 column 0.
	    if (column < modulesPerRow - 1) column++;
	    else if (row < rowCount - 1) {
		row++;
		column = 0;
	    } else {
		row = 0;
		column = 0;
	    }
	    
	    testModule();
	    return;
	} else if (source == okButton) {
	    canceled = false;
	    dialog.dispose();
	    return;
	} else if (source == mt31bButton) {
	    // Each type toggle stores its mode in currentTestMode and sends it at once, so show and
	    // later tab changes resend the same mode.
	    cmsPane.setTestMode(currentTestMode = 0);
	    return;
	} else if (source == mt2ndGenV3Button) {
	    cmsPane.setTestMode(currentTestMode = 1);
	    return;
	} else if (source == mt2ndGenV5Button) {
	    cmsPane.setTestMode(currentTestMode = 5);
	    return;
	} else if (source == mtV3HDButton) {
	    cmsPane.setTestMode(currentTestMode = 2);
	    return;
	} else if (source == mtV6_38Button) {
	    cmsPane.setTestMode(currentTestMode = 3);
	    return;
	} else if (source == mtV6_19Button) {
	    cmsPane.setTestMode(currentTestMode = 4);
	    return;
	} else if (source == defaultButton) {
	    cmsPane.setTestMode(currentTestMode = 255);
	    return;
	}
    }

    /**
     * Pattern numbers sent to testSignPanel in turn, one per sign test tick, giving the repeating
     * sequence 2, 3, 4, 3.
     */
    private static final int[] patterns = new int[] {
	2,
	3,
	4,
	3,
    };
    private final void testSign() {
	cmsPane.testSignPanel(patterns[pattern]);
	
	// The modulus 4 matches the table's length; adding a pattern means changing both.
	pattern = (pattern + 1) % 4;
    }

    private final void testModule() {
	cmsPane.testModule(row, column, 0);
	// The shown number is 1-based in row-major order: row 1 column 2 with 3 modules per row gives
	// 1*3+2+1 = 6.
	location.setText(TR.get("Module #")+(row*modulesPerRow + column + 1));
    }

    /**
     * Reads the grid size, puts the pane into the mode for the current tab and starts a new
     * refresh timer before blocking in the modal setVisible. The timer must come first because
     * setVisible does not return until the dialog is disposed.
     */
    public void show(CmsUnitManagementPane pane) {
	cmsPane = pane;
	modulesPerRow = cmsPane.getModulesPerRow();
	rowCount = cmsPane.getRowCount();
	if (signTest) {
			cmsPane.setTestMode(currentTestMode);
	    // Selects the toggle matching the stored mode, so a reopened dialog shows the earlier
	    // choice.
	    switch (currentTestMode) {
	    case 255: defaultButton.setSelected(true); break;
		case 0: mt31bButton.setSelected(true); break;
		case 1: mt2ndGenV3Button.setSelected(true); break;
		case 2: mtV3HDButton.setSelected(true); break;
		case 4: mtV6_19Button.setSelected(true); break;
		case 3: mtV6_38Button.setSelected(true); break;
	    }
	} else {
	    cmsPane.setTestMode(true);
	    testModule();
	}

	// The first tick comes 2000 ms after start on either tab; a later tab change resets the delay.
	refreshTimer = new Timer(SIGN_TEST_SHORT_PERIOD, this);
	refreshTimer.start();

	dialog.setVisible(true);
    }
	
	@Override
    public void windowClosed(WindowEvent ev) { 
	synchronized (this) {
	    ++switchCount;
	    refreshTimer.stop();
	}
	if (signTest) {
    	cmsPane.setTestMode(-1);
	} else {
	    cmsPane.setTestMode(false);
	}
    }


    @Override
    public void windowActivated(WindowEvent ev) { }


    @Override
    public void windowClosing(WindowEvent ev) { }

    
    @Override
    public void windowDeactivated(WindowEvent ev) { }

    
    @Override
    public void windowDeiconified(WindowEvent ev) { }

    
    @Override
    public void windowIconified(WindowEvent ev) { }

    
    @Override
    public void windowOpened(WindowEvent ev) { }

}
