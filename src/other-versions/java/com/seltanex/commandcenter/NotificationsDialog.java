/*
 * A modal dialog sets which notification conditions are on for a group of selected units. Each
 * condition has a three-position scroll bar: 0 none, 1 some, 2 all. show sets each bar from how
 * many selected units already have that notification, enables only the conditions some selected
 * unit supports, and opens the dialog near the mouse. adjustmentValueChanged snaps every user move
 * to 0 or 2, so "some" can only be the initial mixed state. On OK, one notification group for all
 * selected units is built with an add for each bar at 2 and a remove for each bar at 0, and it is
 * passed to the CommandCenter. show must run before OK, because it sets selectedUnits and
 * supportedNotifications.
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

public class NotificationsDialog implements ActionListener, AdjustmentListener
{
	JFrame parent;
	
	private JDialog dialog;

	private JButton cancelButton;
	private JButton okButton;
	
	/**
	 * These arrays are parallel, so index i in each describes the same condition, and all of them
	 * hold eight entries. The IDs are the strings matched against each unit's supported
	 * notifications and placed in the message.
	 */
	public static final String NOTIFICATION_IDS[] = {
			"Display Error",
			"LED Failure",
			"Low Battery Voltage",
			"Short Projected Runtime",
			"Message Changes",
			"Unit Moves",
			"Lost Communication with Unit",
		    "NTCIP Status Changes",
	};

	/**
	 * Shown as-is beside each bar.
	 */
	public static final String LABELS[] = {
			"Sign Panel Display Errors",
			"Sign Panel Pixel Failures",
			"Battery Voltage Below 12V",
			"Projected Runtime less than 7 Days",
			"Displayed Message Changes",
			"Unit Moves",
			"Communications Status Changes",
	    "NTCIP Status Changes",
	};

	/**
	 * Only index 5 (Unit Moves) has argument metadata: a double in yards, from 10 to 8800 per
	 * ARGUMENT_MIN and ARGUMENT_MAX. The other entries are null, false and 0.0.
	 */
	public static final String ARGUMENT_LABELS[] = {
			null,
			null,
			null,
			null,
			null,
			"yards",
			null,
			null,
	};
	
	public static final boolean DOUBLE_ARGUMENTS[] = {
			false,
			false,
			false,
			false,
			false,
			true,
			false,
			false,
	};

	public static final double ARGUMENT_MIN[] = {
			0.0,
			0.0,
			0.0,
			0.0,
			0.0,
			10.0,
			0.0,
		    0.0,
	};

	public static final double ARGUMENT_MAX[] = {
			0.0,
			0.0,
			0.0,
			0.0,
			0.0,
			8800.0, // 5 miles.
			0.0,
		    0.0,
	};
	
    /**
     * Refers to the same array as NOTIFICATION_IDS, and its length sizes the per-condition arrays
     * below.
     */
    public static final String NOTIFICATION_TYPES[] = NOTIFICATION_IDS;

    JScrollBar settings[] = new JScrollBar[NOTIFICATION_TYPES.length];
    /**
     * Each entry holds its bar's value after the last accepted change, and this tells which
     * direction the next move went.
     */
    int lastSettings[] = new int[settings.length];
	private PowerUnit selectedUnits[];
	private final CommandCenter controlCenter;
    
	private boolean   settingUnitValues    = false; // Set to true when updating from units so we don't get spammed by the listeners.
	
	private final JLabel labels[]          = new JLabel[NOTIFICATION_TYPES.length];

    /**
     * The union of IDs supported by any selected unit, rebuilt on each show.
     */
    private HashSet<String> supportedNotifications;
    
	NotificationsDialog(JFrame parent_, CommandCenter controlCenter_)
	{
		parent = parent_;
		controlCenter = controlCenter_;
		createGUI();
	}
	
	private void createGUI()
	{
		dialog = new JDialog(parent, TR.get("Notifications"), true);
		Container c = dialog.getContentPane();

		c.setLayout(new BoxLayout(c, BoxLayout.PAGE_AXIS));
		JPanel p = new JPanel(new SpringLayout());

		c.add(p);

        p.add(new JLabel(TR.get("Notification Condition")));
        p.add(new JLabel("     "+TR.get("None   Some   All")+"      "));
        
		for (int i = 0; i < NOTIFICATION_TYPES.length; i++)
		{
			p.add(labels[i] = new JLabel(LABELS[i]+":",JLabel.TRAILING));
			// With extent 1 and maximum 3, the reachable values are 0, 1 and 2.
			JScrollBar bar = new JScrollBar(JScrollBar.HORIZONTAL, 0, 1, 0, 3);
            p.add(bar);
            settings[i] = bar;
            bar.addAdjustmentListener(this);
		}

		// The row count is the conditions plus one header row, matching the label and bar pairs
		// added above.
		SpringUtilities.makeCompactGrid(p,
				NOTIFICATION_TYPES.length+1, 2, //rows, cols
				6, 6,        //initX, initY
				12, 18);       //xPad, yPad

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
	
    
    
	@Override
    public void actionPerformed(ActionEvent ev)
    {
		Object source = ev.getSource();
		if (source == cancelButton)
		{
			dialog.dispose();
			return;
		}
		if (source == okButton)
		{
			MsgSetNotifications msg = new MsgSetNotifications();
			MsgSetNotifications.NotificationGroup ng = new MsgSetNotifications.NotificationGroup();
			// A single group covers every selected unit, so each unit receives the same changes.
			msg.addNotifications(ng);
			
			for (PowerUnit unit:selectedUnits)
			{
				ng.addUnit(unit.solarnetID);
			}
			
			int i = 0;

			for (JScrollBar s:settings)
			{
			    // i advances for every bar, including unsupported ones, so it stays aligned with
			    // NOTIFICATION_IDS.
			    if (supportedNotifications.contains(NOTIFICATION_IDS[i])) {
    				int val = s.getValue();
    				// A value of 1 sends nothing, so each unit keeps its current setting for that
    				// condition.
    				if (val == 0)
    				{
    					ng.remove(new MsgSetNotifications.NotificationGroup.Notification(NOTIFICATION_IDS[i], null, null, null));
    				}
    				
    				if (val == 2)
    				{
    					ng.add(new MsgSetNotifications.NotificationGroup.Notification(NOTIFICATION_IDS[i], null, null, null));
    				}
    				
			    }
	  			i++;
			}
			
			msg.finalize();
			controlCenter.setNotifications(msg);
			dialog.dispose();
			return;
		}

	}


	public void show(PowerUnit selectedUnits_[])
	{
		selectedUnits = selectedUnits_;

        supportedNotifications = new HashSet<String>();
        
		for (PowerUnit u:selectedUnits_)
		{
		    supportedNotifications.addAll(u.getSupportedNotifications());
		}

		
		// Count and set up the per-unit settings.
		settingUnitValues = true;
		
		int total =  selectedUnits_.length;
		
		for (int index = 0; index < NOTIFICATION_IDS.length; index++)
		{
			String id = NOTIFICATION_IDS[index];
			
			if (supportedNotifications.contains(id))
			{
                labels[index].setEnabled(true); 
                settings[index].setEnabled(true); 
    			
    			// Each unit with the notification adds 1, and each unit without it subtracts 1.
    			// Only total means all units have it and only -total means none do. For example, 3
    			// units with 2 having it give count 1, so the bar is set to 1.
    			int count = 0;
    			
    			for (PowerUnit unit:selectedUnits_)
    			{
    				if ((unit.notifications != null) && 
    				  	(MsgSetNotifications.NotificationGroup.Notification.findNotification(unit.notifications, id) != null))
    				{
    					count++;
    				}
    				else
    				{
    					count--;
    				}
    			}
    			
    			if (count == total)
    			{
    				settings[index].setValue(2);
    				lastSettings[index] = 2;
    			}
    			else if (count == -total)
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
                labels[index].setEnabled(false);
                settings[index].setEnabled(false);
            }
		}
		settingUnitValues = false;
        
		Point p = MouseInfo.getPointerInfo().getLocation();
        // Places the dialog up and to the left of the pointer.
        dialog.setLocation(p.x - 400, p.y - 100);
        
		// Because the dialog is modal, this call blocks until OK or Cancel disposes it.
		dialog.setVisible(true);
	}
    
    public void adjustmentValueChanged(AdjustmentEvent event)
    {
        // Ignores events caused by show's own setValue calls.
        if (settingUnitValues) return;

		Object source = event.getSource();

        int index = 0;
        // If no bar matches, index stays 0.
        for(int i = 0 ; i < settings.length; i++)
        {
            if(source == settings[i])
            {
                index = i;
                break;
            }
        }
        
        int new_value = settings[index].getValue();
        // Any decrease snaps to 0 and any increase snaps to 2. For example, moving right from 0 to
        // 1 becomes 2. The nested event from setValue sees the same direction and settles on the
        // same value.
        if (new_value < lastSettings[index])
        {
            JScrollBar bar = settings[index];
            new_value = 0;
            bar.setValue(0);
        }
        if (new_value > lastSettings[index])
        {
            JScrollBar bar = settings[index];
            new_value = 2;
            bar.setValue(2);
        }
        lastSettings[index] = new_value;
    }
}
