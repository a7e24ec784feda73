/*
 * A modal Swing dialog for choosing the LED module type of a sign and, optionally, a manual sign
 * geometry, which it pushes to the sign through a CmsUnitManagementPane. The constructor builds
 * the controls. show then binds the dialog to a pane, registers one callback per configuration
 * variable on the pane's configurationVariableQueue, requests those variables, and blocks while
 * the modal dialog is visible. Replies fill the controls as they arrive. OK sends the Module Type
 * and then either the full geometry plus Set Sign Geometry, or Forget Sign Geometry. Closing the
 * window removes the callbacks again.
 */
package com.seltanex.commandcenter;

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
 * One instance serves one dialog and is its own listener for the buttons, the Gen2, Override and
 * IIB check boxes, and the window events.
 */
public class ManualSignConfigurationDialog implements ActionListener, WindowListener {
    String username;
    String password;
    /**
     * Set to true only when Cancel is pressed; OK and the window's close box leave it false.
     */
    boolean canceled;
    
    /**
     * Created once in createGui and disposed by OK, Cancel or the close box, each of which leads
     * to windowClosed.
     */
    JDialog dialog;
    JTextField usernameInput;
    JPasswordField passwordInput;
    JPasswordField repeatInput;
    JButton okButton;
    JButton cancelButton;
    /**
     * All eleven module type buttons, v3 through v4cc, share one ButtonGroup, so at most one is
     * selected, and none is selected until a Module Type reply arrives.
     */
    JRadioButton v3;
    JRadioButton v4;
    JRadioButton v5;
    JRadioButton v3hd;
    JRadioButton v4hd;
    JRadioButton v6_19;
    JRadioButton v6_38;
    
    JRadioButton v3cc;
    JRadioButton v4cc;

    
    /**
     * The Override box: it decides whether OK sends a full geometry or Forget Sign Geometry, and
     * setEnableds ties the geometry controls to it.
     */
    JCheckBox force;
    JCheckBox iib;
    /**
     * Only read for V3, V4 and V5, where it appends " Gen2" to the Module Type value sent.
     */
    JCheckBox gen2;
    JRadioButton horizontal;
    JRadioButton vertical;
    JSpinner rows;
    JSpinner columns;
    JCheckBox secondSign;
    
    /**
     * Kept as fields so setEnableds can grey these labels together with the controls they caption.
     */
    JLabel mol;
    JLabel rl;
    JLabel cl;
    
    /**
     * Assigned in show; until then it is null, so actionPerformed and windowClosed depend on show
     * having run first.
     */
    CmsUnitManagementPane cmsPane;
    
    /**
     * Holds the same object as cmsPane, used only to show messages to the user.
     */
    MediaFetcher mediaFetcher;
    
    String helpText = TR.get("Warning: altering these settings may render the sign panel inoperable. Please consult factory for assistance prior to changing any of these settings.\n\n"
			+ "This allows you to specify the type of LED Display Module used in the Sign Panel for NTCIP & UTMC reporting and permits Manual Configuration of the systems Sign Panel(s).  It is used to override the systems Automatic Sign Panel Detection and Configuration algorithm and for set-up of Dual Sign Panel installations.");
    

    /**
     * Builds the controls without showing them; show attaches the dialog to a sign and displays
     * it.
     */
    public ManualSignConfigurationDialog(JFrame parent) {
		createGui(parent);
	}



