/*
 * Shows a modeless dialog for viewing and setting the photocell minimum and maximum of one sign
 * unit through a CmsUnitManagementPane. The constructor checks whether the unit's software is
 * later than 2.2.1. Only then is the Automatic checkbox enabled and the "Photocell Limits
 * Override" configuration variable queried and written. createGui builds the widgets once, show
 * refreshes the checkbox and both fields before each display, and actionPerformed handles the
 * checkbox and both buttons.
 */
package com.seltanex.commandcenter;

import com.seltanex.gui.TR;
import com.seltanex.util.AugmentedRunnable;

import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.border.EtchedBorder;

public class PhotocellLimitsDialog implements ActionListener
{
    private JDialog dialog;
    private CmsUnitManagementPane cmsPane;
    private JTextField minField;
    private JTextField maxField;
    private JButton okButton;
    private JButton cancelButton;
    private JCheckBox automatic;
    /**
     * True when the unit supports automatic photocell set points. It picks the help text and
     * decides whether the checkbox or the two number fields start out enabled.
     */
    private boolean auto_feature;
    private String helpText;

    
    public PhotocellLimitsDialog(JFrame parent, CmsUnitManagementPane cms)
    {
        cmsPane = cms;
        auto_feature = cmsPane.softwareVersionLaterThan("2.2.1");
        if ( auto_feature )
            helpText = TR.get("WARNING:  Manual selection of photocell set points is not "+
                "recommended and, if used improperly, may cause extremely dangerous and/or "+
                "hazardous conditions for motorists.  "+
                "Manual selection of photocell set points "+
                "may render sign illegible during periods of high ambient light levels "+
                "and/or may cause sign panel to temporarily blind motorists during periods "+
                "of low ambient light levels.  "+
                "The owner(s) and/or operator(s) of this sign assume all responsibility "+
                "and liability for any and all accidents, injuries and/or deaths caused "+
                "by this sign when operated with improperly selected manual photocell "+
                "set points.  Solar Technology, Inc. assumes no liability whatsoever "+
                "for any and all accidents, injuries and/or deaths caused by this sign "+
                "when operated with improperly selected manual photocell set points.  "+
                "Controller will automatically restore system to automatic photocell set "+
                "point selection and operation upon a restart."
                                        );
        else
            helpText = TR.get("The photocell limits govern how bright the sign is in response to "+
                "ambient light. The typical limits are 1500 - 3750."
                                        );
        createGui(parent);
    }
    

    public void createGui(JFrame parent)
    {
        // The final false makes the dialog modeless, so show returns as soon as the dialog is
        // visible.
        dialog = new JDialog(parent,TR.get("Set The Photocell Limits on ") + cmsPane.unitName, false);
        
        Container pane = dialog.getContentPane();
        pane.setLayout(new BoxLayout(pane,BoxLayout.PAGE_AXIS));
        
        JTextArea desc = new JTextArea(helpText);
        pane.add(desc);
        desc.setEditable(false);
        desc.setLineWrap(true);
        desc.setWrapStyleWord(true);
        desc.setBorder(BorderFactory.createEtchedBorder(EtchedBorder.LOWERED));
        
        pane.add(Box.createVerticalStrut(16));
        
        Container p = Box.createHorizontalBox();
        pane.add(p);
        
        p.add(Box.createHorizontalStrut(16));
        automatic = new JCheckBox (TR.get("Automatic"));
        // Without the feature the checkbox stays unchecked and disabled, which leaves manual entry
        // as the only mode.
        automatic.setSelected(auto_feature);
        automatic.setEnabled(auto_feature);
        automatic.addActionListener(this);
        p.add(automatic);
        p.add(Box.createHorizontalGlue());
        
        pane.add(Box.createVerticalStrut(16));
        
        p = new JPanel();
        p.setLayout(new BoxLayout(p,BoxLayout.LINE_AXIS));
        pane.add(p);

        p.add(Box.createHorizontalStrut(8));
        
        // Fallback limits, shown when the pane reports -1 as the first element of its limits.
        int min = 1500;
        int max = 3750;

                // get photocell limit
        int[] lims = cmsPane.getPhotocellLimits();
        // Both values are taken only when the minimum is known; a -1 minimum keeps both defaults.
        if ( lims[0] != -1 ) {
            min = lims[0];
            max = lims[1];
        }
        
        p.add(new JLabel(TR.get("Min:")));
        p.add(minField = new JTextField(Integer.toString(min)));
        minField.setEnabled(!auto_feature);
        p.add(Box.createHorizontalStrut(16));
        p.add(new JLabel(TR.get("Max:")));
        p.add(maxField = new JTextField(Integer.toString(max)));
        maxField.setEnabled(!auto_feature);
        p.add(Box.createHorizontalStrut(8));
        
        pane.add(Box.createVerticalStrut(16));
        
        p = new JPanel();
        p.setLayout(new BoxLayout(p,BoxLayout.LINE_AXIS));
        pane.add(p);

        p.add(Box.createHorizontalGlue());
        JButton button;
        p.add(button = cancelButton = new JButton(TR.get("Cancel")));
        button.addActionListener(this);
        p.add(Box.createHorizontalStrut(10));
        p.add(button = okButton = new JButton(TR.get("OK")));
        button.addActionListener(this);
        p.add(Box.createHorizontalStrut(8));

        dialog.setSize(600,400);
    }

