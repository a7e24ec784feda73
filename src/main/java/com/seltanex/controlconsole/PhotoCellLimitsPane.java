/*
 * Lets the operator choose between automatic photocell limits and a manual minimum/maximum pair,
 * and sends the choice to the information daemon. The constructor builds a warning text, an
 * Automatic checkbox, two spinners and Cancel/OK buttons, and the pane listens to its own checkbox
 * and buttons. When the pane is entered going forward, showPane loads the current limits and the
 * override flag from the daemon. actionPerformed keeps the spinners' enabled state in step with
 * the checkbox, and on OK it writes the override flag, then the limits, before returning to the
 * previous pane. Whenever Automatic is checked the spinners are disabled, so manual values can
 * only be edited in override mode.
 */
package com.seltanex.controlconsole;

import com.seltanex.gui.InlineSpinnerUI;
import com.seltanex.gui.ScreenKeyboard;
import com.seltanex.gui.SpinnerModels;
import com.seltanex.gui.TR;
import com.seltanex.info.InformationDaemon;
import com.seltanex.info.Log;
import com.seltanex.protocols.info.InfoPacketHandler;
import com.seltanex.protocols.info.InfoSetPhotocellLimitsPacket;
import com.seltanex.util.ControlPane;
import com.seltanex.util.MediaFetcher;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.io.IOException;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;

public class PhotoCellLimitsPane extends JPanel implements ControlPane, ActionListener, FocusListener
{
    
    JTextField minField;
    JTextField maxField;
    
    JSpinner minSpinner;
    JSpinner maxSpinner;
    
    SpinnerNumberModel minModel;
    SpinnerNumberModel maxModel;
    
    JLabel instructions;
    
    JButton okButton;
    JButton cancelButton;
    
    /**
     * Checked means the fixed automatic limits apply; on OK this checkbox alone decides the
     * override flag that is sent.
     */
    private final JCheckBox automatic;
    
    MediaFetcher mediaFetcher;
    
    public PhotoCellLimitsPane(MediaFetcher fetcher) {
        mediaFetcher = fetcher;
        
        setLayout(new BoxLayout(this, BoxLayout.PAGE_AXIS));
        setOpaque(true);
        
        JTextArea txt = new JTextArea(TR.get("WARNING:  Manual selection of photocell set points is not recommended and, if used improperly, may cause extremely dangerous and/or hazardous conditions for motorists.  Manual selection of photocell set points may render sign illegible during periods of high ambient light levels and/or may cause sign panel to temporarily blind motorists during periods of low ambient light levels.  The owner(s) and/or operator(s) of this sign assume all responsibility and liability for any and all accidents, injuries and/or deaths caused by this sign when operated with improperly selected manual photocell set points.  Solar Technology, Inc. assumes no liability whatsoever for any and all accidents, injuries and/or deaths caused by this sign when operated with improperly selected manual photocell set points."));
        txt.setEditable(false);
        txt.setLineWrap(true);
        txt.setWrapStyleWord(true);
        txt.setAlignmentX(0.5f);
        txt.setBorder(BorderFactory.createEmptyBorder(4, 8, 4, 8));
        txt.setMargin(new Insets(4, 8, 4, 8));
        add(txt);
        add(Box.createVerticalStrut(2));
        
        Container p = Box.createHorizontalBox();
        add(p);
        p.add(Box.createHorizontalStrut(16));
        automatic = new JCheckBox(TR.get("Automatic"));
        // Starts in automatic mode with both spinners disabled to match; showPane later replaces
        // this with the stored flag.
        automatic.setSelected(true);
        automatic.addActionListener(this);
        p.add(automatic);
        p.add(Box.createHorizontalGlue());
        
        // showPane and the packet handler append the current limits to this prefix as min-max, for
        // example 1500-3750.
        instructions = new JLabel(TR.get("Current Limits: "));
        instructions.setAlignmentX(0.5f);
        add(instructions);
        
        add(Box.createVerticalStrut(4));

        p = new JPanel();
        p.setLayout(new BoxLayout(p, BoxLayout.LINE_AXIS));
        add(p);
        
        p.add(Box.createHorizontalGlue());
        p.add(new JLabel(TR.get(" Min: ")));
        
        // Minimum spinner runs from 0 to 4000 in steps of 100, starting at the same 1500 that OK
        // sends in automatic mode.
        minModel = new SpinnerNumberModel(1500, 0, 4000, 100);
        minSpinner = new JSpinner(minModel);
        minSpinner.setUI(new InlineSpinnerUI(minSpinner));
        minSpinner.setEnabled(false);
        
        // Widens the spinner to at least 80 pixels while keeping its preferred height.
        Dimension d = minSpinner.getPreferredSize();
        d.width = Math.max(d.width, 80);
        minSpinner.setPreferredSize(d);
        
        p.add(minSpinner);
        
        p.add(Box.createHorizontalStrut(16));
        
        p.add(new JLabel(TR.get(" Max: ")));
        
        // The maximum's model is given minModel along with its own numbers; its starting 3750
        // equals the maximum that OK sends in automatic mode.
        maxModel = new SpinnerModels.LaterNumbers(3750, 50, 4050, 100, minModel);
        maxSpinner = new JSpinner(maxModel);
        maxSpinner.setUI(new InlineSpinnerUI(maxSpinner));
        maxSpinner.setEnabled(false);
        
        d = maxSpinner.getPreferredSize();
        d.width = Math.max(d.width, 80);
        maxSpinner.setPreferredSize(d);
        
        p.add(maxSpinner);
        
        p.add(Box.createHorizontalGlue());
        
        add(Box.createVerticalGlue());
        
        add(Box.createVerticalStrut(4));
        
        p = new JPanel();
        p.setLayout(new BoxLayout(p, BoxLayout.LINE_AXIS));
        add(p);
        
        p.add(Box.createHorizontalGlue());
        JButton button = cancelButton = new JButton(TR.get("Cancel"));
        button.setBackground(ControlConsole.CANCEL_COLOR);
        button.setAlignmentX(0.5f);
        p.add(button);
        button.setMargin(ControlConsole.buttonMargins);
        button.addActionListener(this);
        p.add(Box.createHorizontalStrut(24));
        button = okButton = new JButton(TR.get("OK"));
        button.setBackground(ControlConsole.OK_COLOR);
        button.setAlignmentX(0.5f);
        p.add(button);
        button.setMargin(ControlConsole.buttonMargins);
        button.addActionListener(this);
        p.add(Box.createHorizontalStrut(8));
        
        add(Box.createVerticalStrut(8));
    }
    
