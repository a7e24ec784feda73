/*
 * Shows a modal dialog that collects a web server username and a password typed twice. getUsername
 * clears the results, shows the dialog and blocks until actionPerformed disposes it. It returns
 * null unless Ok, or Enter in the confirm field, accepted matching passwords; getPassword then
 * returns the password stored during that same call. Enter in the username and first password
 * fields moves focus down the form.
 */
package com.seltanex.commandcenter;

import com.seltanex.gui.TR;
import com.seltanex.util.SpringUtilities;

import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SpringLayout;

/**
 A dialog used to collect a username and password for use with the PCMS web page.
*/
public class UnitWebPasswordDialog
   implements ActionListener
{
   String username;
   String password;
   /**
    * Starts true on each getUsername call and is cleared only by an accepted Ok, so closing the
    * window counts as a cancel.
    */
   boolean canceled;

   JDialog dialog;
   JTextField usernameInput;
   JPasswordField passwordInput;
   JPasswordField repeatInput;
   JButton okButton, cancelButton;

   public UnitWebPasswordDialog(JFrame parent)
   {
      // Built once; getUsername shows it, again on each call.
      createGui(parent);
   }

   /****************************************************************************
    * Creates the gui for this dialog, but does not show it.
    ***************************************************************************/
   private void createGui(JFrame parent)
   {
      (dialog = new JDialog(parent,TR.get("Set Unit's Web Server Username/Password"),true)).setLayout(new BoxLayout(dialog.getContentPane(),BoxLayout.PAGE_AXIS));

      JPanel panel = new JPanel(new SpringLayout());
      dialog.add(panel);

      JLabel label = new JLabel(TR.get("Username:"),JLabel.TRAILING);
      JTextField field = usernameInput = new JTextField(12);
      // Enter here moves focus to the password field.
      field.addActionListener(this);
      label.setLabelFor(field);
      panel.add(label);
      panel.add(field);

      label = new JLabel(TR.get("New Password:"),JLabel.TRAILING);
      field = passwordInput = new JPasswordField(12);
      field.addActionListener(this);
      label.setLabelFor(field);
      panel.add(label);
      panel.add(field);

      label = new JLabel(TR.get("Confirm Password:"),JLabel.TRAILING);
      field = repeatInput = new JPasswordField(12);
      field.addActionListener(this);
      label.setLabelFor(field);
      panel.add(label);
      panel.add(field);


      // Arranges the six components added above as 3 label/field rows in the order they were
      // added.
      SpringUtilities.makeCompactGrid(panel, 3,2, 6,6, 6,6);


      // Add the OK and Cancel buttons.
      (panel = new JPanel()).setLayout(new BoxLayout(panel,BoxLayout.LINE_AXIS));
      dialog.add(panel);

      panel.add(Box.createHorizontalGlue());

      JButton button = cancelButton = new JButton(TR.get("Cancel"));
      button.addActionListener(this);
      panel.add(button);

      panel.add(Box.createHorizontalStrut(10));

      button = okButton = new JButton(TR.get("Ok"));
      button.addActionListener(this);
      panel.add(button);

      dialog.pack();
   }

   public void actionPerformed(ActionEvent ev)
   {
      Object source = ev.getSource();
      // Enter in the confirm field submits exactly as Ok does.
      if ((source == okButton)||(source == repeatInput))
      {
         String pass = passwordInput.getText();
         String pass2 = repeatInput.getText();

         if (pass.equals(pass2))
         {
            // A blank password turns off the web server, so it is confirmed first.
            if ("".equals(pass))
            {
               // Confirm with the user that they really want to disable the password.

               int result = JOptionPane.showConfirmDialog(dialog,TR.get("Setting the password blank will disable the web server. Is this OK?"),TR.get("Disable Password"),JOptionPane.YES_NO_OPTION,JOptionPane.WARNING_MESSAGE);
               // Answering No returns with the dialog still open and the fields intact.
               if (result == JOptionPane.NO_OPTION)
                  return;
            }
            // The username is read only once the passwords match, and it may be empty.
            username = usernameInput.getText();
            password = pass;
            canceled = false;
            // Disposing ends the modal setVisible call in getUsername.
            dialog.dispose();
         }
         else
         {
            JOptionPane.showMessageDialog(dialog,TR.get("Passwords do not match!"),TR.get("Passwords no not match!"),JOptionPane.ERROR_MESSAGE);
            // Only the password fields are cleared after a mismatch; the username stays.
            passwordInput.setText("");
            repeatInput.setText("");
         }
      }
      if (source == usernameInput)
      {
         passwordInput.requestFocusInWindow();
      }
      if (source == passwordInput)
      {
         repeatInput.requestFocusInWindow();
      }
      if (source == cancelButton)
      {
         canceled = true;
         dialog.dispose();
      }
   }

   /****************************************************************************
    * Causes the dialog to be shown and returns the entered username.
    * The password is then available from getPassword().
    * If the user cancelled, returns null.
    ***************************************************************************/
   public String getUsername()
   {
      username = null;
      password = null;
      canceled = true;
      // Blocks until actionPerformed disposes the modal dialog.
      dialog.setVisible(true);
      if (canceled) return null;
      return username;
   }

   public String getPassword()
   {
      // Holds the value from the latest getUsername call; it is null if that call was cancelled or
      // if getUsername was never called.
      return password;
   }

}
