/*
 * Lets the operator pick the LED module type and, optionally, the sign geometry, then writes the
 * choices as configuration keys through InformationDaemon. showPane loads the controls from
 * current state. The module type comes from the stored configuration. The IIB flag, orientation,
 * rows and columns come from the first driver of the first display driver in DisplayController.dc.
 * actionPerformed handles OK, Cancel and the two geometry checkboxes; OK writes the module type,
 * then the geometry keys, then sends a geometry command. moduleWidth and moduleHeight turn the
 * selected type and orientation into per-module sizes, and setEnableds ties the geometry controls
 * to the two geometry checkboxes.
 */
package com.seltanex.controlconsole;

import com.seltanex.display.DisplayController;
import com.seltanex.gui.InlineSpinnerUI;
import com.seltanex.gui.TR;
import com.seltanex.info.InformationDaemon;
import com.seltanex.util.ControlPane;
import com.seltanex.util.MediaFetcher;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;

import javax.swing.AbstractButton;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

public class PhysicalParametersPane extends JPanel implements ControlPane, ActionListener {
	private static final long serialVersionUID = 1L;

	private final MediaFetcher mediaFetcher;

	JButton okButton;
	JButton cancelButton;

	/**
	 * v3, v4 and v5 are the types that combine with the gen2 checkbox. Together with v3cc, v4cc,
	 * v3hd, v4hd, v6_19 and v6_38 they share one ButtonGroup, so at most one type is selected;
	 * none is selected until showPane matches a stored type.
	 */
	JRadioButton v3, v4, v5;
	JRadioButton v3g2, v4g2, v5g2;
	JRadioButton v3hd, v4hd;
	JRadioButton v6_19, v6_38;
	JRadioButton v3cc, v4cc;
	JRadioButton vertical, horizontal;
	/**
	 * setGeometry and forceGeometry gate the geometry controls through setEnableds; gen2 changes
	 * the saved type only for V3, V4 and V5, and changes moduleWidth only for V5.
	 */
	JCheckBox setGeometry, forceGeometry, secondSign, iib, gen2;
	JSpinner rows, columns;
	
