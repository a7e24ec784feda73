/*
 * A modal Swing dialog that reads a sign's LED module type and manual geometry from a
 * CmsUnitManagementPane and writes the edited values back. show registers one reply handler per
 * configuration variable on the pane's configurationVariableQueue. It then requests each variable
 * and blocks while the dialog is visible, and replies update the controls through those handlers.
 * Ok sends the module type and, when Override is checked, the sign and string geometry followed by
 * Set Sign Geometry; otherwise it sends Forget Sign Geometry. windowClosed removes the same
 * handlers from the pane that show stored.
 */
package com.seltanex.cc3000;

import com.seltanex.gui.TR;
import com.seltanex.util.AugmentedRunnable;
import com.seltanex.util.MediaFetcher;

import java.awt.Color;
import java.awt.Container;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.IOException;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JRadioButton;
import javax.swing.JSpinner;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.WindowConstants;

/**
 * Acts as the action listener for its buttons and checkboxes and as the window listener that
 * unregisters the reply handlers once the dialog closes.
 */
public class ManualSignConfigurationDialog implements ActionListener, WindowListener {
	String username;
	String password;
	/**
	 * Set only by Cancel; a title-bar close or a successful Ok leaves it false.
	 */
	boolean canceled;
	JDialog dialog;
	JTextField usernameInput;
	JPasswordField passwordInput;
	JPasswordField repeatInput;
	JButton okButton, cancelButton;
	
	JRadioButton v3, v4, v5, v3hd, v4hd, v6_19, v6_38; // Module types.
	JCheckBox force, iib, gen2; // Manual configuration force.
	JRadioButton horizontal, vertical;
	JSpinner rows, columns;
	JCheckBox secondSign;
	JLabel mol, rl, cl;
	
	/**
	 * Assigned in show and read by actionPerformed and windowClosed, so both depend on show having
	 * run first.
	 */
	CmsUnitManagementPane cmsPane;
	
	/**
	 * The same object as cmsPane, held through its MediaFetcher type to display messages to the
	 * user.
	 */
	MediaFetcher mediaFetcher;

	/**
	 * Shown read-only in a word-wrapped text area at the top of the dialog.
	 */
	String helpText = TR.get("Warning: altering these settings may render the sign panel inoperable. Please consult factory for assistance prior to changing any of these settings.\n\nThis allows you to specify the type of LED Display Module used in the Sign Panel for NTCIP & UTMC reporting and permits Manual Configuration of the systems Sign Panel(s).  It is used to override the systems Automatic Sign Panel Detection and Configuration algorithm and for set-up of Dual Sign Panel installations.");
	
	/**
	 * Builds every control but does not display anything; show must be called with a pane to load
	 * values and open the dialog.
	 */
	public ManualSignConfigurationDialog(JFrame parent) {
		createGui(parent);
	}

