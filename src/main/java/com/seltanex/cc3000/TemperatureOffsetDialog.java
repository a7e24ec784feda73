/*
 * Shows a modal dialog where the user picks a temperature offset while watching a live raw probe
 * reading and that reading with the offset applied. getOffset stores the pane, starts a timer and
 * then blocks in the modal dialog. On each timer tick, while the pane is connected, the unit's
 * current offset is loaded into the spinner model once, and the raw reading is requested and
 * displayed. Spinner edits recompute the adjusted text from the last raw value. Ok saves the
 * spinner value and Cancel marks the dialog canceled; both dispose it, which stops the timer
 * through windowClosed and lets getOffset return.
 */
package com.seltanex.cc3000;

import com.seltanex.gui.TR;

import java.awt.Container;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;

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

/**
 * Acts as its own listener: timer ticks and button clicks both arrive in actionPerformed, spinner
 * edits in stateChanged, and the dialog's closing in windowClosed.
 */
public class TemperatureOffsetDialog implements ActionListener, ChangeListener, WindowListener {
    String username;
    String password;
    boolean canceled;

    JDialog dialog;
    JTextField usernameInput;
    JPasswordField passwordInput;
    JPasswordField repeatInput;
    JButton okButton;
    JButton cancelButton;

    Timer refreshTimer;

    JTextField raw;
    JTextField result;
    JSpinner input;
    SpinnerNumberModel adjModel;

    /**
     * Set by getOffset before the timer starts, because actionPerformed dereferences it on every
     * tick.
     */
    CmsUnitManagementPane cmsPane;
    /**
     * Null until the unit's offset has been loaded; after Ok it holds the spinner value as text,
     * which getOffset returns.
     */
    String offset;
    /**
     * Last parsed raw reading; it stays 0 until a reading arrives, so early spinner changes show
     * the offset alone.
     */
    double rawVoltage = 0;

    String helpText = TR.get("The temperature offset allows you to compensate for any bias in the temperature probe connected to your sign.");

    public TemperatureOffsetDialog(JFrame parent){
        createGui(parent);
    }

    private void createGui(JFrame parent){
        // Ticks every second until a raw reading arrives, then every two seconds; only getOffset
        // starts it.
        refreshTimer = new Timer(1000, this);

        // Modal, so the show call in getOffset blocks until this dialog is disposed.
        dialog = new JDialog(parent, TR.get("Temperature Offset Adjustment"), true);
        dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        dialog.addWindowListener(this);

        Container contentPane = dialog.getContentPane();
        contentPane.setLayout(new BoxLayout(contentPane, BoxLayout.PAGE_AXIS));

        JTextArea info = new JTextArea(helpText);
        info.setEditable(false);
        info.setLineWrap(true);
        info.setWrapStyleWord(true);
        info.setBorder(BorderFactory.createEmptyBorder(4,8,4,8));
        info.setMargin(new Insets(4,8,4,8));
        contentPane.add(info);

        // The offset starts at 0.0 and steps by 0.1 between -15.0 and 15.0.
        adjModel = new SpinnerNumberModel(0.0, -15.0, 15.0, 0.1);

        JPanel line;

        ///////////////////////////////////////////////////////////////////////
        //
        // Raw reading section
        //
        line = new JPanel();
        line.setLayout(new BoxLayout(line, BoxLayout.X_AXIS));
        contentPane.add(line);

        line.add(Box.createHorizontalStrut(4));
        line.add(new JLabel(TR.get("Current raw reading: ")));
        line.add(raw = new JTextField(TR.get("fetching...")));
        raw.setEditable(false);
        raw.setMargin(new Insets(4,1,4,1));
        line.add(Box.createHorizontalGlue());

        contentPane.add(Box.createVerticalStrut(24));

        ///////////////////////////////////////////////////////////////////////
        //
        // Offset section
        //
        line = new JPanel();
        line.setLayout(new BoxLayout(line, BoxLayout.X_AXIS));
        contentPane.add(line);

        line.add(Box.createHorizontalStrut(4));
        line.add(new JLabel(TR.get("Temperature Offset: ")));
        line.add(input = new JSpinner(adjModel));
        input.addChangeListener(this);
        line.add(Box.createHorizontalGlue());

        contentPane.add(Box.createVerticalStrut(24));

        ///////////////////////////////////////////////////////////////////////
        //
        // Final section
        //
        line = new JPanel();
        line.setLayout(new BoxLayout(line, BoxLayout.X_AXIS));
        contentPane.add(line);

        line.add(Box.createHorizontalStrut(4));
        line.add(new JLabel(TR.get("Adjusted System Reading: ")));
        line.add(result = new JTextField(TR.get("fetching...")));
        result.setEditable(false);
        result.setMargin(new Insets(4,1,4,1));
        line.add(Box.createHorizontalGlue());


        JPanel p = new JPanel();
        p.setLayout(new BoxLayout(p, BoxLayout.X_AXIS));
        contentPane.add(p);
        p.add(Box.createHorizontalGlue());
        p.add(cancelButton = new JButton(TR.get("Cancel")));
        cancelButton.addActionListener(this);
        p.add(Box.createHorizontalStrut(10));
        p.add(okButton = new JButton(TR.get("Ok")));
        okButton.addActionListener(this);

        dialog.setSize(400, 300);
    }

