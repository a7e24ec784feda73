/*
 * Shows a modal dialog where the user picks the module string, module type, orientation and LED
 * color, then sends them to the unit as one tab-separated "Reprogram Display Modules" command
 * through the CmsUnitManagementPane passed to show. The constructor builds every control, and show
 * must be called afterward because it stores the pane that reprogramModules sends through before
 * it makes the dialog visible. The reprogram button's handler builds the parameter string from the
 * radio buttons and queues a callback keyed by the returned command id. It then closes the dialog
 * without waiting for the result. The callback later reboots the unit on a "success" result or
 * shows an alert with the result otherwise.
 */
package com.seltanex.commandcenter;

import com.seltanex.gui.TR;
import com.seltanex.info.Log;
import com.seltanex.util.AugmentedRunnable;

import java.awt.Color;
import java.awt.Container;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.IOException;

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
import javax.swing.JRadioButton;
import javax.swing.JTextArea;
import javax.swing.JTextField;

/**
 * A dialog for reprogramming the display modules with their configuration
 * (string, type, orientation and LED color).
 */
public class ModuleReprogrammingDialog 
    implements ActionListener, WindowListener
{
    private static final String LOG_ID = "REPROGRAM_DIALOG";

    String username, password;
    boolean canceled;
    
    JDialog dialog;
    JTextField usernameInput;
    JPasswordField passwordInput, repeatInput;
    JButton okButton, cancelButton;

    
    /**
     * Assigned in show before the dialog becomes visible, so reprogramModules, which can only be
     * triggered from the visible dialog, finds it set.
     */
    CmsUnitManagementPane cmsPane;
    
    String helpText = TR.get("This dialog allows you to reprogram the modules with their configuration information (type, orientation, etc.). This should only be done when directed by a Solar Technology technician. Incorrectly programming the modules may result in a non-functional display panel.");
    private JRadioButton moduleTypeV3;
    private JRadioButton moduleTypeV4;
    private JRadioButton moduleTypeV5;
    private JRadioButton moduleTypeV6LD;
    private JRadioButton moduleTypeV6HD;
    private JRadioButton moduleOrientationHorizontal;
    private JRadioButton ledColorAmber;
    private JRadioButton ledColorRed;
    private JRadioButton ledColorGreen;
    private JRadioButton moduleTypeV3HD;
    private JRadioButton moduleTypeV4HD;
    private JRadioButton moduleTypeV3CC;
    private JRadioButton moduleTypeV4CC;
    private JRadioButton string1Button;
    private JRadioButton string2Button;

	public ModuleReprogrammingDialog(JFrame parent) {
		this.createGui(parent);
	}
    
	/**
	 * Stacks the help text, four titled radio-button groups, the reprogram button and the Done
	 * button vertically. Each group has its own ButtonGroup with its first option preselected, so
	 * exactly one option per group stays selected. reprogramModules relies on this to append
	 * exactly one code per field.
	 */
	private void createGui(JFrame parent) {
        // Create the dialog with glue between all the components.
        dialog = new JDialog(parent, TR.get("Module Reprogramming"), true);
        // Closing from the title bar just disposes the dialog; none of the WindowListener methods
        // below act on it.
        dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        dialog.addWindowListener(this);
        Container contentPane =  dialog.getContentPane();
        contentPane.setLayout(new BoxLayout(contentPane, BoxLayout.PAGE_AXIS));

        JTextArea info = new JTextArea(helpText);
        info.setEditable(false);
        info.setLineWrap(true);
        info.setWrapStyleWord(true);
        info.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(Color.BLACK), BorderFactory.createEmptyBorder(4,8,4,8)));
        info.setMargin(new Insets(4,8,4,8));
       contentPane.add(info);
       
       JPanel p = new JPanel();
       p.setBorder(BorderFactory.createTitledBorder(TR.get("Module String")));
       	contentPane.add(p);
        
       	ButtonGroup bg = new ButtonGroup();
       	// The chained assignment keeps a field reference for reading the selection later, while
       	// the local button variable is reused for the next control.
       	AbstractButton button = string1Button = new JRadioButton(TR.get("String 1"));
       	p.add(button);
       	bg.add(button);
       	button.setSelected(true);

       	button = string2Button = new JRadioButton(TR.get("String 2"));
       	p.add(button);
       	bg.add(button);

       	p = new JPanel();
       	p.setBorder(BorderFactory.createTitledBorder(TR.get("Module Type")));
       	contentPane.add(p);
       	
       	bg = new ButtonGroup();
       	button = moduleTypeV3 = new JRadioButton(TR.get("V3"));
       	p.add(button);
       	bg.add(button);
       	button.setSelected(true);
       	
       	button = moduleTypeV4 = new JRadioButton(TR.get("V4"));
       	p.add(button);
       	bg.add(button);
       	
       	button = moduleTypeV5 = new JRadioButton(TR.get("V5"));
       	p.add(button);
       	bg.add(button);

       	button = moduleTypeV3CC = new JRadioButton(TR.get("V3 CC"));
       	p.add(button);
       	bg.add(button);
       	
       	button = moduleTypeV4CC = new JRadioButton(TR.get("V4 CC"));
       	p.add(button);
       	bg.add(button);
       	
       	button = moduleTypeV3HD = new JRadioButton(TR.get("V3 HD"));
       	p.add(button);
       	bg.add(button);
       	
       	button = moduleTypeV4HD = new JRadioButton(TR.get("V4 HD"));
       	p.add(button);
       	bg.add(button);

       	button = moduleTypeV6LD = new JRadioButton(TR.get("V6 38mm"));
       	p.add(button);
       	bg.add(button);

       	button = moduleTypeV6HD = new JRadioButton(TR.get("V6 19mm"));
       	p.add(button);
       	bg.add(button);

       	p = new JPanel();
       	p.setBorder(BorderFactory.createTitledBorder(TR.get("Module Orientation")));
       	contentPane.add(p);
       	
       	bg = new ButtonGroup();
       	// The Vertical button is kept only locally: orientation is read from
       	// moduleOrientationHorizontal alone, so vertical is sent as horizontal being false.
       	button = new JRadioButton(TR.get("Vertical"));
       	p.add(button);
       	bg.add(button);
       	button.setSelected(true);

       	button = moduleOrientationHorizontal = new JRadioButton(TR.get("Horizontal"));
       	p.add(button);
       	bg.add(button);

       	
       	
       	p = new JPanel();
       	p.setBorder(BorderFactory.createTitledBorder(TR.get("LED Color")));
       	contentPane.add(p);

       	bg = new ButtonGroup();
       	button = ledColorAmber = new JRadioButton(TR.get("Amber"));
       	p.add(button);
       	bg.add(button);
       	button.setSelected(true);

       	button = ledColorRed = new JRadioButton(TR.get("Red"));
       	p.add(button);
       	bg.add(button);
       	
       	button = ledColorGreen = new JRadioButton(TR.get("Green"));
       	p.add(button);
       	bg.add(button);

      	
       	// add a button to reprogram the modules
       	p = new JPanel();
       	p.setLayout(new BoxLayout(p, BoxLayout.LINE_AXIS));
       	contentPane.add(p);
       	p.add(Box.createHorizontalGlue());
        button = new JButton(TR.get("Reprogram Modules"));
       	p.add(button);
        // The reprogram button has its own listener that calls reprogramModules directly instead
        // of going through actionPerformed.
        button.addActionListener(new ActionListener()
        {
			@Override
			public void actionPerformed(ActionEvent ev) 
			{
				reprogramModules();
			}
        });
       	p.add(Box.createHorizontalGlue());

        // add a button to close the dialog
       	p = new JPanel();
       	p.setLayout(new BoxLayout(p, BoxLayout.LINE_AXIS));
       	contentPane.add(p);
       	p.add(Box.createHorizontalGlue());
        // Done is routed to actionPerformed, which disposes the dialog.
        button = okButton = new JButton(TR.get("Done"));
        button.addActionListener(this);
       	p.add(button);
        

       	// The size is fixed rather than packed, so longer translated texts wrap inside the help
       	// area.
       	dialog.setSize(600,390);
    }

    /**
     * Builds five tab-separated fields: a constant leading 0, the string index, the module type
     * code, the LED color code, and "true" or "false" for horizontal orientation. For example,
     * String 2, V4, Red and Vertical give "0\t1\t5\t2\tfalse".
     */
    protected void reprogramModules() 
    {
    	StringBuilder params = new StringBuilder();
    	
    	// The first field is the same "0" in every command this dialog sends.
    	params.append("0");
    	params.append("\t");
    	
    	// String 1 is sent as 0 and String 2 as 1.
    	if(string1Button.isSelected())
    		params.append("0");
    	if(string2Button.isSelected())
    		params.append("1");
    	params.append("\t");

    	// module type codes as expected by the unit
    	if(moduleTypeV3.isSelected())
    		params.append(4);
    	if(moduleTypeV4.isSelected())
    		params.append(5);
    	if(moduleTypeV5.isSelected())
    		params.append(6);
    	if(moduleTypeV3HD.isSelected())
    		params.append(0);
    	if(moduleTypeV4HD.isSelected())
    		params.append(3);
    	if(moduleTypeV6LD.isSelected())
    		params.append(2);
    	if(moduleTypeV6HD.isSelected())
    		params.append(1);
    	if(moduleTypeV3CC.isSelected())
    		params.append(7);
    	if(moduleTypeV4CC.isSelected())
    		params.append(8);
    	params.append("\t");

    	// Amber, red and green are sent as 1, 2 and 3.
    	if(ledColorAmber.isSelected())
    		params.append(1);
    	if(ledColorRed.isSelected())
    		params.append(2);
    	if(ledColorGreen.isSelected())
    		params.append(3);
    	params.append("\t");

    	// StringBuilder.append(boolean) writes the literal text "true" or "false".
    	params.append(moduleOrientationHorizontal.isSelected());

    	try
    	{
    		Log.info(LOG_ID, "Sending command \"%s\" : \"%s\"", "Reprogram Display Modules", params);
    		// sendCommand returns an id that identifies this command's later result; an
    		// IOException here skips the callback registration and goes to the alert below.
    		int id = cmsPane.sendCommand("Reprogram Display Modules", params.toString());
    		// The callback is stored under the id as a string and runs when the result arrives. By
    		// then the dialog is already disposed, so the callback only uses cmsPane and the
    		// static alert.
    		cmsPane.commandResultsQueue.add(Integer.toString(id), new AugmentedRunnable<String>()
    		{
				@Override
				public void run(String result) 
				{
					Log.info(LOG_ID, "Command result: %s", result);
					// Comparing from the literal also handles a null result, which takes the alert
					// branch like any other non-"success" text.
					if("success".equals(result))
					{
						// reprogrammed sucessful
						cmsPane.rebootUnit();
					}
					else
					{
						CommandCenter.alert(TR.get("Unable to reprogram modules:") + " " + result);
					}
				}
    			
    		});
    	}
    	catch(IOException ex)
		{
			Log.error(LOG_ID, ex);
			CommandCenter.alert(TR.get("Unable to reprogram modules:") + " " + ex);
		}

    	// The dialog closes on both the sent and the failed path, before any result arrives;
    	// because the dialog is modal, this also lets show return.
    	dialog.dispose();
    }

	/**
     * Handle button pushes.
     */
    public void actionPerformed(ActionEvent ev) 
    {
        // Only the Done button is handled here; events from any other source are ignored.
        Object source = ev.getSource();
        if (source == okButton)
        {
	    	dialog.dispose();
	    	return;
        }
    }

    /**
     * Stores the pane, then blocks in setVisible until the dialog is disposed, because the dialog
     * was created modal.
     */
    public Object show(CmsUnitManagementPane pane) 
    {
    	cmsPane = pane;
        Object object = null;
        dialog.setVisible(true);
        if (canceled)
            return null;
        return object;
    }


    //  WindowListener methods - none of these events are handled.
    public void windowActivated(WindowEvent ev) { }
    public void windowClosed(WindowEvent ev) { }
    public void windowClosing(WindowEvent ev) { }
    public void windowDeactivated(WindowEvent ev) { }
    public void windowDeiconified(WindowEvent ev) { }
    public void windowIconified(WindowEvent ev) { }
    public void windowOpened(WindowEvent ev) { }

}
