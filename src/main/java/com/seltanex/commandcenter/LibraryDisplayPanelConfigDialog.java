/*
 * Modal dialog for choosing the font family used by the organization library's message display.
 * The combo box shows a placeholder entry until setFontFamilies swaps in the real names and
 * selects the current one. show() stores the CommandCenter and then blocks while the modal dialog
 * is visible. Ok hands the selected name to that CommandCenter and hides the dialog, while Cancel
 * only sets canceled and hides it. Because Ok uses the stored CommandCenter, show() must come
 * before any Ok press.
 */
package com.seltanex.commandcenter;

import com.seltanex.gui.TR;

import java.awt.Color;
import java.awt.Container;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;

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

public class LibraryDisplayPanelConfigDialog implements ActionListener, WindowListener {

    String username;
    String password;
    /**
     * False after Ok and true after Cancel; closing from the window frame leaves it as it was.
     */
    boolean canceled;

    JDialog dialog;

    JTextField usernameInput;
    JPasswordField passwordInput;
    JPasswordField repeatInput;

    JButton okButton;
    JButton cancelButton;
    JComboBox fontFamily;

    String helpText = TR.get("This dialog allows you to configure the font set used for creating, editing, and displaying message for the organization library.");

    private CommandCenter controlCenter;

    public LibraryDisplayPanelConfigDialog(JFrame parent) {
        createGui(parent);
    }

    private void createGui(JFrame parent) {
        dialog = new JDialog(parent, TR.get("Library Display Panel Configuration"), true);
        // Closing from the frame disposes the dialog without setting canceled or the font.
        dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        dialog.addWindowListener(this);

        Container contentPane = dialog.getContentPane();
        contentPane.setLayout(new BoxLayout(contentPane, BoxLayout.PAGE_AXIS));

        JTextArea info = new JTextArea(helpText);
        info.setEditable(false);
        info.setLineWrap(true);
        info.setWrapStyleWord(true);
        info.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createLineBorder(Color.BLACK),
                BorderFactory.createEmptyBorder(4, 8, 4, 8)));
        info.setMargin(new Insets(4, 8, 4, 8));
        contentPane.add(info);

        // The placeholder stays the selected item until setFontFamilies replaces the model.
        fontFamily = new JComboBox(new String[]{"Fetching List..."});
        contentPane.add(fontFamily);

        JPanel p = new JPanel();
        p.setLayout(new BoxLayout(p, BoxLayout.LINE_AXIS));
        contentPane.add(p);

        p.add(Box.createHorizontalGlue());
        JButton button;

        button = cancelButton = new JButton(TR.get("Cancel"));
        button.addActionListener(this);
        p.add(button);

        p.add(Box.createHorizontalStrut(10));

        button = okButton = new JButton(TR.get("Ok"));
        button.addActionListener(this);
        p.add(button);

        dialog.setSize(600, 300);
    }

    @Override
    public void actionPerformed(ActionEvent ev) {
        Object source = ev.getSource();
        if (source == okButton) {
            // The selected entry's text is sent as the family name; controlCenter is the one last
            // given to show().
            controlCenter.setLibraryFontFamily(fontFamily.getSelectedItem().toString());
            canceled = false;
            // Hiding ends the modal wait inside show(), and the dialog can be shown again later.
            dialog.setVisible(false);
            return;
        }
        if (source == cancelButton) {
            canceled = true;
            dialog.setVisible(false);
            return;
        }
    }

    public void setFontFamilies(String[] families, String current) {
        // A new model replaces the old entries, including the placeholder.
        fontFamily.setModel(new DefaultComboBoxModel<>(families));
        // The combo box is not editable, so a current name that is not among the families leaves
        // the selection where the new model put it.
        fontFamily.setSelectedItem(current);
    }

    public void show(CommandCenter cc) {
        this.controlCenter = cc;
        // The dialog is modal, so this call returns only after Ok, Cancel or the window frame
        // closes it.
        dialog.setVisible(true);
    }

    // WindowListener
    @Override
    public void windowClosed(WindowEvent ev) {

    }

    /**
     * No window event changes state here; frame closing relies on DISPOSE_ON_CLOSE alone.
     */
    @Override
    public void windowActivated(WindowEvent ev) {

    }

    @Override
    public void windowClosing(WindowEvent ev) {

    }

    @Override
    public void windowDeactivated(WindowEvent ev) {

    }

    @Override
    public void windowDeiconified(WindowEvent ev) {

    }

    @Override
    public void windowIconified(WindowEvent ev) {

    }

    @Override
    public void windowOpened(WindowEvent ev) {

    }

}