	/**
	 * Stacks rows top to bottom: help text, four rows of module types with Gen2 on the first,
	 * Override, IIB, orientation, rows and columns spinners, the slave sign box, then Cancel and
	 * OK.
	 */
	private void createGui(JFrame parent) {
		// The true flag makes the dialog modal, so setVisible in show does not return until the
		// dialog is disposed.
		dialog = new JDialog(parent, TR.get("Window Title"), true);
		dialog.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
		// Registered so that windowClosed can unregister the configuration callbacks;
		// DISPOSE_ON_CLOSE makes the close box dispose the dialog too, which fires windowClosed.
		dialog.addWindowListener(this);
		Container contentPane = dialog.getContentPane();
		contentPane.setLayout(new BoxLayout(contentPane, BoxLayout.PAGE_AXIS));
		
		// Info text.
		JTextArea info = new JTextArea(helpText);
		info.setEditable(false);
		info.setLineWrap(true);
		info.setWrapStyleWord(true);
		// A black line frame with 4 pixels of padding above and below and 8 at the sides around
		// the wrapped help text.
		info.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(Color.BLACK), BorderFactory.createEmptyBorder(4, 8, 4, 8)));
		info.setMargin(new Insets(4, 8, 4, 8));
		contentPane.add(info);
		
		ButtonGroup bg;
		JPanel row;
		Container panel;
		
		panel = contentPane;
		
		// Module Type.
		bg = new ButtonGroup();
		
		row = new JPanel();
		row.setLayout(new BoxLayout(row, BoxLayout.LINE_AXIS));
		panel.add(row);
		
		row.add(Box.createHorizontalGlue());
		AbstractButton button;
		// Assigns the field and button in one expression so the same reference goes into both the
		// row and the group.
		row.add(button = v3 = new JRadioButton("V3 (MB)"));
		bg.add(button);
		row.add(Box.createHorizontalGlue());
		row.add(button = v4 = new JRadioButton("V4 (MB2)"));
		bg.add(button);
		row.add(Box.createHorizontalGlue());
		row.add(button = v5 = new JRadioButton("V5 (MB3)"));
		bg.add(button);
		row.add(Box.createHorizontalGlue());
		gen2 = new JCheckBox("Gen2");
		row.add(gen2);
		gen2.addActionListener(this);
		row.add(Box.createHorizontalGlue());
		
		
		

		panel.add(Box.createVerticalStrut(8));
		
		
		row = new JPanel();
		row.setLayout(new BoxLayout(row, BoxLayout.LINE_AXIS));
		panel.add(row);
		row.add(Box.createHorizontalGlue());
		row.add(button = v3cc = new JRadioButton("V3 Character Cell"));
		bg.add(button);
		row.add(Box.createHorizontalGlue());
		row.add(button = v4cc = new JRadioButton("V4 Character Cell"));
		bg.add(button);
		row.add(Box.createHorizontalGlue());

		panel.add(Box.createVerticalStrut(8));
		
		
		row = new JPanel();
		row.setLayout(new BoxLayout(row, BoxLayout.LINE_AXIS));
		panel.add(row);
		row.add(Box.createHorizontalGlue());
		row.add(button = v3hd = new JRadioButton("V3 HD (MB HD)"));
		bg.add(button);
		row.add(Box.createHorizontalGlue());
				
		row.add(button = v4hd = new JRadioButton("V4 HD (MB2 HD)"));
		bg.add(button);
		row.add(Box.createHorizontalGlue());

		panel.add(Box.createVerticalStrut(8));
		
		
		row = new JPanel();
		row.setLayout(new BoxLayout(row, BoxLayout.LINE_AXIS));
		panel.add(row);
		row.add(Box.createHorizontalGlue());
		row.add(button = v6_19 = new JRadioButton("V6 19mm"));
		bg.add(button);
		row.add(Box.createHorizontalGlue());
				
		row.add(button = v6_38 = new JRadioButton("V6 38mm"));
		bg.add(button);
		row.add(Box.createHorizontalGlue());

		row = new JPanel();
		row.setLayout(new BoxLayout(row, BoxLayout.LINE_AXIS));
		panel.add(row);
		force = new JCheckBox(TR.get("Override"));
		row.add(force);
		// Toggling Override reaches actionPerformed, which calls setEnableds.
		force.addActionListener(this);
		row.add(Box.createHorizontalGlue());

		row = new JPanel();
		row.setLayout(new BoxLayout(row, BoxLayout.LINE_AXIS));
		panel.add(row);
		iib = new JCheckBox(TR.get("Intelligent Interconnect Board"));
		row.add(iib);
		iib.addActionListener(this);
		row.add(Box.createHorizontalGlue());
		
		// Module orientation.
		bg = new ButtonGroup();
		
		row = new JPanel();
		row.setLayout(new BoxLayout(row, BoxLayout.LINE_AXIS));
		panel.add(row);
		row.add(Box.createHorizontalStrut(8));
		row.add(mol = new JLabel(TR.get("Module orientation:")+" "));
		row.add(Box.createHorizontalStrut(4));

		row.add(button = horizontal = new JRadioButton(TR.get("Horizontal")));
		bg.add(button);
		row.add(Box.createHorizontalGlue());
		row.add(button = vertical = new JRadioButton(TR.get("Vertical")));
		bg.add(button);
		// Vertical is the default until the sign reports String 0 Module Orientation.
		vertical.setSelected(true);
		row.add(Box.createHorizontalGlue());
		
		
		row = new JPanel();
		row.setLayout(new BoxLayout(row, BoxLayout.LINE_AXIS));
		panel.add(row);
		row.add(Box.createHorizontalStrut(8));

		// Rows/columns.
		row.add(rl = new JLabel(" "+TR.get("Rows:")+" "));
		// Rows run from 1 to 4 and columns from 1 to 32. The initial values of 1 and 4 are
		// replaced in show by the counts the pane reports.
		row.add(rows = new JSpinner(new SpinnerNumberModel(1, 1, 4, 1)));

		row.add(Box.createHorizontalStrut(32));
		row.add(cl = new JLabel(" "+TR.get("Columns:")+" "));
		row.add(columns = new JSpinner(new SpinnerNumberModel(4, 1, 32, 1)));
		
		row = new JPanel();
		row.setLayout(new BoxLayout(row, BoxLayout.LINE_AXIS));
		panel.add(row);
		row.add(Box.createHorizontalStrut(8));

		// Second sign panel.
		row.add(secondSign = new JCheckBox(TR.get("Slave sign panel")));
		row.add(Box.createHorizontalGlue());

		
		// OK and Cancel buttons.
		
		contentPane.add(Box.createVerticalGlue());
		row = new JPanel();
		row.setLayout(new BoxLayout(row, BoxLayout.LINE_AXIS));
		contentPane.add(row);
		row.add(Box.createHorizontalGlue());
		row.add(cancelButton = new JButton(TR.get("Cancel")));
		cancelButton.addActionListener(this);
		row.add(Box.createHorizontalStrut(10));
		row.add(okButton = new JButton(TR.get("Ok")));
		okButton.addActionListener(this);
		
		// A fixed size of 720 by 380 pixels, set directly without a pack call.
		dialog.setSize(720, 380);
	}
	
	/**
	 * Each source is tested in its own if. OK, Cancel and Override are handled, and events from
	 * any other source change nothing.
	 */
	public void actionPerformed(ActionEvent ev) {
		Object source = ev.getSource();
		
		if (source == okButton) {
			try{
				// At most one of these branches runs because the buttons share a ButtonGroup. If
				// no type is selected, no Module Type is sent at all.
				if( v3.isSelected() ) {
					if( gen2.isSelected() )
						cmsPane.sendConfigurationVariable("Module Type", "V3 Gen2");
					else
						cmsPane.sendConfigurationVariable("Module Type", "V3");
				}
				if( v4.isSelected() ) {
					if (gen2.isSelected()) 
						cmsPane.sendConfigurationVariable("Module Type", "V4 Gen2");
					else
						cmsPane.sendConfigurationVariable("Module Type", "V4");
				}
				if( v5.isSelected() ) {
					if (gen2.isSelected()) 
						cmsPane.sendConfigurationVariable("Module Type", "V5 Gen2");
					else
						cmsPane.sendConfigurationVariable("Module Type", "V5");
				}
				if( v3hd.isSelected() ) {
					cmsPane.sendConfigurationVariable("Module Type", "V3 HD");
				}
				if( v4hd.isSelected() ) {
					cmsPane.sendConfigurationVariable("Module Type", "V4 HD");
				}
				if( v6_19.isSelected() ) {
					cmsPane.sendConfigurationVariable("Module Type", "V6 19mm");
				}
				if( v6_38.isSelected() ) {
					cmsPane.sendConfigurationVariable("Module Type", "V6 38mm");
				}  
				if(v3cc.isSelected()) {
					cmsPane.sendConfigurationVariable("Module Type", "V3 CC");
				}
				if(v4cc.isSelected()) {
					cmsPane.sendConfigurationVariable("Module Type", "V4 CC");
				}
				// With Override on, every geometry variable is sent first and Set Sign Geometry is
				// sent last. With it off, the spinners, orientation, IIB and slave box are ignored
				// and only Forget Sign Geometry is sent.
				if(force.isSelected()) {
					int rows_ = ((Number)rows.getValue()).intValue();
					int columns_ = ((Number)columns.getValue()).intValue();
					// Set the sign geometry.
					cmsPane.sendConfigurationVariable("Sign 0 Width", Integer.toString(columns_ * moduleWidth()));
					cmsPane.sendConfigurationVariable("Sign 0 Height", Integer.toString(rows_ * moduleHeight()));

					// String layout.
					cmsPane.sendConfigurationVariable("String 0 Sign", "0");
					cmsPane.sendConfigurationVariable("String 0 X", "0");
					cmsPane.sendConfigurationVariable("String 0 Y", "0");
					cmsPane.sendConfigurationVariable("String 0 Rows", rows.getValue().toString());
					cmsPane.sendConfigurationVariable("String 0 Columns", columns.getValue().toString());
					if ( horizontal.isSelected() )
						cmsPane.sendConfigurationVariable("String 0 Module Orientation", "horizontal");
					else
						cmsPane.sendConfigurationVariable("String 0 Module Orientation", "vertical");
					cmsPane.sendConfigurationVariable("String 0 IIB", iib.isSelected() ? "true" : "false");
					if (secondSign.isSelected()) {
						cmsPane.sendConfigurationVariable("Sign 1 Active", "true");
						// String layout.
						cmsPane.sendConfigurationVariable("String 1 Sign", "0");
						cmsPane.sendConfigurationVariable("String 1 X", "0");
						cmsPane.sendConfigurationVariable("String 1 Y", "0");
						cmsPane.sendConfigurationVariable("String 1 Rows", rows.getValue().toString());
						cmsPane.sendConfigurationVariable("String 1 Columns", columns.getValue().toString());
						if ( horizontal.isSelected() )
							cmsPane.sendConfigurationVariable("String 1 Module Orientation", "horizontal");
						else
							cmsPane.sendConfigurationVariable("String 1 Module Orientation", "vertical");
						cmsPane.sendConfigurationVariable("String 1 IIB", iib.isSelected() ? "true" : "false");
					}
					else {
						// Sent explicitly so that an earlier slave setting on the sign is switched
						// off.
						cmsPane.sendConfigurationVariable("Sign 1 Active", "false");
					}
					
					// Sent only after every variable above, including those of String 1, has been
					// sent.
					cmsPane.sendCommand("Set Sign Geometry", "");
				}
				else {
					cmsPane.sendCommand("Forget Sign Geometry", "");
				}
				
				// Disposing ends the blocking setVisible call in show and leads to windowClosed;
				// the reboot notice is shown afterwards.
				dialog.dispose(); 
				mediaFetcher.showText(TR.get("You must reboot the sign for this new sign configuration to take effect."));
				
			} catch(IOException ex) {
				ex.printStackTrace();
				mediaFetcher.showText(TR.get("Unable to set the sign configuraiton:") + " " + ex);
			}
		}
		if (source == cancelButton) {
			// Nothing is sent to the sign on this path.
			canceled = true;
			dialog.dispose();
		}
		if (source == force)
			setEnableds();
		
	}
	
	
	/**
	 * The width in pixels of one module of the selected type. V6 types swap width and height with
	 * orientation: V6 19mm is 32 wide when horizontal and 24 when vertical. With no type selected
	 * it returns 1, making the sign width equal to the column count.
	 */
	private int moduleWidth() {
		
		if ( v3.isSelected() || v3cc.isSelected()) return 6;
		if ( v4.isSelected() || v4cc.isSelected()) return 6;
		if ( v5.isSelected() ) return 6;
		if ( v3hd.isSelected() ) return 8;
		if ( v4hd.isSelected() ) return 8;
		if ( v6_38.isSelected() ) return horizontal.isSelected() ? 16 : 12;
		if ( v6_19.isSelected() ) return horizontal.isSelected() ? 32 : 24;

		return 1;
	}
	
	
	/**
	 * The height counterpart of moduleWidth. For example, V6 38mm is 12 high when horizontal and
	 * 16 when vertical, and the fallback is also 1.
	 */
	private int moduleHeight() {
		
		if ( v3.isSelected() || v3cc.isSelected()) return 9;
		if ( v4.isSelected() || v4cc.isSelected()) return 9;
		if ( v5.isSelected() ) return 9;
		if ( v3hd.isSelected() ) return 10;
		if ( v4hd.isSelected() ) return 10;
		if ( v6_38.isSelected() ) return horizontal.isSelected() ? 12 : 16;
		if ( v6_19.isSelected() ) return horizontal.isSelected() ? 24 : 32;

		return 1;
	}
	
	
	/**
	 * Enables the IIB box, orientation, slave box, spinners and their labels exactly when Override
	 * is checked. The module type buttons and Gen2 stay enabled either way.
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
     * The callbacks below are registered under a variable name in show and receive that variable's
     * value from the sign. Here, an unrecognised Module Type leaves the selection unchanged, and
     * HD, V6 and CC values leave gen2 as it was.
     */
    private AugmentedRunnable<String> moduleTypeRunnable = new AugmentedRunnable<String>()   {
        public void run(String type)
        {
			if      ("V3" 	 .equals(type)) { v3.setSelected(true); gen2.setSelected(false); }
			else if ("V3 Gen2" 	 .equals(type)) { v3.setSelected(true); gen2.setSelected(true); }
			else if ("V4"  .equals(type)) { v4.setSelected(true); gen2.setSelected(false); }
			else if ("V4 Gen2"  .equals(type)) { v4.setSelected(true); gen2.setSelected(true); }
			else if ("V5"  .equals(type)) { v5.setSelected(true); gen2.setSelected(false); }
			else if ("V5 Gen2"  .equals(type)) { v5.setSelected(true); gen2.setSelected(true); }
			else if ("V3 HD" .equals(type)) { v3hd.setSelected(true); }
			else if ("V4 HD" .equals(type)) { v4hd.setSelected(true); }
			else if ("V6 19mm" .equals(type)) { v6_19.setSelected(true); }
			else if ("V6 38mm" .equals(type)) { v6_38.setSelected(true); }
			else if( "V3 CC".equals(type)) { v3cc.setSelected(true); }
			else if( "V4 CC".equals(type)) { v4cc.setSelected(true); }
        }
    };

    private AugmentedRunnable<String> string0RowsRunnable = new AugmentedRunnable<String>()   {
        public void run(String value) {
            // An empty value keeps the count set in show. Text that is not an integer makes new
            // Integer throw NumberFormatException.
            if ("".equals(value)) {
		return;
	    }
	    rows.setValue(new Integer(value.toString()));
	}
    };

    private AugmentedRunnable<String> string0ColumnsRunnable = new AugmentedRunnable<String>()   {
        public void run(String value) {
            if ("".equals(value)) {
		return;
	    }
	    columns.setValue(new Integer(value.toString()));
	}
    };

    private AugmentedRunnable<String> string0ModuleOrientationRunnable = new AugmentedRunnable<String>()   {
        public void run(String value) {
			// Any value other than exactly "horizontal", including an empty one, selects vertical.
			if("horizontal".equals(value)) horizontal.setSelected(true);
			else vertical.setSelected(true);
        }
    };

    private AugmentedRunnable<String> string1ActiveRunnable = new AugmentedRunnable<String>()   {
        public void run(String value) {
			// Only the exact string "true" checks the box; anything else clears it.
			secondSign.setSelected("true".equals(value));
        }
    };

    private AugmentedRunnable<String> signGeometryOverrideRunnable = new AugmentedRunnable<String>()   {
        public void run(String value) {
			// This variable uses "yes" rather than "true". setSelected fires no action event, so
			// setEnableds is called here directly to update the geometry controls.
			force.setSelected("yes".equals(value));
			setEnableds();
        }
    };

    private AugmentedRunnable<String> iibRunnable = new AugmentedRunnable<String>()   {
        public void run(String value) {
			iib.setSelected("true".equals(value));
        }
    };


    /**
     * Each callback is added before its variable is requested, so a reply always finds its
     * listener. The pane also serves as the MediaFetcher for messages.
     */
    public void show(CmsUnitManagementPane cmsPane) {
		mediaFetcher = cmsPane;
		this.cmsPane = cmsPane;
		
		// The rows and columns the sign drives, until its saved sign parameters (if any) arrive.
		rows.setValue(cmsPane.getRowCount());
		columns.setValue(cmsPane.getModulesPerRow());

		cmsPane.configurationVariableQueue.add("Module Type", moduleTypeRunnable);
		cmsPane.configurationVariableQueue.add("String 0 Rows", string0RowsRunnable);
		cmsPane.configurationVariableQueue.add("String 0 Columns", string0ColumnsRunnable);
		cmsPane.configurationVariableQueue.add("String 0 Module Orientation", string0ModuleOrientationRunnable);
		cmsPane.configurationVariableQueue.add("String 0 IIB", iibRunnable);
		cmsPane.configurationVariableQueue.add("Sign 1 Active", string1ActiveRunnable);
		cmsPane.configurationVariableQueue.add("Sign Geometry Override", signGeometryOverrideRunnable);
		
		// Seven requests match the seven registrations above; replies arrive later through the
		// queue.
		cmsPane.requestConfigurationVariable("Module Type");
		cmsPane.requestConfigurationVariable("String 0 Rows");
		cmsPane.requestConfigurationVariable("String 0 Columns");
		cmsPane.requestConfigurationVariable("String 0 Module Orientation");
		cmsPane.requestConfigurationVariable("String 0 IIB");
		cmsPane.requestConfigurationVariable("Sign 1 Active");
		cmsPane.requestConfigurationVariable("Sign Geometry Override");
		
		// This must run before setVisible, because the dialog is modal and setVisible does not
		// return until it is disposed. It reflects the Override state as it is now, and
		// signGeometryOverrideRunnable applies it again when the reply arrives.
		setEnableds();
		
		dialog.setVisible(true);
			
    }
	

	
	/**
	 * Removes exactly the seven name and callback pairs that show added, so replies arriving later
	 * no longer change this dialog. cmsPane must already have been set by show.
	 */
	public void windowClosed(WindowEvent ev) {
		
		cmsPane.configurationVariableQueue.remove("Module Type", moduleTypeRunnable);
		cmsPane.configurationVariableQueue.remove("String 0 Rows", string0RowsRunnable);
		cmsPane.configurationVariableQueue.remove("String 0 Columns", string0ColumnsRunnable);
		cmsPane.configurationVariableQueue.remove("String 0 Module Orientation", string0ModuleOrientationRunnable);
		cmsPane.configurationVariableQueue.remove("String 0 IIB", iibRunnable);
		cmsPane.configurationVariableQueue.remove("Sign 1 Active", string1ActiveRunnable);
		cmsPane.configurationVariableQueue.remove("Sign Geometry Override", signGeometryOverrideRunnable);
	}
	
	/**
	 * The remaining window events need no handling; cleanup happens only in windowClosed.
	 */
	public void windowActivated(WindowEvent ev) { }
	public void windowClosing(WindowEvent ev) { }
	public void windowDeactivated(WindowEvent ev) { }
	public void windowDeiconified(WindowEvent ev) { }
	public void windowIconified(WindowEvent ev) { }
	public void windowOpened(WindowEvent ev) { }
}
