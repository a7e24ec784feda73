/*
 * Shows a modal dialog where the user sets a battery voltage offset while watching the unit's raw
 * voltage and that voltage with the offset added. getOffset stores the management pane, starts a
 * refresh timer and then blocks on the modal dialog. On each timer tick, actionPerformed asks the
 * pane for configuration variables and reads back the values the pane has cached. Spinner changes
 * recompute the adjusted reading from the last raw voltage. OK or Cancel disposes the dialog,
 * which stops the timer through windowClosed and lets getOffset return.
 */
package com.seltanex.commandcenter;

import com.seltanex.gui.TR;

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
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JSpinner;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.Timer;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class BatteryVoltageOffsetDialog implements ActionListener, ChangeListener, WindowListener
{
    String username;
    String password;
    /**
     * Set by the OK and Cancel handlers just before dispose, then read by getOffset once the modal
     * dialog returns.
     */
    boolean canceled;

    JDialog dialog;
    JTextField usernameInput;
    JPasswordField passwordInput;
    JPasswordField repeatInput;
    JButton okButton;
    JButton cancelButton;
    /**
     * Fires actionPerformed on this object every 1000 ms, and every 2000 ms once a raw reading has
     * arrived.
     */
    Timer refreshTimer;

    JTextField raw;
    JTextField result;
    JSpinner input;

    SpinnerNumberModel adjModel;
    
    CmsUnitManagementPane cmsPane;

    /**
     * Holds the offset text read from the unit while the dialog is open, then the spinner's text
     * once OK is pressed; getOffset clears it so the ticks fetch it again.
     */
    String offset;

    /**
     * Last parsed raw reading; it stays 0.0 until a reading arrives, so spinner changes before
     * then show only the offset as the adjusted value.
     */
    double rawVoltage = 0.0;

    String helpText =
	TR.get("The battery voltage offset allows you to compensate for the voltage drop introduced by unusually long cables, so that the unit does not go into its lower power state when the batteries are actually in good condition.");

    public BatteryVoltageOffsetDialog(JFrame parent)
    {
	createGui(parent);
    }

    private void createGui(JFrame parent)
    {
	refreshTimer = new Timer(1000, this);

	// Modal, so setVisible in getOffset blocks until one of the handlers disposes the dialog.
	dialog = new JDialog(parent, TR.get("Battery Voltage Offset Adjustment"), true);
	dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
	dialog.addWindowListener(this);
	Container contentPane = dialog.getContentPane();
	contentPane.setLayout(new BoxLayout(contentPane, BoxLayout.PAGE_AXIS));

	// Add the help text.
	JTextArea info = new JTextArea(helpText);
	info.setEditable(false);
	info.setLineWrap(true);
	info.setWrapStyleWord(true);
	info.setBorder(BorderFactory.createEmptyBorder(4,8,4,8));
	info.setMargin(new Insets(4,8,4,8));
	contentPane.add(info);

	// Offset starts at 0 and steps by 0.1 within 0 to 5.
	adjModel = new SpinnerNumberModel(0, 0, 5, 0.1);

	JPanel line;

	// The text input box for the current raw voltage reading
	line = new JPanel();
	line.setLayout(new BoxLayout(line, BoxLayout.LINE_AXIS));
	contentPane.add(line);
	line.add(Box.createHorizontalStrut(4));
	line.add(new JLabel(TR.get("Current raw reading: ")));
	line.add(raw = new JTextField(TR.get("fetching...")));
	raw.setEditable(false);
	raw.setMargin(new Insets(4,1,4,1));
	line.add(Box.createHorizontalGlue());

	// the value input spinner
	contentPane.add(Box.createVerticalStrut(24));

	line = new JPanel();
	line.setLayout(new BoxLayout(line, BoxLayout.LINE_AXIS));
	contentPane.add(line);
	line.add(Box.createHorizontalStrut(4));
	line.add(new JLabel(TR.get("Battery Voltage Offset: ")));

	// The edit box
	line.add(input = new JSpinner(adjModel));
	// Every spinner change recomputes the displayed readings through stateChanged.
	input.addChangeListener(this);
	line.add(Box.createHorizontalGlue());

	// The text input box for the adjusted value voltage reading
	contentPane.add(Box.createVerticalStrut(24));

	line = new JPanel();
	line.setLayout(new BoxLayout(line, BoxLayout.LINE_AXIS));
	contentPane.add(line);
	line.add(Box.createHorizontalStrut(4));
	line.add(new JLabel(TR.get("Adjusted System Reading: ")));
	line.add(result = new JTextField(TR.get("fetching...")));
	result.setEditable(false);
	result.setMargin(new Insets(4,1,4,1));
	line.add(Box.createHorizontalGlue());

	JPanel p = new JPanel();
	p.setLayout(new BoxLayout(p, BoxLayout.LINE_AXIS));
	contentPane.add(p);
	p.add(Box.createHorizontalGlue());

	AbstractButton button = cancelButton = new JButton(TR.get("Cancel"));
	button.addActionListener(this);
	p.add(button);

	p.add(Box.createHorizontalStrut(10));

	button = okButton = new JButton(TR.get("Ok"));
	button.addActionListener(this);
	p.add(button);

	dialog.setSize(400,300);
    }

    public void actionPerformed(ActionEvent ev)
    {
	Object source = ev.getSource();


	// While the pane reports no connection, ticks do nothing, but the timer keeps running and
	// retries.
	if ( source == refreshTimer && cmsPane.isConnected())
	{
	    /*
	     * Check if there is a offset.
	     */
	    if ( offset == null )
	    {
		offset = cmsPane.configurationVariables.get("Battery Voltage Offset");
		if ( offset == null )
		    cmsPane.requestConfigurationVariable("Battery Voltage Offset");
		else
		{
		    try
		    {
			// Seeds the spinner with the unit's stored offset; this fires stateChanged, which
			// refreshes both text fields.
			adjModel.setValue(Double.valueOf(offset));
		    }
		    catch (NumberFormatException ex)
		    {
			cmsPane.alert(TR.get("Unable to parse the battery voltage offset retrieved from the unit: ") + ex);
		    }
		}
	    }

	    /*
	     * Now get the voltage reading.
	     */
	    
	    cmsPane.requestConfigurationVariable("Battery Voltage Raw Reading");
	    // The cached value comes from an earlier reply, not from the request just sent, so the
	    // first ticks can find null and show nothing new.
	    String rawReading = cmsPane.configurationVariables.get("Battery Voltage Raw Reading");
	    
	    if ( rawReading != null )
	    {
		// Display is cut to five characters, e.g. "12.3456" shows as "12.34".
		if ( rawReading.length() > 5 )
		    raw.setText(rawReading.substring(0,5));
		else
		    raw.setText(rawReading);

		rawVoltage = Double.parseDouble(rawReading);
		
		// Adjusted reading is raw plus offset, e.g. raw 12.0 and offset 0.5 give "12.5".
		String bv = Double.toString(rawVoltage + adjModel.getNumber().doubleValue());
		if ( bv.length() > 5 )
		    result.setText(bv.substring(0,5));
		else
		    result.setText(bv);
		
		// Once we've got the initial voltage we slow the refresh rate.
		refreshTimer.setDelay(2000);
	    }
	}

	if ( source == okButton )
	{
	    canceled = false;
	    // The spinner value as text, e.g. "0.5", which getOffset then returns.
	    offset = input.getValue().toString();
	    dialog.dispose();
	}

	if ( source == cancelButton)
	{
	    canceled = true;
	    dialog.dispose();
	}
    }

    public void stateChanged(ChangeEvent ev)
    {
	String txt;
	double adj;

	adj = adjModel.getNumber().doubleValue();
	    
	txt = Double.toString(rawVoltage + adj);
	if ( txt.length() > 5 )
	    txt = txt.substring(0,5);
	result.setText(txt);
	
	txt = Double.toString(rawVoltage);
	if (txt.length() > 5)
	    txt = txt.substring(0,5);
	raw.setText(txt);
    }

    public String getOffset(CmsUnitManagementPane pane)
    {
	cmsPane = pane;
	offset = null;

	// The timer must start before setVisible, because setVisible does not return until the dialog
	// is disposed.
	refreshTimer.start();
	dialog.setVisible(true);

	if ( canceled )
	    return null;
	else
	    return offset;
    }

    public void windowActivated(WindowEvent ev) {}
    /**
     * Disposal leads here, so ticks stop reaching the pane once the dialog is gone.
     */
    public void windowClosed(WindowEvent ev) { refreshTimer.stop(); }
    public void windowClosing(WindowEvent ev) {}
    public void windowDeactivated(WindowEvent ev) {}
    public void windowDeiconified(WindowEvent ev) {}
    public void windowIconified(WindowEvent ev) {}
    public void windowOpened(WindowEvent ev) {}
}
