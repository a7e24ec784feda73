/*
 * Shows a modal dialog for the unit's Touch Tone Control, whose state is the configuration
 * variable Message Board Number: an empty value means disabled, and any other value is the number
 * to dial in with. manage supplies the pane and starts a 100 ms timer that waits for the variable
 * to appear in the pane's map, then stops and updates the text and buttons through setNumber.
 * Enable, or Assign New Number, asks an HTTP service for a number for the unit's address and
 * writes it to the unit. Disable writes an empty value and polls again.
 */
package com.seltanex.commandcenter;

import com.seltanex.gui.TR;
import com.seltanex.util.AugmentedRunnable;
import com.seltanex.util.FileUtils;

import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.net.URL;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.Timer;

public class DialASignDialog implements ActionListener, WindowListener {
    String number;
    boolean canceled;

    JDialog dialog;

    JTextField numberField;
    JPasswordField passwordInput;
    JPasswordField repeatInput;
    JButton okButton;
    JButton cancelButton;
    JButton otherButton;

    Timer    refreshTimer;
    JTextArea info;

    CmsUnitManagementPane cmsPane;

    /**
     * This is both the key into the pane's configuration map and the name used when sending or
     * requesting the variable.
     */
    private final static String CONFIG_VARIABLE = "Message Board Number";

    String helpText = TR.get("Fetching Touch Tone Control information.");

    public DialASignDialog(JFrame parent) {
        // Created before createGui but started only by manage, after cmsPane is set, since each
        // tick reads the pane's map.
        refreshTimer = new Timer(100, this);
        createGui(parent);
    }