	public PhysicalParametersPane(MediaFetcher mediaFetcher) {
		this.mediaFetcher = mediaFetcher;
		setOpaque(true);
		setLayout(new BoxLayout(this,BoxLayout.PAGE_AXIS));
	
		// This group holds every module-type radio button; a fresh group is created later for the
		// orientation pair so the two choices stay independent.
		ButtonGroup bg = new ButtonGroup();
		AbstractButton ab;
		JPanel p;
		
		// Line mode
		p = new JPanel();
		p.setLayout(new BoxLayout(p, BoxLayout.LINE_AXIS));
		add(p);
		
		p.add(Box.createHorizontalGlue());
			
		// V3
		ab = v3 = new JRadioButton("V3 (MB)");
		ab.setMargin(ControlConsole.buttonMargins);
		bg.add(ab);
		p.add(ab);
	
		p.add(Box.createHorizontalGlue());
	
		// V4
		ab = v4 = new JRadioButton("V4 (MB2)");
		ab.setMargin(ControlConsole.buttonMargins);
		bg.add(ab);
		p.add(ab);
	
		p.add(Box.createHorizontalGlue());
		
		// V5
		ab = v5 = new JRadioButton("V5 (MB3)");
		ab.setMargin(ControlConsole.buttonMargins);
		bg.add(ab);
		p.add(ab);
	
		p.add(Box.createHorizontalGlue());
	
		// Gen2.
		ab = gen2 = new JCheckBox("Gen2");
		ab.setMargin(ControlConsole.buttonMargins);
		ab.addActionListener(this);
		p.add(ab);
		
		add(Box.createHorizontalGlue());
		
		add(Box.createVerticalStrut(8));
		
		// CC lines
		p = new JPanel();
		p.setLayout(new BoxLayout(p, BoxLayout.LINE_AXIS));
		add(p);

		p.add(Box.createHorizontalGlue());

		// V3 CC
		ab = v3cc = new JRadioButton("V3 Character Cell");
		ab.setMargin(ControlConsole.buttonMargins);
		bg.add(ab);
		p.add(ab);

		p.add(Box.createHorizontalGlue());

		// V4 CC
		ab = v4cc = new JRadioButton("V4 Character Cell");
		ab.setMargin(ControlConsole.buttonMargins);
		bg.add(ab);
		p.add(ab);

		p.add(Box.createHorizontalGlue());

		add(Box.createVerticalStrut(8));

		// HD lines
		p = new JPanel();
		p.setLayout(new BoxLayout(p, BoxLayout.LINE_AXIS));
		add(p);

		p.add(Box.createHorizontalGlue());

		// V3 HD
		ab = v3hd = new JRadioButton("V3 HD (MB HD)");
		ab.setMargin(ControlConsole.buttonMargins);
		bg.add(ab);
		p.add(ab);

		p.add(Box.createHorizontalGlue());

		// V4 HD
		ab = v4hd = new JRadioButton("V4 HD (MB2 HD)");
		ab.setMargin(ControlConsole.buttonMargins);
		bg.add(ab);
		p.add(ab);

		p.add(Box.createHorizontalGlue());

		add(Box.createVerticalStrut(8));

		// V6 lines
		p = new JPanel();
		p.setLayout(new BoxLayout(p, BoxLayout.LINE_AXIS));
		add(p);

		p.add(Box.createHorizontalGlue());

		// V6 19mm
		ab = v6_19 = new JRadioButton("V6 19mm");
		ab.setMargin(ControlConsole.buttonMargins);
		bg.add(ab);
		p.add(ab);

		p.add(Box.createHorizontalGlue());

		// V6 38mm
		ab = v6_38 = new JRadioButton("V6 38mm");
		ab.setMargin(ControlConsole.buttonMargins);
		bg.add(ab);
		p.add(ab);

		p.add(Box.createHorizontalGlue());

		p = new JPanel();
		p.setLayout(new BoxLayout(p, BoxLayout.LINE_AXIS));
		add(p);
	
		// Set sign geometry.
		ab = setGeometry = new JCheckBox(TR.get("Set Sign Paramters"));
		ab.setMargin(ControlConsole.buttonMargins);
		ab.addActionListener(this);
		p.add(ab);
	
		p.add(Box.createHorizontalStrut(32));
	
		// Force the settings.
		ab = forceGeometry = new JCheckBox(TR.get("Override Detected Sign Configuration"));
		ab.setMargin(ControlConsole.buttonMargins);
		ab.addActionListener(this);
		p.add(ab);
	
		p.add(Box.createHorizontalGlue());
	
		p = new JPanel();
		p.setLayout(new BoxLayout(p, BoxLayout.LINE_AXIS));
		add(p);
	
		// IIB.
		ab = iib = new JCheckBox(TR.get("Intelligent Interconnect Board"));
		ab.setMargin(ControlConsole.buttonMargins);
		ab.addActionListener(this);
		p.add(ab);
	
		p.add(Box.createHorizontalGlue());
	
		bg = new ButtonGroup();
	
		p = new JPanel();
		p.setLayout(new BoxLayout(p, BoxLayout.LINE_AXIS));
		add(p);
	
		p.add(Box.createHorizontalStrut(8));
	
		p.add(new JLabel(TR.get("Module orientation:") + " "));
	
		p.add(Box.createHorizontalStrut(4));
	
		// Horizontal
		ab = horizontal = new JRadioButton(TR.get("Horizontal"));
		ab.setMargin(ControlConsole.buttonMargins);
		bg.add(ab);
		p.add(ab);
	
		p.add(Box.createHorizontalGlue());
	
		// Vertical
		ab = vertical = new JRadioButton(TR.get("Vertical"));
		ab.setMargin(ControlConsole.buttonMargins);
		bg.add(ab);
		p.add(ab);
	
		// Vertical is the default until showPane reads the driver's string type.
		vertical.setSelected(true);
	
		p.add(Box.createHorizontalGlue());
	
		p = new JPanel();
		p.setLayout(new BoxLayout(p, BoxLayout.LINE_AXIS));
		add(p);
	
		p.add(Box.createHorizontalStrut(8));
	
		p.add(new JLabel(" " + TR.get("Rows:") + " "));
	
		// Rows range 1 to 4 and columns 1 to 32, which bounds the computed sign size; e.g. 4 rows
		// of vertical V6 19mm modules give a height of 4 * 32 = 128.
		rows = new JSpinner(new SpinnerNumberModel(1,1,4,1));
		rows.setUI(new InlineSpinnerUI(rows));
		p.add(rows);
	
		p.add(Box.createHorizontalStrut(32));
	
		p.add(new JLabel(" " + TR.get("Columns:") + " "));
	
		columns = new JSpinner(new SpinnerNumberModel(4,1,32,1));
		columns.setUI(new InlineSpinnerUI(columns));
		p.add(columns);
	
		p = new JPanel();
		p.setLayout(new BoxLayout(p, BoxLayout.LINE_AXIS));
		add(p);
	
		p.add(Box.createHorizontalStrut(8));
	
		ab = secondSign = new JCheckBox(TR.get("Slave sign panel"));
		ab.setMargin(ControlConsole.buttonMargins);
		p.add(ab);
	
		p.add(Box.createHorizontalGlue());
	
		JPanel bp = new JPanel();
		bp.setLayout(new BoxLayout(bp, BoxLayout.LINE_AXIS));
	
		add(Box.createVerticalGlue());
	
		add(bp);
		bp.add(Box.createHorizontalGlue());
		ab = cancelButton = new JButton(TR.get("Cancel"));
		ab.setBackground(ControlConsole.CANCEL_COLOR);
		ab.setMargin(ControlConsole.buttonMargins);
		bp.add(ab);
		ab.addActionListener(this);
		bp.add(Box.createHorizontalStrut(20));
		ab =  okButton = new JButton(TR.get("OK"));
		ab.setBackground(ControlConsole.OK_COLOR);
		ab.setMargin(ControlConsole.buttonMargins);
		bp.add(ab);
		ab.addActionListener(this);
		bp.add(Box.createHorizontalStrut(8));
	}

