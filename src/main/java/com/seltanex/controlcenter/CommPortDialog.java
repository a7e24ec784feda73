/*
 * Shows a modal dialog where the user picks a serial port, from com1 to com128 or typed in, and a
 * speed from a fixed list. The constructor builds the dialog around the given defaults, and
 * getCommPort opens it and blocks until OK or Cancel closes it. actionPerformed copies the choices
 * into commPort and commSpeed only on OK. getCommSpeed only returns the stored speed, so it
 * reflects the dialog only after getCommPort has been called.
 */
package com.seltanex.controlcenter;

import com.seltanex.gui.TR;

import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;

/** This dialog provides the user with a way to choose the comm port and
 *  speed for serial modem communications.
 */

public class CommPortDialog implements ActionListener
{
    private JDialog dialog;
    private JComboBox port;
    private JComboBox speed;
    
    private JButton okButton;
    private JButton cancelButton;

    private String commPort;
    private String commSpeed;

    private String[] ports;
    
    private static final String[] SPEEDS = {"9600",
                                            "14400",
                                            "19200",
                                            "28800",
                                            "38400",
                                            "57600",
                                            "115200"};

    public CommPortDialog(JFrame parent, String defaultPort, String defaultSpeed)
    {
        commPort  = defaultPort;
        commSpeed = defaultSpeed;

        // i+1 makes the names run from com1 to com128.
        ports = new String[128];
        for(int i=0; i < 128; i++) ports[i] = ("com" + (i+1));

        createGui(parent);
    }


    /***************************************/
    /*                                     */
    /*      GUI Construction and Related   */
    /*                                     */
    /***************************************/

    public void createGui(JFrame parent)
    {
        dialog = new JDialog(parent,
                             TR.get("Choose the Comm Port for Serial Modem Communications"),
                             true);

        Container pane = dialog.getContentPane();
        pane.setLayout(new BoxLayout(pane, BoxLayout.PAGE_AXIS));

        pane.add(Box.createVerticalStrut(16));

        port = new JComboBox(ports);
        pane.add(port);
        // Editable so a port not in the list can be typed; setSelectedItem then shows the default
        // even when it is not one of the listed names.
        port.setEditable(true);
        port.setSelectedItem(commPort);

        pane.add(Box.createVerticalStrut(16));

        speed = new JComboBox(SPEEDS);
        pane.add(speed);
        // Not editable, so a default speed missing from SPEEDS leaves the box on its first entry,
        // 9600, and OK then returns that speed.
        speed.setEditable(false);
        speed.setSelectedItem(commSpeed);


        pane.add(Box.createVerticalStrut(32));

        JPanel p = new JPanel();
        p.setLayout(new BoxLayout(p, BoxLayout.LINE_AXIS));
        pane.add(p);

        p.add(Box.createHorizontalGlue());

        //  Create Cancel and OK buttons
        JButton button;
        // The chained assignment keeps each button in a field so actionPerformed can tell which
        // one was pressed.
        button = cancelButton = new JButton(TR.get("Cancel"));
        p.add(button);
        button.addActionListener(this);
        
        p.add(Box.createHorizontalStrut(10));
        
        button = okButton = new JButton(TR.get("OK"));
        
        p.add(button);
        button.addActionListener(this);

        p.add(Box.createHorizontalStrut(8));


        dialog.pack();
    }


    
    /***************************************/
    /*                                     */
    /*      Accessor Methods               */
    /*                                     */
    /***************************************/

    public String getCommPort()
    {
        // show() blocks until the modal dialog is closed, so the return value is the user's
        // choice, or the default after Cancel or closing the window.
        dialog.show();
        
        return commPort;
    }

    public String getCommSpeed()
    {
        return commSpeed;
    }
    
    /***************************************/
    /*                                     */
    /*      Action Listener Methods        */
    /*                                     */
    /***************************************/

    public void actionPerformed(ActionEvent ev)
    {
        Object source = ev.getSource();

        if(source == okButton)
        {
            // toString handles a typed port as well as a listed one.
            String selected = port.getSelectedItem().toString();

            commPort = selected;

            commSpeed = (String) speed.getSelectedItem().toString();
            
            // Disposing ends the modal wait inside getCommPort.
            dialog.dispose();
        }
        
        if(source == cancelButton)
        {
            // Cancel keeps commPort and commSpeed at their earlier values.
            dialog.dispose();
        }        
    }
}

// End of CommPortDialog.java
