/*
 * Shows a modal dialog that asks whether a message sequence should become the sign's Override
 * Message or its Default Message, and passes the choice to a CmsUnitManagementPane. go stores the
 * target pane, the title and the initiateProgress flag, then shows the dialog and blocks until a
 * button disposes it. Each choice button calls the matching pane method with those stored values.
 * Cancel, or closing the window, disposes the dialog without calling the pane.
 */
package com.seltanex.controlcenter;

import com.seltanex.gui.TR;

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
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextArea;
import javax.swing.JTextField;

public class OverrideMessageDialog implements ActionListener,WindowListener {

    String username;
    String password;
    boolean canceled;
    JDialog dialog;
    JTextField usernameInput;
    JPasswordField passwordInput;
    JPasswordField repeatInput;
    JButton noButton;
    JButton yesButton;
    JButton cancelButton;
    /**
     * Set only by go, and the choice buttons call it, so go must run before the dialog can be
     * answered.
     */
    CmsUnitManagementPane cmsPane;
    String sequenceTitle;
    boolean initiateProgress;
    String helpText = TR.get("");
    JFrame parent;
    
    public OverrideMessageDialog(JFrame parent,String sequenceTitle) {
        this.parent = parent;
        this.sequenceTitle = sequenceTitle;
        createGui(parent,sequenceTitle);
    }

    private void createGui(JFrame parent,String sequenceTitle) {
        this.dialog = new JDialog(parent,TR.get("Set Message"),true);
        this.dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        this.dialog.addWindowListener(this);

        Container contentPane = dialog.getContentPane();
        contentPane.setLayout(new BoxLayout(contentPane,BoxLayout.PAGE_AXIS));


        // The prompt embeds the title passed to the constructor; go later replaces the
        // sequenceTitle field that the buttons use, but not this text.
        JTextArea info = new JTextArea(TR.get("This system's Scheduler contains Schedules and/or Events. Would you like to put the sign into Override Mode, so that the message") + " \"" + sequenceTitle + "\" " +TR.get("is displayed on the sign panel continuously, overriding all Schedules and Events? If you select \"Set as Override\", this message will be the Override Message until it is changed or cleared. If you select \"Set as Default\", this message will be set as the Default Message, and all Schedules and/or Events will take priority. Cancel returns you to the previous screen."));
        info.setEditable(false);
        info.setLineWrap(true);
        info.setWrapStyleWord(true);
        info.setBorder(BorderFactory.createEmptyBorder(4,8,4,8));
        info.setMargin(new Insets(4,8,4,8));
        contentPane.add(info);

        JPanel bp = new JPanel();
        bp.setLayout(new BoxLayout(bp,BoxLayout.LINE_AXIS));
        contentPane.add(bp);

        bp.add(Box.createHorizontalGlue());
        AbstractButton button = cancelButton = new JButton(TR.get("Cancel"));
        bp.add(button);
        button.addActionListener(this);

        bp.add(Box.createHorizontalStrut(14));
        button = yesButton = new JButton(TR.get("Set as Override"));
        bp.add(button);
        button.addActionListener(this);

        bp.add(Box.createHorizontalStrut(14));
        button = noButton = new JButton(TR.get("Set as Default"));
        bp.add(button);
        button.addActionListener(this);


        dialog.setSize(600,300);
    }

    /**
     * Each branch disposes the modal dialog, which returns control to the caller of go; the
     * override and default buttons pass the title and flag stored by go.
     */
    public void actionPerformed(ActionEvent ev) {
        Object source = ev.getSource();

        if(source == yesButton) {
        	cmsPane.setOverrideMessage(sequenceTitle, initiateProgress);
            dialog.dispose();
        }

        if(source == noButton) {
        	cmsPane.setDefaultMessage(sequenceTitle, initiateProgress);
            dialog.dispose();
        }

        if(source == cancelButton) {
            dialog.dispose();
        }
    }

    public void go(CmsUnitManagementPane pane, String sequenceTitle, boolean initiateProgress) {
    	cmsPane = pane;
    	this.sequenceTitle = sequenceTitle;
    	this.initiateProgress = initiateProgress;
    	// Blocks here while the modal dialog is open.
    	dialog.show();
    }

    public void windowActivated(WindowEvent ev) {
    }

    public void windowDeactivated(WindowEvent ev) {
    }

    public void windowOpened(WindowEvent ev) {
    }

    public void windowIconified(WindowEvent ev) {
    }

    public void windowDeiconified(WindowEvent ev) {
    }

    /**
     * Nothing is recorded on close; DISPOSE_ON_CLOSE closes the dialog, and go returns without
     * either pane method being called.
     */
    public void windowClosing(WindowEvent ev) {
    }

    public void windowClosed(WindowEvent ev) {
    }
}