	@Override
	public void actionPerformed(ActionEvent ev) {
		
		Object source = ev.getSource();

		// The branches are separate ifs rather than else-if, but a source matches only one of
		// them.
		if(source == cancelButton) {
			ControlConsole.goBack();
		}

		if(source == okButton) {
			try {
				// Because the type buttons share a group, at most one of these branches writes
				// Module Type; with none selected the key is left unchanged.
				if(v3.isSelected()) {
					if(gen2.isSelected())
						InformationDaemon.setConfiguration("Module Type", "V3 Gen2");
					else
						InformationDaemon.setConfiguration("Module Type", "V3");
				}
	
				if(v4.isSelected()) {
					if(gen2.isSelected())
						InformationDaemon.setConfiguration("Module Type", "V4 Gen2");
					else
						InformationDaemon.setConfiguration("Module Type", "V4");
				}
	
				if(v5.isSelected()) {
					if(gen2.isSelected())
						InformationDaemon.setConfiguration("Module Type", "V5 Gen2");
					else
						InformationDaemon.setConfiguration("Module Type", "V5");
				}

				if(v3cc.isSelected()) {
					InformationDaemon.setConfiguration("Module Type", "V3 CC");
				}

				if(v4cc.isSelected()) {
					InformationDaemon.setConfiguration("Module Type", "V4 CC");
				}

				if(v3hd.isSelected()) {
					InformationDaemon.setConfiguration("Module Type", "V3 HD");
				}

				if(v4hd.isSelected()) {
					InformationDaemon.setConfiguration("Module Type", "V4 HD");
				}

				if(v6_19.isSelected()) {
					InformationDaemon.setConfiguration("Module Type", "V6 19mm");
				}

				if(v6_38.isSelected()) {
					InformationDaemon.setConfiguration("Module Type", "V6 38mm");
				}
	
				// Either checkbox turns on geometry writing; forceGeometry also decides the
				// argument to the Set Sign Geometry command below.
				if(setGeometry.isSelected() || forceGeometry.isSelected()) {
					int r = ((Number)rows.getValue()).intValue();
					int c = ((Number)columns.getValue()).intValue();
					
					// Sign size is module count times module size; e.g. 4 columns and 1 row of
					// horizontal V6 19mm give width 4 * 32 = 128 and height 1 * 24 = 24.
					InformationDaemon.setConfiguration("Sign 0 Width", Integer.toString(c * moduleWidth()));
					InformationDaemon.setConfiguration("Sign 0 Height", Integer.toString(r * moduleHeight()));

					// String 0 is placed on sign 0 at the origin.
					InformationDaemon.setConfiguration("String 0 Sign", "0");
					InformationDaemon.setConfiguration("String 0 X", "0");
					InformationDaemon.setConfiguration("String 0 Y", "0");

					InformationDaemon.setConfiguration("String 0 Rows", rows.getValue().toString());
					InformationDaemon.setConfiguration("String 0 Columns", columns.getValue().toString());

					if(horizontal.isSelected()) {
						InformationDaemon.setConfiguration("String 0 Module Orientation", "horizontal");
					} else {
						InformationDaemon.setConfiguration("String 0 Module Orientation", "vertical");
					}

					InformationDaemon.setConfiguration("String 0 IIB", iib.isSelected() ? "true" : "false");

					// A slave panel gets String 1 with the same rows, columns, orientation and IIB
					// as String 0, also assigned to sign 0 at the origin.
					if(secondSign.isSelected()) {
						InformationDaemon.setConfiguration("Sign 1 Active", "true");

						InformationDaemon.setConfiguration("String 1 Sign", "0");
						InformationDaemon.setConfiguration("String 1 X", "0");
						InformationDaemon.setConfiguration("String 1 Y", "0");

						InformationDaemon.setConfiguration("String 1 Rows", rows.getValue().toString());
						InformationDaemon.setConfiguration("String 1 Columns", columns.getValue().toString());

						if(horizontal.isSelected()) {
							InformationDaemon.setConfiguration("String 1 Module Orientation", "horizontal");
						} else {
							InformationDaemon.setConfiguration("String 1 Module Orientation", "vertical");
						}

						InformationDaemon.setConfiguration("String 1 IIB", iib.isSelected() ? "true" : "false");
					} else {
						InformationDaemon.setConfiguration("Sign 1 Active", "false");
					}
					// Sent after every geometry key above has been written; the argument is
					// "force" only when the override box is ticked, otherwise empty.
					InformationDaemon.command("Set Sign Geometry", forceGeometry.isSelected() ? "force" : "");	
				} else {
					// With neither box ticked no geometry keys are written and Forget Sign
					// Geometry is sent instead.
					InformationDaemon.command("Forget Sign Geometry", "");
				}

				// Reached only when every write succeeded; an IOException keeps this pane open
				// with an error message, and keys already written before the failure stay written.
				ControlConsole.go(52);

			} catch (IOException ex) {
				mediaFetcher.showText(TR.get("Unable to set LED display module type: " + ex));
			}
		}

		// Toggling either geometry checkbox re-evaluates which geometry controls are enabled.
		if(source == setGeometry || source == forceGeometry) {
			setEnableds();
		}
	}

