/*
 * Asks twice for a new NTCIP/UTMC password in a modal dialog and hands back the accepted value.
 * getPassword resets password and canceled, then blocks in show until actionPerformed disposes the
 * dialog. It returns null unless Ok, or Enter in the confirm field, passed validation. The two
 * entries must match, and must then be either empty, which asks to confirm removing the password,
 * or 8 to 16 characters long.
 */
package com.seltanex.controlcenter;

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

public class NtcipPasswordDialog implements ActionListener {
    /**
     * Written only when validation passes, and read by getPassword after the dialog closes.
     */
    String password;
    boolean canceled;
    boolean autoOpen;

    JDialog dialog;
    JPasswordField passwordInput;
    JPasswordField repeatInput;

    JButton okButton, cancelButton;

    public NtcipPasswordDialog(JFrame parent) {
        createGui(parent);
    }

    private void createGui(JFrame parent) {
        dialog = new JDialog(parent, TR.get("Set Ntcip/UTMC Password"),
                             true);
        Container c = dialog.getContentPane();

        c.setLayout(new BoxLayout(c, BoxLayout.PAGE_AXIS));
        JPanel p = new JPanel(new SpringLayout());
        c.add(p);

        JLabel l = new JLabel(TR.get("New Password:"), JLabel.TRAILING);
        JPasswordField t = passwordInput = new JPasswordField(12);
        t.addActionListener(this);
        l.setLabelFor(t);
        p.add(l);
        p.add(t);

        l = new JLabel(TR.get("Confirm Password:"), JLabel.TRAILING);
        String types[] = {"inet"};
        t = repeatInput = new JPasswordField(12);
        t.addActionListener(this);
        l.setLabelFor(t);
        p.add(l);
        p.add(t);

        // 2 rows of label and field pairs in 2 columns.
        SpringUtilities.makeCompactGrid(p, 2, 2, 6, 6, 6, 6);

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
    public void actionPerformed(ActionEvent ev) {
        Object source = ev.getSource();

        if ( source == okButton || source == repeatInput ) {
            String pass = passwordInput.getText();
            String pass2 = repeatInput.getText();
            if ( pass.equals(pass2) ) {
                if ( "".equals(pass) ) {
                    // An empty pair needs an explicit Yes; No, or closing the prompt, returns with
                    // the dialog still open.
                    int result = JOptionPane.showConfirmDialog
                        (dialog, 
                         TR.get("The unit will no longer require a password. Is this OK?"),
                         TR.get("Disable Password"), 
                         JOptionPane.YES_NO_OPTION,
                         JOptionPane.WARNING_MESSAGE);
                    if ( result != JOptionPane.YES_OPTION ) {
                        return;
                    }
                } else if ( pass.length() < 8 || pass.length() > 16 ) {
                    // Lengths are counted in characters: 7 and 17 are rejected, 8 and 16 accepted,
                    // and the dialog stays open after the message.
                    JOptionPane.showMessageDialog
                        (dialog, 
                         TR.get("The NTCIP/UTMC password must be between 8 and 16 characters."),
                         TR.get("Invalid Password Length"),
                         JOptionPane.ERROR_MESSAGE);
                    return;
                }
                // Stored before dispose so getPassword can read it once show returns.
                password = pass;
                canceled = false;
                dialog.dispose();
            } else {
                JOptionPane.showMessageDialog
                    (dialog, 
                     TR.get("Passwords do not match!"),
                     TR.get("Passwords no not match!"),
                     JOptionPane.ERROR_MESSAGE);
                // Both fields are cleared on a mismatch, so the user has to type both again.
                passwordInput.setText("");
                repeatInput.setText("");
            }
        }
        if ( source == passwordInput ) {
            repeatInput.requestFocusInWindow();
        }
        if ( source == cancelButton ) {
            canceled = true;
            dialog.dispose();
        }
    }

    /**
     * Resetting canceled to true first means that closing the window without Ok returns null.
     * Clearing password keeps a value from an earlier showing from being returned.
     */
    public String getPassword() {
        password = null;
        canceled = true;
        dialog.show();
        if ( canceled ) {
            return null;
        }
        return password;
    }
}
