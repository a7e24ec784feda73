/*
 * Runs two kinds of display tests on a unit through a CmsUnitManagementPane while a modal two-tab
 * dialog is open. The sign panel test cycles through a fixed list of patterns, and the individual
 * module test lights one module chosen with the arrow buttons. show reads the panel's grid size,
 * starts the test for the selected tab and a Swing timer whose ticks re-send that test, then
 * blocks until the dialog closes. Switching tabs stops the timer, turns the old test off, waits on
 * a background thread, then turns the new test on and restarts the timer. A switch counter guarded
 * by the dialog's monitor lets only the latest switch finish, and closing the window bumps it,
 * stops the timer and turns the active test off.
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

/**
 * A dialog for running the sign panel test and the individual module test.
 */
public class ModuleTestDialog 
    implements ActionListener, WindowListener, ChangeListener
{
	/**
	 * Timer delays in milliseconds. After a switch to the sign tab, the short period is used when
	 * Auto is selected and the long one for any explicit module type. The module period is used
	 * for the individual module test.
	 */
	private static final int SIGN_TEST_SHORT_PERIOD = 2000;
	private static final int SIGN_TEST_LONG_PERIOD = 8000;
	private static final int MODULE_TEST_PERIOD = 1000;
	
    boolean canceled;
    JDialog dialog;
    JTextField usernameInput;
    JPasswordField passwordInput, repeatInput;
    AbstractButton okButton, cancelButton;
    AbstractButton signButton,upButton,rightButton,downButton,leftButton;
    JToggleButton mt31bButton, mt2ndGenV3Button,mtV3HDButton,mtV6_38Button,mtV6_19Button,defaultButton;
    JTextArea info;
    JTextField location;
    
    Timer refreshTimer; // periodically repeats the current test
    /**
     * Grid size read from the pane in show; the arrow buttons keep row and column inside it.
     */
    int modulesPerRow;
    int rowCount;
    /**
     * Zero-based position of the module under test, kept in fields so it survives closing and
     * reopening the same dialog.
     */
    int column = 0;
    int row = 0;
    /**
     * Index into patterns for the next sign test tick.
     */
    private int pattern = 0;
    
    CmsUnitManagementPane cmsPane;
    
    /**
     * Last chosen sign test mode; 255 is the value sent by the Auto button and is the starting
     * value, so show initially selects Auto.
     */
    int currentTestMode = 255;


    String signHelpText = TR.get("The Controller is currently sending a test pattern to all LED display modules in the sign panel. This test pattern should display on all LED display modules and will enable you to quickly and easily locate the failed LED display module(s). Remove the bottom-right most LED display module from sign panel and replace with the Bypass Plug provided. Use the removed LED display module to replace the first non-functioning LED display module in the sign panel. All LED display modules in sign panel should now display test pattern. If all LED display modules in sign panel still do not display test pattern, replace the last functioning LED display module in sign panel with removed LED display module. All LED display modules in sign panel should now display test pattern. If all LED display modules in sign panel still do not display test pattern more than one LED display module has failed - please call the factory for technical assistance: 1-800-475-5442.");
    String moduleHelpText = TR.get("Module Test allows you to determine by visual inspection if a particular LED display module has a bad pixel.");
    JTabbedPane tabs; 
    
    /**
     * True while the first tab is selected. It decides which test the timer ticks run and which
     * test closing the window turns off.
     */
    private boolean signTest = true;
    private JToggleButton mt2ndGenV5Button;
    // Counts tab switches and closes; a switch-over thread acts only while its count is current.
    private int switchCount = 0;
    
	public ModuleTestDialog(JFrame parent) {
		this.createGui(parent);
	}
    
	/**
	 * Builds the two tabs, then puts the Finished button on the main content pane below the tabs
	 * so it stays visible on both.
	 */
	private void createGui(JFrame parent){
        // Create the dialog with glue between all the components.
        dialog = new JDialog(parent, TR.get("Module & Sign Test"), true);
        dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        dialog.addWindowListener(this);
        Container mainContentPane =  dialog.getContentPane();
        mainContentPane.setLayout(new BoxLayout(mainContentPane, BoxLayout.PAGE_AXIS));
        
        tabs = new JTabbedPane();
        // The listener is registered before any tab is added, so tab changes during construction
        // reach stateChanged; its null cmsPane guard makes them only update signTest and the
        // counter.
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
        if (supports_module_type_selection){
        	JComponent bp = new Box(BoxLayout.X_AXIS);
            contentPane.add(bp);
            bp.add(Box.createHorizontalGlue());

            // The group keeps the toggles mutually exclusive; none is selected until show selects
            // the one matching currentTestMode.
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
        info.setBorder(BorderFactory.createEmptyBorder(4,8,4,8));
        info.setMargin(new Insets(4,8,4,8));
        contentPane.add(info);


        // Add locator text fields and buttons.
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

        // add glue between components
        contentPane.add(Box.createVerticalGlue());

        // add a button to close the dialog
       	p = new JPanel();
       	p.setLayout(new BoxLayout(p, BoxLayout.LINE_AXIS));
       	mainContentPane.add(p);
       	p.add(Box.createHorizontalGlue());
        // Finished is handled in actionPerformed, where disposing the dialog leads to windowClosed
        // turning the test off.
        button = okButton = new JButton(TR.get("Finished"));
        button.addActionListener(this);
       	p.add(button);
        
       	dialog.setSize(600,400);

    }
    
    @Override
    public void stateChanged(final ChangeEvent ev){
    	// Index 0 is the Sign Panel Test tab; any other index means the individual module test.
    	signTest = tabs.getSelectedIndex() == 0;
    	
    	final int switchId;
    	synchronized(this){
    		// Incrementing under the lock invalidates any switch thread still sleeping. Stopping
    		// the timer keeps ticks of the old test from firing during the wait.
    		switchId = ++switchCount;
    		if(refreshTimer != null) refreshTimer.stop();
    	}
    	if(cmsPane == null){
    		return; // haven't been shown yet
    	}
        // Runs on a separate thread so the sleeps between turning one test off and the other on do
        // not freeze the event thread. Switching tabs again during the sleep starts a second
        // thread, and this one then does nothing further after its sleep.
        new Thread(){
        	public void run(){
		    	if(signTest){
		        	cmsPane.setTestMode(false); // turn off module test even to allow sign tests
		        	// Sleeps without holding the lock, so the event thread and a later switch or
		        	// close can bump the counter meanwhile.
		        	try { Thread.sleep(5000); } catch (Exception ex) { ex.printStackTrace(); }
		        	synchronized(ModuleTestDialog.this){
		        	// A newer switch or a close happened during the sleep, so this thread stops
		        	// without turning any test on.
		        	if(switchId != switchCount) return;
		        	// Resumes the sign test with whichever mode toggle was last chosen.
		        	cmsPane.setTestMode(currentTestMode);
                            // adjust wait time for auto mode only..
                            if( defaultButton.isSelected() )
                                refreshTimer.setDelay(SIGN_TEST_SHORT_PERIOD);
                            else
                                refreshTimer.setDelay(SIGN_TEST_LONG_PERIOD);
		        	}
		    	}
		    	else{
		        	cmsPane.setTestMode(-1); // turn off sign test even to allow individual module test
		        	// This direction waits 10 seconds, twice as long as the switch to the sign
		        	// test.
		        	try { Thread.sleep(10000); } catch (Exception ex) { ex.printStackTrace(); }
		        	synchronized(ModuleTestDialog.this){
		        	// Same staleness check as in the sign branch.
		        	if(switchId != switchCount) return;
		        	cmsPane.setTestMode(true);
		        	refreshTimer.setDelay(MODULE_TEST_PERIOD);
		        	}
		    	}
		    	// The lock is re-acquired so a close between the block above and this restart is
		    	// still detected by the counter check.
		    	synchronized(ModuleTestDialog.this){
		    	if(switchId != switchCount) return;
		    	// The first tick comes one second after the restart, then ticks repeat at the
		    	// delay chosen above.
		    	refreshTimer.setInitialDelay(1000);
		    	refreshTimer.start();
		    	}
        	}
        }.start();
    }


    /**
     * Handle button pushes.
     */
    public void actionPerformed(ActionEvent ev) {
        // The refresh timer was created with this object as its listener, so its ticks arrive here
        // alongside button events.
        Object source = ev.getSource();
        if (source == refreshTimer){
        	if(signTest){
        		testSign();
        	}
        	else{
        		testModule();
        	}
        	return;
        }

	    // Handle the buttons.
	    if (source == upButton)
	    {
	    	// Moving up from the top row stays on row 0.
	    	row = Math.max(0, row-1);
			testModule();
	    	return;
	    }
	    
	    if (source == downButton)
	    {
	    	// Moving down is clamped at the last row.
	    	row = Math.min(rowCount-1, row+1);
			testModule();
	    	return;
	    }

	    if (source == leftButton)
	    {
	    	// Left wraps: column 0 moves to the end of the previous row, and the first module
	    	// moves to the last. With 3 rows of 4, row 0 column 0 becomes row 2 column 3.
	    	if(column > 0)
				--column;
	    	else if(row > 0){
	    		--row;
	    		column = modulesPerRow-1;
	    	}
	    	else{
	    		row = rowCount-1;
	    		column = modulesPerRow-1;
	    	}

			testModule();
	    	return;
	    }
	    
	    if (source == rightButton)
	    {
	    	// Right mirrors left: the end of a row moves to the start of the next row, and the
	    	// last module moves back to row 0 column 0.
	    	if(column < (modulesPerRow - 1)){
				++column;
	    	}
	    	else if(row < (rowCount - 1)){
				++row;
				column = 0;
			}
	    	else{
				row = 0;
				column = 0;
			}
			testModule();
	    	return;
	    }
	    
        if (source == okButton)
        {
	    	canceled = false;
	    	// Disposing fires windowClosed, which stops the timer and turns the running test off.
	    	dialog.dispose();
	    	return;
        }
        if (source == mt31bButton)
        {
        	// Each toggle stores its mode so a later switch back to the sign tab, or the next
        	// show, restores it, and also sends the mode at once. 6x9 v1 sends 0, 6x9 v2 sends 1,
        	// 8x10 sends 2, 12x16 sends 3, 24x32 sends 4, 12x9 v2 sends 5 and Auto sends 255.
        	currentTestMode = 0;
    		cmsPane.setTestMode(0);
	    	return;
        }
        if (source == mt2ndGenV3Button)
        {
        	currentTestMode = 1;
    		cmsPane.setTestMode(1);
	    	return;
        }
        if (source == mt2ndGenV5Button)
        {
        	currentTestMode = 5;
    		cmsPane.setTestMode(5);
	    	return;
        }
        if (source == mtV3HDButton)
        {
        	currentTestMode = 2;
    		cmsPane.setTestMode(2);
	    	return;
        }
        if (source == mtV6_38Button)
        {
        	currentTestMode = 3;
    		cmsPane.setTestMode(3);
	    	return;
        }
        if (source == mtV6_19Button)
        {
        	currentTestMode = 4;
    		cmsPane.setTestMode(4);
	    	return;
        }
        if (source == defaultButton)
        {
        	currentTestMode = 255;
    		cmsPane.setTestMode(255);
	    	return;
        }
    }
    
    /**
     * Sign test patterns sent in turn, one per timer tick.
     */
    private static final int patterns[] = new int[]{2,3,4,3};
    private final void testSign(){
		cmsPane.testSignPanel(patterns[pattern]);
    	// The index advances to (pattern + 1) % 4, so from index 3 it wraps to 0 and the values
    	// sent repeat as 2, 3, 4, 3, 2 and so on.
    	pattern = ++pattern % patterns.length;    	
	}

	private final void testModule(){
		cmsPane.testModule(row, column, 0);
		// The number shown is one-based and counts row by row: with 4 modules per row, row 1
		// column 2 shows "Module #7".
		location.setText(TR.get("Module #") + (((row * modulesPerRow) + column) + 1));
	}
    
    /**
     * The grid size is read again on every show, so navigation bounds follow the pane passed in.
     */
    public void show(CmsUnitManagementPane pane) {
    	cmsPane = pane;
    	modulesPerRow = cmsPane.getModulesPerRow();
    	rowCount = cmsPane.getRowCount();
    	if(signTest){
            cmsPane.setTestMode(currentTestMode);
            // Reselects the toggle matching the stored mode; a value outside these cases leaves no
            // toggle selected.
            switch(currentTestMode){
            case 0:{mt31bButton.setSelected(true);
            break;}
            case 1:{mt2ndGenV3Button.setSelected(true);
            break;}
            case 2:{mtV3HDButton.setSelected(true);
            break;}
            case 3:{mtV6_38Button.setSelected(true);
            break;}
            case 4:{mtV6_19Button.setSelected(true);
            break;}
            case 5:{mt2ndGenV5Button.setSelected(true);
            break;}
            case 255:{defaultButton.setSelected(true);
            break;}
            	
            }
    	}
    	else{
    		cmsPane.setTestMode(true);
    		testModule();
    	}
        // A new timer is created on each show and starts with the short period whichever tab is
        // selected, so until the next tab switch the module test also repeats every 2 seconds.
        refreshTimer = new Timer(SIGN_TEST_SHORT_PERIOD, this);
        refreshTimer.start();
        // Blocks here because the dialog is modal; timer ticks keep arriving on the event thread
        // meanwhile.
        dialog.setVisible(true);
    }


    //  WindowListener methods - only closing is handled.
    public void windowActivated(WindowEvent ev) { }
    /**
     * Runs under the same lock as the switch threads, and bumping the counter ensures a switch
     * thread still sleeping will not restart the timer or a test after the dialog has closed.
     */
    public void windowClosed(WindowEvent ev) { 
    	synchronized(this){
    	++switchCount;
    	refreshTimer.stop();
    	if(signTest){
    		cmsPane.setTestMode(-1); // turn off test
    	}
    	else{
    		cmsPane.setTestMode(false); // turn off test
    	}
    	}
    }
    public void windowClosing(WindowEvent ev) { }
    public void windowDeactivated(WindowEvent ev) { }
    public void windowDeiconified(WindowEvent ev) { }
    public void windowIconified(WindowEvent ev) { }
    public void windowOpened(WindowEvent ev) { }

}
