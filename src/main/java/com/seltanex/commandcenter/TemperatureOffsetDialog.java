/*
 * Runs a modal dialog that polls a connected unit for its raw temperature-probe reading, lets the
 * user pick an offset in a spinner, shows the raw reading plus that offset, and hands back the
 * chosen offset as text. getOffset stores the pane, starts the timer and then blocks in the modal
 * dialog. Timer ticks and button presses both arrive in actionPerformed on the event thread and
 * are told apart by their source. The first ticks load the unit's stored offset into the spinner,
 * and every tick asks for a fresh raw reading. OK or Cancel disposes the dialog, and the close
 * event stops the timer.
 */
package com.seltanex.commandcenter;

import com.seltanex.gui.TR;

import java.awt.Container;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JSpinner;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.Timer;
import javax.swing.WindowConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class TemperatureOffsetDialog implements ActionListener, ChangeListener, WindowListener
{
    
    String username;
    String password;
    /**
     * Set only by the OK and Cancel buttons; getOffset reads it once the modal dialog returns.
     */
    boolean canceled;
    
    JDialog dialog;
    JTextField usernameInput;
    JPasswordField passwordInput, repeatInput;
    JButton okButton, cancelButton;
    Timer refreshTimer;
    
    JTextField raw, result;
    JSpinner input;
    SpinnerNumberModel adjModel;
    
    /**
     * Full-precision value of the last raw reading, or 0 until the first one is parsed;
     * stateChanged adds the spinner value to it.
     */
    double rawVoltage = 0;
    
    CmsUnitManagementPane cmsPane;
    /**
     * Cleared to null by getOffset to mean "not loaded yet"; it then holds the unit's stored
     * value, and on OK it is overwritten with the spinner's text.
     */
    String offset;
    
    String helpText = TR.get("The temperature offset allows you to compensate for any bias in the temperature probe connected to your sign.");
    
    public TemperatureOffsetDialog (JFrame parent)
    {
        createGui(parent);
    }
    
    private void createGui(JFrame parent)
    {
        // Shares this listener with the buttons, so the first tick comes one second after start.
        refreshTimer = new Timer(1000, this);
        
        // Modal, so show() in getOffset does not return until the dialog is disposed.
        dialog = new JDialog(parent, TR.get("Temperature Offset Adjustment"), true);
        // Disposing fires windowClosed, which stops the refresh timer.
        dialog.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        dialog.addWindowListener(this);
        Container contentPane = dialog.getContentPane();
        
        contentPane.setLayout(new BoxLayout(contentPane, BoxLayout.PAGE_AXIS));
        
        JTextArea info = new JTextArea(helpText);
        info.setEditable(false);
        info.setLineWrap(true);
        info.setWrapStyleWord(true);
        info.setBorder(BorderFactory.createEmptyBorder(4, 8, 4, 8));
        info.setMargin(new Insets(4, 8, 4, 8));
        contentPane.add(info);
        
        // Offsets run from -15 to 15 in steps of 0.1 and start at 0.
        adjModel = new SpinnerNumberModel(0d, -15d, 15d, 0.1d);
        JPanel line;
        
        line = new JPanel();
        line.setLayout(new BoxLayout(line, BoxLayout.LINE_AXIS));
        contentPane.add(line);
        line.add(Box.createHorizontalStrut(4));
        line.add(new JLabel(TR.get("Current raw reading: ")));
        line.add(raw = new JTextField(TR.get("fetching...")));
        raw.setEditable(false);
        raw.setMargin(new Insets(4, 1, 4, 1));
        
        line.add(Box.createHorizontalGlue());
        
        contentPane.add(Box.createVerticalStrut(24));
        
        line = new JPanel();
        line.setLayout(new BoxLayout(line, BoxLayout.LINE_AXIS));
        contentPane.add(line);
        line.add(Box.createHorizontalStrut(4));
        line.add(new JLabel(TR.get("Temperature Offset: ")));
        line.add(input = new JSpinner(adjModel));
        input.addChangeListener(this);
        
        line.add(Box.createHorizontalGlue());
        
        contentPane.add(Box.createVerticalStrut(24));
        
        line = new JPanel();
        line.setLayout(new BoxLayout(line, BoxLayout.LINE_AXIS));
        contentPane.add(line);
        line.add(Box.createHorizontalStrut(4));
        line.add(new JLabel(TR.get("Adjusted System Reading: ")));
        line.add(result = new JTextField(TR.get("fetching...")));
        result.setEditable(false);
        result.setMargin(new Insets(4, 1, 4, 1));
        
        line.add(Box.createHorizontalGlue());
        
        JPanel p = new JPanel();
        p.setLayout(new BoxLayout(p, BoxLayout.LINE_AXIS));
        contentPane.add(p);
        p.add(Box.createHorizontalGlue());
        p.add(cancelButton = new JButton(TR.get("Cancel")));
        cancelButton.addActionListener(this);
        p.add(Box.createHorizontalStrut(10));
        p.add(okButton = new JButton(TR.get("Ok")));
        okButton.addActionListener(this);
        
        dialog.setSize(400, 300);
    }
    
    public void actionPerformed(ActionEvent ev)
    {
        Object source = ev.getSource();
        
        // While the pane reports no connection, ticks do nothing and the fields keep showing
        // "fetching...".
        if (source == refreshTimer && cmsPane.isConnected())
        {
            // The stored offset is requested once and picked up on a later tick; after it parses
            // into the spinner, offset is non-null, so it is not loaded again. Setting the spinner
            // fires stateChanged.
            if (offset == null)
            {
                offset = cmsPane.configurationVariables.get("Temperature Offset");
                if (offset == null)
                {
                    cmsPane.requestConfigurationVariable("Temperature Offset");
                }
                else
                {
                    try
                    {
                        adjModel.setValue(Double.valueOf(offset));
                    }
                    catch (NumberFormatException ex)
                    {
                        cmsPane.alert(TR.get("Unable to parse the battery voltage offset retrieved from the unit: ")+ex);
                    }
                }
            }
            
            // A new request goes out every tick, but the value read below is whatever the pane has
            // cached, which may come from an earlier request.
            cmsPane.requestConfigurationVariable("Temperature Raw Reading");
            
            String rawReading = cmsPane.configurationVariables.get("Temperature Raw Reading");
            
            if (rawReading != null)
            {
                // Display is cut to five characters, e.g. "23.4567" shows as "23.45" and
                // "-12.3456" as "-12.3".
                if (rawReading.length() > 5)
                    raw.setText(rawReading.substring(0,5));
                else
                    raw.setText(rawReading);
                
                // The untruncated text is parsed, so later sums use full precision.
                rawVoltage = Double.parseDouble(rawReading);
                
                String bv = Double.toString(rawVoltage+adjModel.getNumber().doubleValue());
                if (bv.length() > 5)
                    result.setText(bv.substring(0,5));
                else
                    result.setText(bv);
                
                // Once a reading exists, polling slows from one to two seconds.
                refreshTimer.setDelay(2000);
            }
        }
        
        if (source == okButton)
        {
            canceled = false;
            // Stores the spinner value's toString, e.g. a Double of 1.5 becomes "1.5".
            offset = input.getValue().toString();
            dialog.dispose();
        }
        
        if (source == cancelButton)
        {
            canceled = true;
            dialog.dispose();
        }
    }

    /**
     * Recomputes both fields whenever the spinner changes. Before the first reading rawVoltage is
     * 0, so the adjusted field shows only the offset, and the raw field is replaced by "0.0".
     */
    public void stateChanged(ChangeEvent ev)
    {
        double adj = adjModel.getNumber().doubleValue();
        String txt = Double.toString(rawVoltage+adj);
        if (txt.length() > 5)
            txt = txt.substring(0,5);
        result.setText(txt);
        
        txt = Double.toString(rawVoltage);
        if (txt.length() > 5)
            txt = txt.substring(0,5);
        raw.setText(txt);
    }
    
    /**
     * Blocks until OK or Cancel; returns null after Cancel, otherwise the offset text.
     */
    public String getOffset(CmsUnitManagementPane pane)
    {
        cmsPane = pane;
        
        offset = null;
        refreshTimer.start();
        dialog.show();
        
        if (canceled)
            return null;
        
        return offset;
    }

    /**
     * Fires after dispose(), so the timer stops for every path that disposes the dialog.
     */
    public void windowClosed(WindowEvent ev)
    {
        refreshTimer.stop();
    }

    public void windowActivated(WindowEvent ev)
    {
    }

    public void windowClosing(WindowEvent ev)
    {
    }

    public void windowDeactivated(WindowEvent ev)
    {
    }

    public void windowDeiconified(WindowEvent ev)
    {
    }

    public void windowIconified(WindowEvent ev)
    {
    }

    public void windowOpened(WindowEvent ev)
    {
    }

}
