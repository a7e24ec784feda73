/*
 * Collects, for a set of selected power units, whether each notification type should be on for
 * none, some or all of them, and sends the choice to the command center. show() reads the units'
 * current notifications into three-position sliders and opens the modal dialog.
 * adjustmentValueChanged snaps any user move straight to None or All. On Ok, actionPerformed turns
 * each supported slider into an add or remove entry of one notification group covering every
 * selected unit. The field settingUnitValues tells the listener when sliders are being filled from
 * unit data rather than moved by the user.
 */
package com.seltanex.commandcenter;

import com.seltanex.gui.TR;
import com.seltanex.protocols.solarnetcontrol.MsgSetNotifications;
import com.seltanex.util.SpringUtilities;

import java.awt.Container;
import java.awt.MouseInfo;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.util.HashSet;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.SpringLayout;
import javax.swing.SwingConstants;

public class NotificationsDialog implements ActionListener, AdjustmentListener
{
    JFrame parent;
    private JDialog dialog;
    private JButton cancelButton;
    private JButton okButton;

    /**
     * These arrays run in parallel: the same index picks a notification's id, its row label and
     * its argument settings, so entries must be added or reordered in all of them together.
     */
    public static final String[] NOTIFICATION_IDS = {
        "Display Error", "LED Failure", "Low Battery Voltage", "Short-range Radio Modem Not Functional",
        "Short Projected Runtime", "Message Changes", "Unit Moves", "Lost Communication with Unit", 
        "NTCIP Status Changes"};
    public static final String[] LABELS         = {
        "Sign Panel Display Errors", "Sign Panel Pixel Failures", "Battery Voltage Below 12V", "Digi-Radio-Modem Failure",
        "Projected Runtime less than 7 Days", "Displayed Message Changes", "Unit Moves", "Communications Status Changes", 
        "NTCIP Status Changes"
    };
    /**
     * Only index 6 ("Unit Moves") has argument data: a "yards" value between 10 and 8800; every
     * other entry has no label and zero bounds.
     */
    public static final String[] ARGUMENT_LABELS = { 
        null, null, null, null, null, null, "yards", null, null
    };
    public static final boolean[] DOUBLE_ARGUMENTS = { 
        false, false, false, false, false, false, true, false, false  
    };
    public static final double[] ARGUMENT_MIN = { 
        0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 10 , 0.0, 0.0
    };
    public static final double[] ARGUMENT_MAX = { 
        0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 8800 , 0.0, 0.0
    };
    /**
     * Same array object as NOTIFICATION_IDS, so its length sizes the slider, label and last-value
     * arrays to match the ids.
     */
    public static final String[] NOTIFICATION_TYPES = NotificationsDialog.NOTIFICATION_IDS;
    /**
     * One slider per notification type, in the same order as NOTIFICATION_IDS.
     */
    JScrollBar[] settings = new JScrollBar[NotificationsDialog.NOTIFICATION_TYPES.length];
    /**
     * Value each slider held after its last change, compared with the new value to tell the
     * direction of a user move.
     */
    int[] lastSettings = new int[settings.length];
    /** Currently selected units */
    private PowerUnit selectedUnits[];
    private final CommandCenter controlCenter;
    /** Flag to let adjustmentValueChanged know that we're updating units and not actually adjusting a value */
    private boolean settingUnitValues = false;
    /** Labels for the slider bars. */
    private final JLabel[] labels = new JLabel[NotificationsDialog.NOTIFICATION_TYPES.length];
    /**
     * Union of the notification ids supported by any selected unit, rebuilt on each show() and
     * read again when Ok is pressed.
     */
    private HashSet<String> supportedNotifications;

    NotificationsDialog(JFrame parent, CommandCenter commandCenter)
    {
        this.parent = parent;
        this.controlCenter = commandCenter;
        createGUI();
    }

    private void createGUI()
    {
        dialog = new JDialog(parent, TR.get("Notifications"), true);
        Container buttonHolder;

        Container contentPane = dialog.getContentPane();
        contentPane.setLayout(new BoxLayout(contentPane, BoxLayout.PAGE_AXIS));
        
        JPanel panel = new JPanel(new SpringLayout());
        
        contentPane.add(panel);

        panel.add(new JLabel(TR.get("Notification Condition")));
        // Header over the slider column, naming its three positions from left to right.
        panel.add(new JLabel("     "+TR.get("None   Some   All")+"      "));
        
        for(int i=0;i<NotificationsDialog.NOTIFICATION_TYPES.length;i++)
        {
            panel.add(labels[i] = new JLabel(LABELS[i]+":", SwingConstants.TRAILING));

            // Value 0, extent 1, minimum 0 and maximum 3 give reachable values 0 to 2 (maximum
            // minus extent): 0 None, 1 Some, 2 All.
            JScrollBar scrollBar = new JScrollBar(SwingConstants.HORIZONTAL, 0, 1, 0, 3);

            panel.add(scrollBar);
            settings[i] = scrollBar;
            scrollBar.addAdjustmentListener(this);
        }
        // Rows are the header plus one per notification, in two columns of label and slider.
        SpringUtilities.makeCompactGrid(panel, NotificationsDialog.NOTIFICATION_TYPES.length+1, 2, 6, 6, 12, 18);

        buttonHolder = new JPanel();
        buttonHolder.setLayout(new BoxLayout(buttonHolder, BoxLayout.LINE_AXIS));
        contentPane.add(buttonHolder);

        buttonHolder.add(Box.createHorizontalGlue());

        JButton button;
        buttonHolder.add(cancelButton = button = new JButton(TR.get("Cancel")));
        button.addActionListener(this);
        
        buttonHolder.add(Box.createHorizontalStrut(10));

        buttonHolder.add(okButton = button = new JButton(TR.get("Ok")));
        button.addActionListener(this);

        dialog.pack();
    }

