/*
 * Shows a modal dialog where the user picks an intensity curve preset or edits a custom curve, and
 * sets photocell minimum and maximum values. Callers invoke getIntensityCurve, which loads the
 * starting preset, blocks while the dialog is visible, and returns the chosen curve or null on
 * cancel. getPresetName, getPhotocellMin and getPhotocellMax then read the final selection and
 * spinner values. actionPerformed serves the combo box and both buttons: a preset change enables
 * the curve editor only for Custom and resets both spinners, while the buttons set canceled and
 * dispose the dialog.
 */
package com.seltanex.commandcenter;

import com.seltanex.gui.IntensityCurve;
import com.seltanex.gui.SpinnerModels;
import com.seltanex.gui.TR;

import java.awt.Color;
import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

public class IntensityCurveDialog implements ActionListener
{
    JDialog dialog;
    JButton okButton, cancelButton;
    /**
     * Set to true by getIntensityCurve before showing, so any way of closing other than OK leaves
     * it true and yields a null curve.
     */
    boolean canceled = false;

    /**
     * Curve editor component; it is enabled only while Custom is selected, and its curve is what
     * getIntensityCurve returns for Custom.
     */
    IntensityCurve ic;

    JComboBox choices;
    JSpinner photocellMinSpinner, photocellMaxSpinner;
    SpinnerNumberModel photocellMinModel, photocellMaxModel;

    public static final String SOLAR_POWERED = "Solar Powered";
    public static final String SOLAR_POWERED_BRIGHT = "Solar Powered (Bright)";
    public static final String LINE_POWERED_LOW="Line Powered (Low Light Pollution)";
    public static final String LINE_POWERED_HIGH="Line Powered (High Light Pollution)";
    public static final String LINE_POWERED_INDOOR="Line Powered (Indoor)";
    public static final String CUSTOM = "Custom";


    public IntensityCurveDialog(JFrame parent)
    {
        createGui(parent);
    }

    /**
     * Combo box entries in display order; the preset constants are matched with equals against the
     * selection, so changing one string changes both the shown label and the match.
     */
    private final String[] options = {
        SOLAR_POWERED,SOLAR_POWERED_BRIGHT,LINE_POWERED_LOW,LINE_POWERED_HIGH,LINE_POWERED_INDOOR,CUSTOM
    };
    private void createGui(JFrame parent)
    {
        // Modal, so setVisible(true) in getIntensityCurve does not return until a button disposes
        // the dialog or the window is closed.
        dialog = new JDialog(parent, true);
        Container pane = dialog.getContentPane();

        JPanel presetsPane = new JPanel();
        presetsPane.setLayout(new BoxLayout(presetsPane, BoxLayout.LINE_AXIS));
        presetsPane.setBorder(BorderFactory.createRaisedBevelBorder());
        pane.add(presetsPane);
        presetsPane.add(new JLabel(TR.get("Intensity Curve:")+" "));
        choices = new JComboBox(options);
        choices.addActionListener(this);
        presetsPane.add(choices);

        pane.setLayout(new BoxLayout(pane, BoxLayout.PAGE_AXIS));
        // Sixteen-entry starting curve for the editor; replaced by setCurve when getIntensityCurve
        // is called with the Custom preset.
        int[] intensityCurve = {2, 68, 136, 204, 272, 340, 408, 476, 544, 612, 680, 748, 816, 884, 952, 1020};
        ic = new IntensityCurve(intensityCurve);
        ic.setBorder(BorderFactory.createLineBorder(Color.BLACK));
        pane.add(ic);

        pane.add(Box.createVerticalStrut(8));
        JPanel photocellPane = new JPanel();
        photocellPane.setLayout(new BoxLayout(photocellPane, BoxLayout.LINE_AXIS));
        pane.add(photocellPane);
        photocellPane.add(Box.createHorizontalGlue());
        photocellPane.add(new JLabel(TR.get("Photocell min:")));
        // Min spinner starts at 1500, ranges from 0 to 4026 and steps by 10.
        photocellMinModel = new SpinnerNumberModel(1500,0,4026,10);
        photocellMinSpinner = new JSpinner(photocellMinModel);
        photocellPane.add(photocellMinSpinner);
        photocellPane.add(Box.createHorizontalStrut(8));
        photocellPane.add(new JLabel(TR.get("Photocell max:")));
        // the max model is tied to the min model
        photocellMaxModel = new SpinnerModels.LaterNumbers(3750,1,4027,10,photocellMinModel);
        photocellMaxSpinner = new JSpinner(photocellMaxModel);
        photocellPane.add(photocellMaxSpinner);
        
        photocellPane.add(Box.createHorizontalGlue());

        pane.add(Box.createVerticalStrut(8));
        JPanel buttons = new JPanel();
        buttons.setLayout(new BoxLayout(buttons, BoxLayout.LINE_AXIS));
        pane.add(buttons);
        buttons.add(Box.createHorizontalGlue());
        JButton button = cancelButton = new JButton(TR.get("Cancel"));
        button.addActionListener(this);
        buttons.add(button);
        buttons.add(Box.createHorizontalStrut(16));
        button = okButton = new JButton(TR.get("OK"));
        button.addActionListener(this);
        buttons.add(button);

        // Sizes the dialog to its contents once; the same dialog is reused by every
        // getIntensityCurve call.
        dialog.pack();
    }

