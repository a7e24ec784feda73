/*
 * A modal dialog for editing the account-wide notification settings. It has one row for each entry
 * in NotificationsDialog's parallel arrays: a checkbox, plus a numeric spinner for types that take
 * a double argument. show() loads the current state from controlCenter.globalNotifications, places
 * the dialog next to the mouse pointer and blocks. OK builds a MsgSetNotifications holding a
 * single group, with every type passed to either add or remove according to its checkbox, and
 * hands it to controlCenter.setNotifications.
 */
package com.seltanex.commandcenter;

import com.google.gson.Gson;
import com.seltanex.gui.TR;
import com.seltanex.protocols.solarnetcontrol.MsgSetNotifications;

import java.awt.Container;
import java.awt.MouseInfo;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;

public class GlobalNotificationsDialog implements ActionListener
{
  private final JFrame           parent;
  private final CommandCenter    controlCenter;

  private JDialog              dialog;
  private JCheckBox          [] checkboxes;
  private JButton              cancelButton;
  private JButton              okButton;

  /**
   * Entries are null for types without a numeric argument; actionPerformed relies on this to
   * decide whether to send one.
   */
  private JSpinner           [] doubleSpinners;
  private JTextField         [] stringFields;
  

  GlobalNotificationsDialog(JFrame parent, CommandCenter controlCenter)
  {
    this.parent = parent;
    this.controlCenter = controlCenter;
    createGUI();
  }

  private void createGUI()
  {
    dialog = new JDialog(parent, TR.get("Notifications"), true);
    Container c = dialog.getContentPane();
    c.setLayout(new BoxLayout(c, BoxLayout.PAGE_AXIS));

    // Each row i also reads LABELS, DOUBLE_ARGUMENTS, ARGUMENT_MIN/MAX/LABELS and NOTIFICATION_IDS
    // at index i, so those arrays must be at least as long as NOTIFICATION_TYPES.
    checkboxes = new JCheckBox[NotificationsDialog.NOTIFICATION_TYPES.length];
    doubleSpinners = new JSpinner[NotificationsDialog.NOTIFICATION_TYPES.length];
    stringFields   = new JTextField[NotificationsDialog.NOTIFICATION_TYPES.length];
    
    for(int i = 0; i < NotificationsDialog.NOTIFICATION_TYPES.length; i++)
    {
      Container p = Box.createHorizontalBox();
      c.add(p);
      p.add(checkboxes[i] = new JCheckBox(NotificationsDialog.LABELS[i]));
      if(NotificationsDialog.DOUBLE_ARGUMENTS[i])
      {
        // The start value 450.0 must lie between that type's minimum and maximum, or
        // SpinnerNumberModel throws IllegalArgumentException.
        p.add(doubleSpinners[i] = new JSpinner(new SpinnerNumberModel(450.0, NotificationsDialog.ARGUMENT_MIN[i], NotificationsDialog.ARGUMENT_MAX[i], 10.0)));
        p.add(Box.createHorizontalStrut(6));
        p.add(new JLabel(NotificationsDialog.ARGUMENT_LABELS[i]));
      }
      p.add(Box.createHorizontalGlue());
    }

    Container p = Box.createHorizontalBox();
    c.add(p);
    p.add(Box.createHorizontalGlue());
    JButton b = cancelButton = new JButton(TR.get("Cancel"));
    b.addActionListener(this);
    p.add(b);
    p.add(Box.createHorizontalStrut(10));
    b = okButton = new JButton(TR.get("Ok"));
    b.addActionListener(this);
    p.add(b);
    
    // The dialog is packed here so that show() can position it using its real width and height.
    dialog.pack();
  }

  public void show()
  {
    // The first notification whose condition matches the ID wins. Its first double parameter, if
    // it has one, fills the spinner.
    for(int i = 0; i < NotificationsDialog.NOTIFICATION_IDS.length; i++)
    {
      boolean active = false;
      double darg = 0.0;
      for(MsgSetNotifications.NotificationGroup.Notification n : controlCenter.globalNotifications)
      {
        if(NotificationsDialog.NOTIFICATION_IDS[i].equals(n.condition))
        {
          active = true;
          if(n.doubleParameters != null && n.doubleParameters.length > 0) darg = n.doubleParameters[0];
          break;
        }
      }
      checkboxes[i].setSelected(active);
      // A spinner for an inactive type keeps whatever value it last held.
      if(active && doubleSpinners[i] != null)
      {
        doubleSpinners[i].setValue(new Double(darg));
      }
    }
    
    Point p = MouseInfo.getPointerInfo().getLocation();
    // Puts the pointer near the dialog's bottom-right corner. Example: with the pointer at (1000,
    // 800) and a 300x200 dialog, the location is (720, 640) and the corner is at (1020, 840).
    dialog.setLocation(p.x - dialog.getWidth() + 20, p.y - dialog.getHeight() + 40);
    dialog.setVisible(true);
  }
  
  public void actionPerformed(ActionEvent ev)
  {
    Object source = ev.getSource();

    if(source == okButton)
    {
      MsgSetNotifications msg = new MsgSetNotifications();
      MsgSetNotifications.NotificationGroup ng = new MsgSetNotifications.NotificationGroup();
      msg.addNotifications(ng);
      for(int i = 0; i < NotificationsDialog.NOTIFICATION_TYPES.length; i++)
      {
        int []iargs = null;
        double []dargs = null;
        if(doubleSpinners[i] != null)
        {
          dargs = new double[1];
          // The cast holds because the spinner model was built from double values.
          dargs[0] = (Double)doubleSpinners[i].getValue();
        }
        String []sargs = null;
        if(stringFields[i] != null)
        {
          sargs = new String[1];
          sargs[0] = stringFields[i].getText();
        }
        MsgSetNotifications.NotificationGroup.Notification n =
          new MsgSetNotifications.NotificationGroup.Notification(NotificationsDialog.NOTIFICATION_IDS[i], iargs, dargs, sargs);
        if(checkboxes[i].isSelected())
          ng.add(n);
        else
          ng.remove(n);
      }
      // Called after every type has been added or removed, and before the message is printed and
      // sent.
      msg.finalize();

      // Prints the outgoing message to standard output as JSON, using Gson.
      System.out.println("Sending:");
      System.out.println(new Gson().toJson(msg));
      
      // The message is handed on first and the dialog is hidden afterwards.
      controlCenter.setNotifications(msg);
      dialog.setVisible(false);
    }
    if(source == cancelButton)
    {
      dialog.setVisible(false);
    }
  }
  
}
