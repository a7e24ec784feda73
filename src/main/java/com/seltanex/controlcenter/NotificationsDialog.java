/*
 * Edits which notification conditions are switched on for a set of selected PowerUnit objects,
 * with one three-position scroll bar per condition: 0 None, 1 Some, 2 All. show records the units
 * and enables only the conditions that at least one of them supports. It then sets each bar from
 * how many units already have that notification and opens the modal dialog. adjustmentValueChanged
 * snaps user moves to None or All, comparing against lastSettings. On Ok, actionPerformed builds
 * one MsgSetNotifications group covering every selected unit and passes it to
 * ControlCenter.setNotifications.
 */
package com.seltanex.controlcenter;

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

public class NotificationsDialog implements ActionListener, AdjustmentListener {
    JFrame parent;
    
    private JDialog     dialog;

    private JButton     cancelButton;
    private JButton     okButton;

    /**
     * Wire names of the conditions. Index i here lines up with index i of LABELS, the tables
     * below, settings, lastSettings and labels.
     */
    public static final String NOTIFICATION_IDS[] = new String[] { "Display Error",
                                                                   "LED Failure",
                                                                   "Low Battery Voltage",
                                                                   "Short Projected Runtime",
                                                                   "Message Changes",
                                                                   "Unit Moves",
                                                                   "Lost Communication with Unit",
                                                                   "NTCIP Status Changes"
    };

    
    /**
     * Text shown beside each bar, in the same order as NOTIFICATION_IDS.
     */
    public static final String LABELS[] = new String[] { "Sign Panel Display Errors",
                                                         "Sign Panel Pixel Failures",
                                                         "Battery Voltage Below 12V",
                                                         "Projected Runtime less than 7 Days",
                                                         "Displayed Message Changes",
                                                         "Unit Moves",
                                                         "Communications Status Changes",
                                                         "NTCIP Status Changes"
    };
    
    
    /**
     * Per-condition argument tables, eight entries each and aligned with NOTIFICATION_IDS. Only
     * index 5, Unit Moves, has an argument: a double in yards from 10.0 to 88*100.0 = 8800.0.
     */
    public static final String ARGUMENT_LABELS[] = new String[] { null,
                                                                  null,
                                                                  null,
                                                                  null,
                                                                  null,
                                                                  "yards",
                                                                  null,
                                                                  null
    };
    
    
    public static final boolean DOUBLE_ARGUMENTS[] = new boolean[] { false,
                                                                     false,
                                                                     false,
                                                                     false,
                                                                     false,
                                                                     true,
                                                                     false,
                                                                     false,
    };
    
    
    public static final double ARGUMENT_MIN[] = new double[] { 0.0,
                                                               0.0,
                                                               0.0,
                                                               0.0,
                                                               0.0,
                                                               10.0,
                                                               0.0,
                                                               0.0
    };
    
    
    public static final double ARGUMENT_MAX[] = new double[] { 0.0,
                                                               0.0,
                                                               0.0,
                                                               0.0,
                                                               0.0,
                                                               88*100.0,
                                                               0.0,
                                                               0.0
    };
    

    
    /**
     * The same array object as NOTIFICATION_IDS, so both names always have the same length and
     * order.
     */
    public static final String NOTIFICATION_TYPES[] = NOTIFICATION_IDS;
    
    
    JScrollBar settings[] = new JScrollBar[NOTIFICATION_TYPES.length];
    /**
     * Holds each bar's previous value, so adjustmentValueChanged can tell which way the user moved
     * it.
     */
    int lastSettings[] = new int[settings.length];
    
    /**
     * Set by show and read when Ok is pressed; the dialog only becomes visible inside show.
     */
    private PowerUnit selectedUnits[];

    private final ControlCenter controlCenter;

    // flag noting whether we're in the process of setting/changing our visual settings to reflect the selected unit's values.
    private boolean settingUnitValues = false;
    private final JLabel[] labels = new JLabel[NOTIFICATION_TYPES.length];

    /**
     * Union of the notification ids supported by any selected unit, rebuilt on each show.
     */
    private HashSet<String> supportedNotifications;
    
    NotificationsDialog(JFrame parent, ControlCenter controlCenter) {
    	this.parent = parent;
    	this.controlCenter = controlCenter;
        createGUI();
    }

    private void createGUI() {
        dialog = new JDialog(parent, TR.get("Notifications"), true);
        Container c = dialog.getContentPane();

        c.setLayout(new BoxLayout(c, BoxLayout.PAGE_AXIS));
        JPanel p = new JPanel(new SpringLayout());
        c.add(p);

        p.add(new JLabel(TR.get("Notification Condition")));
        p.add(new JLabel("     "+TR.get("None   Some   All")+"      "));


        for ( int i=0; i<NOTIFICATION_TYPES.length; i++ ) {
        	
            p.add(labels[i] = new JLabel(LABELS[i] + ":", JLabel.TRAILING));

            // Value 0, extent 1 and range 0 to 3, so the reachable values are 0, 1 and 2: the
            // None, Some and All positions in the header.
            JScrollBar bar = new JScrollBar(JScrollBar.HORIZONTAL, 0, 1,
                                            0, 3);
            p.add(bar);
            settings[i] = bar;
            bar.addAdjustmentListener(this);

        }
        // One header row plus one row per condition, in 2 columns.
        SpringUtilities.makeCompactGrid(p, NOTIFICATION_TYPES.length+1, 2,
                                        6, 6, 12, 18);
        p = new JPanel();
        p.setLayout(new BoxLayout(p, BoxLayout.LINE_AXIS));
        c.add(p);

        p.add(Box.createHorizontalGlue());
        JButton b = cancelButton = new JButton(TR.get("Cancel"));
        b.addActionListener(this);
        p.add(b);
        p.add(Box.createHorizontalStrut(10));
        b = okButton = new JButton(TR.get("Ok"));
        b.addActionListener(this);
        p.add(b);

        dialog.pack();
    }
    
