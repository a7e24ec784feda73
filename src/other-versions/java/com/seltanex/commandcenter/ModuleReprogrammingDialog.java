/*
 * Builds a modal dialog of radio-button groups for module string, module type, orientation and LED
 * color. It turns the selection into one tab-separated parameter line and sends it to the unit as
 * the "Reprogram Display Modules" command through the management pane. show stores that pane and
 * then blocks in setVisible until the dialog is disposed, so the pane must come through show
 * before the reprogram button can send anything. The reply arrives later through the pane's result
 * queue, where a callback either reboots the unit on "success" or shows an alert with the reply
 * line.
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
import javax.swing.WindowConstants;

public class ModuleReprogrammingDialog implements ActionListener, WindowListener {
    private static final String LOG_ID = "REPROGRAM_DIALOG";

    String		username;
    String		password;
    boolean		canceled;
    JDialog		dialog;
    JTextField		usernameInput;
    JPasswordField	passwordInput;
    JPasswordField      repeatInput;
    JButton		okButton;
    JButton		cancelButton;
    /**
     * Set only by show; reprogramModules dereferences it, so the reprogram button works only on a
     * dialog opened through show.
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
    private JRadioButton string0;
    private JRadioButton string1;

	
    /**
     * Builds every component up front but leaves the dialog hidden; nothing is sent until show is
     * called and the reprogram button is pressed.
     */
    public ModuleReprogrammingDialog(JFrame parent) {
	createGui(parent);
    }

	
    private void createGui(JFrame parent) {
	// Modal, so the setVisible(true) call in show does not return until the dialog is disposed.
	dialog = new JDialog(parent, TR.get("Module Reprogramming"), true);
	dialog.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
	// Closing the window disposes the dialog, which also ends the blocking call in show; the
	// listener methods below do nothing on close.
	dialog.addWindowListener(this);
		
	Container contentPane = dialog.getContentPane();
	contentPane.setLayout(new BoxLayout(contentPane, BoxLayout.PAGE_AXIS));

	JTextArea info = new JTextArea(helpText);
        info.setEditable(false);
        info.setLineWrap(true);
        info.setWrapStyleWord(true);
        info.setBorder(BorderFactory.createCompoundBorder(
            BorderFactory.createLineBorder(Color.BLACK),
	    BorderFactory.createEmptyBorder(4,8,4,8)));
        info.setMargin(new Insets(4,8,4,8));
        contentPane.add(info);
	
	JPanel panel = new JPanel();
	panel.setBorder(BorderFactory.createTitledBorder(TR.get("Module String")));
	contentPane.add(panel);
	ButtonGroup group = new ButtonGroup();
	AbstractButton button;
	// Each group starts with one button selected and ButtonGroup keeps at most one selected, so
	// reprogramModules appends exactly one code per field.
	button = string0 = new JRadioButton(TR.get("String 1"));
	panel.add(button);
	group.add(button);
	button.setSelected(true);

	button = string1 = new JRadioButton(TR.get("String 2"));
	panel.add(button);
	group.add(button);

	
	panel = new JPanel();
	panel.setBorder(BorderFactory.createTitledBorder(TR.get("Module Type")));
	contentPane.add(panel);
	group = new ButtonGroup();
	button = moduleTypeV3 = new JRadioButton(TR.get("V3"));
	panel.add(button);
	group.add(button);
	button.setSelected(true);
		
	button = moduleTypeV4 = new JRadioButton(TR.get("V4"));
	panel.add(button);
	group.add(button);
	
	button = moduleTypeV5 = new JRadioButton(TR.get("V5"));
	panel.add(button);
	group.add(button);

	button = moduleTypeV3CC = new JRadioButton(TR.get("V3 CC"));
	panel.add(button);
	group.add(button);

	button = moduleTypeV4CC = new JRadioButton(TR.get("V4 CC"));
	panel.add(button);
	group.add(button);

	button = moduleTypeV3HD = new JRadioButton(TR.get("V3 HD"));
	panel.add(button);
	group.add(button);

	button = moduleTypeV4HD = new JRadioButton(TR.get("V4 HD"));
	panel.add(button);
	group.add(button);


	button = moduleTypeV6LD = new JRadioButton(TR.get("V6 38mm"));
	panel.add(button);
	group.add(button);
		
	button = moduleTypeV6HD = new JRadioButton(TR.get("V6 19mm"));
	panel.add(button);
	group.add(button);

	
	panel = new JPanel();
	panel.setBorder(BorderFactory.createTitledBorder(TR.get("Module Orientation")));
	contentPane.add(panel);
	group = new ButtonGroup();
	// Vertical is not kept in a field: orientation is read only from the Horizontal button, so
	// Vertical is sent as false.
	button = new JRadioButton(TR.get("Vertical"));
	panel.add(button);
	group.add(button);
	button.setSelected(true);
		
	button = moduleOrientationHorizontal = new JRadioButton(TR.get("Horizontal"));
	panel.add(button);
	group.add(button);

	panel = new JPanel();
	panel.setBorder(BorderFactory.createTitledBorder(TR.get("LED Color")));
	contentPane.add(panel);
	group = new ButtonGroup();
	button = ledColorAmber = new JRadioButton(TR.get("Amber"));
	panel.add(button);
	group.add(button);
	button.setSelected(true);

	button = ledColorRed = new JRadioButton(TR.get("Red"));
	panel.add(button);
	group.add(button);

	button = ledColorGreen = new JRadioButton(TR.get("Green"));
	panel.add(button);
	group.add(button);
	
	panel = new JPanel();
	panel.setLayout(new BoxLayout(panel, BoxLayout.LINE_AXIS));
	contentPane.add(panel);
	panel.add(Box.createHorizontalGlue());
	
	button = new JButton(TR.get("Reprogram Modules"));
	panel.add(button);
	// Uses its own listener rather than this, so actionPerformed below sees only the Done button.
	button.addActionListener(new ActionListener() {
		@Override
		public void actionPerformed(ActionEvent ev) {
		    reprogramModules();
		}
	    });
	panel.add(Box.createHorizontalGlue());
	
	panel = new JPanel();
	panel.setLayout(new BoxLayout(panel, BoxLayout.LINE_AXIS));
	contentPane.add(panel);
	
	// Glue to push the Done button to the right.
	panel.add(Box.createHorizontalGlue());

	okButton = new JButton(TR.get("Done"));
	okButton.addActionListener(this);
	panel.add(okButton);

	
	dialog.setSize(600, 390);
    }
	
    
    /**
     * Encodes the current selections, sends them, files a reply handler under the returned command
     * id and disposes the dialog at once without waiting for the reply. For example, String 2, V4
     * HD, Red and Horizontal give 0, 1, 3, 2 and true joined by tabs.
     */
    protected void reprogramModules() {
	// Tab-separated fields: 0, string, module type code, LED color code, horizontal flag.
	StringBuilder params = new StringBuilder();
	
	params.append("0");
	params.append("\t");

	// String.
	if (string0.isSelected()) params.append("0");
	if (string1.isSelected()) params.append("1");
	params.append("\t");

	// Type codes do not follow the button order: V3 gives 4 while V3 HD gives 0, so a new type
	// needs its own explicit code here.
	if (moduleTypeV3.isSelected()) params.append(4);
        if (moduleTypeV4.isSelected()) params.append(5);
        if (moduleTypeV5.isSelected()) params.append(6);
	if (moduleTypeV3HD.isSelected()) params.append(0);
        if (moduleTypeV4HD.isSelected()) params.append(3);
        if (moduleTypeV6LD.isSelected()) params.append(2);
        if (moduleTypeV6HD.isSelected()) params.append(1);
	if (moduleTypeV3CC.isSelected()) params.append(7);
        if (moduleTypeV4CC.isSelected()) params.append(8);
	params.append("\t");
	if (ledColorAmber.isSelected()) params.append(1);
	if (ledColorRed.isSelected()) params.append(2);
	if (ledColorGreen.isSelected()) params.append(3);
	params.append("\t");
	
        // Appends the boolean as the text true or false, not as a digit like the other fields.
        params.append(moduleOrientationHorizontal.isSelected());
        try {
            Log.info(LOG_ID, "Sending command \"%s\" : \"%s\"", "Reprogram Display Modules",
                     params);
            // The id returned here becomes, as a decimal string, the key under which the reply
            // handler is filed.
            int id = cmsPane.sendCommand("Reprogram Display Modules",
                                         params.toString());
            cmsPane.commandResultsQueue.add(Integer.toString(id),
                    new AugmentedRunnable<String>() {
                        public void run(String line) {
                            Log.info(LOG_ID, "Command result: %s", line);
                            // Only the exact line success counts; the literal comes first, so a
                            // null line goes to the alert branch instead of throwing.
                            if ("success".equals(line)) {
                                cmsPane.rebootUnit();
                            } else {
                                CommandCenter.alert(TR.get("Unable to reprogram modules:")+" "+line);
                            }
                        }
		    }
                );
        } catch (IOException ex) {
            // Because add comes after sendCommand, a failed send registers no handler; it is
            // logged and alerted, and the dialog is still disposed below.
            Log.error(LOG_ID, ex);
            CommandCenter.alert(TR.get("Unable to reprogram modules:")+" "+ex);
        }
	dialog.dispose();
    }

	
    @Override
    public void actionPerformed(ActionEvent ev) {
	Object source = ev.getSource();
	if (source == okButton) {
	    dialog.dispose();
	    return;
	}
    }



    /**
     * Stores the pane for reprogramModules and then blocks while the modal dialog is open, until
     * Done, the reprogram button or the window's close button disposes it.
     */
    public Object show(CmsUnitManagementPane pane) {
	cmsPane = pane;
	Object object = null;
	dialog.setVisible(true);
	if (canceled) return null;
	
	return object;
    }
	
	
    /**
     * The window listener methods are all empty; the dialog needs no extra handling on any window
     * event.
     */
    @Override
    public void windowClosed(WindowEvent ev) { }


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