	/**
	 * Returns one module's width for the selected type, tested in this order. V5 gives 12 only
	 * with Gen2, otherwise 6. V6 depends on orientation: 38mm gives 16 horizontal and 12 vertical,
	 * 19mm gives 32 horizontal and 24 vertical. With no type selected the result is 1.
	 */
	private int moduleWidth() {
		// FIXME: Read this from the DC.
		if(v3.isSelected() || v3cc.isSelected() || v4.isSelected() || v4cc.isSelected()) {
			return 6;
		} else if(v5.isSelected()) {
			if(gen2.isSelected()) {
				return 12;
			} else {
				return 6;
			}
		} else if (v3hd.isSelected()) {
			return 8;
		} else if (v4hd.isSelected()) {
			return 8;
		} else if (v6_38.isSelected()) {
			if(horizontal.isSelected()) {
				return 16;
			} else {
				return 12;
			}
		} else if (v6_19.isSelected()) {
			if(horizontal.isSelected()) {
				return 32;
			} else {
				return 24;
			}
		} else {
			return 1;
		}
	}

	/**
	 * Height counterpart of moduleWidth; V6 swaps width and height with orientation, so 38mm is 16
	 * by 12 horizontal and 12 by 16 vertical. Gen2 never changes the height.
	 */
	private int moduleHeight() {
		// FIXME:  Read this from the DC.
		if(v3.isSelected() || v4.isSelected() || v3cc.isSelected() || v4cc.isSelected()) {
			return 9;
		} else if(v5.isSelected()) {
			return 9;
		} else if (v3hd.isSelected()) {
			return 10;
		} else if (v4hd.isSelected()) {
			return 10;
		} else if (v6_38.isSelected()) {
			if(horizontal.isSelected()) {
				return 12;
			} else {
				return 16;
			}
		} else if (v6_19.isSelected()) {
			if(horizontal.isSelected()) {
				return 24;
			} else {
				return 32;
			}
		} else {
			return 1;
		}
	}

