/*
 * Lets the user pick an intensity curve preset and a photocell range in a modal dialog, and
 * returns a 16-point curve. getIntensityCurve selects the caller's preset in the combo box, blocks
 * while the dialog is shown, then maps the final selection to a fixed table or, for Custom, to the
 * points edited in the IntensityCurve component. actionPerformed serves the combo box and both
 * buttons: a preset change enables the curve editor only for Custom and rewrites the photocell
 * spinners, while OK and Cancel set the canceled flag and dispose the dialog. After it returns,
 * the getters read the preset name and photocell limits from the same widgets.
 */
package com.seltanex.cc3000;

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
    JButton okButton;
    JButton cancelButton;
    /**
     * getIntensityCurve sets this to true before showing the dialog, so closing the window without
     * a button gives null; only OK sets it back to false.
     */
    boolean canceled = false;
    IntensityCurve ic;
    JComboBox choices;
    
    JSpinner photocellMinSpinner;
    JSpinner photocellMaxSpinner;
    
    SpinnerNumberModel photocellMinModel;
    SpinnerNumberModel photocellMaxModel;
    
    public static final String SOLAR_POWERED = "Solar Powered";
    public static final String LINE_POWERED_LOW = "Line Powered (Low Light Pollution)";
    public static final String LINE_POWERED_HIGH = "Line Powered (High Light Pollution)";
    public static final String LINE_POWERED_INDOOR = "Line Powered (Indoor)";
    public static final String CUSTOM = "Custom";
    
    /**
     * Entries in display order; actionPerformed and getIntensityCurve both compare against these
     * constants, so a new preset must be handled in both places.
     */
    private final String[] options = new String[]{SOLAR_POWERED, LINE_POWERED_LOW, LINE_POWERED_HIGH, LINE_POWERED_INDOOR, CUSTOM};
            
    public IntensityCurveDialog(JFrame parent)
    {
        createGui(parent);
    }
    
    private void createGui(JFrame parent)
    {
        // Modal, so dialog.setVisible(true) in getIntensityCurve blocks until OK or Cancel
        // disposes the dialog.
        dialog = new JDialog(parent, true);
        Container pane = dialog.getContentPane();
        
        // The choices.
        JPanel presetsPane = new JPanel();
        presetsPane.setLayout(new BoxLayout(presetsPane, BoxLayout.X_AXIS));
        presetsPane.setBorder(BorderFactory.createRaisedBevelBorder());
        pane.add(presetsPane);
        
        presetsPane.add(new JLabel(TR.get("Intensity Curve:")+" "));
        
        choices = new JComboBox(options);
        choices.addActionListener(this);
        presetsPane.add(choices);
        
        // The Intensity Curve.
        pane.setLayout(new BoxLayout(pane, BoxLayout.Y_AXIS));
        
        // Starting curve is a straight ramp of 16 points: 2, then steps of 0x44 (68) from 0x44 up
        // to 0x3FC, e.g. point 15 = 15 × 68 = 1020.
        ic = new IntensityCurve(new int[]{2,
                                          0x44,
                                          0x88,
                                          0xCC,
                                          0x110,
                                          0x154,
                                          0x198,
                                          0x1DC,
                                          0x220,
                                          0x264,
                                          0x2A8,
                                          0x2EC,
                                          0x330,
                                          0x374,
                                          0x3B8,
                                          0x3FC});
        ic.setBorder(BorderFactory.createLineBorder(Color.BLACK));
        pane.add(ic);

        pane.add(Box.createVerticalStrut(8));
        
        JPanel photocellPane = new JPanel();
        photocellPane.setLayout(new BoxLayout(photocellPane, BoxLayout.X_AXIS));
        pane.add(photocellPane);
        
        photocellPane.add(Box.createHorizontalGlue());

        photocellPane.add(new JLabel(TR.get("Photocell min:")));
        // Min starts at 1500, range 0 to 4026, step 10.
        photocellMinModel = new SpinnerNumberModel(1500, 0, 4026, 10);
        photocellMinSpinner = new JSpinner(photocellMinModel);
        photocellPane.add(photocellMinSpinner);

        photocellPane.add(Box.createHorizontalStrut(8));

        photocellPane.add(new JLabel(TR.get("Photocell max:")));
        // Max starts at 3750 with range 1 to 4027, one above each of the min spinner's bounds, and
        // the model is also given the min model.
        photocellMaxModel = new SpinnerModels.LaterNumbers(3750,1,4027,10,photocellMinModel);
        photocellMaxSpinner = new JSpinner(photocellMaxModel);
        photocellPane.add(photocellMaxSpinner);
        
        photocellPane.add(Box.createHorizontalGlue());

        pane.add(Box.createVerticalStrut(8));
        
        JPanel buttons = new JPanel();
        buttons.setLayout(new BoxLayout(buttons, BoxLayout.X_AXIS));
        pane.add(buttons);
        
        buttons.add(Box.createHorizontalGlue());
        JButton button = cancelButton = new JButton(TR.get("Cancel"));
        button.addActionListener(this);
        buttons.add(button);
        buttons.add(Box.createHorizontalStrut(16));
        button = okButton = new JButton(TR.get("OK"));
        button.addActionListener(this);
        buttons.add(button);
                
        dialog.pack();
    }
    
    /**
     * The three source checks are independent; for a preset change, both the editor's enabled
     * state and the photocell spinners follow the new selection.
     */
    public void actionPerformed(ActionEvent ev)
    {
        Object source = ev.getSource();
        
        // ActionEvent for when the user chooses to cancel the dialog.
        if(source==cancelButton)
        {
            canceled = true;
            dialog.dispose();
        }
        
        // ActionEvent for when the user chooses to confirm the dialog.
        if(source==okButton)
        {
            canceled = false;
            dialog.dispose();
        }
        
        // ActionEvent for when the user chooses a different preset.
        if(source==choices)
        {
            // Every entry in options has its own branch below, so each preset change resets both
            // spinners; Custom gets the same 500/3000 as the line powered presets.
            String chs = choices.getSelectedItem().toString();
            
            
             // If the user selected Custom, then activate the graph for them to edit the curve.
            if(CUSTOM.equals(chs)) ic.setEnabled(true);
            else ic.setEnabled(false);
            
            
            // Update the photocell min/max based on their selection.
            if(SOLAR_POWERED.equals(chs))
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
     * Returns the spinner's current value, so after Cancel it still holds whatever the user or the
     * last preset change set.
     */
    public int getPhotocellMin()
    {
        return photocellMinModel.getNumber().intValue();
    }
        
    public int getPhotocellMax()
    {
        return photocellMaxModel.getNumber().intValue();
    }
    
    /**
     * A null or empty preset falls back to Solar Powered. The curve argument is loaded into the
     * editor only when preset is Custom; otherwise the editor keeps its previous points.
     */
    public int[] getIntensityCurve(String preset, int[] curve)
    {
       canceled = true;
       
       if(preset == null || "".equals(preset))
       {
           preset = SOLAR_POWERED;
       }
       
       // If the selected preset is custom, give the user a Curve to edit.
       if(CUSTOM.equals(preset))
       {
           ic.setCurve(curve);
       }
       
       // For a name in options, this reaches actionPerformed through the combo box listener, which
       // sets the editor state and the spinner values. Because the combo box is not editable, any
       // other name leaves the current selection unchanged.
       choices.setSelectedItem(preset);

       dialog.setVisible(true);
       // Null means Cancel or the window's close control.
       if(canceled) return null;

       Object choice = choices.getSelectedItem();

       // Built-in presets return a new fixed 16-point table on each call; the final else, reached
       // for Custom, returns the editor's points.
       if(SOLAR_POWERED.equals(choice))            return new int[]{  11,  19,  38,  84, 138, 220, 328, 410, 461, 512, 563, 614, 666, 717, 768, 819};
       else if(LINE_POWERED_LOW.equals(choice))    return new int[]{  20,  86, 153, 220, 287, 354, 421, 488, 555, 622, 689, 756, 823, 890, 957,1023};
       else if(LINE_POWERED_HIGH.equals(choice))   return new int[]{  82, 144, 207, 270, 332, 395, 458, 521, 583, 646, 709, 772, 834, 897, 960,1022};
       else if(LINE_POWERED_INDOOR.equals(choice)) return new int[]{  51,  74,  98, 122, 146, 170, 194, 218, 241, 265, 289, 313, 337, 361, 385, 408};
       else                                        return ic.getCurve();
        
    }
}
