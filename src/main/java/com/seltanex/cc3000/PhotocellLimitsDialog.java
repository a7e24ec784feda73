/*
 * Lets the user view and set a unit's photocell brightness limits through a non-modal dialog tied
 * to a CmsUnitManagementPane. When the unit's software is later than a set version, the dialog
 * also offers an Automatic mode, backed by the unit's "Photocell Limits Override" configuration
 * variable. Otherwise the checkbox is disabled and only manual min and max values are offered.
 * show() refreshes the fields from the pane's limits and, when the feature is supported, requests
 * the override variable. OK sends the override flag, then the limits, then requests the limits
 * back.
 */
package com.seltanex.cc3000;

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

public class PhotocellLimitsDialog
	implements ActionListener
{
	private JDialog dialog;
	private CmsUnitManagementPane cmsPane;
	private JTextField minField;
	private JTextField maxField;
	private JButton okButton;
	private JButton cancelButton;
	private JCheckBox automatic;
	/**
	 * True when the unit supports automatic set points. It picks the help text and decides whether
	 * the checkbox or the numeric fields start enabled.
	 */
	private boolean auto_feature;
	private String helpText;
	
	public PhotocellLimitsDialog(JFrame parent, CmsUnitManagementPane cmsPane)
	{
		this.cmsPane = cmsPane;
		auto_feature = cmsPane.softwareVersionLaterThan("2.2.1");
		
		if (auto_feature) {
			helpText = TR.get("WARNING:  Manual selection of photocell set points is not recommended and, if used improperly, may cause extremely dangerous and/or hazardous conditions for motorists.  Manual selection of photocell set points may render sign illegible during periods of high ambient light levels and/or may cause sign panel to temporarily blind motorists during periods of low ambient light levels.  The owner(s) and/or operator(s) of this sign assume all responsibility and liability for any and all accidents, injuries and/or deaths caused by this sign when operated with improperly selected manual photocell set points.  Solar Technology, Inc. assumes no liability whatsoever for any and all accidents, injuries and/or deaths caused by this sign when operated with improperly selected manual photocell set points.  Controller will automatically restore system to automatic photocell set point selection and operation upon a restart.");
		} else {
			helpText = TR.get("The photocell limits govern how bright the sign is in response to ambient light. The typical limits are 1500 - 3750.");
		}

		createGui(parent);
	}


	public void createGui(JFrame parent)
	{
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

		Container row = Box.createHorizontalBox();
		pane.add(row);

		row.add(Box.createHorizontalStrut(16));
		automatic = new JCheckBox(TR.get("Automatic"));
		automatic.setSelected(auto_feature);
		automatic.setEnabled(auto_feature);
		automatic.addActionListener(this);
		row.add(automatic);
		row.add(Box.createHorizontalGlue());

		pane.add(Box.createVerticalStrut(16));
		JPanel panel = new JPanel();
		panel.setLayout(new BoxLayout(panel, BoxLayout.LINE_AXIS));
		pane.add(panel);

		panel.add(Box.createHorizontalStrut(8));

		int min = 1500;
		int max = 3750;
		// A first element of -1 means the pane holds no limits yet, so the defaults 1500 and 3750
		// are shown instead.
		int[] lims = cmsPane.getPhotocellLimits();
		if (lims[0] != -1) {
			min = lims[0];
			max = lims[1];
		}
		panel.add(new JLabel(TR.get("Min:")));
		panel.add(minField = new JTextField(Integer.toString(min)));
		minField.setEnabled(!auto_feature);
		panel.add(Box.createHorizontalStrut(16));
		panel.add(new JLabel(TR.get("Max:")));
		panel.add(maxField = new JTextField(Integer.toString(max)));
		maxField.setEnabled(!auto_feature);

		panel.add(Box.createHorizontalStrut(8));

		pane.add(Box.createVerticalStrut(16));

		panel = new JPanel();
		panel.setLayout(new BoxLayout(panel, BoxLayout.LINE_AXIS));
		pane.add(panel);

		panel.add(Box.createHorizontalGlue());

		JButton button;
		cancelButton = button = new JButton(TR.get("Cancel"));
		panel.add(button);
		button.addActionListener(this);

		panel.add(Box.createHorizontalStrut(10));

		okButton = button = new JButton(TR.get("OK"));
		panel.add(button);
		button.addActionListener(this);
		panel.add(Box.createHorizontalStrut(8));

		dialog.setSize(600, 400);
	}


	public void show()
	{
		// The variable means manual override, so it is the inverse of the checkbox. A reply of
		// "true" unchecks Automatic and enables the fields, and any other reply checks it and
		// disables them.
		AugmentedRunnable<String> callback = new AugmentedRunnable<String>() {
			public void run(String val) {
				if ("true".equals(val)) {
					automatic.setSelected(false);
					minField.setEnabled(true);
					maxField.setEnabled(true);
				} else {
					automatic.setSelected(true);
					minField.setEnabled(false);
					maxField.setEnabled(false);
				}
			}				
		};
		if (auto_feature)
			cmsPane.requestConfigurationVariable("Photocell Limits Override", callback);

		// The limits are re-read on every showing because the dialog object is reused. With no
		// limits available (-1), the fields keep their previous text.
		int[] lims = cmsPane.getPhotocellLimits();
		if (lims[0] != -1) {
			minField.setText(Integer.toString(lims[0]));
			maxField.setText(Integer.toString(lims[1]));
		}
		dialog.setVisible(true);
	}


	public void actionPerformed(ActionEvent ev)
	{
		Object source = ev.getSource();

		if (source == automatic) {
			if (automatic.isSelected()) {
				minField.setEnabled(false);
				maxField.setEnabled(false);
			} else {
				minField.setEnabled(true);
				maxField.setEnabled(true);
			}
			return;
		}

		if (source == okButton) {
			int min, max;
			// Automatic counts only when the unit supports it, so on older units the typed values
			// are always used.
			boolean auto = auto_feature && automatic.isSelected();

			if (auto) {
				// In automatic mode the typed fields are ignored and the default limits are sent.
				min = 1500;
				max = 3750;
			} else {

				try {
					min = Integer.parseInt(minField.getText());
				} catch (NumberFormatException ex) {
					cmsPane.alert(TR.get("Unable to parse the minimum value."));
					// A parse failure shows an alert and returns before anything is sent, which
					// leaves the dialog open for correction.
					return;
				}
				try {
					max = Integer.parseInt(maxField.getText());
				} catch (NumberFormatException ex) {
					cmsPane.alert(TR.get("Unable to parse the maximum value."));
					return;
				}
			}

			try {
				if(auto_feature)
					cmsPane.sendConfigurationVariable("Photocell Limits Override", auto ? "false" : "true");
				cmsPane.setPhotocellLimits(min, max);
				// Requests the limits back from the unit right after setting them.
				cmsPane.requestPhotocellLimits();
			} catch (IOException ex) {
				cmsPane.alert(TR.get("Unable to set photocell limits: ") + ex);
			}
			// The dialog closes even when sending failed; the error is reported only through the
			// alert.
			dialog.dispose();
		}

		if (source == cancelButton) {
			dialog.dispose();
		}
	}
}
