/*
 * Lets the user fix the sign panel brightness at a set percentage through a modal dialog, or
 * return it to automatic control. show(cms) stores the pane, sets the checkbox and spinner from
 * the pane's stored "Display Intensity Override" variable, and blocks. On OK, actionPerformed
 * converts the percentage to a 0 to 255 scale and sends it, or sends an empty value to clear the
 * override. Cancel and the close box dispose the dialog without sending anything.
 */
package com.seltanex.cc3000;

import com.seltanex.gui.TR;
import com.seltanex.info.Log;

import java.awt.Color;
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
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTextArea;
import javax.swing.SpinnerNumberModel;

public class PhotocellOverrideDialog
	implements ActionListener, WindowListener
{
	JDialog dialog;
	JButton okButton;
	JButton cancelButton;
	boolean canceled;
	JCheckBox override;
	JSpinner overrideSpinner;
	SpinnerNumberModel overrideModel;
	/**
	 * Assigned in show(cms). The OK handler uses it, so the dialog must be opened through that
	 * method.
	 */
	CmsUnitManagementPane cmsPane;
	String helpText = TR.get("WARNING:  Manual selection of sign panel intensity (brightness level) is not recommended and, if used improperly, may cause extremely dangerous and/or hazardous conditions for motorists.  Manual selection of sign panel intensity (brightness level) may render sign illegible during periods of high ambient light levels and/or may cause sign panel to temporarily blind motorists during periods of low ambient light levels.  The owner(s) and/or operator(s) of this sign assume all responsibility and liability for any and all accidents, injuries and/or deaths caused by this sign when operated in other than automatic sign panel intensity (brightness level).  Solar Technology, Inc. assumes no liability whatsoever for any and all accidents, injuries and/or deaths caused by this sign when operated in other than automatic sign panel intensity (brightness level).  Controller will automatically restore system to automatic sign panel intensity (brightness level) control upon a restart.");

	public PhotocellOverrideDialog(JFrame parent)
	{
		createGui(parent);
	}


	private void createGui(JFrame parent)
	{
		dialog = new JDialog(parent, TR.get("Window Title"), true);
		dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		dialog.addWindowListener(this);

		Container pane = dialog.getContentPane();
		pane.setLayout(new BoxLayout(pane, BoxLayout.PAGE_AXIS));

		// Show the explanatory text.
		JTextArea info = new JTextArea(helpText);
		info.setEditable(false);
		info.setLineWrap(true);
		info.setWrapStyleWord(true);
		info.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(Color.BLACK),
														  BorderFactory.createEmptyBorder(4, 8, 4, 8)));
		info.setMargin(new Insets(4, 8, 4, 8));
		pane.add(info);

		Container row;

		// The Checkbox and Spinner.
		row = Box.createHorizontalBox();
		pane.add(row);
		override = new JCheckBox(TR.get("Manual Sign Panel Intensity (Brightness) Level:"));
		override.setSelected(false);
		override.addActionListener(this);
		row.add(override);

		row = Box.createHorizontalBox();
		pane.add(row);
		row.add(Box.createHorizontalGlue());
		// Starts at 50 percent, ranges from 1 to 100 in steps of 1, and stays disabled until the
		// checkbox is ticked.
		overrideModel = new SpinnerNumberModel(50, 1, 100, 1);
		overrideSpinner = new JSpinner(overrideModel);
		overrideSpinner.setEnabled(false);
		row.add(overrideSpinner);
		row.add(new JLabel("%"));
		row.add(Box.createHorizontalGlue());

		// And the OK and Cancel buttons.
		row = new JPanel();
		row.setLayout(new BoxLayout(row, BoxLayout.LINE_AXIS));
		pane.add(row);
		row.add(Box.createHorizontalGlue());

		JButton button;
		cancelButton = button = new JButton(TR.get("Cancel"));
		button.addActionListener(this);
		row.add(button);

		row.add(Box.createHorizontalStrut(10));

		okButton = button = new JButton(TR.get("Ok"));
		button.addActionListener(this);
		row.add(button);

		dialog.setSize(600, 300);
	}


	public void actionPerformed(ActionEvent ev)
	{
		Object source = ev.getSource();
		if (source == override) {
			// Keeps the spinner usable only while manual intensity is selected.
			overrideSpinner.setEnabled(override.isSelected());
		}

		if (source == okButton) {
			try {
				if (override.isSelected()) {
					int val = overrideModel.getNumber().intValue();
					// Integer math scales the percentage to 0 to 255: 50 sends 255*50/100 = 127,
					// and 1 sends 2.
					cmsPane.sendConfigurationVariable("Display Intensity Override",
																 Integer.toString(255 * val / 100));
				}
				else {
					cmsPane.sendConfigurationVariable("Display Intensity Override", "");
				}
			}
			catch (Exception ex) {
				Log.warn("UI", ex);
				cmsPane.showText(TR.get("Unable to set override:") + " " + ex);
			}

			// Cleared even when the send above failed, because the dialog was closed through OK.
			canceled = false;
			dialog.dispose();
			return;
		}

		if (source == cancelButton) {
			canceled = true;
			dialog.dispose();
			return;
		}
	}


	/**
	 * Reads the cached override value from the pane before showing the window. An empty string,
	 * "-1" or a missing (null) value means no override is active.
	 */
	public void show(CmsUnitManagementPane cms)
	{
		cmsPane = cms;

		Object ignored = null;

		String val = cmsPane.configurationVariables.get("Display Intensity Override");
		if (val == null || "".equals(val) || "-1".equals(val)) {
			// Inactive.
			override.setSelected(false);
			overrideSpinner.setEnabled(false);
		}
		else {
			// Active.
			override.setSelected(true);
			overrideSpinner.setEnabled(true);
			try {
				// This is the inverse of the OK conversion, with truncation. A stored 127 reads
				// back as 12700/255 = 49, and 2 gives 0, which Math.max raises to the spinner
				// minimum of 1. A value that cannot be parsed is logged and leaves the spinner at
				// its previous value.
				overrideModel.setValue(new Integer(Math.max(1, (100 * Integer.parseInt(val)) / 255)));
			}
			catch (Exception ex) {
				Log.warn("PHOTO_OVERRIDE", ex);
				ex.printStackTrace();
			}
		}

		// Blocks until OK or Cancel. The same components are reused between showings, so the
		// checkbox and spinner state is set above on every showing.
		dialog.show();
	}



	/**
	 * All WindowListener callbacks are empty; closing relies on DISPOSE_ON_CLOSE.
	 */
	public void windowActivated(WindowEvent ev)
	{}

	public void windowClosed(WindowEvent ev)
	{}

	public void windowClosing(WindowEvent ev)
	{}

	public void windowDeactivated(WindowEvent ev)
	{}

	public void windowDeiconified(WindowEvent ev)
	{}

	public void windowIconified(WindowEvent ev)
	{}

	public void windowOpened(WindowEvent ev)
	{}
}