    @Override
    public void focusGained(FocusEvent ev)
    {
        Object source = ev.getSource();
        
        if(source instanceof JTextField) {
            ScreenKeyboard.getKeyboard().setTarget((JTextField)source);
        }
    }

    @Override
    public void focusLost(FocusEvent ev)
    {
    }

    @Override
    public void actionPerformed(ActionEvent ev)
    {
        Object source = ev.getSource();
        
        // Toggling Automatic only changes which spinners can be edited; nothing is sent until OK
        // is pressed.
        if(source == automatic) {
            if(automatic.isSelected()) {
                minSpinner.setEnabled(false);
                maxSpinner.setEnabled(false);
            } else {
                minSpinner.setEnabled(true);
                maxSpinner.setEnabled(true);
            }
            return;
        }
        
        if(source == okButton) {
            boolean auto = automatic.isSelected();
            
            int min, max;
            
            // Automatic mode sends the fixed pair 1500-3750 whatever the spinners show.
            if(auto) {
                min = 1500;
                max = 3750;
            } else {
                min = minModel.getNumber().intValue();
                max = maxModel.getNumber().intValue();
                
                // Reversed values are swapped rather than rejected, so entering 3000 and 2000
                // sends 2000-3000.
                if(min > max) {
                    int t = min;
                    min = max;
                    max = t;
                } else if(min == max) {
                    max = Math.min(max + 50, 4050);
                    min = Math.min(min, max - 50);
                }
            }
            
            if(min <= max) {
                try {
                    // The override flag is written before the limits, so if setPhotocellLimits
                    // throws, the new flag is already stored while the limits are not.
                    InformationDaemon.setConfiguration("Photocell Limits Override", auto ? "false" : "true");
                    InformationDaemon.setPhotocellLimits(min, max);

                    ControlConsole.log("Set photocell limits override to %b (%d, %d)", auto, min, max);
                    // The pane is left only after both writes succeed; on IOException it stays
                    // open and shows the error text.
                    ControlConsole.goBack();
                } catch (IOException ex) {
                    Log.error("GUI", ex);
                    mediaFetcher.showText(TR.get("Unable to set photocell limits:") + " " + ex);
                }
            } else {
                mediaFetcher.showText(TR.get("Unable to set limits: minimum level must be lower than the maximum level."));
            }
        }
        
        // Cancel leaves without sending anything; spinner edits stay in the models until the next
        // forward entry reloads them.
        if(source == cancelButton) {
            ControlConsole.goBack();
        }
    }

    @Override
    public void dispose()
    {
    }

    @Override
    public JComponent getJComponent()
    {
        return this;
    }

    @Override
    public void showPane(boolean forward)
    {
        // Values are reloaded only when the pane is entered going forward, so coming back to it
        // from a later pane keeps the current edits.
        if(forward) {
            Integer min = new Integer(InformationDaemon.getPhotocellMin());
            Integer max = new Integer(InformationDaemon.getPhotocellMax());
            instructions.setText(TR.get("Current Limits: ") + min + "-" + max);
            minModel.setValue(min);
            maxModel.setValue(max);
            
            // Only the exact string "true" selects manual mode; any other stored value shows
            // Automatic with the spinners disabled.
            if("true".equals(InformationDaemon.getConfiguration("Photocell Limits Override"))) {
                automatic.setSelected(false);
                minSpinner.setEnabled(true);
                maxSpinner.setEnabled(true);
            } else {
                automatic.setSelected(true);
                minSpinner.setEnabled(false);
                maxSpinner.setEnabled(false);
            }
        }
        
        // Installs this pane as the console's centre view in both directions.
        ControlConsole.setCenter(this, null);
    }

    @Override
    public void hidePane()
    {
        // Delegates to dispose, which does nothing in this class.
        dispose();
    }

    @Override
    public boolean switchTextLanguage()
    {
        return false;
    }

    /**
     * Copies the limits from a photocell-limits packet into the label and both spinners, the same
     * way showPane does with values read from the daemon.
     */
    private class MyInfoPacketHandler extends InfoPacketHandler
    {
        @Override
        public void setPhotocellLimitsPacket(InfoSetPhotocellLimitsPacket p)
        {
            Integer min = new Integer(p.getMin());
            Integer max = new Integer(p.getMax());
            instructions.setText(TR.get("Current Limits: ") + min + "-" + max);
            minModel.setValue(min);
            maxModel.setValue(max);
        }
    }
}