    private void createGui(JFrame parent) {
        dialog = new JDialog(parent, TR.get("Touch Tone Control"), true);
        dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        dialog.addWindowListener(this);
        Container contentPane = dialog.getContentPane();
        contentPane.setLayout(new BoxLayout(contentPane, BoxLayout.Y_AXIS));

        info = new JTextArea(helpText);
        
        info.setEditable(false);
        info.setLineWrap(true);
        info.setWrapStyleWord(true);
        info.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(Color.BLACK),
                                                          BorderFactory.createEmptyBorder(4,8,4,8)));
        info.setMargin(new Insets(4,8,4,8));
        contentPane.add(info);

        contentPane.add(Box.createVerticalStrut(16));
        contentPane.add(Box.createVerticalGlue());
        numberField = new JTextField(TR.get("fetching..."));
        numberField.setFont(numberField.getFont().deriveFont(22f));
        numberField.setBackground(new Color(1.0f, 1.0f, 1.0f, 0.1f));
        numberField.setEditable(false);
        numberField.setHorizontalAlignment(SwingConstants.CENTER);
        numberField.setAlignmentX(0.5f);
        // Capping the height at the preferred height keeps the vertical BoxLayout from stretching
        // the field into spare space, while the wide width cap lets it span the dialog.
        numberField.setMaximumSize(new Dimension(2000, numberField.getPreferredSize().height));
        contentPane.add(numberField);
        contentPane.add(Box.createVerticalGlue());
        contentPane.add(Box.createVerticalStrut(16));

        JPanel p = new JPanel();
        p.setLayout(new BoxLayout(p, BoxLayout.X_AXIS));
        contentPane.add(p);

        p.add(Box.createHorizontalGlue());

        AbstractButton button = cancelButton = new JButton(TR.get("Close"));
        button.addActionListener(this);
        p.add(button);

        p.add(Box.createHorizontalStrut(10));

        button = otherButton = new JButton(TR.get("Disable"));
        button.addActionListener(this);
        // Only setNumber shows this button, and only for a non-empty value.
        button.setVisible(false);
        p.add(button);

        p.add(Box.createHorizontalStrut(10));

        button = okButton = new JButton(TR.get("Enable"));
        button.addActionListener(this);
        p.add(button);

        p.add(Box.createHorizontalStrut(10));

        dialog.setSize(600, 240);
    }

    /**
     * The empty string is the disabled state; any other value is displayed as the active number,
     * and the buttons and text are switched to match.
     */
    private void setNumber(String value) {
        number = value;
        if ("".equals(value)) {
            info.setText(TR.get("Touch Tone Control is currently disabled on this unit. To enable it, press the Enable button."));
            numberField.setText(TR.get("disabled"));
            cancelButton.setText(TR.get("Close"));
            otherButton.setVisible(false);
            okButton.setText(TR.get("Enable"));
        }
        else {
            info.setText(TR.get("To use Touch Tone Control, dial +1 800 555 0100 and enter the Message Board Number:"));
            // Each run of nine digits is hyphenated 3-3-3: "123456789" becomes "123-456-789",
            // "1234567890" becomes "123-456-7890", and fewer than nine digits are shown unchanged.
            numberField.setText(value.replaceAll("(\\d\\d\\d)(\\d\\d\\d)(\\d\\d\\d)", "$1-$2-$3"));

            cancelButton.setText(TR.get("Close"));
            otherButton.setText(TR.get("Disable"));
            otherButton.setVisible(true);
            okButton.setText(TR.get("Assign New Number"));
        }
    }

    public void actionPerformed(ActionEvent ev) {
        Object source = ev.getSource();

        // Check for Touch Tone Control status.
        if (source == refreshTimer) {
            // The timer ticks every 100 ms until the variable is present in the map, then stops,
            // so setNumber runs once per polling cycle.
            String value = cmsPane.configurationVariables.get(CONFIG_VARIABLE);
            if (value != null) {
                refreshTimer.stop();

                setNumber(value);
            }

            return;
        }

        // New Touch Tone Control number assignment.
        if (source == okButton) {
            // The unit's connection address is appended as the ip query parameter of the number
            // service's request.
            String addr = cmsPane.unitData.connectionAddress;

            try {
                URL url = new URL("http://touchtone.example/create?ip=" + addr);

                String response = FileUtils.slurp(url.openStream());

                // A reply such as "OK 123456789" is accepted: substring(3) skips "OK" and the
                // character after it, and trim leaves "123456789". Any reply not starting with OK
                // is shown to the user as the error.
                if (response.startsWith("OK")) {
                    String new_number = response.substring(3).trim();
                    // The new number is written to the unit and displayed at once, without waiting
                    // for the unit to report it back.
                    cmsPane.sendConfigurationVariable(CONFIG_VARIABLE, new_number);
                    setNumber(new_number);
                }
                else {
                    cmsPane.alert(TR.get("Unable to enable Touch Tone Control:") + " " + response);
                }
            }
            catch (Exception ex) {
                cmsPane.alert(TR.get("Unable to enable Touch Tone Control:") + " " + ex);
            }

            return;
        }

        // Disable Touch Tone Control number.
        if (source == otherButton) {
            try {
                numberField.setText(TR.get("disabling..."));
                // An empty value means disabled; the field shows disabling... until a value comes
                // back.
                cmsPane.sendConfigurationVariable(CONFIG_VARIABLE, "");

                // Hands the pane a callback keyed on this variable that passes its received value
                // to setNumber.
                cmsPane.configurationVariableQueue.add(CONFIG_VARIABLE, new AugmentedRunnable() {
                        public void run(Object arg) {
                            setNumber((String)arg);
                        }
                    });

                cmsPane.requestConfigurationVariable(CONFIG_VARIABLE);
                // Polling restarts so the dialog also updates from the map; the timer stops again
                // once a non-null value is found.
                refreshTimer.start();
            }
            catch (Exception ex) {
                cmsPane.alert(TR.get("Unable to disable Touch Tone Control:") + " " + ex);
            }

            return;
        }

        if (source == cancelButton) {
            // canceled is set only here; closing the window with its close box disposes the dialog
            // without setting it.
            canceled = true;
            dialog.dispose();

            return;
        }
    }

    // Main entry point.
    public Object manage(CmsUnitManagementPane pane) {
        cmsPane = pane;
        Object object = null;

        refreshTimer.start();
        // show blocks until the modal dialog is disposed; both return paths yield null, since
        // object is never assigned.
        dialog.show();

        if (canceled) {
            return null;
        }

        return object;
    }

    public void windowClosing(WindowEvent ev) { }
    public void windowClosed(WindowEvent ev) { }
    public void windowOpened(WindowEvent ev) {}
    public void windowIconified(WindowEvent ev) {}
    public void windowDeiconified(WindowEvent ev) {}
    public void windowDeactivated(WindowEvent ev) {}
    public void windowActivated(WindowEvent ev) {}
}