	/**
	 * Enables the IIB, orientation, slave-panel, row and column controls only when setGeometry or
	 * forceGeometry is ticked, the same condition under which OK writes them.
	 */
	private void setEnableds() {
		if(!(setGeometry.isSelected() || forceGeometry.isSelected())) {
			iib.setEnabled(false);
			vertical.setEnabled(false);
			horizontal.setEnabled(false);
			secondSign.setEnabled(false);
			rows.setEnabled(false);
			columns.setEnabled(false);
		} else {
			iib.setEnabled(true);
			vertical.setEnabled(true);
			horizontal.setEnabled(true);
			secondSign.setEnabled(true);
			rows.setEnabled(true);
			columns.setEnabled(true);
		}
	}

	@Override
	public void showPane(boolean forward) {
		// An unrecognised or missing Module Type leaves the previous type selection as it was; the
		// HD, V6 and CC branches also leave gen2 untouched.
		ControlConsole.setCenter(this, null);

		String type = InformationDaemon.getConfiguration("Module Type");
	
		if("V3".equals(type)) {
			v3.setSelected(true);
			gen2.setSelected(false);
		} else if("V3 Gen2".equals(type)) {
			v3.setSelected(true);
			gen2.setSelected(true);
		} else if("V4".equals(type)) {
			v4.setSelected(true);
			gen2.setSelected(false);
		} else if("V4 Gen2".equals(type)) {
			v4.setSelected(true);
			gen2.setSelected(true);
		} else if("V5".equals(type)) {
			v5.setSelected(true);
			gen2.setSelected(false);
		} else if("V5 Gen2".equals(type)) {
			v5.setSelected(true);
			gen2.setSelected(true);
		} else if("V3 HD".equals(type)) {
			v3hd.setSelected(true);
		} else if("V4 HD".equals(type)) {
			v4hd.setSelected(true);
		} else if("V6 19mm".equals(type)) {
			v6_19.setSelected(true);
		} else if("V6 38mm".equals(type)) {
			v6_38.setSelected(true);
		} else if("V3 CC".equals(type)) {
			v3cc.setSelected(true);
		} else if("V4 CC".equals(type)) {
			v4cc.setSelected(true);
		}
		
		// IIB, orientation, rows and columns come from the running driver, not from the saved
		// String 0 keys.
		iib.setSelected(DisplayController.dc.displayDrivers[0].drivers[0].haveIIB());
	
		// String driver types that use horizontally oriented modules.
		int stype = DisplayController.dc.displayDrivers[0].drivers[0].getStringDriverType();
		if(stype == 7 ||
		   stype == 11 ||
		   stype == 5 ||
		   stype == 9) {
			horizontal.setSelected(true);
		} else {
			vertical.setSelected(true);
		}
		
		rows.setValue(new Integer(DisplayController.dc.displayDrivers[0].drivers[0].getRowCount()));
		columns.setValue(new Integer(DisplayController.dc.displayDrivers[0].drivers[0].getModulesPerRow()));

		if("true".equals(InformationDaemon.getConfiguration("Sign 1 Active"))) {
			secondSign.setSelected(true);
		} else {
			secondSign.setSelected(false);
		}
	
		// Check for sign_geometry.data.
		if(new File("/etc/solartech/sign_geometry.data").exists()) {
			setGeometry.setSelected(true);
		} else {
			setGeometry.setSelected(false);
		}

		forceGeometry.setSelected(DisplayController.SIGN_GEOMETRY_FORCE_FILE.exists());

		// Runs after both checkboxes are set so the enabled state matches them.
		setEnableds();
	}

	@Override
	public void hidePane() {		
	}

	@Override
	public JComponent getJComponent() {
		return this;
	}

	@Override
	public boolean switchTextLanguage() {
		return false;
	}
	
	@Override
	public void dispose() {
		// Only writes a notice to standard output.
		System.out.println("FIXME: implement " + getClass() + ".dispose()!");
	}
}