    public void show()
    {
            // query whether the photocell limits are manually overridden
        AugmentedRunnable<String> r = new AugmentedRunnable<String>() {
                public void run(String val) {
                    if ( "true".equals(val) ) {
                        automatic.setSelected(false);
                        minField.setEnabled(true);
                        maxField.setEnabled(true);
                    }
                    else {
                        automatic.setSelected(true);
                        minField.setEnabled(false);
                        maxField.setEnabled(false);
                    }
                }
            };
        // Only units with the automatic feature are asked; older units keep the manual layout set
        // up in createGui.
        if (auto_feature)
            cmsPane.requestConfigurationVariable("Photocell Limits Override",r);

            // update photocell limits in case of change
        int[] lims = cmsPane.getPhotocellLimits();
        if ( lims[0] != -1 ) {
            minField.setText(Integer.toString(lims[0]));
            maxField.setText(Integer.toString(lims[1]));
        }

        dialog.setVisible(true);
    }


    public void actionPerformed(ActionEvent ev)
    {
        Object source = ev.getSource();

        // Toggling the checkbox only enables or disables the fields; nothing is sent until OK.
        if ( source==automatic ) {
            if ( automatic.isSelected() ) {
                minField.setEnabled(false);
                maxField.setEnabled(false);
            }
            else {
                minField.setEnabled(true);
                maxField.setEnabled(true);
            }
            return;
        }

        if ( source == okButton ) {
            // Automatic mode needs both the feature and a ticked box, so an older unit is always
            // treated as manual.
            boolean auto = auto_feature && automatic.isSelected();
            int min,max;
            // In automatic mode the fields are ignored and the standard 1500 and 3750 are sent.
            if ( auto ) {
                min = 1500;
                max = 3750;
            }
            else {
                // A field that does not parse as an int raises an alert and returns before
                // anything is sent, leaving the dialog open for correction.
                try {
                    min = Integer.parseInt(minField.getText());
                } catch ( NumberFormatException ex ) {
                    cmsPane.alert(TR.get("Unable to parse the minimum value."));
                    return;
                }
                try {
                    max = Integer.parseInt(maxField.getText());
                } catch ( NumberFormatException ex ) {
                    cmsPane.alert(TR.get("Unable to parse the maximum value."));
                    return;
                }
            }

            try {
                // The variable names the override, so its value is the inverse of auto: "false"
                // for automatic and "true" for manual limits.
                if ( auto_feature )
                    cmsPane.sendConfigurationVariable("Photocell Limits Override",auto?"false":"true");
                // The override variable is sent first, then the limits, then a request to read the
                // limits back from the unit.
                cmsPane.setPhotocellLimits(min, max);
                cmsPane.requestPhotocellLimits();
            } catch ( IOException ex ) {
                // A failed send is reported, yet the dialog still closes below, so the user must
                // reopen it to retry.
                cmsPane.alert(TR.get("Unable to set photocell limits: ") + ex);
            }
            
            dialog.dispose();
        }

        // Cancel closes without sending anything; edits are lost because show reloads the fields
        // from the pane.
        if ( source == cancelButton ) {
            dialog.dispose();
        }
    }
}
