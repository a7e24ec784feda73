/*
 * Modal dialog for choosing the font family used for library messages. The combo box shows a
 * placeholder until setFontFamilies swaps in the real list. show stores the ControlCenter and
 * blocks until the dialog is hidden. OK passes the selected family straight to that ControlCenter
 * before hiding, while Cancel only hides, so the caller's state changes only on OK.
 */
package com.seltanex.cc3000;

import com.seltanex.gui.TR;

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
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextArea;
import javax.swing.JTextField;

public class LibraryDisplayPanelConfigDialog implements ActionListener, WindowListener
{
    String username;
    String password;
    
    boolean canceled;
    
    JDialog dialog;
    
    JTextField usernameInput;
    JPasswordField passwordInput;
    JPasswordField repeatInput;
    JButton okButton;
    JButton cancelButton;
    
    JComboBox fontFamily;
    
    String helpText = TR.get("This dialog allows you to configure the font set used for creating, editing, and displaying message for the organization library.");

    /**
     * Assigned in show, which is what makes the dialog visible, so it is set before OK can be
     * pressed.
     */
    private ControlCenter controlCenter;
    
    public LibraryDisplayPanelConfigDialog(JFrame parent)
    {
        createGui(parent);
    }
    
    private void createGui(JFrame parent)
    {
        dialog = new JDialog(parent, TR.get("Library Display Panel Configuration"), true);
        // The close control disposes the dialog, whereas OK and Cancel only hide it; either way a
        // later show makes it visible again.
        dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        dialog.addWindowListener(this);
        Container contentPane = dialog.getContentPane();
        
        contentPane.setLayout(new BoxLayout(contentPane, BoxLayout.Y_AXIS));
        
        // Help Text
        JTextArea info = new JTextArea(helpText);
        info.setEditable(false);
        info.setLineWrap(true);
        info.setWrapStyleWord(true);
        info.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(Color.BLACK), BorderFactory.createEmptyBorder(4,8,4,8)));
        info.setMargin(new Insets(4,8,4,8));
        contentPane.add(info);
        
        // List of choices.
        fontFamily = new JComboBox(new String[]{"Fetching List..."});
        contentPane.add(fontFamily);
        
        // Buttons.
        JPanel p = new JPanel();
        p.setLayout(new BoxLayout(p, BoxLayout.X_AXIS));
        contentPane.add(p);
        
        p.add(Box.createHorizontalGlue());
        
        AbstractButton button = cancelButton = new JButton(TR.get("Cancel"));
        button.addActionListener(this);
        p.add(button);
        
        p.add(Box.createHorizontalStrut(10));
        
        button = okButton = new JButton(TR.get("Ok"));
        button.addActionListener(this);
        p.add(button);
        
        dialog.setSize(600, 300);
    }
    
   
    
    public void actionPerformed(ActionEvent ev)
    {
        Object source = ev.getSource();
        if(source == okButton)
        {
            // The font choice is applied here, when OK is pressed, rather than returned to the
            // caller of show.
            controlCenter.setLibraryFontFamily(fontFamily.getSelectedItem().toString());
            canceled = false;
            dialog.setVisible(false);
            return;
        }
        if(source == cancelButton)
        {
            canceled = true;
            dialog.setVisible(false);
            return;
        }
    }
    
    /**
     * Replaces the whole list. A new DefaultComboBoxModel starts on its first entry, and because
     * the combo box is not editable, that selection stays if current is not in families.
     */
    public void setFontFamilies(String[] families, String current)
    {
        fontFamily.setModel(new DefaultComboBoxModel(families));
        fontFamily.setSelectedItem(current);
    }
    
    /**
     * Blocks until OK, Cancel or the close control, because the dialog is modal.
     */
    public void show(ControlCenter cc)
    {
        controlCenter = cc;
        dialog.setVisible(true);
    }
    
    /**
     * No window event needs handling, so every listener method is empty.
     */
    public void windowClosed(WindowEvent ev){}
    public void windowActivated(WindowEvent ev){}
    public void windowClosing(WindowEvent ev){}
    public void windowDeactivated(WindowEvent ev){}
    public void windowDeiconified(WindowEvent ev){}
    public void windowIconified(WindowEvent ev){}
    public void windowOpened(WindowEvent ev){}
    
}
