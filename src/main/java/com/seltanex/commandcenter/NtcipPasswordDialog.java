/*
 * Asks the user for a new NTCIP/UTMC password, typed twice, in a modal dialog and hands it back to
 * the caller. getPassword() resets the result, shows the dialog and blocks until it closes.
 * actionPerformed checks the input: the two entries must match, and a non-empty password must be 8
 * to 16 characters, while an empty one needs a yes/no confirmation. Only a passing check stores
 * the password and clears the canceled flag; cancel, or closing the window, makes getPassword()
 * return null.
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
import javax.swing.SpringLayout;
import javax.swing.SwingConstants;

public class NtcipPasswordDialog implements ActionListener
{
    /**
     * Result handed back by getPassword(), valid only when canceled is false after the dialog
     * closes.
     */
    String password;
    boolean canceled;
    boolean autoOpen;
    
    JDialog dialog;
    JPasswordField passwordInput;
    JPasswordField repeatInput;
    JButton okButton;
    JButton cancelButton;

    public NtcipPasswordDialog(JFrame parent)
    {
        createGui(parent);
    }

    private void createGui(JFrame parent)
    {
        Container buttonHolder;

        dialog = new JDialog(parent, TR.get("Set Ntcip/UTMC Password"), true);
        
        Container contentPane = dialog.getContentPane();
        contentPane.setLayout(new BoxLayout(contentPane, BoxLayout.PAGE_AXIS));

        JPanel inputPanel = new JPanel( new SpringLayout() );
        contentPane.add(inputPanel);
        
        JLabel label = new JLabel(TR.get("New Password:"), SwingConstants.TRAILING);
        JPasswordField textField = passwordInput = new JPasswordField(12);
        // Pressing Enter in this field moves focus to the confirm field (see actionPerformed).
        textField.addActionListener(this);
        label.setLabelFor(textField);
        inputPanel.add(label);
        inputPanel.add(textField);
       
        label = new JLabel(TR.get("Confirm Password:"), SwingConstants.TRAILING);
        String[] networkInterfaces = new String[]{"inet"};
        textField = repeatInput = new JPasswordField(12); 
        textField.addActionListener(this);
        label.setLabelFor(textField);
        inputPanel.add(label);
        inputPanel.add(textField);

        SpringUtilities.makeCompactGrid(inputPanel, 2, 2, 6, 6, 6, 6);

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

        // Pressing Enter in the confirm field submits just as the Ok button does.
        if(source == okButton || source == repeatInput)
        {
            String pass = passwordInput.getText();
            String pass2 = repeatInput.getText();

            if(pass.equals(pass2))
            {
                // An empty password is accepted only after the user confirms that the unit will no
                // longer need one; answering no leaves the dialog open.
                if("".equals(pass))
                {
                    int result = JOptionPane.showConfirmDialog(dialog, TR.get("The unit will no longer require a password. Is this OK?"), TR.get("Disable Password"), JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
                    if(result != JOptionPane.YES_OPTION)
                    {
                        return; // Just drop back to the input.
                    }
                }
                else if(pass.length()<8 || pass.length()>16)
                {
                    // Lengths 1 to 7 and above 16 are rejected here and the dialog stays open so
                    // the user can edit.
                    JOptionPane.showMessageDialog( dialog, TR.get("The NTCIP/UTMC password must be between 8 and 16 characters."), TR.get("Invalid Password Length"), JOptionPane.ERROR_MESSAGE);
                    return;
                }

                // Only this path clears canceled, so getPassword() returns a value only after a
                // successful check.
                this.password = pass;
                this.canceled = false;
                dialog.dispose();
            }
            else
            {
                JOptionPane.showMessageDialog( dialog, TR.get("Passwords do not match!"), TR.get("Passwords no not match!"), JOptionPane.ERROR_MESSAGE);
                // On a mismatch both fields are emptied so the user types the password twice
                // again.
                passwordInput.setText("");
                repeatInput.setText("");
            }
        }

        if(source == passwordInput)
        {
            repeatInput.requestFocusInWindow();
        }

        if(source == cancelButton)
        {
            this.canceled = true;
            dialog.dispose();
        }
    }

    public String getPassword()
    {
        // Resetting first means that closing the window without pressing Ok or Cancel leaves
        // canceled true and yields null.
        password = null;
        canceled = true;
        
        // Modal, so this blocks until actionPerformed disposes the dialog or the user closes it.
        dialog.show();
        
        if(canceled)
        {
            return null;            
        }
        
        return password;
    }
}
