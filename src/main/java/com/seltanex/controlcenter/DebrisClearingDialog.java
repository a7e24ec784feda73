package com.seltanex.controlcenter;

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

/**
 * Modal dialog that shows the solar array's current position and lets the user raise or lower it
 * through the unit management pane.
 */
public class DebrisClearingDialog
    implements ActionListener, WindowListener
{
    String          username;
    String          password;

    boolean         canceled;
    JDialog         dialog;
    JTextField      usernameInput;
    JPasswordField  passwordInput;
    JPasswordField  repeatInput;
    JButton         okButton;
    JButton         normalButton;
    JButton         cleanButton;
    
    JLabel          positionLabel;
    
    Timer           refreshTimer;

    CmsUnitManagementPane   cmsPane;
    
    String          helpText =
        TR.get("NOTE: Solar Panel Debris Clearing is an optional feature and is not available on all units.")+"\n\n"+
        TR.get("When the Main Power Switch for the Solar Array Automatic Clearing Feature (located on the back side of the Control Console Mounting Plate) is in the ON position, the Solar Array will be placed in the vertical position at night, flat during the day, and will be cycled (fully lowered and raised) at 12:00 noon and 4:00 pm for additional clearing. Ensure that Main Power Switch is placed in the ON position during periods of potential snow fall or dust accumulation and in the OFF position prior to transporting or servicing machine.\n\nTo lower the Solar Array manually for cleaning, use the Manual Control Button for lowering the Solar Array (see below).  When finished, return the Solar Array to the normal operating position (flat) by using the Manual Control Button for raising the Solar Array (see below).  Note: Solar Array Clearing Cycle, as described above, will resume automatically within 24 hours of placing the Solar Array in the lowered position.");
    
    
    public DebrisClearingDialog(JFrame parent)
    {
        createGui(parent);
    }


    private void createGui(JFrame parent)
    {
        // The timer reports to actionPerformed; it polls every second until the first orientation
        // value arrives, then slows to every five seconds.
        refreshTimer = new Timer(1000, this);
        
        // Modal, so show() blocks until the dialog is disposed.
        dialog = new JDialog(parent, TR.get("Debris Clearing"), true);
        // Disposing fires windowClosed, which stops the refresh timer; without it the timer would
        // keep polling a closed dialog.
        dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        dialog.addWindowListener(this);

        Container contentPane = dialog.getContentPane();
        contentPane.setLayout(new BoxLayout(contentPane, BoxLayout.Y_AXIS));

        JTextArea info = new JTextArea(helpText);
        info.setEditable(false);
        info.setLineWrap(true);
        info.setWrapStyleWord(true);
        info.setBorder(BorderFactory.createEmptyBorder(4, 8, 4, 8));
        info.setMargin(new Insets(4, 8, 4, 8));

        contentPane.add(info);
        contentPane.add(Box.createVerticalStrut(4));

        JPanel  pane = new JPanel();
        contentPane.add(pane);
        pane.setLayout(new BoxLayout(pane, BoxLayout.X_AXIS));
        pane.add(new JLabel(TR.get("Current Position:")+" "));
        positionLabel = new JLabel("");
        pane.add(positionLabel);
        pane.add(Box.createHorizontalGlue());
        
        contentPane.add(Box.createVerticalStrut(16));

        JPanel bp = new JPanel();
        bp.setLayout(new BoxLayout(bp, BoxLayout.X_AXIS));

        contentPane.add(Box.createVerticalGlue());
        contentPane.add(bp);

        bp.add(Box.createHorizontalStrut(8));

        JButton button;
        button = normalButton = new JButton(TR.get("Raise"));
        bp.add(button);
        button.addActionListener(this);

        bp.add(Box.createHorizontalStrut(20));

        button = cleanButton = new JButton(TR.get("Lower"));
        bp.add(button);
        button.addActionListener(this);

        bp.add(Box.createHorizontalGlue());

        button = okButton = new JButton(TR.get("Finished"));
        bp.add(button);
        button.addActionListener(this);

        bp.add(Box.createHorizontalStrut(8));

        dialog.setSize(600, 340);
    }


    /**
     * Handles both the refresh timer and the three buttons; every event arrives on the Swing event
     * thread.
     */
    public void actionPerformed(ActionEvent ev)
    {
        Object source = ev.getSource();
        if (source == refreshTimer)
        {
            // Polling is skipped while disconnected, so the label keeps its last text and the
            // timer stays at its current delay.
            if (cmsPane.isConnected())
            {
                // The request is asynchronous, so the read below sees the value cached from an
                // earlier reply, or null before the first reply.
                cmsPane.requestConfigurationVariable("Solar Panel Orientation");
                String status = cmsPane.configurationVariables.get("Solar Panel Orientation");
                if (status != null)
                {
                    // "1" means lowered for cleaning and "0" means raised for collecting; any
                    // other value shows as Unknown.
                    if ("1".equals(status))
                    {
                        positionLabel.setText(TR.get("Cleaning Position (Lowered)"));
                    }
                    else if ("0".equals(status))
                    {
                        positionLabel.setText(TR.get("Collecting Position (Raised)"));
                    }
                    else
                    {
                        positionLabel.setText(TR.get("Unknown"));
                    }
                    
                    // Only after a real value has been seen does the poll rate drop from 1 s to 5
                    // s.
                    refreshTimer.setDelay(5000);
                }
            }
        }

        if (source == normalButton)
        {
            cmsPane.setSolarPanelPosition(0);
           
            // Stopping and restarting makes the next poll wait a full delay instead of firing at
            // once and briefly overwriting the label with a stale cached value.
            refreshTimer.stop();
            positionLabel.setText(TR.get("Collecting Position (Raised)"));
            cmsPane.requestConfigurationVariable("Solar Panel Orientation");
            refreshTimer.restart();
        }

        if (source == cleanButton)
        {
            cmsPane.setSolarPanelPosition(1);
            // The label is set optimistically; the next timer poll will correct it from the unit's
            // reported value.
            positionLabel.setText(TR.get("Cleaning Position (Lowered)"));
        }

        if (source == okButton)
        {
            dialog.dispose();
        }
    }


    /**
     * The pane must be set before the timer starts, because the timer handler dereferences
     * cmsPane. This call blocks until the modal dialog closes.
     */
    public void show(CmsUnitManagementPane pane)
    {
        this.cmsPane = pane;

        cmsPane.requestConfigurationVariable("Solar Panel Orientation");
        
        refreshTimer.start();
        
        dialog.setVisible(true);
    }


    public void windowClosed(WindowEvent ev)
    {
        refreshTimer.stop();
    }


    public void windowActivated(WindowEvent ev) { }
    public void windowClosing(WindowEvent ev) { }
    public void windowDeactivated(WindowEvent ev) { }
    public void windowDeiconified(WindowEvent ev) { }
    public void windowIconified(WindowEvent ev) { }
    public void windowOpened(WindowEvent ev) { }

}
