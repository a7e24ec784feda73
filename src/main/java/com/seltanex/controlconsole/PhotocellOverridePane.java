/*
 * Lets the operator fix the sign panel brightness at a percentage or return it to automatic
 * control, storing the choice as the daemon setting "Display Intensity Override". The stored value
 * is on a 0-255 scale, and an empty string or "-1" means no override, while the pane shows a 1-100
 * percent spinner. The constructor and showPane both read the stored setting to set the checkbox
 * and the spinner. On OK the percentage is converted back to the 0-255 scale and written before
 * the pane returns to the previous one.
 */
package com.seltanex.controlconsole;

import com.seltanex.gui.InlineSpinnerUI;
import com.seltanex.gui.TR;
import com.seltanex.info.InformationDaemon;
import com.seltanex.info.Log;
import com.seltanex.util.ControlPane;
import com.seltanex.util.MediaFetcher;

import java.awt.Container;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.AbstractButton;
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
import javax.swing.SpinnerNumberModel;

public class PhotocellOverridePane extends JPanel implements ControlPane, ActionListener
{
    private MediaFetcher mediaFetcher;

    JCheckBox override;
    JButton okButton;
    JButton cancelButton;
    
    JSpinner overrideSpinner;
    SpinnerNumberModel overrideModel;
    
    public PhotocellOverridePane(MediaFetcher m) {
        mediaFetcher = m;

        setOpaque(true);
        
        JPanel panel = this;
        
        panel.setLayout(new BoxLayout(panel, BoxLayout.PAGE_AXIS));
        
        JTextArea txt = new JTextArea(TR.get("WARNING:  Manual selection of sign panel intensity (brightness level) is not recommended and, if used improperly, may cause extremely dangerous and/or hazardous conditions for motorists.  Manual selection of sign panel intensity (brightness level) may render sign illegible during periods of high ambient light levels and/or may cause sign panel to temporarily blind motorists during periods of low ambient light levels.  The owner(s) and/or operator(s) of this sign assume all responsibility and liability for any and all accidents, injuries and/or deaths caused by this sign when operated in other than automatic sign panel intensity (brightness level).  Solar Technology, Inc. assumes no liability whatsoever for any and all accidents, injuries and/or deaths caused by this sign when operated in other than automatic sign panel intensity (brightness level).  Controller will automatically restore system to automatic sign panel intensity (brightness level) control upon a restart."));
        txt.setEditable(false);
        txt.setLineWrap(true);
        txt.setWrapStyleWord(true);
        txt.setAlignmentX(0.5f);
        txt.setBorder(BorderFactory.createEmptyBorder(4, 8, 4, 8));
        txt.setMargin(new Insets(4, 8, 4, 8));
        panel.add(txt);
        
        Container p = Box.createHorizontalBox();
        panel.add(p);
        override = new JCheckBox(TR.get("Manual Sign Panel Intensity (Brightness) Level:"));
        String current_setting = InformationDaemon.getConfiguration("Display Intensity Override");
        // An empty or "-1" setting counts as automatic; any other value, numeric or not, checks
        // the box.
        boolean override_enabled = !"".equals(current_setting) && !"-1".equals(current_setting);
        override.setSelected(override_enabled);
        override.addActionListener(this);
        p.add(override);
        
        p = Box.createHorizontalBox();
        panel.add(p);
        
        p.add(Box.createHorizontalGlue());
        // Percent spinner from 1 to 100 in steps of 1, defaulting to 50; zero is not offered.
        overrideModel = new SpinnerNumberModel(50, 1, 100, 1);
        overrideSpinner = new JSpinner(overrideModel);
        overrideSpinner.setUI(new InlineSpinnerUI(overrideSpinner));
        overrideSpinner.setEnabled(override_enabled);
        p.add(overrideSpinner);
        p.add(new JLabel("%"));
        p.add(Box.createHorizontalGlue());
        
        JPanel bp = new JPanel();
        bp.setLayout(new BoxLayout(bp, BoxLayout.LINE_AXIS));
        panel.add(Box.createVerticalGlue());
        panel.add(bp);

        bp.add(Box.createHorizontalGlue());
        AbstractButton button = cancelButton = new JButton(TR.get("Cancel"));
        button.setMargin(ControlConsole.buttonMargins);
        button.setBackground(ControlConsole.CANCEL_COLOR);
        bp.add(button);
        button.addActionListener(this);
        bp.add(Box.createHorizontalStrut(20));
        button = okButton = new JButton(TR.get("OK"));
        button.setMargin(ControlConsole.buttonMargins);
        button.setBackground(ControlConsole.OK_COLOR);
        bp.add(button);
        button.addActionListener(this);
        bp.add(Box.createHorizontalStrut(8));
    }

    @Override
    public void actionPerformed(ActionEvent ev)
    {
        Object source = ev.getSource();
        
        // The spinner can be edited only while the override box is checked.
        if(source == override) {
            overrideSpinner.setEnabled(override.isSelected());
        }
        
        if(source == cancelButton) {
            ControlConsole.goBack();
        }
        
        if(source == okButton) {
            try {
                if(override.isSelected()) {
                    int val = overrideModel.getNumber().intValue();
                    // Scales the percentage to 0-255 with integer division, so 50 becomes 127 and
                    // 1 becomes 2; the rounding up in showPane turns 127 back into 50.
                    InformationDaemon.setConfiguration("Display Intensity Override", Integer.toString(255 * val / 100));
                } else {
                    // An empty string clears the override, and the read side treats it as
                    // automatic.
                    InformationDaemon.setConfiguration("Display Intensity Override", "");
                }
            } catch (Exception ex) {
                Log.warn("UI", ex);
                mediaFetcher.showText(TR.get("Unable to set override:") + " " + ex);
            }
            
            // Returns to the previous pane even when the write failed, after the error text has
            // been shown.
            ControlConsole.goBack();
        }
    }

    @Override
    public void dispose()
    {
        // FIXME: implement me!
        System.out.println("FIXME: implement " + this.getClass() + ".dispose()!");
    }

    @Override
    public JComponent getJComponent()
    {
        return this;
    }

    @Override
    public void showPane(boolean forward)
    {
        // Unlike the constructor's one-time read, this rereads the stored setting on every entry,
        // in either direction.
        String current_setting = InformationDaemon.getConfiguration("Display Intensity Override");
        
        boolean override_enabled = !"".equals(current_setting) && !"-1".equals(current_setting);
        override.setSelected(override_enabled);
        overrideSpinner.setEnabled(override_enabled);
        
        if(override_enabled) {
            // A non-numeric setting is only logged, leaving the box checked and the spinner at its
            // previous value; for numbers, 127 gives (12700 + 254) / 255 = 50 and 255 gives 100.
            try {
                // Convert the 0-255 setting to a percentage of at least 1
                overrideModel.setValue(new Integer(Math.max(1, (100 * Integer.parseInt(current_setting) + 254) / 255)));
            } catch (Exception ex) {
                Log.warn("UI", ex);
            }
        }
        
        ControlConsole.setCenter(this, null);
    }

    @Override
    public void hidePane()
    {
        // Never does anything.
    }

    @Override
    public boolean switchTextLanguage()
    {
        return false;
    }

}
