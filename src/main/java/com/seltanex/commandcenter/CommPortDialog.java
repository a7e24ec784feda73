/*
 * Asks the user for a serial port and line speed in a modal dialog and keeps the chosen pair. The
 * constructor seeds both values with the defaults, fills the list of port names and builds the
 * dialog. getCommPort shows the dialog and blocks until OK or Cancel disposes it, and getCommSpeed
 * then reads the speed chosen in that same showing. Cancel, or closing the window, leaves the
 * defaults in place.
 */
package com.seltanex.commandcenter;

import com.seltanex.gui.TR;

import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;

public class CommPortDialog implements ActionListener
  {
     private JDialog dialog;

     private JComboBox port;
     private JComboBox speed;

     private JButton okButton, cancelButton;

     private String commPort;
     private String commSpeed;

     private String[] ports;

     private static final String[] SPEEDS = {
       "9600",    "14400",   "19200",   "28800", 
       "38400",   "57600",   "115200",
     };

     public CommPortDialog(JFrame parent, String default_comm_port, String default_comm_speed)
       {
          commPort = default_comm_port;
          commSpeed = default_comm_speed;

          // Offers com1 through com128: i runs from 0 to 127, so each name is numbered i+1.
          ports = new String[128];
          for (int i = 0; i < 128; i++)
            {
               ports[i]="com"+(i+1);
            }

          createGui(parent);
       }

     public void createGui(JFrame parent)
       {
          dialog = new JDialog(parent,TR.get("Choose the Comm Port for Serial Modem Communications"),true);

          Container pane = dialog.getContentPane();

          BoxLayout box = new BoxLayout(pane, BoxLayout.PAGE_AXIS);
          pane.setLayout(box);

          pane.add(Box.createVerticalStrut(16));

          port = new JComboBox(ports);
          pane.add(port);
          // The port box is editable, so a name outside the list can be typed, and setSelectedItem
          // shows the default even when it is not one of the listed names.
          port.setEditable(true);
          port.setSelectedItem(commPort);

          pane.add(Box.createVerticalStrut(16));

          speed = new JComboBox(SPEEDS);
          pane.add(speed);
          speed.setEditable(false);
          // This box is not editable, so a default speed that is not in SPEEDS leaves the current
          // selection unchanged, which is the first entry, 9600.
          speed.setSelectedItem(commSpeed);

          pane.add(Box.createVerticalStrut(32));

          JPanel p = new JPanel();
          BoxLayout f = new BoxLayout(p, BoxLayout.LINE_AXIS);
          p.setLayout(f);

          pane.add(p);

          p.add(Box.createHorizontalGlue());

          cancelButton = new JButton(TR.get("Cancel"));
          p.add(cancelButton);
          cancelButton.addActionListener(this);

          p.add(Box.createHorizontalStrut(10));

          okButton = new JButton(TR.get("OK"));
          p.add(okButton);
          okButton.addActionListener(this);

          p.add(Box.createHorizontalStrut(8));

          dialog.pack();
       }

     public String getCommPort()
       {
          // The dialog is modal, so this returns only after the dialog is disposed. Call this
          // before getCommSpeed, because getCommSpeed does not show the dialog.
          dialog.show();
          return commPort;
       }

     public String getCommSpeed()
       {
          return commSpeed;
       }

     public void actionPerformed(ActionEvent ev)
       {
          Object source = ev.getSource();

          if (source == okButton)
            {
               // Both values are copied only on OK, so Cancel keeps the previous ones.
               commPort = port.getSelectedItem().toString();
               commSpeed = speed.getSelectedItem().toString();
               dialog.dispose();
            }

          if (source == cancelButton)
            {
               dialog.dispose();
            }  
       }
  }
