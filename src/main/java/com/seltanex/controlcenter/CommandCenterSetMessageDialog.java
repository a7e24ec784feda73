/*
 * Asks the user, in a modal dialog, whether a message should go to the selected units as the
 * default message or as an override, or not at all. getChoice opens the dialog and blocks. The
 * button handlers record the answer in defaultMessage and canceled before disposing the dialog,
 * and getChoice turns those two flags into CANCELED, DEFAULT or OVERRIDE. When the window opens,
 * it moves next to the mouse pointer.
 */
package com.seltanex.controlcenter;

import com.seltanex.gui.TR;

import java.awt.Color;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.awt.Insets;
import java.awt.MouseInfo;
import java.awt.Point;
import java.awt.Rectangle;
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

public class CommandCenterSetMessageDialog implements WindowListener, ActionListener
{
    /**
     * Return codes of getChoice.
     */
    public static final int CANCELED = 0;
    public static final int DEFAULT = 1;
    public static final int OVERRIDE = 2;
    String     username;
    String     password;
    boolean    canceled = true;

    JDialog        dialog;
    JTextField     usernameInput;
    JPasswordField passwordInput;
    JPasswordField repeatInput;
    JButton        defaultButton;
    JButton        overrideButton;
    CmsUnitManagementPane  cmsPane;
    
    /**
     * Base prompt; getChoice may append a note about schedules to it.
     */
    String helpText = TR.get("Would you like to set the message as the default message or the override message on the selected units?");
    

    /**
     * Read only when canceled is false; true means the Default button was pressed.
     */
    private boolean defaultMessage = true;

    private JTextArea info;

    private JButton cancelButton;

    public CommandCenterSetMessageDialog(JFrame parent)
    {
        createGui(parent);
    }        
    

    /***************************************/
    /*                                     */
    /*      GUI creation Methods           */
    /*                                     */
    /***************************************/
    
    private void createGui(JFrame parent)
    {
        dialog = new JDialog(parent, TR.get("Set Message as Default or Override"), true);
        // Closing from the title bar only disposes the dialog and leaves canceled as getChoice set
        // it, so it counts as cancel.
        dialog.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        dialog.addWindowListener(this);
        
        Container contentPane = dialog.getContentPane();
        contentPane.setLayout(new BoxLayout(contentPane, BoxLayout.PAGE_AXIS));

        info = new JTextArea(helpText);
        info.setEditable(false);
        info.setLineWrap(true);
        info.setWrapStyleWord(true);

        info.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(Color.BLACK),
                                                          BorderFactory.createEmptyBorder(4,8,4,8)));

        info.setMargin(new Insets(4,8,4,8));

        contentPane.add(info);
        
        JPanel p = new JPanel();
        p.setLayout(new BoxLayout(p, BoxLayout.LINE_AXIS));
        contentPane.add(p);
        

        //  Create Override, Cancel and Default buttons
        AbstractButton button;
        button = overrideButton = new JButton(TR.get("Override Message"));
        button.addActionListener(this);
        p.add(button);
        
        p.add(Box.createHorizontalGlue());
        button = cancelButton = new JButton(TR.get("Cancel"));
        button.addActionListener(this);
        p.add(button);

        p.add(Box.createHorizontalGlue());
        button = defaultButton = new JButton(TR.get("Default Message"));
        button.addActionListener(this);
        p.add(button);

        dialog.setSize(600, 160);
        // Centring is only a starting position; windowOpened moves the dialog next to the pointer.
        dialog.setLocationRelativeTo(null);
    }

    public void actionPerformed(ActionEvent ev)
    {
        Object source = ev.getSource();

        // Each branch sets the flags before dispose, because disposing releases the blocked
        // getChoice, which reads them immediately.
        if(source == defaultButton)
        {
            defaultMessage = true;
            canceled = false;
            dialog.dispose();
            return;
        }

        if(source == overrideButton)
        {
            defaultMessage = false;
            canceled = false;
            dialog.dispose();
            return;
        }

        if(source == cancelButton)
        {
            canceled = true;
            dialog.dispose();
            return;
        }
    }
    
    public int getChoice(boolean schedulesInUse)
    {   
        if(schedulesInUse)
        {
            info.setText(helpText + "\n" + TR.get("Some of the units you have selected are using schedules, so if you set this message as the default message, it may not immediately display on the unit."));
        }

        // Reset before every showing, so a reused dialog closed without a button still reports
        // cancel after an earlier OK.
        canceled = true;
        // Blocks here because the dialog is modal; the listeners have set the flags by the time it
        // returns.
        dialog.setVisible(true);
        
        if(canceled)
            return CANCELED;
        if(defaultMessage)
            return DEFAULT;
        return OVERRIDE;
    }

    public void windowClosed(WindowEvent ev){}
    public void windowActivated(WindowEvent ev){}
    public void windowClosing(WindowEvent ev){}
    public void windowDeactivated(WindowEvent ev){}
    public void windowDeiconified(WindowEvent ev){}
    public void windowIconified(WindowEvent ev){}
    
    /**
     * Places the dialog so its lower-right corner sits 10 pixels past the pointer, then clamps it
     * inside the usable screen area. With the pointer at (500, 400), a 600 by 160 dialog and
     * bounds (0, 0, 1920, 1040), x is max(0, -90) = 0 and y is max(0, 250) = 250, both below the
     * upper limits 1320 and 880.
     */
    public void windowOpened(WindowEvent ev){
	    Point mouse = MouseInfo.getPointerInfo().getLocation();
        
        GraphicsEnvironment env = GraphicsEnvironment.getLocalGraphicsEnvironment();
        Rectangle max = env.getMaximumWindowBounds();
        
        int w = dialog.getWidth();
        int h = dialog.getHeight();
        
        int x = Math.max(max.x, mouse.x - w + 10);
        // The upper clamp keeps the right edge inside the bounds.
        x = Math.min(x, max.x + max.width - w);
        
        int y = Math.max(max.y, mouse.y - h + 10);
        y = Math.min(y, max.y + max.height - h);
        
        dialog.setLocation(x, y);
    }
}
// End of CommandCenterSetMessageDialog.java
