/*
 * A Swing pane that gathers settings for reprogramming display modules and sends them to the first
 * display driver. The settings are the module string, module type, PFD support, LED color and a
 * module count for each row. Choosing a module type fills the rows and module-count spinners from
 * StringDriverGenThree.defaultModuleCounts. The rows spinner decides how many of the eight count
 * spinners are shown. OK turns each radio group into an integer code and calls
 * reprogramModulesGenThree, then switches to pane 52. Cancel returns through
 * ControlConsole.goBack.
 */
package com.seltanex.controlconsole;

import com.seltanex.display.DisplayController;
import com.seltanex.display.StringDriverGenThree;
import com.seltanex.gui.InlineSpinnerUI;
import com.seltanex.gui.TR;
import com.seltanex.util.ControlPane;
import com.seltanex.util.MediaFetcher;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.AbstractButton;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSpinner;
import javax.swing.JTextArea;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class ReprogramDisplayModulesPane extends JPanel implements ControlPane, ActionListener, ChangeListener
{
    private final MediaFetcher mediaFetcher;
	
	String text = "This dialog allows you to reprogram the modules with their configuration information (type, orientation, etc). This " +
					"should only be done when directed by an Acme Signal technician. Incorrectly programming the modules may " +
					"result in a non-functional display panel.";
	
	JTextArea info;
	
	/**
	 * Each row of radio buttons has its own ButtonGroup, so at most one per row can be selected.
	 * None is preselected, so on OK an empty row falls back to a default code.
	 */
	JRadioButton string0, string1, string2;
	JRadioButton moduleTypeV7cc, moduleTypeV3g3, moduleTypeV4g3, moduleTypeV4ccg3;
	JRadioButton pfdNotSupported, pfdSupported;
	JRadioButton ledColorAmber, ledColorRed, ledColorGreen, ledColorPurple;
	
	JButton cancelButton, okButton;

	JLabel storingLabel;
	
	/**
	 * rowsSpinner holds a value from 0 to 8. That value sets how many entries of modulesSpinners
	 * are visible and how many are read on OK.
	 */
	JSpinner rowsSpinner;
	JSpinner[] modulesSpinners;
	
    public ReprogramDisplayModulesPane(MediaFetcher m)
    {
    	mediaFetcher = m;
    	
        setOpaque(true);

        JPanel panel, p, bp;
        JLabel label;
        JSpinner spinner;
        ButtonGroup bg;
        AbstractButton button;
        
        panel = this;
        panel.setLayout(new BoxLayout(panel, BoxLayout.PAGE_AXIS));
        panel.add(Box.createVerticalStrut(2));
        
        // The text area is 8 rows by 36 columns. Its maximum size is pinned to its preferred size
        // so the vertical BoxLayout does not stretch it. With a null highlighter, selected text is
        // not highlighted.
        info = new JTextArea(text, 8, 36);
        info.setEditable(false);
        info.setLineWrap(true);
        info.setWrapStyleWord(true);
        info.setMargin(new Insets(2,4, 2,4));
        info.setHighlighter(null);
        info.setMaximumSize(info.getPreferredSize());
        panel.add(info);
        
        
        // A fresh ButtonGroup for each row keeps the three string buttons mutually exclusive
        // without tying them to the other rows.
        bg = new ButtonGroup();
        p = new JPanel(); p.setLayout(new BoxLayout(p, BoxLayout.LINE_AXIS));
        panel.add(p);
        p.add(Box.createHorizontalStrut(8));
        p.add(new JLabel(TR.get("Module String:") + " "));
        p.add(Box.createHorizontalStrut(4));
        button = string0 = new JRadioButton(TR.get("String 1")); button.setMargin(ControlConsole.buttonMargins); bg.add(button); p.add(button);
        p.add(Box.createHorizontalStrut(10));
        button = string1 = new JRadioButton(TR.get("String 2")); button.setMargin(ControlConsole.buttonMargins); bg.add(button); p.add(button);
        p.add(Box.createHorizontalStrut(10));
        button = string2 = new JRadioButton(TR.get("String 3")); button.setMargin(ControlConsole.buttonMargins); bg.add(button); p.add(button);
        p.add(Box.createHorizontalGlue());
        
        
        bg = new ButtonGroup();
        p = new JPanel(); p.setLayout(new BoxLayout(p, BoxLayout.LINE_AXIS));
        panel.add(p);
        p.add(Box.createHorizontalStrut(8));
        p.add(new JLabel(TR.get("Module Type:") + " "));
        p.add(Box.createHorizontalStrut(4));
        // Only the module-type buttons are registered with this pane as their action listener.
        // Picking one refills the spinners in actionPerformed, while the other radio rows are only
        // read when OK is pressed.
        button = moduleTypeV7cc = new JRadioButton(TR.get("V7 CC")); button.setMargin(ControlConsole.buttonMargins); bg.add(button); p.add(button); button.addActionListener(this);
        p.add(Box.createHorizontalStrut(10));
        p.add(Box.createHorizontalStrut(4));
        button = moduleTypeV3g3 = new JRadioButton(TR.get("V3 Gen3")); button.setMargin(ControlConsole.buttonMargins); bg.add(button); p.add(button); button.addActionListener(this);
        p.add(Box.createHorizontalStrut(10));
        p.add(Box.createHorizontalStrut(4));
        button = moduleTypeV4g3 = new JRadioButton(TR.get("V4 Gen3")); button.setMargin(ControlConsole.buttonMargins); bg.add(button); p.add(button); button.addActionListener(this);
        p.add(Box.createHorizontalStrut(10));
        p.add(Box.createHorizontalStrut(4));
        button = moduleTypeV4ccg3 = new JRadioButton(TR.get("V4 CC Gen3")); button.setMargin(ControlConsole.buttonMargins); bg.add(button); p.add(button); button.addActionListener(this);
        p.add(Box.createHorizontalGlue());
        
        
        bg = new ButtonGroup();
        p = new JPanel(); p.setLayout(new BoxLayout(p, BoxLayout.LINE_AXIS));
        panel.add(p);
        p.add(Box.createHorizontalStrut(8));
        p.add(new JLabel(TR.get("PFD Support:") + " "));
        p.add(Box.createHorizontalStrut(4));
        button = pfdNotSupported = new JRadioButton(TR.get("Not Supported")); button.setMargin(ControlConsole.buttonMargins); bg.add(button); p.add(button);
        p.add(Box.createHorizontalStrut(10));
        p.add(Box.createHorizontalStrut(4));
        button = pfdSupported = new JRadioButton(TR.get("Supported")); button.setMargin(ControlConsole.buttonMargins); bg.add(button); p.add(button);
        p.add(Box.createHorizontalGlue());
        

        bg = new ButtonGroup();
        p = new JPanel(); p.setLayout(new BoxLayout(p, BoxLayout.LINE_AXIS));
        panel.add(p);
        p.add(Box.createHorizontalStrut(8));
        p.add(new JLabel(TR.get("LED Color:") + " "));
        p.add(Box.createHorizontalStrut(4));
        button = ledColorAmber = new JRadioButton(TR.get("Amber")); button.setMargin(ControlConsole.buttonMargins); bg.add(button); p.add(button);
        p.add(Box.createHorizontalStrut(10));
        p.add(Box.createHorizontalStrut(4));
        button = ledColorRed = new JRadioButton(TR.get("Red")); button.setMargin(ControlConsole.buttonMargins); bg.add(button); p.add(button);
        p.add(Box.createHorizontalStrut(10));
        p.add(Box.createHorizontalStrut(4));
        button = ledColorGreen = new JRadioButton(TR.get("Green")); button.setMargin(ControlConsole.buttonMargins); bg.add(button); p.add(button);
        p.add(Box.createHorizontalStrut(10));
        p.add(Box.createHorizontalStrut(4));
        button = ledColorPurple = new JRadioButton(TR.get("Purple")); button.setMargin(ControlConsole.buttonMargins); bg.add(button); p.add(button);
        p.add(Box.createHorizontalGlue());
        
        
        // A preferred width of Short.MAX_VALUE lets this FlowLayout row take the full width. The
        // height of 200 leaves room for the spinners when they wrap onto more lines.
        p=new JPanel(); p.setLayout(new FlowLayout(FlowLayout.LEFT)); p.setPreferredSize(new Dimension(Short.MAX_VALUE, 200));
        panel.add(p);
        p.add(Box.createHorizontalStrut(8));
        label = new JLabel(TR.get("Rows:"));
        label.setMaximumSize(label.getPreferredSize());
        p.add(label);
        // The upper bound of 8 matches the length of modulesSpinners, so the loops that index by
        // the rows value stay inside the array. Changes reach stateChanged through this listener.
        spinner = rowsSpinner = new JSpinner(new SpinnerNumberModel(0, 0, 8, 1));
        spinner.setUI(new InlineSpinnerUI(spinner));
        spinner.setMaximumSize(spinner.getPreferredSize());
        spinner.addChangeListener(this);
        p.add(spinner);
        p.add(Box.createHorizontalStrut(4));
        p.add(new JLabel(TR.get("Modules:")));
        // All eight count spinners are created up front and start hidden. Each accepts 0 to 16
        // modules, and their visibility later follows the rows value.
        modulesSpinners = new JSpinner[8];
        for(int i = 0; i < 8; i++) {
	        spinner = modulesSpinners[i] = new JSpinner(new SpinnerNumberModel(0, 0, 16, 1));
	        spinner.setUI(new InlineSpinnerUI(spinner));
	        spinner.setMaximumSize(spinner.getPreferredSize());
	        spinner.setVisible(false);
	        p.add(spinner);
        }
        p.add(Box.createHorizontalGlue());


        bp = new JPanel();
        bp.setLayout(new BoxLayout(bp, BoxLayout.LINE_AXIS));
        // The vertical glue pushes the Cancel/OK bar to the bottom of the pane.
        panel.add(Box.createVerticalGlue());
        panel.add(bp);
        bp.add(Box.createHorizontalGlue());
        button = cancelButton = new JButton(TR.get("Cancel")); button.setBackground(ControlConsole.CANCEL_COLOR);
        button.setMargin(ControlConsole.buttonMargins);
        bp.add(button);
        button.addActionListener(this);
        bp.add(Box.createHorizontalStrut(20));
        button = okButton = new JButton(TR.get("OK")); button.setBackground(ControlConsole.OK_COLOR);
        button.setMargin(ControlConsole.buttonMargins);
        bp.add(button);
        button.addActionListener(this);
        bp.add(Box.createHorizontalStrut(20));
        
    }
	
	/**
	 * Maps the selected type to a code: V7 CC 0, V3 Gen3 1, V4 Gen3 2, V4 CC Gen3 3. With nothing
	 * selected it returns 0, the same as V7 CC. The same code goes to defaultModuleCounts and to
	 * reprogramModulesGenThree.
	 */
	private int selectedModuleType() {
        if ( moduleTypeV7cc.isSelected() ) {
        	return 0;
        } else if ( moduleTypeV3g3.isSelected() ) {
        	return 1;
        } else if ( moduleTypeV4g3.isSelected() ) {
        	return 2;
        } else if ( moduleTypeV4ccg3.isSelected() ) {
        	return 3;
        }
        return 0;
	}
	
    public void actionPerformed(ActionEvent ev)
    {
        Object source = ev.getSource();
        
        // The three source checks are separate ifs rather than an else chain, but each source
        // matches only one of them.
        if (source == cancelButton)
        {
            ControlConsole.goBack();
        }
        
        
        if ( source == moduleTypeV7cc || source == moduleTypeV3g3 || source == moduleTypeV4g3 || source == moduleTypeV4ccg3 ) {
        	// Take defaults of three entries {a, b, c}: rows becomes 3, spinners 0 to 2 show a, b
        	// and c, and spinners 3 to 7 are hidden. Setting rowsSpinner also fires stateChanged,
        	// and the loops below then set visibility directly. The indexing assumes at most eight
        	// default entries.
        	int[] mods = StringDriverGenThree.defaultModuleCounts(selectedModuleType());
        	rowsSpinner.setValue(mods.length);
        	for(int i = 0; i < mods.length; i++) {
        		modulesSpinners[i].setValue(mods[i]);
        		modulesSpinners[i].setVisible(true);
        	}
        	for(int i = mods.length; i < 8; i++) {
        		modulesSpinners[i].setVisible(false);
        	}
        }

        if (source == okButton)
        {
        	int stringNumber;
        	
        	// If no string is selected, the code is 0, the same as String 1.
        	if ( string0.isSelected() ) {
        		stringNumber = 0;
        	} else if ( string1.isSelected() ) {
        		stringNumber = 1;
        	} else if ( string2.isSelected() ) {
        		stringNumber = 2;
        	} else {
        		stringNumber = 0;
        	}
        	
        	int moduleType = selectedModuleType();
        	
        	int color;
        	
        	// Color codes are 1 to 4 for Amber, Red, Green and Purple. Code 0 is sent only when no
        	// color is chosen.
        	if ( ledColorAmber.isSelected() ) {
        		color = 1;
            } else if ( ledColorRed.isSelected() ) {
            	color = 2;
            } else if ( ledColorGreen.isSelected() ) {
            	color = 3;
            } else if ( ledColorPurple.isSelected() ) {
            	color = 4;
            } else {
            	color = 0;
            }
        	
        	// If neither PFD button is selected, this is false, the same as Not Supported.
        	boolean pfd = pfdSupported.isSelected();
        	
            // The counts array has exactly rows entries, read from the first rows spinners, and
            // any spinners beyond that are ignored. For example, rows 2 with spinner values 5 and
            // 6 gives {5, 6}, and rows 0 gives an empty array.
            int rows = (Integer)rowsSpinner.getValue();
            int[] counts = new int[rows];
            for(int i = 0; i < rows; i++) {
            	counts[i] = (Integer)modulesSpinners[i].getValue();
            }
        	
        	// This pane always asks for the row counts to be stored and never to be cleared.
        	boolean storeRowCounts = true;
        	boolean clearRowCounts = false;
            // The request always goes to displayDrivers[0] on the shared DisplayController.dc,
            // whichever string was chosen above.
            DisplayController.dc.displayDrivers[0].reprogramModulesGenThree(stringNumber, moduleType, color, pfd, storeRowCounts, clearRowCounts, counts);
            
            // After the request is sent, navigation moves to pane 52 and does not return to the
            // previous pane.
            ControlConsole.go(52);
        }
    }
    
    /**
     * Only rowsSpinner registers this pane as a change listener. It shows the first n count
     * spinners and hides the rest; a value of 3, for example, shows indexes 0 to 2 and hides 3 to
     * 7.
     */
    public void stateChanged(ChangeEvent ev)
    {
    	Object source = ev.getSource();
    	if ( source == rowsSpinner ) {
    		for(int i = 0; i < (Integer)rowsSpinner.getValue(); i++) modulesSpinners[i].setVisible(true);
        	for(int i = (Integer)rowsSpinner.getValue(); i < 8; i++) modulesSpinners[i].setVisible(false);
    	}
    }

    /**
     * Only places this panel in the console center, and the forward flag is unused. Nothing is
     * reset here, so selections and spinner values carry over between visits.
     */
    @Override
    public void showPane(boolean forward)
    {
        ControlConsole.setCenter(this, null);
    }

    /**
     * Nothing is released or saved when the pane is hidden.
     */
    @Override
    public void hidePane()
    {
    }

    @Override
    public JComponent getJComponent()
    {
        return this;
    }

    /**
     * Labels were translated with TR once in the constructor, and nothing here translates them
     * again; the method just returns false.
     */
    @Override
    public boolean switchTextLanguage()
    {
        return false;
    }

	/**
	 * Holds no resources of its own, so dispose does nothing.
	 */
	@Override
	public void dispose() {
	}
}
