/*
 * Shows a modal dialog for setting a sign panel's brightness by hand as a percentage from 1 to
 * 100, or for clearing that setting. The value is kept in the configuration variable "Display
 * Intensity Override" on a 0 to 255 scale, and an empty value means no override. The constructor
 * builds the widgets. show(pane) must come before any button press because it sets cmsPane; it
 * then loads the current value and blocks until the dialog closes, while actionPerformed sends the
 * result.
 */
package com.seltanex.commandcenter;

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

public class PhotocellOverrideDialog implements ActionListener, WindowListener
{
	
	/**
	 * True after Cancel and false after OK; closing with the window's close button leaves the
	 * previous value, which is false for a new dialog.
	 */
	boolean canceled;
	JDialog dialog;
	JButton okButton, cancelButton;
	JCheckBox override;
	JSpinner overrideSpinner;
	SpinnerNumberModel overrideModel;
	CmsUnitManagementPane cmsPane;
	
	String helpText = TR.get("WARNING:  Manual selection of sign panel intensity (brightness level) is not "+
	"recommended and, if used improperly, may cause extremely dangerous and/or "+
	"hazardous conditions for motorists.  "+
	"Manual selection of sign panel intensity (brightness level) "+
	"may render sign illegible during periods of high ambient light levels "+
	"and/or may cause sign panel to temporarily blind motorists during periods "+
	"of low ambient light levels.  "+
	"The owner(s) and/or operator(s) of this sign assume all responsibility "+
	"and liability for any and all accidents, injuries and/or deaths caused "+
	"by this sign when operated in other than automatic sign panel intensity "+
	"(brightness level).  Solar Technology, Inc. assumes no liability whatsoever "+
	"for any and all accidents, injuries and/or deaths caused by this sign "+
	"when operated in other than automatic sign panel intensity (brightness "+
	"level).  Controller will automatically restore system to automatic sign "+
	"panel intensity (brightness level) control upon a restart."
                                            );
	
	
	public PhotocellOverrideDialog(JFrame parent)
	{
		createGui(parent);
	}
	
	private void createGui(JFrame parent)
	{
		dialog = new JDialog(parent,
		TR.get("Window Title"), true);
		dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		dialog.addWindowListener(this);
		
		Container contentPane = dialog.getContentPane();
		contentPane.setLayout(new BoxLayout(contentPane,BoxLayout.PAGE_AXIS));
		JTextArea info;
		
		info = new JTextArea(helpText);
		info.setEditable(false);
		info.setLineWrap(true);
		info.setWrapStyleWord(true);
		info.setBorder(BorderFactory.createCompoundBorder(
		BorderFactory.createLineBorder(Color.BLACK),
		BorderFactory.createEmptyBorder(4,8,4,8)));
		info.setMargin(new Insets(4,8,4,8));
		contentPane.add(info);
		
		Container p = Box.createHorizontalBox();
		contentPane.add(p);
		override = new JCheckBox(TR.get("Manual Sign Panel Intensity (Brightness) Level:"));
		override.setSelected(false);
		override.addActionListener(this);
		p.add(override);
		
		p = Box.createHorizontalBox();
		contentPane.add(p);
		p.add(Box.createHorizontalGlue());
		// Starts at 50 percent and is limited to 1 through 100 in steps of 1.
		overrideModel = new SpinnerNumberModel(50,1,100,1);
		overrideSpinner = new JSpinner(overrideModel);
		// Stays disabled until the checkbox is ticked, matching the no-override state the dialog
		// starts in.
		overrideSpinner.setEnabled(false);
		p.add(overrideSpinner);
		p.add(new JLabel("%"));
		p.add(Box.createHorizontalGlue());
		
		p = new JPanel();
		p.setLayout(new BoxLayout(p,BoxLayout.LINE_AXIS));
		contentPane.add(p);
		p.add(Box.createHorizontalGlue());

		AbstractButton button;
		button = cancelButton = new JButton(TR.get("Cancel"));
		button.addActionListener(this);
		p.add(button);
		p.add(Box.createHorizontalStrut(10));
		button = okButton = new JButton(TR.get("Ok"));
		button.addActionListener(this);
		p.add(button);
		
		dialog.setSize(600,300);
	}
	
	public void actionPerformed(ActionEvent ev)
	{
		Object source = ev.getSource();
		
		if ( source == override ) {
			overrideSpinner.setEnabled(override.isSelected());
		}
		
		if ( source == okButton ) {
            try {
                if ( override.isSelected() ) {
                    int val = overrideModel.getNumber().intValue();
                    // Converts the percentage to the 0 to 255 scale with integer division: 50
                    // gives 12750 / 100 = 127, 100 gives 255 and 1 gives 2.
                    cmsPane.sendConfigurationVariable("Display Intensity Override", Integer.toString(255*val/100));
                } else {
                    // An empty value clears the override, and show reads it back as no override.
                    cmsPane.sendConfigurationVariable("Display Intensity Override", "");
                }
            }
            catch (Exception ex) {
				// Any failure is logged and shown, but the dialog still closes as though OK
				// succeeded, with canceled false.
				Log.warn("UI", ex);
                cmsPane.showText(TR.get("Unable to set override:") + " " + ex);
            }

			canceled = false;
			dialog.dispose();
			return;
		}
		
		if ( source == cancelButton ) {
			canceled = true;
			dialog.dispose();
			return;
		}
	}
	
	public void show(CmsUnitManagementPane pane)
	{
		cmsPane = pane;
		Object object = null;
        // Reads the value already held in the pane's configurationVariables map, without asking
        // the unit.
        String val = cmsPane.configurationVariables.get("Display Intensity Override");
        // An empty string, "-1", or a null value when the variable is absent means no override.
        if ( val == null || "".equals(val) || "-1".equals(val) ) {
            override.setSelected(false);
            overrideSpinner.setEnabled(false);
        }
        else {
            override.setSelected(true);
            overrideSpinner.setEnabled(true);
            try {
                // Converts back to a percentage with integer division: 127 gives 12700 / 255 = 49.
                // Raw values 0 to 2 give 0, which Math.max raises to the spinner minimum of 1.
                overrideModel.setValue(new Integer(Math.max(1, 100*Integer.parseInt(val)/255)));
            }
            catch ( Exception ex ) {
				// A value that is not an integer leaves the checkbox ticked and the spinner on its
				// previous number.
				Log.warn("PHOTO_OVERRIDE", ex);
                ex.printStackTrace();
            }
        }
		// The dialog is modal, so this call blocks until OK, Cancel or the close button disposes
		// it.
		dialog.show();
	}
	
	/**
	 * These window callbacks do nothing; every state change comes from the buttons and the
	 * checkbox.
	 */
	public void windowClosed(WindowEvent ev)
	{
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
