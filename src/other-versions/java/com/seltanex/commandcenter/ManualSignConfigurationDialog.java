/*
 * Shows a modal Swing dialog for picking the sign's LED module type and, optionally, a manually
 * given sign geometry, and writes the choices to a unit through a CmsUnitManagementPane. show()
 * registers callbacks on the pane's configurationVariableQueue, keyed by variable name, and then
 * requests the current values, so the controls fill in as replies arrive; windowClosed removes the
 * same callbacks. Ok sends the module type, then either the geometry variables followed by "Set
 * Sign Geometry" or only "Forget Sign Geometry", and then disposes the dialog and tells the user
 * to reboot. The constructor builds the widgets, but cmsPane and mediaFetcher are set only in
 * show, so show must run before any button is pressed.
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

public class ManualSignConfigurationDialog implements ActionListener, WindowListener {

    String username, password;
    /**
     * Set true only by Cancel; it stays false after Ok or after closing with the window frame.
     */
    boolean canceled;
    JDialog dialog;
    JTextField usernameInput;
    JPasswordField passwordInput;
    JPasswordField repeatInput;
    JButton okButton, cancelButton;
    
    /**
     * All nine module-type buttons share one ButtonGroup, so at most one is selected. None is
     * selected at first, so pressing Ok before a "Module Type" reply arrives sends no module type.
     */
    JRadioButton v3, v4, v5, v3hd, v4hd, v6_19, v6_38, v3cc, v4cc;
    /**
     * When ticked, Ok sends the manual geometry and "Set Sign Geometry"; when clear, it sends
     * "Forget Sign Geometry". Its state also enables or disables the geometry controls through
     * setEnableds.
     */
    JCheckBox force;
    JCheckBox iib;
    /**
     * Only matters with V3, V4 or V5, where it turns the sent type into "Vx Gen2"; the HD, V6 and
     * character-cell types ignore it.
     */
    JCheckBox gen2;
    JRadioButton horizontal, vertical;
    JSpinner rows, columns;
    JCheckBox secondSign;
    /**
     * The three labels are enabled and disabled with the geometry controls they caption.
     */
    JLabel mol;
    JLabel rl;
    JLabel cl;
    
    /**
     * show assigns both fields from the same pane object, which serves as the command channel and
     * as the message display.
     */
    CmsUnitManagementPane cmsPane;
    MediaFetcher mediaFetcher;

    /**
     * Passed through TR.get and shown in a read-only, word-wrapped text area at the top of the
     * dialog.
     */
    String helpText = TR.get("""
                    Warning: altering these settings may render the sign panel inoperable. Please consult factory for assistance prior to changing any of these settings.

                    This allows you to specify the type of LED Display Module used in the Sign Panel for NTCIP & UTMC reporting and permits Manual Configuration of the systems Sign Panel(s).  It is used to override the systems Automatic Sign Panel Detection and Configuration algorithm and for set-up of Dual Sign Panel installations.""");

    
    /**
     * Builds the dialog but does not display it; show(pane) does that.
     */
    public ManualSignConfigurationDialog( JFrame parent )  {
        createGui(parent);
    }
    
    private void createGui(JFrame parent) {
        // Modal, so setVisible(true) in show blocks until the dialog is disposed. DISPOSE_ON_CLOSE
        // means closing by the frame also fires windowClosed, which unregisters the callbacks.
        dialog = new JDialog(parent, TR.get("Window Title"), true);
        dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        dialog.addWindowListener(this);
        Container panel;
        Container contentPane;
        // panel and contentPane name the same container, so adding to either puts rows in one
        // vertical stack.
        contentPane = panel = dialog.getContentPane();
        contentPane.setLayout( new BoxLayout(contentPane, BoxLayout.PAGE_AXIS) );

        JTextArea info = new JTextArea(helpText);
        info.setEditable(false);
        info.setLineWrap(true);
        info.setWrapStyleWord(true);
        info.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(Color.BLACK),
                                                          BorderFactory.createEmptyBorder(4,8,4,8)));
        info.setMargin(new Insets(4,8,4,8));
        contentPane.add(info);
        
        // This single group spans the four rows of type buttons, so picking a type in one row
        // clears a type picked in another.
        ButtonGroup bg = new ButtonGroup();
        
        JPanel p;
        AbstractButton button;
        
        p = new JPanel();
        p.setLayout( new BoxLayout(p, BoxLayout.LINE_AXIS) );
        panel.add(p);
        p.add( Box.createHorizontalGlue() );
        button = v3 = new JRadioButton("V3 (MB)");
        p.add( button );
        bg.add( button );
        p.add( Box.createHorizontalGlue() );
        button = v4 = new JRadioButton("V4 (MB2)");
        p.add( button );
        bg.add( button );
        p.add( Box.createHorizontalGlue() );
        button = v5 = new JRadioButton("V5 (MB3)");
        p.add( button );
        bg.add( button );
        p.add( Box.createHorizontalGlue() );
        // The Gen2 box is outside the button group, so it can be ticked alongside any type.
        button = gen2 = new JCheckBox("Gen2");
        button.addActionListener(this);
        p.add( button );
        p.add( Box.createHorizontalGlue() );
        
        panel.add( Box.createVerticalStrut(8) );

        // Character Cell
        p = new JPanel();
        p.setLayout( new BoxLayout(p, BoxLayout.LINE_AXIS) );
        panel.add(p);
        p.add( Box.createHorizontalGlue() );
        button = v3cc = new JRadioButton("V3 Character Cell");
        p.add( button );
        bg.add( button );
        p.add( Box.createHorizontalGlue() );
        button = v4cc = new JRadioButton("V4 Character Cell");
        p.add( button );
        bg.add( button );
        p.add( Box.createHorizontalGlue() );
        
        panel.add( Box.createVerticalStrut(8) );

        p = new JPanel();
        p.setLayout( new BoxLayout(p, BoxLayout.LINE_AXIS) );
        panel.add(p);
        p.add( Box.createHorizontalGlue() );
        button = v3hd = new JRadioButton("V3 HD (MB HD)");
        p.add( button );
        bg.add( button );
        p.add( Box.createHorizontalGlue() );
        button = v4hd = new JRadioButton("V4 HD (MB2 HD)");
        p.add( button );
        bg.add( button );
        p.add( Box.createHorizontalGlue() );
        
        panel.add( Box.createVerticalStrut(8) );

        p = new JPanel();
        p.setLayout( new BoxLayout(p, BoxLayout.LINE_AXIS) );
        panel.add(p);
        p.add( Box.createHorizontalGlue() );
        button = v6_19 = new JRadioButton("V6 19mm");
        p.add( button );
        bg.add( button );
        p.add( Box.createHorizontalGlue() );
        button = v6_38 = new JRadioButton("V6 38mm");
        p.add( button );
        bg.add( button );
        p.add( Box.createHorizontalGlue() );
        
        p = new JPanel();
        p.setLayout( new BoxLayout(p, BoxLayout.LINE_AXIS) );
        panel.add(p);

        // Clicking Override fires actionPerformed, which calls setEnableds to turn the geometry
        // controls on or off.
        button = force = new JCheckBox( TR.get("Override") );
        button.addActionListener(this);
        p.add( button );
        p.add( Box.createHorizontalGlue() );
        
        p = new JPanel();
        p.setLayout( new BoxLayout(p, BoxLayout.LINE_AXIS) );
        panel.add(p);

        button = iib = new JCheckBox( TR.get("Intelligent Interconnect Board") );
        button.addActionListener(this);
        p.add( button );
        p.add( Box.createHorizontalGlue() );
        
        // Replaced with a new group so that the orientation choice is independent of the
        // module-type choice. Vertical is the default until a reply says "horizontal".
        bg = new ButtonGroup();
        p = new JPanel();
        p.setLayout( new BoxLayout(p, BoxLayout.LINE_AXIS) );
        panel.add(p);
        p.add( Box.createHorizontalStrut(8) );
        p.add( mol = new JLabel(TR.get("Module orientation:")+" ") );
        p.add( Box.createHorizontalStrut(4) );
        button = horizontal = new JRadioButton( TR.get("Horizontal") );
        p.add( button );
        bg.add( button );
        p.add( Box.createHorizontalGlue() );
        button = vertical = new JRadioButton( TR.get("Vertical") );
        p.add( button );
        bg.add( button );
        vertical.setSelected(true);
        p.add( Box.createHorizontalGlue() );

        p = new JPanel();
        p.setLayout( new BoxLayout(p, BoxLayout.LINE_AXIS) );
        panel.add(p);
        p.add( Box.createHorizontalStrut(8) );
        p.add( rl = new JLabel(" "+TR.get("Rows:")+" ") );
        // Rows range from 1 to 4, default 1. Columns range from 1 to 32, default 4. Both are
        // multiplied by the per-module size when Ok computes the sign dimensions.
        JSpinner spinner = rows = new JSpinner(new SpinnerNumberModel(1,1,4,1));
        p.add(spinner);
        p.add( Box.createHorizontalStrut(32) );
        p.add( cl = new JLabel(" "+TR.get("Columns:")+" ") );
        spinner = columns = new JSpinner(new SpinnerNumberModel(4,1,32,1));
        p.add(spinner);
                        
        p = new JPanel();
        p.setLayout( new BoxLayout(p, BoxLayout.LINE_AXIS) );
        panel.add(p);
        p.add( Box.createHorizontalStrut(8) );

        // Has no listener; it is read only when Ok is pressed, and only matters while Override is
        // ticked.
        button = secondSign = new JCheckBox( TR.get("Slave sign panel") );
        p.add( button );
        p.add( Box.createHorizontalGlue() );

        contentPane.add( Box.createVerticalGlue() );
        
        p = new JPanel();
        p.setLayout( new BoxLayout(p, BoxLayout.LINE_AXIS) );
        contentPane.add(p);
        
        p.add( Box.createHorizontalGlue() );
        button = cancelButton = new JButton( TR.get("Cancel") );
        button.addActionListener(this);
        p.add( button );
        p.add( Box.createHorizontalStrut(10) );
        button = okButton = new JButton( TR.get("Ok") );
        button.addActionListener(this);
        p.add( button );

        // A fixed size is set rather than calling pack, so the wrapped help text takes its width
        // from the dialog.
        dialog.setSize(720,380);
    }

    @Override
    public void actionPerformed(ActionEvent ev) {
        // The three source checks are separate ifs, and each source matches at most one of them.
        Object source = ev.getSource();
        if( source == okButton )
        {
            try {
                // Each type is tested on its own. Because the group allows one selection at most,
                // Module Type is sent once or, if nothing is selected, not at all. The strings
                // sent here are the same ones moduleTypeRunnable reads back.
                if( v3.isSelected() ) {
                    if( gen2.isSelected() )
                        cmsPane.sendConfigurationVariable( "Module Type", "V3 Gen2" );
                    else
                        cmsPane.sendConfigurationVariable( "Module Type", "V3" );
                }
                if( v4.isSelected() ) {
                    if( gen2.isSelected() )
                        cmsPane.sendConfigurationVariable( "Module Type", "V4 Gen2" );
                    else
                        cmsPane.sendConfigurationVariable( "Module Type", "V4" );
                }
                if( v5.isSelected()) {
                    if( gen2.isSelected() )
                        cmsPane.sendConfigurationVariable( "Module Type", "V5 Gen2" );
                    else
                        cmsPane.sendConfigurationVariable( "Module Type", "V5" );
                }
                if( v3hd.isSelected() ) cmsPane.sendConfigurationVariable( "Module Type", "V3 HD");
                if( v4hd.isSelected() ) cmsPane.sendConfigurationVariable( "Module Type", "V4 HD");
                if( v6_19.isSelected() ) cmsPane.sendConfigurationVariable( "Module Type", "V6 19mm");
                if( v6_38.isSelected() ) cmsPane.sendConfigurationVariable( "Module Type", "V6 38mm");
                if( v3cc.isSelected() ) cmsPane.sendConfigurationVariable( "Module Type", "V3 CC");
                if( v4cc.isSelected() ) cmsPane.sendConfigurationVariable( "Module Type", "V4 CC");
                
                // Sign size is the module count times the module size from moduleWidth and
                // moduleHeight. For example, V6 38mm horizontal with 2 rows and 3 columns gives a
                // width of 3*16=48 and a height of 2*12=24.
                if( force.isSelected() ) {
                    int r = ((Number)rows.getValue()).intValue();
                    int c = ((Number)columns.getValue()).intValue();

                    cmsPane.sendConfigurationVariable( "Sign 0 Width", Integer.toString(c * moduleWidth()) );
                    cmsPane.sendConfigurationVariable( "Sign 0 Height", Integer.toString(r * moduleHeight()) );
                    
                    // String 0 is placed on sign 0 at X 0, Y 0, with the spinner values sent as-is
                    // for its rows and columns.
                    cmsPane.sendConfigurationVariable( "String 0 Sign", "0" );
                    cmsPane.sendConfigurationVariable( "String 0 X", "0" );
                    cmsPane.sendConfigurationVariable( "String 0 Y", "0" );
                    cmsPane.sendConfigurationVariable( "String 0 Rows", rows.getValue().toString() );
                    cmsPane.sendConfigurationVariable( "String 0 Columns", columns.getValue().toString() );
                    if( horizontal.isSelected() )
                        cmsPane.sendConfigurationVariable( "String 0 Module Orientation", "horizontal" );
                    else
                        cmsPane.sendConfigurationVariable( "String 0 Module Orientation", "vertical" );
                    cmsPane.sendConfigurationVariable( "String 0 IIB", iib.isSelected() ? "true" : "false" );
                    
                    // With the slave panel ticked, String 1 gets the same rows, columns,
                    // orientation and IIB values as String 0, and "Sign 1 Active" is "true".
                    // Otherwise only "Sign 1 Active" "false" is sent.
                    if( secondSign.isSelected() ) {
                        cmsPane.sendConfigurationVariable( "Sign 1 Active", "true" );

                        cmsPane.sendConfigurationVariable( "String 1 Sign", "0" );
                        cmsPane.sendConfigurationVariable( "String 1 X", "0" );
                        cmsPane.sendConfigurationVariable( "String 1 Y", "0" );
                        cmsPane.sendConfigurationVariable( "String 1 Rows", rows.getValue().toString() );
                        cmsPane.sendConfigurationVariable( "String 1 Columns", columns.getValue().toString() );
                        if( horizontal.isSelected() )
                            cmsPane.sendConfigurationVariable( "String 1 Module Orientation", "horizontal" );
                        else
                            cmsPane.sendConfigurationVariable( "String 1 Module Orientation", "vertical" );
                        cmsPane.sendConfigurationVariable( "String 1 IIB", iib.isSelected() ? "true" : "false" );
                    } else {
                        cmsPane.sendConfigurationVariable( "Sign 1 Active", "false" );
                    }
                    // Sent after all the geometry variables, so the variables are in place before
                    // the command.
                    cmsPane.sendCommand("Set Sign Geometry","");
                } else {
                    // With Override clear, no geometry variables are sent, only this command.
                    cmsPane.sendCommand("Forget Sign Geometry","");
                }
                // Disposing fires windowClosed, which unregisters the reply callbacks before the
                // reboot notice is shown.
                dialog.dispose();
                mediaFetcher.showText(TR.get("You must reboot the sign for this new sign configuration to take effect."));
            } catch( IOException ex )  {
                ex.printStackTrace();
                mediaFetcher.showText(TR.get("Unable to set the sign configuraiton:")+" "+ex);
            }
        }
            
        // Cancel sends nothing and just closes the dialog, which also unregisters the callbacks.
        if( source == cancelButton ) {
            canceled = true;
            dialog.dispose();
        }

        if( source == force )
            setEnableds();
    }

    /**
     * Gives the width of one module for the selected type, which Ok multiplies by the column
     * count. V3, V4 and V5 and their character-cell forms give 6, HD gives 8, and V6 depends on
     * orientation. It returns 1 when no type is selected.
     */
    private int moduleWidth() {
        if( v3.isSelected() ) return 6;
        if( v3cc.isSelected() ) return 6;
        if( v4.isSelected() ) return 6;
        if( v4cc.isSelected() ) return 6;
        if( v5.isSelected() ) return 6;
        if( v3hd.isSelected() ) return 8;
        if( v4hd.isSelected() ) return 8;
        // The else binds to the inner if, so V6 38mm gives 16 when horizontal and 12 otherwise.
        // The pair is swapped in moduleHeight, so the module rotates.
        if( v6_38.isSelected() ) if( horizontal.isSelected() ) return 16; else return 12;
        if( v6_19.isSelected() ) if( horizontal.isSelected() ) return 32; else return 24;
        return 1;
    }

    /**
     * Height counterpart of moduleWidth: 9 for the V3, V4 and V5 families, 10 for HD, and for V6
     * the width values swapped. For example, V6 19mm vertical is 24 wide and 32 high.
     */
    private int moduleHeight() {
        if( v3.isSelected() ) return 9;
        if( v3cc.isSelected() ) return 9;
        if( v4.isSelected() ) return 9;
        if( v4cc.isSelected() ) return 9;
        if( v5.isSelected() ) return 9;
        if( v3hd.isSelected() ) return 10;
        if( v4hd.isSelected() ) return 10;
        if( v6_38.isSelected() ) if( horizontal.isSelected() ) return 12; else return 16;
        if( v6_19.isSelected() ) if( horizontal.isSelected() ) return 24; else return 32;
        return 1;
    }

    /**
     * Enables the geometry controls and their labels exactly when Override is ticked. The type
     * buttons and Gen2 stay enabled either way.
     */
    private void setEnableds() {
        if( force.isSelected() ) {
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
     * Reverses the Ok mapping from a type string to a button and Gen2 state. For HD, V6 and
     * character-cell types Gen2 is left as it was, and an unknown string changes nothing.
     */
    private AugmentedRunnable<String> moduleTypeRunnable = new AugmentedRunnable<String>() {
            @Override
            public void run(String type) {
                if( "V3".equals(type) ) { v3.setSelected(true); gen2.setSelected(false); }
                else if( "V3 Gen2".equals(type) ) { v3.setSelected(true); gen2.setSelected(true); }
                else if( "V4".equals(type) ) { v4.setSelected(true); gen2.setSelected(false); }
                else if( "V4 Gen2".equals(type) ) { v4.setSelected(true); gen2.setSelected(true); }
                else if( "V5".equals(type) ) { v5.setSelected(true); gen2.setSelected(false); }
                else if( "V5 Gen2".equals(type) ) { v5.setSelected(true); gen2.setSelected(true); }
                else if( "V3 HD".equals(type) ) v3hd.setSelected(true);
                else if( "V4 HD".equals(type) ) v4hd.setSelected(true);
                else if( "V6 19mm".equals(type) ) v6_19.setSelected(true);
                else if( "V6 38mm".equals(type) ) v6_38.setSelected(true);
                else if( "V3 CC".equals(type) ) v3cc.setSelected(true);
                else if( "V4 CC".equals(type) ) v4cc.setSelected(true);
            }
        };

    /**
     * An empty reply leaves the spinner at its current value; any other reply is parsed as an
     * integer.
     */
    private AugmentedRunnable<String> string0RowsRunnable = new AugmentedRunnable<String>() {
            @Override
            public void run(String r) {
                if( ! "".equals(r) )
                    rows.setValue(new Integer(r.toString()));
            }
        };

    private AugmentedRunnable<String> string0ColumnsRunnable = new AugmentedRunnable<String>() {
            @Override
            public void run(String c) {
                if( ! "".equals(c) )
                    columns.setValue(new Integer(c.toString()));
            }
        };

    /**
     * Any reply other than exactly "horizontal", including an empty one, selects vertical.
     */
    private AugmentedRunnable<String> string0ModuleOrientationRunnable = new AugmentedRunnable<String>() {
            @Override
            public void run(String o) {
                if( "horizontal".equals(o) )
                    horizontal.setSelected(true);
                else
                    vertical.setSelected(true);
            }
        };

    /**
     * Only the exact string "true" ticks the slave box; any other reply clears it.
     */
    private AugmentedRunnable<String> string1ActiveRunnable = new AugmentedRunnable<String>() {
            @Override
            public void run(String o) {
                secondSign.setSelected( "true".equals(o) );
            }
        };

    /**
     * This variable is read as "yes" for ticked, unlike the "true" used by the other boolean
     * variables.
     */
    private AugmentedRunnable<String> signGeometryOverrideRunnable = new AugmentedRunnable<String>() {
            @Override
            public void run(String o) {
                force.setSelected( "yes".equals(o) );
            }
        };

    /**
     * Only the IIB reply for String 0 drives this box; String 1's IIB value is only written, never
     * read.
     */
    private AugmentedRunnable<String> iibRunnable = new AugmentedRunnable<String>() {
            @Override
            public void run(String o) {
                iib.setSelected( "true".equals(o) );
            }
        };

    /**
     * The callbacks are added before any request goes out, so each reply has a handler in place
     * when it comes back. Each registration here has a matching removal in windowClosed.
     */
    public void show( CmsUnitManagementPane pane ) {
        mediaFetcher = pane;
        cmsPane = pane;

        cmsPane.configurationVariableQueue.add( "Module Type", moduleTypeRunnable );
        cmsPane.configurationVariableQueue.add( "String 0 Rows", string0RowsRunnable );
        cmsPane.configurationVariableQueue.add( "String 0 Columns", string0ColumnsRunnable );
        cmsPane.configurationVariableQueue.add( "String 0 Module Orientation", string0ModuleOrientationRunnable );
        cmsPane.configurationVariableQueue.add( "String 0 IIB", iibRunnable );

        cmsPane.configurationVariableQueue.add( "Sign 1 Active", string1ActiveRunnable );
        cmsPane.configurationVariableQueue.add( "Sign Geometry Override", signGeometryOverrideRunnable );
        
        cmsPane.requestConfigurationVariable( "Module Type" );
        cmsPane.requestConfigurationVariable( "String 0 Rows" );
        cmsPane.requestConfigurationVariable( "String 0 Columns" );
        cmsPane.requestConfigurationVariable( "String 0 Module Orientation" );
        cmsPane.requestConfigurationVariable( "String 0 IIB" );
        cmsPane.requestConfigurationVariable( "Sign 1 Active" );
        cmsPane.requestConfigurationVariable( "Sign Geometry Override" );

        // Applies Override's current state before the dialog appears. setVisible then blocks,
        // because the dialog is modal, until Ok succeeds, Cancel is pressed or the window is
        // closed.
        setEnableds();
        dialog.setVisible(true);
    }

    /**
     * Removes the same seven name and callback pairs that show added, so replies after the dialog
     * closes no longer reach its widgets.
     */
    @Override
    public void windowClosed(WindowEvent ev) {
        cmsPane.configurationVariableQueue.remove( "Module Type", moduleTypeRunnable );
        cmsPane.configurationVariableQueue.remove( "String 0 Rows", string0RowsRunnable );
        cmsPane.configurationVariableQueue.remove( "String 0 Columns", string0ColumnsRunnable );
        cmsPane.configurationVariableQueue.remove( "String 0 Module Orientation", string0ModuleOrientationRunnable );
        cmsPane.configurationVariableQueue.remove( "String 0 IIB", iibRunnable );
        cmsPane.configurationVariableQueue.remove( "Sign 1 Active", string1ActiveRunnable );
        cmsPane.configurationVariableQueue.remove( "Sign Geometry Override", signGeometryOverrideRunnable );
    }
    
    /**
     * The remaining WindowListener methods are left empty; only windowClosed is used.
     */
    @Override
    public void windowActivated( WindowEvent ev ) { }
 
    @Override
    public void windowClosing( WindowEvent ev ) { }

    @Override
    public void windowDeactivated( WindowEvent ev ) { }

    @Override
    public void windowDeiconified( WindowEvent ev ) { }

    @Override
    public void windowIconified( WindowEvent ev ) { }

    @Override
    public void windowOpened( WindowEvent ev ) { }
}
