/*
 * Lets the user view and change the sign's photocell lower and upper limits. On controllers newer
 * than a set software version, it can also switch between automatic and manual limits. The
 * constructor checks the version once and keeps the result in auto_feature, which picks the help
 * text and whether the Automatic checkbox is usable. createGui builds a non-modal dialog seeded
 * from the pane's cached limits, and show refreshes those fields, asks the sign for its override
 * setting and opens the dialog. On OK, actionPerformed sends the override flag and limits back
 * through the pane and requests them again.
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

/** This is a dialog for setting the lower and upper limits for the
 * photocell value.  Bringing the dialog up automatically queries the
 * sign for current settings. */
public class PhotocellLimitsDialog implements ActionListener{
    private JDialog dialog;

    private CmsUnitManagementPane cmsPane;   // A reference back to the container.

    private JTextField minField;  // The inputs for min and max.
    private JTextField maxField;

    private JButton okButton, cancelButton;

    private JCheckBox automatic;

    /**
     * True when the controller supports the override setting; fixed at construction and read by
     * createGui, show and actionPerformed.
     */
    private boolean auto_feature;

    private String helpText;

    public PhotocellLimitsDialog(JFrame parent, CmsUnitManagementPane cms) {
	cmsPane = cms;

	// Checked before createGui because the help text and the starting state of the checkbox and
	// fields all depend on it.
	auto_feature = cmsPane.softwareVersionLaterThan("2.2.1");

	if(auto_feature) {
	    helpText = TR.get("WARNING:  Manual selection of photocell set points is not recommended and, if used improperly, may cause extremely dangerous and/or hazardous conditions for motorists.  Manual selection of photocell set points may render sign illegible during periods of high ambient light levels and/or may cause sign panel to temporarily blind motorists during periods of low ambient light levels.  The owner(s) and/or operator(s) of this sign assume all responsibility and liability for any and all accidents, injuries and/or deaths caused by this sign when operated with improperly selected manual photocell set points.  Solar Technology, Inc. assumes no liability whatsoever for any and all accidents, injuries and/or deaths caused by this sign when operated with improperly selected manual photocell set points.  Controller will automatically restore system to automatic photocell set point selection and operation upon a restart.");
	} else {
	    helpText = TR.get("The photocell limits govern how bright the sign is in response to ambient light. The typical limits are 1500 - 3750.");
	}
	createGui(parent);
    }

