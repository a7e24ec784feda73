/*
 * Shows a modal dialog that explains the solar array debris clearing feature, displays the array's
 * current position and offers Raise and Lower buttons that send a position to the unit through the
 * management pane. The constructor only builds the GUI and a polling timer. show must supply the
 * pane before the dialog appears, because timer ticks and button clicks all go through it. While
 * the dialog is open the timer polls the unit's Solar Panel Orientation variable to update the
 * position label, and closing the window stops the timer.
 */
package com.seltanex.commandcenter;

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
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.Timer;

public class DebrisClearingDialog implements ActionListener, WindowListener {
    String username;
    String password;
    boolean canceled;

    JDialog dialog;

    JTextField usernameInput;
    JPasswordField passwordInput;
    JPasswordField repeatInput;

    JButton okButton;
    JButton normalButton;
    JButton cleanButton;
    JLabel  positionLabel;

    Timer refreshTimer;

    CmsUnitManagementPane cmsPane;

    String helpText = TR.get("NOTE: Solar Panel Debris Clearing is an optional feature and is not available on all units.") + "\n\n" + TR.get("When the Main Power Switch for the Solar Array Automatic Clearing Feature (located on the back side of the Control Console Mounting Plate) is in the ON position, the Solar Array will be placed in the vertical position at night, flat during the day, and will be cycled (fully lowered and raised) at 12:00 noon and 4:00 pm for additional clearing. Ensure that Main Power Switch is placed in the ON position during periods of potential snow fall or dust accumulation and in the OFF position prior to transporting or servicing machine." + "\n\n" + "To lower the Solar Array manually for cleaning, use the Manual Control Button for lowering the Solar Array (see below).  When finished, return the Solar Array to the normal operating position (flat) by using the Manual Control Button for raising the Solar Array (see below).  Note: Solar Array Clearing Cycle, as described above, will resume automatically within 24 hours of placing the Solar Array in the lowered position.");

    // constructor
    public DebrisClearingDialog(JFrame parent) {
        createGui(parent);
    }

    private void createGui(JFrame parent) {
        // dialog initialization
        refreshTimer = new Timer(1000, this);

        // Modal, so setVisible in show blocks until the dialog is disposed, while timer ticks
        // still run on the event thread.
        dialog = new JDialog(parent, TR.get("Debris Clearing"), true);
        // Disposing, whether by the close box or by Finished, fires windowClosed, which stops the
        // timer.
        dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        dialog.addWindowListener(this);
        Container contentPane = dialog.getContentPane();
        contentPane.setLayout(new BoxLayout(contentPane, BoxLayout.Y_AXIS));

        // text information blurb about Debris Clearing
        JTextArea info = new JTextArea(helpText);
        info.setEditable(false);
        info.setLineWrap(true);
        info.setWrapStyleWord(true);
        info.setBorder(BorderFactory.createEmptyBorder(4,8,4,8));
        info.setMargin(new Insets(4,8,4,8));
        contentPane.add(info);

        // 'Current Position' indicator
        contentPane.add(Box.createVerticalStrut(4));
        JPanel pane = new JPanel();
        contentPane.add(pane);
        pane.setLayout(new BoxLayout(pane, BoxLayout.X_AXIS));
        pane.add(new JLabel(TR.get("Current Position:") + " "));
        positionLabel = new JLabel("");
        pane.add(positionLabel);
        pane.add(Box.createHorizontalGlue());

        // Manual control buttons (Raise and Lower)
        contentPane.add(Box.createVerticalStrut(16));
        JPanel bp = new JPanel();
        bp.setLayout(new BoxLayout(bp, BoxLayout.X_AXIS));
        contentPane.add(Box.createVerticalGlue());
        contentPane.add(bp);
        bp.add(Box.createHorizontalStrut(8));

        JButton button = normalButton = new JButton(TR.get("Raise"));
        bp.add(button);
        button.addActionListener(this);

        bp.add(Box.createHorizontalStrut(20));

        button = cleanButton = new JButton(TR.get("Lower"));
        bp.add(button);
        button.addActionListener(this);

        // 'Finished' button
        bp.add(Box.createHorizontalGlue());
        button = okButton = new JButton(TR.get("Finished"));
        bp.add(button);
        button.addActionListener(this);
        bp.add(Box.createHorizontalStrut(8));

        dialog.setSize(600, 340);
    }

    // polls the solar panel orientation and handles the button clicks
    public void actionPerformed(ActionEvent ev) {
        Object source = ev.getSource();

        if (source == refreshTimer) {
            // Polls only while the pane reports a connection; otherwise the tick does nothing and
            // the timer keeps its current period.
            if( cmsPane.isConnected() ) {
                // A fresh value is requested and the one already stored in the pane's map is read
                // straight after; null means no value has arrived yet, so the label and delay stay
                // unchanged.
                cmsPane.requestConfigurationVariable("Solar Panel Orientation");
                String status = cmsPane.configurationVariables.get("Solar Panel Orientation");

                if( status != null ) {

                    // "1" is the lowered cleaning position and "0" the raised collecting position,
                    // the same values the Lower and Raise buttons send; anything else shows
                    // Unknown.
                    if( "1".equals(status) ) {
                        positionLabel.setText(TR.get("Cleaning Position (Lowered)"));
                    }
                    else if( "0".equals(status) ) {
                        positionLabel.setText(TR.get("Collecting Position (Raised)"));
                    }
                    else {
                        positionLabel.setText(TR.get("Unknown"));
                    }
                    
                    // After the first known status, polling slows from 1 to 5 seconds; setDelay
                    // only affects ticks after the next one is scheduled.
                    refreshTimer.setDelay(1000*5);
                }
            }
        }

        if (source == normalButton) {
            cmsPane.setSolarPanelPosition(0);

            // restart uses the timer's initial delay of 1 second, not the 5-second period, so the
            // unit's reported position is read again soon after the change.
            refreshTimer.stop();
            // The label shows the requested position at once; a later poll replaces it with what
            // the unit reports.
            positionLabel.setText(TR.get("Collecting Position (Raised)"));
            cmsPane.requestConfigurationVariable("Solar Panel Orientation");
            refreshTimer.restart();
        }

        if (source == cleanButton) {
            cmsPane.setSolarPanelPosition(1);

            // Unlike Raise, the timer keeps its schedule here, so the next poll may come up to 5
            // seconds later.
            positionLabel.setText(TR.get("Cleaning Position (Lowered)"));
        }


        if (source == okButton) {
            dialog.dispose();
        }
    }

    // request solar panel position
    public void show(CmsUnitManagementPane pane) {
        // The pane must be set before the timer starts, since every tick uses it.
        cmsPane = pane;
        cmsPane.requestConfigurationVariable("Solar Panel Orientation");
        refreshTimer.start();
        dialog.setVisible(true);
    }

    public void windowClosing(WindowEvent ev) {
    }
    
    public void windowClosed(WindowEvent ev) {
        refreshTimer.stop();
    }
    
    public void windowOpened(WindowEvent ev) {}
    public void windowIconified(WindowEvent ev) {}
    public void windowDeiconified(WindowEvent ev) {}
    public void windowDeactivated(WindowEvent ev) {}
    public void windowActivated(WindowEvent ev) {}
}