    @Override
    public void actionPerformed(ActionEvent event)
    {
        Object source = event.getSource();

        if(source == cancelButton)
        {
            dialog.dispose();
            return;
        }
        
        if(source == okButton)
        {
            MsgSetNotifications notificationMessage = new MsgSetNotifications();

            MsgSetNotifications.NotificationGroup notificationGroup = new MsgSetNotifications.NotificationGroup();

            notificationMessage.addNotifications(notificationGroup);

            // A single group carries every selected unit, so each change below applies to all of
            // them alike.
            for(PowerUnit unit: selectedUnits)
            {
                notificationGroup.addUnit(unit.solarnetID);
            }

            int i = 0;
            for(JScrollBar bar: settings)
            {
                // i follows the slider's position so it indexes NOTIFICATION_IDS in step; sliders
                // for unsupported ids are disabled and send nothing.
                if(supportedNotifications.contains(NotificationsDialog.NOTIFICATION_IDS[i]))
                {
                    int val = bar.getValue();
                    // None removes the notification and All adds it; Some (1) sends neither, so
                    // each unit keeps what it already has.
                    if(val == 0)
                    {
                        notificationGroup.remove(new MsgSetNotifications.NotificationGroup.Notification(NotificationsDialog.NOTIFICATION_IDS[i], null, null, null));
                    }
                    if(val == 2)
                    {
                        notificationGroup.add(new MsgSetNotifications.NotificationGroup.Notification(NotificationsDialog.NOTIFICATION_IDS[i], null, null, null));
                    }
                }
                i++;
            }

            // Called before the message is passed to the command center.
            notificationMessage.finalize();
            controlCenter.setNotifications(notificationMessage);
            dialog.dispose();
            return;
        }
    }

    public void show(PowerUnit[] selected_units)
    {
        selectedUnits = selected_units;

        // A type counts as supported if at least one selected unit supports it.
        supportedNotifications = new HashSet<String>();

        for(PowerUnit unit: selected_units)
        {
            supportedNotifications.addAll(unit.getSupportedNotifications());
        }

        // Stops adjustmentValueChanged from snapping the setValue calls below to an end.
        settingUnitValues = true;

        int total = selected_units.length;
        
        for(int index=0;index<NOTIFICATION_IDS.length;index++)
        {
            String id = NOTIFICATION_IDS[index];

            if(supportedNotifications.contains(id))
            {
                labels[index].setEnabled(true);
                settings[index].setEnabled(true);
    
                // Each unit adds 1 if it has this notification and subtracts 1 if not, so only
                // all-have gives total and only none-have gives -total; with 3 units of which 2
                // have it, count is 1 and the slider shows Some.
                int count = 0;
                for(PowerUnit unit: selected_units)
                {
                    if((unit.notifications != null) && (MsgSetNotifications.NotificationGroup.Notification.findNotification(unit.notifications, id) != null))
                    {
                        count++;
                    }
                    else
                    {
                        count--;
                    }
                }
                
                if(count == total)
                {
                    settings[index].setValue(2);
                    lastSettings[index] = 2;
                }
                else if(count == -total)
                {
                    settings[index].setValue(0);
                    lastSettings[index] = 0;
    
                }
                else
                {
                    settings[index].setValue(1);
                    lastSettings[index] = 1;
                }
            }
            else
            {
                // Disabled rows keep whatever value they held before.
                labels[index].setEnabled(false);
                settings[index].setEnabled(false);
            }
        }
        
        settingUnitValues = false;

        // Places the dialog up and to the left of the mouse pointer.
        Point p = MouseInfo.getPointerInfo().getLocation();

        dialog.setLocation(p.x - 400, p.y - 100);
        // The dialog is modal, so this call blocks until Ok or Cancel disposes it.
        dialog.setVisible(true);
    }

    @Override
    public void adjustmentValueChanged(AdjustmentEvent event)
    {
        // A user adjustment snaps the slider to an end: moving down gives 0 (None), moving up gives 2 (All).
        if(settingUnitValues)
        {
            // Values are being set from the selected units, not by the user.
            return;
        }
                
        Object sourceOfAdjustment = event.getSource();

        int index = 0;

        // Finds which slider fired by comparing the event source with each stored slider.
        for(int i=0;i<settings.length;i++)
        {
            if(sourceOfAdjustment == settings[i])
            {
                index = i;
                break;
            }
        }

        int new_value = settings[index].getValue();

        // Compared with the value before the move: from Some (1), dragging left gives 0 and stays
        // None, while dragging right gives 2 and becomes All.
        if(new_value < lastSettings[index]) // 1 -> 0 OR 2 -> 0
        {
            settings[index].setValue(0);
            new_value = 0;
        }

        if(new_value > lastSettings[index]) // 0 - > 2 OR 1 -> 2
        {
            settings[index].setValue(2);
            new_value = 2;
            
        }

        lastSettings[index] = new_value;
    }
}