    /* (non-Javadoc)
     * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
     */
    @Override
    public void actionPerformed(ActionEvent ev) {
        final Object source = ev.getSource();

        // Polling is skipped while the pane reports no connection; the timer keeps firing, so
        // later ticks retry.
        if (source == refreshTimer && cmsPane.isConnected()) {
            // Loads the unit's offset only once per getOffset call, so later ticks don't overwrite
            // what the user has entered in the spinner.
            if(offset==null) {
                // check the configurationVariables for the info we need.
                offset = cmsPane.configurationVariables.get("Temperature Offset");
                // The value isn't cached yet, so it is requested here and looked up again on the
                // next tick.
                if(offset == null) {
                    // we'll get this later
                    cmsPane.requestConfigurationVariable("Temperature Offset");

                } else {
                    try {
                        // Setting the model fires stateChanged through the spinner, which
                        // refreshes both reading fields.
                        adjModel.setValue(Double.valueOf(offset));
                    } catch(NumberFormatException ex) {
                        cmsPane.alert(TR.get("Unable to parse the battery voltage offset retrieved from the unit: ") + ex);
                    }
                }
            }

            // check the configurationVariables for the info we need.
            cmsPane.requestConfigurationVariable("Temperature Raw Reading");
            // Reads the cached value; the request above asks for a fresh one on every tick.
            String rawReading = cmsPane.configurationVariables.get("Temperature Raw Reading");

            if(rawReading != null) {
                // Display text is cut to 5 characters, not rounded: "23.4567" shows as "23.45".
                if(rawReading.length() > 5)
                    raw.setText(rawReading.substring(0,5));
                else
                    raw.setText(rawReading);
                rawVoltage = Double.parseDouble(rawReading);
                // Example: a raw reading of 23.4567 with an offset of 1.5 gives a string starting
                // "24.95", which is shown truncated as "24.95".
                String bv = Double.toString(rawVoltage + adjModel.getNumber().doubleValue());

                if(bv.length() > 5)
                    result.setText(bv.substring(0,5));
                else
                    result.setText(bv);

                // Once a reading has arrived, polling slows to every two seconds.
                refreshTimer.setDelay(2000);
            }
        }

        if (source == okButton) {
            canceled = false;
            // Stores the spinner's Double as text, for example "1.5", for getOffset to return.
            offset = input.getValue().toString();
            dialog.dispose();
        }

        if (source == cancelButton) {
            canceled = true;
            dialog.dispose();
        }
    }

    @Override
    public void stateChanged(ChangeEvent ev) {
        // Recomputes both fields from the last raw reading, truncating each to 5 characters as
        // actionPerformed does.
        double adj = adjModel.getNumber().doubleValue();
        String txt = Double.toString(rawVoltage + adj);
        if(txt.length() > 5)
            txt = txt.substring(0,5);

        result.setText(txt);

        txt = Double.toString(rawVoltage);
        if(txt.length() > 5)
            txt = txt.substring(0,5);

        raw.setText(txt);
    }

    public String getOffset (CmsUnitManagementPane pane) {
        cmsPane = pane;
        // Cleared so the first tick reloads the offset from the unit instead of reusing a value
        // from an earlier call.
        offset = null;

        refreshTimer.start();

        // Blocks until the modal dialog is disposed, either by a button or by closing the window.
        dialog.show();

        // Cancel returns null; otherwise the stored offset text is returned.
        if (canceled)
            return null;

        return offset;
    }

    @Override
    public void windowClosed(WindowEvent ev) {
        // Runs on every dispose, whether from Ok, Cancel or the close box, so polling stops once
        // the dialog is gone.
        refreshTimer.stop();
    }
    @Override
    public void windowActivated(WindowEvent ev) {}

    @Override
    public void windowClosing(WindowEvent ev) {}
    @Override
    public void windowDeactivated(WindowEvent ev) {}
    @Override
    public void windowDeiconified(WindowEvent ev) {}
    @Override
    public void windowIconified(WindowEvent ev) {}
    @Override
    public void windowOpened(WindowEvent ev) {}
}
