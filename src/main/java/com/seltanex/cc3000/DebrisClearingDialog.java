/*
 * A modal dialog that explains solar panel debris clearing, shows the panel's current position and
 * lets the user raise or lower it. show stores the pane, asks for the "Solar Panel Orientation"
 * variable, starts the refresh timer and then blocks in setVisible until the dialog is disposed.
 * Each timer tick asks again and reads the pane's cached value; the timer ticks every second until
 * a value is seen and every five seconds after that. Disposing the window triggers windowClosed,
 * which stops the polling.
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
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.Timer;

public class DebrisClearingDialog
   implements ActionListener, WindowListener
{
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
   JLabel positionLabel;
   
   Timer refreshTimer;

   /**
    * Stays null until show assigns it; the timer, which is started only in show, and the buttons
    * both rely on it.
    */
   CmsUnitManagementPane cmsPane;
   
   /**
    * Field initializers run before the constructor body, so this text is ready when createGui puts
    * it in the text area.
    */
   String helpText =
     TR.get("NOTE: Solar Panel Debris Clearing is an optional feature and is not available on all units.")+"\n\n"+
     TR.get(
       "When the Main Power Switch for the Solar Array Automatic Clearing Feature (located on the back side of the Control Console Mounting Plate) is in the ON position, the Solar Array will be placed in the vertical position at night, flat during the day, and will be cycled (fully lowered and raised) at 12:00 noon and 4:00 pm for additional clearing. Ensure that Main Power Switch is placed in the ON position during periods of potential snow fall or dust accumulation and in the OFF position prior to transporting or servicing machine.\n\n"+
       "To lower the Solar Array manually for cleaning, use the Manual Control Button for lowering the Solar Array (see below).  When finished, return the Solar Array to the normal operating position (flat) by using the Manual Control Button for raising the Solar Array (see below).  Note: Solar Array Clearing Cycle, as described above, will resume automatically within 24 hours of placing the Solar Array in the lowered position."
     );
   
   public DebrisClearingDialog (JFrame parent)
   {
      createGui(parent);
   }
   
   private void createGui (JFrame parent)
   {
      // This dialog is its own timer listener, so actionPerformed tells ticks from button clicks
      // by the event source. The 1000 ms given here is also the delay used for the first tick
      // after each restart.
      refreshTimer = new Timer(1000, this);
      
      // Modal, so setVisible in show does not return until the dialog is disposed.
      // DISPOSE_ON_CLOSE makes the close box dispose the dialog as well, which leads to
      // windowClosed.
      dialog = new JDialog(parent, TR.get("Debris Clearing"), true);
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
      
      JPanel pane = new JPanel();
      contentPane.add(pane);
      pane.setLayout(new BoxLayout(pane, BoxLayout.X_AXIS));
      
      pane.add(new JLabel(TR.get("Current Position:")+" "));
      positionLabel = new JLabel("");
      pane.add(positionLabel);
      pane.add(Box.createHorizontalGlue());
      
      JButton button;
      contentPane.add(Box.createVerticalStrut(16));
      JPanel bp;
      contentPane.add(Box.createVerticalGlue());
      contentPane.add(bp = new JPanel());
      bp.setLayout(new BoxLayout(bp, BoxLayout.X_AXIS));
      
      bp.add(Box.createHorizontalStrut(8));         
      bp.add(button = normalButton = new JButton(TR.get("Raise")));
      button.addActionListener(this);
      bp.add(Box.createHorizontalStrut(20));        
      bp.add(button = cleanButton = new JButton(TR.get("Lower")));
      button.addActionListener(this);
      
      bp.add(Box.createHorizontalGlue());
      
      bp.add(button = okButton = new JButton(TR.get("Finished")));
      button.addActionListener(this);
      bp.add(Box.createHorizontalStrut(8));

      dialog.setSize(600, 340);
   }
   
   public void actionPerformed (ActionEvent ev)
   {
      Object source = ev.getSource();
      
      if (source == refreshTimer)
      {
        // While the pane reports no connection, the tick does nothing and keeps its current delay.
        if (cmsPane.isConnected())
        {
          cmsPane.requestConfigurationVariable("Solar Panel Orientation");
          // Reads whatever value the pane has stored. Until one is present, the label stays blank
          // and the delay stays at 1 s.
          String status = cmsPane.configurationVariables.get("Solar Panel Orientation");
          if (status != null)
          {
            // Only "1" and "0" are mapped to a position; any other stored value is shown as
            // Unknown.
            if ("1".equals(status))
              positionLabel.setText(TR.get("Cleaning Position (Lowered)"));
            else if ("0".equals(status))
              positionLabel.setText(TR.get("Collecting Position (Raised)"));
            else
              positionLabel.setText(TR.get("Unknown"));
            
            // Once any value has been seen, polling slows to every 5 s.
            refreshTimer.setDelay(5000);
          }
        }
      }
      
      if (source == normalButton)
      {
        // The label is set at once, before the unit confirms. Stopping and then restarting cancels
        // any pending tick, so the next poll comes after the 1 s initial delay and then continues
        // at the current delay.
        cmsPane.setSolarPanelPosition(0);
        refreshTimer.stop();
        positionLabel.setText(TR.get("Collecting Position (Raised)"));
        cmsPane.requestConfigurationVariable("Solar Panel Orientation");
        refreshTimer.restart();
      }
      
      if (source == cleanButton)
      {
        // The label is set before any confirmation and is not reset here, so the next regular poll
        // replaces it with the reported value.
        cmsPane.setSolarPanelPosition(1);
        positionLabel.setText(TR.get("Cleaning Position (Lowered)"));
      }
      
      if (source == okButton)
        dialog.dispose();
   }

   public void show (CmsUnitManagementPane pane)
   {
     cmsPane = pane;
     cmsPane.requestConfigurationVariable("Solar Panel Orientation");
     refreshTimer.start();
     dialog.setVisible(true);
   }

   /**
    * Runs after dispose, whether from Finished or from the close box, and stops the polling.
    */
   public void windowClosed (WindowEvent ev)
   {
     refreshTimer.stop();
   }
   
   public void windowActivated (WindowEvent ev) { }
   public void windowClosing (WindowEvent ev) { }
   public void windowDeactivated (WindowEvent ev) { }
   public void windowDeiconified (WindowEvent ev) { }
   public void windowIconified (WindowEvent ev) { }
   public void windowOpened (WindowEvent ev) { }
      
}