    /**
     * On Ok only supported conditions are touched. A bar at 0 removes the notification from the
     * group and a bar at 2 adds it. The mixed value 1 does neither, so each unit keeps what it
     * had. Cancel disposes the dialog without sending anything.
     */
    @Override
	public void actionPerformed(ActionEvent ev) 
    {
        Object source = ev.getSource();
        
        if ( source == cancelButton )
        {
            dialog.dispose();
        }
        else if ( source == okButton )
        {
        	MsgSetNotifications msg = new MsgSetNotifications();
        	// A single group holds every selected unit's solarnetID, so the same changes apply to
        	// all of them.
        	MsgSetNotifications.NotificationGroup ng = new MsgSetNotifications.NotificationGroup();

        	msg.addNotifications(ng);
        	
        	for(int i = 0; i < selectedUnits.length; ++i)
        	{
        		ng.addUnit(selectedUnits[i].solarnetID);
        	}
        	
            int i = 0;
            for ( JScrollBar s : settings ) {
            	
            	// The notification happens to be supported by the selected units...
            	if(supportedNotifications.contains(NOTIFICATION_IDS[i]))
            	{
            		int val = s.getValue();

            		if ( val == 0 ) {
                        // "None": turn the notification off for the selected units.
            			ng.remove(new MsgSetNotifications.NotificationGroup.Notification(NOTIFICATION_IDS[i], null, null, null));
            		}

            		if ( val == 2 ) {
                        // "All": turn the notification on for the selected units.
            			ng.add(new MsgSetNotifications.NotificationGroup.Notification(NOTIFICATION_IDS[i], null, null, null));
            		}
            	}
            	
                i++;
            }

            msg.finalize();
			
            controlCenter.setNotifications(msg);
            
            dialog.dispose();
        }
    }

    /**
     * The bars are set while settingUnitValues is true, so these setValue calls skip the snapping
     * in adjustmentValueChanged and lastSettings receives the true starting values.
     */
    public void show(PowerUnit[] selected_units )
    {
    	selectedUnits = selected_units;
    	// Gather up the set of supported notifications from all the selected units.
    	supportedNotifications = new HashSet<String>();
    	for(PowerUnit u : selected_units)
    	{
    		supportedNotifications.addAll(u.getSupportedNotifications());
    	}

    	settingUnitValues = true;
        int total = selected_units.length;
        for ( int i=0; i<NOTIFICATION_IDS.length; i++ ) {
            String id = NOTIFICATION_IDS[i];
            
            // Enable/disable the controls according to what the selected units support.
            if(supportedNotifications.contains(id))
            {
            	labels[i].setEnabled(true);
            	settings[i].setEnabled(true);
            	// Each unit that has the notification adds 1 and each that lacks it, including
            	// units with null notifications, subtracts 1. With 3 units of which 2 have it,
            	// count is 1, neither 3 nor -3, so the bar shows the mixed position 1.
            	int count = 0;
                for ( PowerUnit unit : selected_units ) {
                    if ( unit.notifications != null &&
                         MsgSetNotifications.NotificationGroup.Notification.findNotification(unit.notifications, id) != null ) {
                        count++;
                    } else {
                        count--;
                    }
                }
                if ( count == total ) {
                    // all are included.
                    settings[i].setValue(2);
                    lastSettings[i] = 2;
                } else if ( count == -total ) {
                    // none are included.
                    settings[i].setValue(0);
                    lastSettings[i] = 0;
                } else {
                    // mixed.
                    settings[i].setValue(1);
                    lastSettings[i] = 1;
                }
            }
            else
            {
            	// This setting isn't supported by any of the units at all.  disable the setting control.
            	labels[i].setEnabled(false);
            	settings[i].setEnabled(false);
            }
        }
    	settingUnitValues = false;
        
            // Display above and to the left of the mouse.
            Point p = MouseInfo.getPointerInfo().getLocation();
            // Places the dialog 400 pixels left of and 100 pixels above the pointer.
            dialog.setLocation(p.x-400, p.y-100);
        // The dialog is modal, so this call blocks until it is disposed or hidden.
        dialog.setVisible(true);
    }

    
	/**
	 * A move below the last value snaps to 0 and a move above it snaps to 2. From a mixed 1, one
	 * step either way lands on None or All, and from 2 a step down to 1 becomes 0, so the mixed
	 * value can only come from show.
	 */
	@Override
	public void adjustmentValueChanged(AdjustmentEvent ev) {
		if(settingUnitValues)
			return;
		
        Object source = ev.getSource();

        int index=0;
        for(int i = 0; i < settings.length; ++i)
        {
        	if(source == settings[i])
        	{
        		index = i;
        		break;
        	}
        }
        
        int new_value = settings[index].getValue();

        if ( new_value < lastSettings[index] ) {
            JScrollBar bar = settings[index];
            new_value = 0;
            bar.setValue(0);
        } if ( new_value > lastSettings[index] ) {
            JScrollBar bar = settings[index];
            new_value = 2;
            bar.setValue(2);
        }
        // Stores the snapped value, which becomes the reference point for the next move of this
        // bar.
        lastSettings[index] = new_value;
    }
}