	private void createGui(JFrame parent) {
		// Modal, so the caller of show stays blocked until dispose. DISPOSE_ON_CLOSE lets a
		// title-bar close also reach windowClosed, which unregisters the handlers.
		dialog = new JDialog(parent, TR.get("Window Title"), true);
		dialog.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
		dialog.addWindowListener(this);
		
		Container panel;
		panel = dialog.getContentPane();
		panel.setLayout(new BoxLayout(panel, BoxLayout.PAGE_AXIS));
		
		JTextArea info = new JTextArea(helpText);
		info.setEditable(false);
		info.setLineWrap(true);
		info.setWrapStyleWord(true);
		info.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(Color.BLACK), BorderFactory.createEmptyBorder(4,8,4,8)));
		info.setMargin(new Insets(4,8,4,8));
		panel.add(info);

		ButtonGroup bg;
		JPanel p;
		AbstractButton ab;
		
		// All seven module-type radio buttons in the next three rows share this group, so at most
		// one type is selected. None is selected until a Module Type reply arrives. Gen2 is a
		// checkbox outside the group.
		bg = new ButtonGroup();
		p = new JPanel();
		p.setLayout(new BoxLayout(p, BoxLayout.LINE_AXIS));
		panel.add(p);
		p.add(Box.createHorizontalGlue());
		p.add(ab = v3 = new JRadioButton("V3 (MB)"));
		bg.add(ab);
		p.add(Box.createHorizontalGlue());
		p.add(ab = v4 = new JRadioButton("V4 (MB2)"));
		bg.add(ab);
		p.add(Box.createHorizontalGlue());
		p.add(ab = v5 = new JRadioButton("V5 (MB3)"));
		bg.add(ab);
		p.add(Box.createHorizontalGlue());
		// Gen2 only qualifies V3, V4 and V5 when Ok is pressed; it is ignored for the HD and V6
		// types.
		p.add(ab = gen2 = new JCheckBox("Gen2"));
		ab.addActionListener(this);
		p.add(Box.createHorizontalGlue());

		panel.add(Box.createVerticalStrut(8));

		p = new JPanel();
		p.setLayout(new BoxLayout(p, BoxLayout.LINE_AXIS));
		panel.add(p);
		p.add(Box.createHorizontalGlue());
		p.add(ab = v3hd = new JRadioButton("V3 HD (MB HD)"));
		bg.add(ab);
		p.add(Box.createHorizontalGlue());
		p.add(ab = v4hd = new JRadioButton("V4 HD (MB2 HD)"));
		bg.add(ab);
		p.add(Box.createHorizontalGlue());

		panel.add(Box.createVerticalStrut(8));

		p = new JPanel();
		p.setLayout(new BoxLayout(p, BoxLayout.LINE_AXIS));
		panel.add(p);
		p.add(Box.createHorizontalGlue());
		p.add(ab = v6_19 = new JRadioButton("V6 19mm"));
		bg.add(ab);
		p.add(Box.createHorizontalGlue());
		p.add(ab = v6_38 = new JRadioButton("V6 38mm"));
		bg.add(ab);
		p.add(Box.createHorizontalGlue());
		
		p = new JPanel();
		p.setLayout(new BoxLayout(p, BoxLayout.LINE_AXIS));
		panel.add(p);
		// Override decides whether Ok sends geometry at all; its action event re-runs setEnableds
		// to enable or grey out the geometry controls.
		p.add(ab = force = new JCheckBox(TR.get("Override")));
		ab.addActionListener(this);
		p.add(Box.createHorizontalGlue());

		p = new JPanel();
		p.setLayout(new BoxLayout(p, BoxLayout.LINE_AXIS));
		panel.add(p);
		p.add(ab = iib = new JCheckBox(TR.get("Intelligent Interconnect Board")));
		ab.addActionListener(this);
		p.add(Box.createHorizontalGlue());

		// A fresh group, so the orientation choice is exclusive on its own and independent of the
		// module type. Vertical is the default until a reply says horizontal.
		bg = new ButtonGroup();
		p = new JPanel();
		p.setLayout(new BoxLayout(p, BoxLayout.LINE_AXIS));
		panel.add(p);
		p.add(Box.createHorizontalStrut(8));
		p.add(mol = new JLabel(TR.get("Module orientation:")+" "));
		p.add(Box.createHorizontalStrut(4));
		p.add(ab = horizontal = new JRadioButton(TR.get("Horizontal")));
		bg.add(ab);
		p.add(Box.createHorizontalGlue());
		p.add(ab = vertical = new JRadioButton(TR.get("Vertical")));
		bg.add(ab);
		vertical.setSelected(true);
		p.add(Box.createHorizontalGlue());

		p = new JPanel();
		p.setLayout(new BoxLayout(p, BoxLayout.LINE_AXIS));
		panel.add(p);
		p.add(Box.createHorizontalStrut(8));
		p.add(rl = new JLabel(" "+TR.get("Rows:")+" "));
		// Counts are in modules, not pixels: rows range from 1 to 4 starting at 1, and columns
		// from 1 to 32 starting at 4.
		p.add(rows = new JSpinner(new SpinnerNumberModel(1, 1, 4, 1)));
		p.add(Box.createHorizontalStrut(32));
		p.add(cl = new JLabel(" "+TR.get("Columns:")+" "));
		p.add(columns = new JSpinner(new SpinnerNumberModel(4, 1, 32, 1)));
		
		p = new JPanel();
		p.setLayout(new BoxLayout(p, BoxLayout.LINE_AXIS));
		panel.add(p);
		p.add(Box.createHorizontalStrut(8));
		// Checked under Override, this makes Ok describe a second string with the same layout as
		// string 0.
		p.add(ab = secondSign = new JCheckBox(TR.get("Slave sign panel")));
		p.add(Box.createHorizontalGlue());
		
		panel.add(Box.createVerticalGlue());
		
		p = new JPanel();
		p.setLayout(new BoxLayout(p, BoxLayout.LINE_AXIS));
		panel.add(p);
		p.add(Box.createHorizontalGlue());
		p.add(ab = cancelButton = new JButton(TR.get("Cancel")));
		ab.addActionListener(this);
		p.add(Box.createHorizontalStrut(10));
		p.add(ab = okButton = new JButton(TR.get("Ok")));
		ab.addActionListener(this);
		
		dialog.setSize(720, 380);
		
	}

	@Override
	public void actionPerformed(ActionEvent ev) {
		// Compares the event source by identity against each control; one event matches at most
		// one branch.
		final Object source = ev.getSource();
		if (source == okButton) {
			try {
				// Each type test runs independently, but the shared button group means at most one
				// sends Module Type. With none selected, no type is sent.
				if (v3.isSelected()) {
					if (gen2.isSelected()) {
						cmsPane.sendConfigurationVariable("Module Type", "V3 Gen2");
					} else {
						cmsPane.sendConfigurationVariable("Module Type", "V3");
					}
				}
				if (v4.isSelected()) {
					if (gen2.isSelected()) {
						cmsPane.sendConfigurationVariable("Module Type", "V4 Gen2");
					} else {
						cmsPane.sendConfigurationVariable("Module Type", "V4");
					}
				}
				if (v5.isSelected()) {
					if (gen2.isSelected()) {
						cmsPane.sendConfigurationVariable("Module Type", "V5 Gen2");
					} else {
						cmsPane.sendConfigurationVariable("Module Type", "V5");
					}
				}
				if (v3hd.isSelected()) {
					cmsPane.sendConfigurationVariable("Module Type", "V3 HD");
				}
				if (v4hd.isSelected()) {
					cmsPane.sendConfigurationVariable("Module Type", "V4 HD");
				}
				if (v6_19.isSelected()) {
					cmsPane.sendConfigurationVariable("Module Type", "V6 19mm");
				}
				if (v6_38.isSelected()) {
					cmsPane.sendConfigurationVariable("Module Type", "V6 38mm");
				}
				// Geometry goes out only under Override. Width and height are module counts times
				// pixels per module. For example, V6 38mm horizontal with 2 rows and 4 columns
				// gives width 4*16=64 and height 2*12=24.
				if (force.isSelected()) {
					int r = ((Number)rows.getValue()).intValue();
					int c = ((Number)columns.getValue()).intValue();
					cmsPane.sendConfigurationVariable("Sign 0 Width", Integer.toString(c*moduleWidth()));
					cmsPane.sendConfigurationVariable("Sign 0 Height", Integer.toString(r*moduleHeight()));
					cmsPane.sendConfigurationVariable("String 0 Sign", "0");
					cmsPane.sendConfigurationVariable("String 0 X", "0");
					cmsPane.sendConfigurationVariable("String 0 Y", "0");
					// Rows and columns are sent as the raw spinner values, while Sign 0 Width and
					// Height above are the derived pixel sizes.
					cmsPane.sendConfigurationVariable("String 0 Rows", rows.getValue().toString());
					cmsPane.sendConfigurationVariable("String 0 Columns", columns.getValue().toString());
					if (horizontal.isSelected()) {
						cmsPane.sendConfigurationVariable("String 0 Module Orientation", "horizontal");
					} else {
						cmsPane.sendConfigurationVariable("String 0 Module Orientation", "vertical");
					}
					cmsPane.sendConfigurationVariable("String 0 IIB", iib.isSelected() ? "true" : "false");
					// String 1 is placed on sign 0 at origin like string 0 and reuses its rows,
					// columns, orientation and IIB. Without the slave box, only Sign 1 Active
					// false is sent.
					if (secondSign.isSelected()) {
						cmsPane.sendConfigurationVariable("Sign 1 Active", "true");
						cmsPane.sendConfigurationVariable("String 1 Sign", "0");
						cmsPane.sendConfigurationVariable("String 1 X", "0");
						cmsPane.sendConfigurationVariable("String 1 Y", "0");
						cmsPane.sendConfigurationVariable("String 1 Rows", rows.getValue().toString());
						cmsPane.sendConfigurationVariable("String 1 Columns", columns.getValue().toString());
						if (horizontal.isSelected()) {
							cmsPane.sendConfigurationVariable("String 1 Module Orientation", "horizontal");
						} else {
							cmsPane.sendConfigurationVariable("String 1 Module Orientation", "vertical");
						}
						cmsPane.sendConfigurationVariable("String 1 IIB", iib.isSelected() ? "true" : "false");
					} else {
						cmsPane.sendConfigurationVariable("Sign 1 Active", "false");
					}
					// Sent only after every geometry variable above has been written without an
					// exception.
					cmsPane.sendCommand("Set Sign Geometry", "");
				} else {
					cmsPane.sendCommand("Forget Sign Geometry", "");
				}
				// Reached only when every send succeeded; the reboot notice is shown after the
				// dialog is disposed.
				dialog.dispose();
				mediaFetcher.showText(TR.get("You must reboot the sign for this new sign configuration to take effect."));
			} catch (IOException ex) {
				ex.printStackTrace();
				mediaFetcher.showText(TR.get("Unable to set the sign configuraiton:") + " " + ex);
			}
		}
		if (source == cancelButton) {
			canceled = true;
			dialog.dispose();
		}
		// gen2 and iib also report to this listener but trigger nothing here; their state is read
		// only when Ok is pressed.
		if (source == force) {
			setEnableds();
		}
	}
	
	/**
	 * Returns the pixel columns per module for the selected type. V6 sizes depend on orientation:
	 * 38mm gives 16 horizontal and 12 vertical. With no type selected it returns 1, so the sent
	 * width equals the column count.
	 */
	private int moduleWidth() {
		if (v3.isSelected())
			return 6;
		else if (v4.isSelected())
			return 6;
		else if (v5.isSelected())
			return 6;
		else if (v3hd.isSelected())
			return 8;
		else if (v4hd.isSelected())
			return 8;
		else if (v6_38.isSelected())
			if (horizontal.isSelected())
				return 16;
			else
				return 12;
		else if (v6_19.isSelected())
			if (horizontal.isSelected())
				return 32;
			else
				return 24;
		else
			return 1;
	}

	/**
	 * The counterpart of moduleWidth. Each V6 value is moduleWidth's pair swapped; for example, V6
	 * 19mm vertical gives 32 tall against 24 wide. It also returns 1 with no type selected.
	 */
	private int moduleHeight() {
		if (v3.isSelected())
			return 9;
		else if (v4.isSelected())
			return 9;
		else if (v5.isSelected())
			return 9;
		else if (v3hd.isSelected())
			return 10;
		else if (v4hd.isSelected())
			return 10;
		else if (v6_38.isSelected())
			if (horizontal.isSelected())
				return 12;
			else
				return 16;
		else if (v6_19.isSelected())
			if (horizontal.isSelected())
				return 24;
			else
				return 32;
		else
			return 1;
	}

	/**
	 * Enables the geometry controls and their labels exactly when Override is checked. The
	 * module-type buttons and Gen2 stay enabled either way.
	 */
	private void setEnableds() {
		if (force.isSelected()) {
			iib.setEnabled(true);
			vertical.setEnabled(true);
			horizontal.setEnabled(true);
			secondSign.setEnabled(true);
			rows.setEnabled(true);
			columns.setEnabled(true);
			mol.setEnabled(true);
			rl.setEnabled(true);
			cl.setEnabled(true);
		} else {
			iib.setEnabled(false);
			vertical.setEnabled(false);
			horizontal.setEnabled(false);
			secondSign.setEnabled(false);
			rows.setEnabled(false);
			columns.setEnabled(false);
			mol.setEnabled(false);
			rl.setEnabled(false);
			cl.setEnabled(false);
		}
	}
	
    /**
     * Handles Module Type replies. A Gen2 type selects its base button and checks Gen2. HD and V6
     * types leave Gen2 unchanged, which Ok ignores for them, and an unrecognised value changes
     * nothing.
     */
    private AugmentedRunnable<String> moduleTypeRunnable = new AugmentedRunnable<String>() {
        public void run(String type) {
            if ("V3".equals(type)) {
            	v3.setSelected(true);
            	gen2.setSelected(false);
            } else if ("V3 Gen2".equals(type)) {
            	v3.setSelected(true);
            	gen2.setSelected(true);
            } else if ("V4".equals(type)) {
            	v4.setSelected(true);
            	gen2.setSelected(false);
            } else if ("V4 Gen2".equals(type)) {
            	v4.setSelected(true);
            	gen2.setSelected(true);
            } else if ("V5".equals(type)) {
            	v5.setSelected(true);
            	gen2.setSelected(false);
            } else if ("V5 Gen2".equals(type)) {
            	v5.setSelected(true);
            	gen2.setSelected(true);
            } else if ("V3 HD".equals(type)) {
            	v3hd.setSelected(true);
            } else if ("V4 HD".equals(type)) {
            	v4hd.setSelected(true);
            } else if ("V6 19mm".equals(type)) {
            	v6_19.setSelected(true);
            } else if ("V6 38mm".equals(type)) {
            	v6_38.setSelected(true);
            }
        }
    };
    /**
     * An empty reply keeps the spinner's current value. Any other text must parse as an integer,
     * or new Integer throws NumberFormatException.
     */
    private AugmentedRunnable<String> string0RowsRunnable = new AugmentedRunnable<String>() {
        public void run(String r) {
        	if ( ! "".equals(r)) {
        		rows.setValue(new Integer(r.toString()));
        	}
        }
    };
    /**
     * Same rule as the rows handler, applied to the columns spinner.
     */
    private AugmentedRunnable<String> string0ColumnsRunnable = new AugmentedRunnable<String>() {
        public void run(String c) {
        	if ( ! "".equals(c)) {
        		columns.setValue(new Integer(c.toString()));
        	}
        }
    };
    /**
     * Any reply other than exactly horizontal, including an empty one, selects Vertical.
     */
    private AugmentedRunnable<String> string0ModuleOrientationRunnable = new AugmentedRunnable<String>() {
        public void run(String o) {
            if ("horizontal".equals(o)) {
            	horizontal.setSelected(true);
            } else {
            	vertical.setSelected(true);
            }
        }
    };
    /**
     * Checks Slave sign panel only for the exact text true; any other reply clears it.
     */
    private AugmentedRunnable<String> string1ActiveRunnable = new AugmentedRunnable<String>() {
        public void run(String o) {
        	secondSign.setSelected("true".equals(o));
        }
    };
    /**
     * This reply counts as on only for the exact text yes, unlike the true expected by the IIB and
     * Sign 1 Active handlers.
     */
    private AugmentedRunnable<String> signGeometryOverrideRunnable = new AugmentedRunnable<String>() {
        public void run(String o) {
        	force.setSelected("yes".equals(o));
        	setEnableds();
        }
    };
    /**
     * Checks the IIB box only for the exact text true.
     */
    private AugmentedRunnable<String> iibRunnable = new AugmentedRunnable<String>() {
        public void run(String o) {
        	iib.setSelected("true".equals(o));
        }
    };
    
	/**
	 * Registers the listeners before requesting the values, so a reply that arrives at once still
	 * finds its handler. The dialog is modal, so setVisible blocks here until it is disposed.
	 * setEnableds runs before the replies arrive, so the controls start out matching the unchecked
	 * Override box; a later "Sign Geometry Override" reply sets the box without firing an action
	 * event, and its handler runs setEnableds again.
	 */
	public void show(CmsUnitManagementPane pane) {
		mediaFetcher = pane;
		cmsPane = pane;
		cmsPane.configurationVariableQueue.add("Module Type", moduleTypeRunnable);
		cmsPane.configurationVariableQueue.add("String 0 Rows", string0RowsRunnable);
		cmsPane.configurationVariableQueue.add("String 0 Columns", string0ColumnsRunnable);
		cmsPane.configurationVariableQueue.add("String 0 Module Orientation", string0ModuleOrientationRunnable);
		cmsPane.configurationVariableQueue.add("String 0 IIB", iibRunnable);
		cmsPane.configurationVariableQueue.add("Sign 1 Active", string1ActiveRunnable);
		cmsPane.configurationVariableQueue.add("Sign Geometry Override", signGeometryOverrideRunnable);
		cmsPane.requestConfigurationVariable("Module Type");
		cmsPane.requestConfigurationVariable("String 0 Rows");
		cmsPane.requestConfigurationVariable("String 0 Columns");
		cmsPane.requestConfigurationVariable("String 0 Module Orientation");
		cmsPane.requestConfigurationVariable("String 0 IIB");
		cmsPane.requestConfigurationVariable("Sign 1 Active");
		cmsPane.requestConfigurationVariable("Sign Geometry Override");
		setEnableds();
		dialog.setVisible(true);
	}

	@Override public void windowActivated(WindowEvent ev) {}
	/**
	 * Runs after dispose from Ok, Cancel or a title-bar close. It removes each handler under the
	 * key it was added with, so later replies no longer touch this dialog's controls.
	 */
	@Override public void windowClosed(WindowEvent ev) {
		cmsPane.configurationVariableQueue.remove("Module Type", moduleTypeRunnable);
		cmsPane.configurationVariableQueue.remove("String 0 Rows", string0RowsRunnable);
		cmsPane.configurationVariableQueue.remove("String 0 Columns", string0ColumnsRunnable);
		cmsPane.configurationVariableQueue.remove("String 0 Module Orientation", string0ModuleOrientationRunnable);
		cmsPane.configurationVariableQueue.remove("String 0 IIB", iibRunnable);
		cmsPane.configurationVariableQueue.remove("Sign 1 Active", string1ActiveRunnable);
		cmsPane.configurationVariableQueue.remove("Sign Geometry Override", signGeometryOverrideRunnable);
	}
	@Override public void windowClosing(WindowEvent ev) { }
	@Override public void windowDeactivated(WindowEvent ev) { }
	@Override public void windowDeiconified(WindowEvent ev) { }
	@Override public void windowIconified(WindowEvent ev) { }
	@Override public void windowOpened(WindowEvent ev) { }
}
