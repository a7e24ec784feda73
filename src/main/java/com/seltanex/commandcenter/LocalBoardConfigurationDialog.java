/*
 * A modal dialog that asks for a module type and a size written as "rows x columns" for the
 * simulated sign panel. The constructor builds the preset size list and then the widgets. `show()`
 * blocks until the OK or Cancel handler disposes the dialog, and then returns whether OK parsed a
 * size. After that, the getters return the chosen type, the raw size text and the parsed row and
 * column counts.
 */
package com.seltanex.commandcenter;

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
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

/**
 * Dialog for configuring the module type and size of the simulated (local) sign panel.
 */
public class LocalBoardConfigurationDialog implements ActionListener {
	private JDialog dialog;
	
	private CmsUnitManagementPane cmsPane;
	
	private JComboBox typeDropdown;
	private JComboBox sizeDropdown;
	
	private JButton okButton;
	private JButton cancelButton;
	
	private String[] sizes;
	
	private int rows;
	private int modulesPerRow;
	
	private String moduleType;
	private String sizeString;
	
	private boolean success = false;
			
	public LocalBoardConfigurationDialog(JFrame parent, 
			String type, String defaultSize) {		
		moduleType = type;
		sizeString = defaultSize;
		
		// The presets run over rows 1..4 and columns 1..10, giving 4*10 = 40 entries in row-major
		// order. For example, index 0 is "1x1", index 10 is "2x1" and index 39 is "4x10".
		sizes = new String[40];
		int k = 0;
		for (int i = 1; i <= 4; i++) {
			for (int j = 1; j <= 10; j++) {
				sizes[k++] = Integer.toString(i) + "x" +  Integer.toString(j);
			}
		}
		
		createGui(parent, defaultSize);
	}
	
	public void createGui(JFrame parent, String defaultSize) {
		dialog = new JDialog(parent, TR.get("Configure the Simulated (Local) Sign Panel"), true);
		
		Container pane = dialog.getContentPane();
		pane.setLayout(new BoxLayout(pane, BoxLayout.PAGE_AXIS));
		pane.add(Box.createVerticalStrut(16));
		
		JPanel p = new JPanel();
		p.setLayout(new BoxLayout(p, BoxLayout.LINE_AXIS));
		pane.add(p);
		p.add(new JLabel(TR.get("Module Type: ")));
		p.add(Box.createHorizontalStrut(8));
		typeDropdown = new JComboBox(new String[] { 
			TR.get("V3/V4/V5"),
			TR.get("V3HD/V4HD"),
			TR.get("V6 38mm (portrait)"),
			TR.get("V6 38mm (landscape)"),
			TR.get("V6 19mm (portrait)"),
			TR.get("V6 19mm (landscape)"),
		});
		p.add(typeDropdown);
		typeDropdown.setEditable(false);
		// The box is not editable, so Swing leaves the first entry selected if `moduleType` does
		// not equal one of the translated labels above exactly.
		typeDropdown.setSelectedItem(moduleType);
		
		pane.add(Box.createVerticalStrut(8));
		
		p = new JPanel();
		p.setLayout(new BoxLayout(p, BoxLayout.LINE_AXIS));
		pane.add(p);
		p.add(new JLabel(TR.get("Module Count (Rows X Columns): ")));
		p.add(Box.createHorizontalStrut(8));
		sizeDropdown = new JComboBox(sizes);
		p.add(sizeDropdown);
		// Editable, so sizes beyond the presets, such as "6x12", can be typed in. A `defaultSize`
		// that is not in the list still appears as the current text.
		sizeDropdown.setEditable(true);
		sizeDropdown.setSelectedItem(defaultSize);
		
		p = new JPanel();
		p.setLayout(new BoxLayout(p, BoxLayout.LINE_AXIS));
		pane.add(p);
		
		p.add(Box.createHorizontalGlue());
		cancelButton = new JButton(TR.get("Cancel"));
		p.add(cancelButton);
		cancelButton.addActionListener(this);
		p.add(Box.createHorizontalStrut(10));
		okButton = new JButton(TR.get("OK"));
		p.add(okButton);
		okButton.addActionListener(this);
		p.add(Box.createHorizontalStrut(8));
		
		dialog.pack();
	}
	
	/**
	 * The dialog is modal, so this call returns only after `actionPerformed` disposes it.
	 * `success` then reflects the last OK or Cancel.
	 */
	public boolean show() {
		dialog.show();
		return success;
	}
	
	public int getRows() {
		return rows;
	}
	
	public int getModulesPerRow() {
		return modulesPerRow;
	}
	
	public String getModuleType() {
		return moduleType;
	}
	
	public String getSizeString() {
		return sizeString;
	}
	
	/**
	 * OK keeps the dialog open on a parse failure and closes it on success. Cancel always closes
	 * it and clears `success`.
	 */
	public void actionPerformed(ActionEvent ev) {
		Object source = ev.getSource();
		if (source == okButton) {
			// Both fields are overwritten before parsing, so after a rejected entry the getters
			// return the rejected text even though `rows` and `modulesPerRow` keep their earlier
			// values.
			moduleType = typeDropdown.getSelectedItem().toString();
			sizeString = sizeDropdown.getSelectedItem().toString();
			try {
				// The split is at the last lowercase "x". For example, "2x5" gives x = 1, rows = 2
				// and modulesPerRow = 5. "2X5", or text with spaces such as "2 x 5", makes
				// `parseInt` or this check throw.
				int x = sizeString.lastIndexOf("x");
				if (x == -1) {
					throw new NumberFormatException(TR.get("No x used to separte the rows and columns."));
				}
				rows = Integer.parseInt(sizeString.substring(0, x));
				modulesPerRow = Integer.parseInt(sizeString.substring(x + 1, sizeString.length()));
				success = true;
			}
			catch (NumberFormatException ex) {
				JOptionPane.showMessageDialog(null, TR.get("Unable to understand the number of modules: ") + ex,
						TR.get("Error"),
						JOptionPane.ERROR_MESSAGE);
				// Returning here skips `dispose`, so the user can correct the size while the
				// dialog stays open.
				return;
			}
			dialog.dispose();
		}
		if (source == cancelButton) {
			success = false;
			dialog.dispose();
		}
	}
}
