/*
 * Shows a modal dialog where the user edits a full name, email address and password, and turns the
 * result into a MsgUserAccount. getSomething shows the dialog and, because it is modal, waits
 * until the OK button, the Cancel button or a window close has disposed of it. actionPerformed and
 * windowClosing record which of these happened in the canceled flag, and getSomething reads it
 * afterwards. The fields are copied into the message only after OK, and a blank password keeps the
 * stored one.
 */
package com.seltanex.cc3000;

import com.seltanex.gui.TR;
import com.seltanex.protocols.solarnetcontrol.MsgUserAccount;
import com.seltanex.util.SpringUtilities;

import java.awt.Color;
import java.awt.Container;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;

import javax.swing.AbstractButton;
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
import javax.swing.SpringLayout;
import javax.swing.SwingConstants;
import javax.swing.WindowConstants;

public class MySolarnetAccountDialog implements WindowListener, ActionListener
{
   String username;
   String password;
   /**
    * OK sets this to false, and Cancel or closing the window sets it to true; getSomething reads
    * it once the modal dialog has returned.
    */
   boolean canceled;
   JDialog dialog;
   JTextField usernameInput;
   JTextField passwordInput;
   JTextField repeatInput;
   JButton okButton;
   JButton cancelButton;
   CmsUnitManagementPane cmsPane;
   String helpText =
         TR.get("You may change your name, email address, and password using this dialog. To keep your password the same, leave the password field blank.");

   public MySolarnetAccountDialog(JFrame parent, String fullname, String email)
   {
      createGui(parent, fullname, email);
   }


   private void createGui(JFrame parent, String fullname, String email)
   {
      dialog = new JDialog(parent, TR.get("My Solarnet Account"), true);
      // Disposing on close ends the modal wait in getSomething, and the window listener marks that
      // path as a cancel.
      dialog.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
      dialog.addWindowListener(this);
      Container c = dialog.getContentPane();
      c.setLayout(new BoxLayout(c, BoxLayout.PAGE_AXIS));

      JTextArea info = new JTextArea(helpText);
      info.setEditable(false);
      info.setLineWrap(true);
      info.setWrapStyleWord(true);
      info.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(Color.BLACK), BorderFactory
            .createEmptyBorder(4, 8, 4, 8)));
      info.setMargin(new Insets(4, 8, 4, 8));
      c.add(info);

      JPanel panel = new JPanel();
      panel.setLayout(new SpringLayout());
      c.add(panel);

      JLabel l = new JLabel(TR.get("Full Name:"));
      l.setHorizontalAlignment(SwingConstants.TRAILING);
      panel.add(l);
      fullnameInput = new JTextField(fullname);
      panel.add(fullnameInput);
      // Pressing Enter in a field calls actionPerformed with the field as the source; neither
      // branch matches it, so the dialog stays open.
      fullnameInput.addActionListener(this);

      l = new JLabel(TR.get("Email Address:"));
      l.setHorizontalAlignment(SwingConstants.TRAILING);
      panel.add(l);
      emailInput = new JTextField(email);
      panel.add(emailInput);
      emailInput.addActionListener(this);

      l = new JLabel(TR.get("Password:"));
      l.setHorizontalAlignment(SwingConstants.TRAILING);
      panel.add(l);
      passwordInput = new JPasswordField();
      panel.add(passwordInput);
      passwordInput.addActionListener(this);

      // Three rows of label and field in two columns, matching the six components added above.
      SpringUtilities.makeCompactGrid(panel, 3, 2, 2, 2, 6, 6);

      JPanel buttons = new JPanel();
      buttons.setLayout(new BoxLayout(buttons, BoxLayout.LINE_AXIS));
      c.add(buttons);
      buttons.add(Box.createHorizontalGlue());
      AbstractButton b = cancelButton = new JButton(TR.get("Cancel"));
      b.addActionListener(this);
      buttons.add(b);
      buttons.add(Box.createHorizontalStrut(10));
      b = okButton = new JButton(TR.get("Ok"));
      b.addActionListener(this);
      buttons.add(b);

      dialog.setSize(600, 240);
   }

   private JTextField fullnameInput;
   private JTextField emailInput;

   public void actionPerformed(ActionEvent ev)
   {
      Object source = ev.getSource();

      if (source == okButton)
      {
         canceled = false;
         dialog.dispose();
         return;
      }

      if (source == cancelButton)
      {
         canceled = true;
         dialog.dispose();
         return;
      }

   }


   /**
    * Blocks until the dialog closes, because the dialog is modal. Returns null when Cancel
    * was pressed or the window was closed.
    */
   public MsgUserAccount getSomething(CmsUnitManagementPane pane)
   {
      this.cmsPane = pane;

      MsgUserAccount msg = new MsgUserAccount();

      // Returns only once the dialog has been disposed, because it is modal.
      dialog.setVisible(true);

      if (canceled)
         return null;

      msg.fullName = fullnameInput.getText();
      msg.email = emailInput.getText();

      String pass = passwordInput.getText();
      // An empty field keeps the current password. A one- or two-character entry shows an alert,
      // and the message is still returned but without a password.
      if (!"".equals(pass))
      {
         if (pass.length() > 2)
            msg.password = pass;
         else
            ControlCenter.alert("Your password must be at least 3 characters.");
      }

      return msg;
   }

   public void windowActivated(WindowEvent ev)
   {}

   public void windowClosed(WindowEvent ev)
   {}

   public void windowClosing(WindowEvent ev)
   {
      // Runs before the dialog's dispose-on-close action, so a window closed this way reads as
      // canceled in getSomething.
      canceled = true;
   }

   public void windowDeactivated(WindowEvent ev)
   {}

   public void windowDeiconified(WindowEvent ev)
   {}

   public void windowIconified(WindowEvent ev)
   {}

   public void windowOpened(WindowEvent ev)
   {}

}
