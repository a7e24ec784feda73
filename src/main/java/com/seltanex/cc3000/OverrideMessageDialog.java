/*
 * Asks, in a modal dialog, whether a chosen message should become the unit's override message or
 * its default message, and passes the choice to a CmsUnitManagementPane. go() records the pane,
 * the message title and the progress flag, then shows the dialog and blocks. actionPerformed calls
 * setOverrideMessage or setDefaultMessage on that pane with the stored values and disposes the
 * dialog. Cancel and the window close box dispose it without calling the pane.
 */
package com.seltanex.cc3000;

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

public class OverrideMessageDialog
    implements ActionListener, WindowListener
{
    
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
    String helpText = TR.get("");
    JFrame parent;
    /**
     * Set only by go(). The button handlers dereference it, so the dialog must be shown through
     * go() rather than directly.
     */
    CmsUnitManagementPane cmsPane;
    String sequenceTitle;
    /**
     * Passed unchanged to whichever pane method the user picks.
     */
    boolean initiateProgress;
    
    
    
    /**
     * The title given here is built into the explanatory text. A later go() with a different title
     * changes what is sent to the pane but not the text already shown.
     */
    public OverrideMessageDialog(JFrame parent, String sequenceTitle)
    {
        this.parent = parent;
        this.sequenceTitle = sequenceTitle;
        createGui(parent, sequenceTitle);
    }
    
    private void createGui(JFrame parent, String sequenceTitle)
    {
        dialog = new JDialog(parent, TR.get("Set Message"), true);
        // Closing through the title bar disposes the dialog, so go() returns with neither pane
        // method called.
        dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        dialog.addWindowListener(this);
        
        Container pane = dialog.getContentPane();
        pane.setLayout(new BoxLayout(pane, BoxLayout.PAGE_AXIS));
        
        JPanel panel;
        
        /* Display warning and explanation */
        JTextArea info = new JTextArea(TR.get("This system's Scheduler contains Schedules and/or Events. Would you like to put the sign into Override Mode, so that the message")
            + " \"" + sequenceTitle + "\" "
            + TR.get("is displayed on the sign panel continuously, overriding all Schedules and Events? If you select \"Set as Override\", this message will be the Override Message until it is changed or cleared. If you select \"Set as Default\", this message will be set as the Default Message, and all Schedules and/or Events will take priority. Cancel returns you to the previous screen."));
        info.setEditable(false);
        info.setLineWrap(true);
        info.setWrapStyleWord(true);
        info.setBorder(BorderFactory.createEmptyBorder(4,  8, 4, 8));
        info.setMargin(new Insets(4, 8, 4, 8));
        pane.add(info);
       
      /* Buttons for Cancel, Set as Override, Set as Default */
        panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.LINE_AXIS));
        pane.add(panel);
        panel.add(Box.createHorizontalGlue());
        
        AbstractButton button;
        cancelButton = new JButton(TR.get("Cancel"));
        panel.add(button = cancelButton);
        button.addActionListener(this);
        panel.add(Box.createHorizontalStrut(14));
        
        // The Override choice is held in yesButton and the Default choice in noButton;
        // actionPerformed maps them to setOverrideMessage and setDefaultMessage respectively.
        yesButton = new JButton(TR.get("Set as Override"));
        panel.add(button = yesButton);
        button.addActionListener(this);
        panel.add(Box.createHorizontalStrut(14));
        
        noButton = new JButton(TR.get("Set as Default"));
        panel.add(button = noButton);
        button.addActionListener(this);
        
        dialog.setSize(600,300);
    }

    @Override
    public void actionPerformed(ActionEvent ev)
    {
        Object source = ev.getSource();
        // Each button maps to exactly one branch, and every branch disposes the dialog, which
        // unblocks the dialog.show() call in go().
        if (source == yesButton) {
            cmsPane.setOverrideMessage(sequenceTitle, initiateProgress);
            dialog.dispose();
        }
        if (source == noButton) {
            cmsPane.setDefaultMessage(sequenceTitle, initiateProgress);
            dialog.dispose();
        }
        if (source == cancelButton) {
            dialog.dispose();
        }
    }


    /**
     * The fields are assigned before dialog.show() because the modal show blocks, and the button
     * handlers read these fields during that time.
     */
    public void go(CmsUnitManagementPane pane, String sequenceTitle, boolean initiateProgress)
    {
        cmsPane = pane;
        this.sequenceTitle = sequenceTitle;
        this.initiateProgress = initiateProgress;
        dialog.show();
    }
    
    /**
     * The WindowListener callbacks are all empty, so closing is handled by DISPOSE_ON_CLOSE alone.
     */
    @Override
    public void windowActivated(WindowEvent ev)
    {
    }

    @Override
    public void windowClosed(WindowEvent ev)
    {
    }

    @Override
    public void windowClosing(WindowEvent arg0)
    {
    }

    @Override
    public void windowDeactivated(WindowEvent arg0)
    {
    }

    @Override
    public void windowDeiconified(WindowEvent arg0)
    {
    }

    @Override
    public void windowIconified(WindowEvent arg0)
    {
    }

    @Override
    public void windowOpened(WindowEvent arg0)
    {
    }

}