    @Override
	public void actionPerformed(ActionEvent ev)
    {
        Object source = ev.getSource();
        if (source == cancelButton)
        {
            canceled = true;
            dialog.dispose();
        }

        if (source == okButton)
        {
            canceled = false;
            dialog.dispose();
        }
        
        if(source ==choices)
        {
        	// Each preset change resets both spinners, so values typed earlier are lost when the
        	// user switches presets; for example choosing Line Powered (Indoor) sets max 1000 and
        	// min 100.
        	String chs=choices.getSelectedItem().toString();
        	if(CUSTOM.equals(chs))
        		ic.setEnabled(true);
        	else
        		ic.setEnabled(false);

        	if(SOLAR_POWERED.equals(chs) || SOLAR_POWERED_BRIGHT.equals(chs))
        	{
                photocellMaxModel.setValue(new Integer(3750));
                photocellMinModel.setValue(new Integer(1500));
        	}
            else if(LINE_POWERED_LOW.equals(chs))
            {
                photocellMaxModel.setValue(new Integer(3000));
                photocellMinModel.setValue(new Integer(500));
            }
            else if(LINE_POWERED_HIGH.equals(chs))
            {
                photocellMaxModel.setValue(new Integer(3000));
                photocellMinModel.setValue(new Integer(500));
            }
            else if(LINE_POWERED_INDOOR.equals(chs))
            {
                photocellMaxModel.setValue(new Integer(1000));
                photocellMinModel.setValue(new Integer(100));
            }
        	else if(CUSTOM.equals(chs))
            {
                photocellMaxModel.setValue(new Integer(3000));
                photocellMinModel.setValue(new Integer(500));
            }
        }
        
    }

    public String getPresetName()
    {
        return choices.getSelectedItem().toString();
    }
    
    /**
     * Read after getIntensityCurve returns; it reflects the spinner at close, including after a
     * cancel.
     */
    public int getPhotocellMin()
    {
        return photocellMinModel.getNumber().intValue();
    }
    
    public int getPhotocellMax()
    {
        return photocellMaxModel.getNumber().intValue();
    }

    public int[] getIntensityCurve(String preset, int[] curve)
    {
        // Presumed canceled until OK runs actionPerformed; closing with the window control leaves
        // this true because JDialog hides on close by default.
        canceled = true;
        // A null or empty preset falls back to Solar Powered.
        if(preset == null || "".equals(preset)) preset = SOLAR_POWERED;
        // Only the Custom preset loads the caller's curve into the editor; for other presets the
        // curve argument is ignored.
        if(CUSTOM.equals(preset)) ic.setCurve(curve);
        // Changing the selection fires the combo box action event, so actionPerformed enables or
        // disables the editor and resets the photocell spinners before the dialog shows.
        choices.setSelectedItem(preset);
        // Blocks here until the modal dialog is disposed or hidden.
        dialog.setVisible(true);
        if(canceled) return null;
        
    	Object choice =choices.getSelectedItem();
    	// Solar Powered (Bright) sets the photocell spinners to the same range as Solar Powered in
    	// actionPerformed.
    	if(SOLAR_POWERED.equals(choice))
    	{
	        // Built-in presets return a new fixed array on each call, ignoring any edits in the
	        // curve editor.
	        int[] lp_curve = {11, 13, 16, 19, 25, 38, 61, 95, 140, 194, 256, 328, 411, 515, 656, 860};
	        return lp_curve;
    	}
        else if(SOLAR_POWERED_BRIGHT.equals(choice))
        {
            int[] curve_bright = {
                12, 14, 17, 20, 27, 41, 67, 104, 154, 213, 281, 360, 452, 566, 721, 946};
            return curve_bright;
        }
        else if(LINE_POWERED_LOW.equals(choice))
        {
            int[] lp_curve = {20, 86, 153, 220, 287, 354, 421, 488, 555, 622, 689, 756, 823, 890, 957, 1023};
            return lp_curve;
        }
        else if(LINE_POWERED_HIGH.equals(choice))
        {
            int[] lp_curve = {82, 144, 207, 270, 332, 395, 458, 521, 583, 646, 709, 772, 834, 897, 960, 1022};
            return lp_curve;
        }
        else if(LINE_POWERED_INDOOR.equals(choice))
        {
            int[] lp_curve = {51, 74, 98, 122, 146, 170, 194, 218, 241, 265, 289, 313, 337, 361, 385, 408};
            return lp_curve;
        }
        // Reached for Custom, returning the editor's current curve.
        return ic.getCurve();
    }
}