    public void createGui(JFrame parent) {
	// Non-modal, so show() returns as soon as the dialog is visible and the override reply can
	// update the controls afterwards.
	dialog = new JDialog(parent, TR.get("Set The Photocell Limits on ") + cmsPane.unitName, false);
	Container pane = dialog.getContentPane();

	pane.setLayout(new BoxLayout(pane, BoxLayout.PAGE_AXIS));

	JTextArea desc = new JTextArea(helpText);
	pane.add(desc);
	desc.setEditable(false);
	desc.setLineWrap(true);
	desc.setWrapStyleWord(true);
	desc.setBorder(BorderFactory.createEtchedBorder(EtchedBorder.LOWERED));

	pane.add(Box.createVerticalStrut(16));

	// This is the checkbox for the photocell limits "override" mode on
	// the sign to enable or disable manual photocell limits.
	Container p = Box.createHorizontalBox();
	pane.add(p);
	p.add(Box.createHorizontalStrut(16));
	automatic = new JCheckBox(TR.get("Automatic"));
	// On older controllers the checkbox starts unchecked and disabled, so the min/max fields below
	// stay editable there.
	automatic.setSelected(auto_feature);
	automatic.setEnabled(auto_feature);
	automatic.addActionListener(this);
	p.add(automatic);
	p.add(Box.createHorizontalGlue());

	pane.add(Box.createVerticalStrut(16));

	p = new JPanel();
	p.setLayout(new BoxLayout(p, BoxLayout.LINE_AXIS));
	pane.add(p);

	p.add(Box.createHorizontalStrut(8));

	int min = 1500;
	int max = 3750;
	// A first element of -1 means no limits are cached yet, and the typical 1500-3750 defaults are
	// shown instead.
	int[] lims = cmsPane.getPhotocellLimits();
	if(lims[0] != -1) {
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
	p.setLayout(new BoxLayout(p, BoxLayout.LINE_AXIS));
	pane.add(p);

	p.add(Box.createHorizontalGlue());

	JButton button = cancelButton = new JButton(TR.get("Cancel"));
	p.add(button);
	button.addActionListener(this);

	p.add(Box.createHorizontalStrut(10));

	button = okButton = new JButton(TR.get("OK"));
	p.add(button);
	button.addActionListener(this);

	p.add(Box.createHorizontalStrut(8));

	dialog.setSize(600,400);
    }
    
    public void show() {
	AugmentedRunnable<String> r = new AugmentedRunnable<String>() {
		public void run(String val) {
		    // The sign's override flag is the inverse of the checkbox: "true" means manual limits,
		    // so the fields are enabled; any other reply, including null, is treated as automatic.
		    if("true".equals(val)) {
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
	// Only newer controllers are asked, since older ones have no override variable; their checkbox
	// keeps its construction state.
	if(auto_feature) {
	    cmsPane.requestConfigurationVariable("Photocell Limits Override", r);
	}

	// Re-read on every show so a reopened dialog reflects limits received since it was built; with
	// -1 the fields keep their current text.
	int lims[] = cmsPane.getPhotocellLimits();
	if(lims[0] != -1) {
	    minField.setText(Integer.toString(lims[0]));
	    maxField.setText(Integer.toString(lims[1]));
	}
	dialog.setVisible(true);
    }

    public void actionPerformed(ActionEvent ev) {
	Object source = ev.getSource();
	
	// Toggling the checkbox only enables or disables the fields locally; nothing is sent until OK.
	if(source == automatic) {
	    if(automatic.isSelected()) {
		minField.setEnabled(false);
		maxField.setEnabled(false);
	    }
	    else {
		minField.setEnabled(true);
		maxField.setEnabled(true);
	    }
	    return;
	}
	if(source == okButton) {
	    int min, max;

	    // auto_feature is part of the test so older controllers always use the typed values,
	    // whatever the checkbox state.
	    boolean auto = auto_feature && automatic.isSelected();
	    
	    if(auto) {
		// Defaults for automatic photocell limit mode.
		min = 1500;
		max = 3750;
	    }
	    else {
		// A parse failure shows an alert and returns without closing, so the user can correct the
		// value; for example "15OO" stops here.
		try {
		    min = Integer.parseInt(minField.getText());
		}
		catch (NumberFormatException ex) {
		    cmsPane.alert(TR.get("Unable to parse the minimum value."));
		    return;
		}
		try {
		    max = Integer.parseInt(maxField.getText());
		}
		catch (NumberFormatException ex) {
		    cmsPane.alert(TR.get("Unable to parse the maximum value."));
		    return;
		}
	    }

	    try {
		if(auto_feature) {
		    // Sent before the limits; "false" selects automatic and "true" manual, mirroring how
		    // show() reads the reply.
		    cmsPane.sendConfigurationVariable("Photocell Limits Override",
						      auto ? "false" : "true");
		}

		cmsPane.setPhotocellLimits(min, max);
		// Asks the sign for its limits again so the pane's cached values follow what was just set.
		cmsPane.requestPhotocellLimits();
	    } catch(IOException ex) {
		cmsPane.alert(TR.get("Unable to set photocell limits: ") + ex);
	    }

	    // Reached even after an IOException, so a failed send still closes the dialog once the
	    // alert is shown.
	    dialog.dispose();
	}
	// Cancel only closes; none of the edits are sent.
	if(source == cancelButton)
	    dialog.dispose();
    }
}
