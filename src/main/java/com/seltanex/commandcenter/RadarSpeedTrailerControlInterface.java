/*
 * Swing panel for viewing and editing the settings of one or more radar speed trailer units.
 * setUnits loads the first unit's values into the spinner models and dropdowns, checks whether all
 * the selected units agree, and enables or disables every control. Spinner and dropdown changes
 * recompute the derived minimum and maximum display speed labels. Pressing Save Configuration
 * packs the current model values into a ConfigureRadarSpeedTrailerAction and queues it on the
 * UnitManagerUI, so setUI must be called before the button is used.
 */
package com.seltanex.commandcenter;

import com.seltanex.gui.TR;
import com.seltanex.util.SpringUtilities;

import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Arrays;
import java.util.Objects;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.SpringLayout;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.plaf.BorderUIResource;

/**
 * Registers itself as the listener for the save button, the units dropdown and the three speed
 * spinner models, and tells these sources apart by reference in actionPerformed.
 */
public class RadarSpeedTrailerControlInterface extends JComponent implements ActionListener, ChangeListener{

    private static final long serialVersionUID = 1L;
    SpinnerNumberModel speedLimitModel;
    SpinnerNumberModel underModel;
    SpinnerNumberModel extremeModel;
    SpinnerNumberModel refreshModel;
    SpinnerNumberModel flashRateModel;
    JSpinner speedLimitInput;
    JSpinner underInput;
    JSpinner extremeInput;
    JSpinner refreshInput;
    JSpinner flashRateInput;
    JComboBox<String> behaviorsInput;
    /**
     * The order of these entries matters: actionPerformed and setUnits map index 0 to blank, 1 to
     * alternate and 2 to flash.
     */
    String[] behaviors = {"Blank the Sign Panel", "Flash Alternating Solid Rectangles", "Flash Maximum Display Speed"};
    AbstractButton activateButton;
    UnitManagerUI ui;
    /**
     * Units whose settings the panel shows and saves; an empty array disables every input.
     */
    private PowerUnitRadarSpeedTrailer[] units;
    private JLabel minSpeedLabel;
    private JLabel maxSpeedLabel;
    private JLabel unmatchedValuesLabel;
    private final String speedUnits = "MPH";
    private JComboBox<String> speedUnitsDropdown;
    private JEditorPane helpTextPane;

    /**
     * The components must exist before setUnits runs, because it enables or disables them; the
     * empty array leaves the panel disabled until real units arrive.
     */
    public RadarSpeedTrailerControlInterface()
    {
        createGui();
        setUnits(PowerUnitRadarSpeedTrailer.NULL_ARRAY, false);
    }
    
    public void setUI(UnitManagerUI u)
    {
        ui = u;
    }
    
    public void createGui()
    {
        setLayout(new BoxLayout(this, BoxLayout.PAGE_AXIS));
        
        JPanel p;
        JLabel l;
        Container line;
        
        
        Dimension d;

        add(p = new JPanel());
        p.setBorder(BorderFactory.createTitledBorder(TR.get("Work Zone Speed Limit")));
        p.setLayout(new BoxLayout(p, BoxLayout.LINE_AXIS));
        
        p.add(line = Box.createHorizontalBox());
        // Speed limit defaults to 55 and steps by 5 between 5 and 180; the change listener keeps
        // the derived threshold labels current.
        line.add(speedLimitInput = new JSpinner(speedLimitModel = new SpinnerNumberModel(55, 5, 180, 5)));
        speedLimitModel.addChangeListener(this);
        d = speedLimitInput.getPreferredSize();
        // BoxLayout grows a component up to its maximum size, so a wide maximum lets the spinner
        // fill the row.
        d.width = 400;
        speedLimitInput.setMaximumSize(d);
        speedUnitsDropdown = new JComboBox<String>(new String[]{"MPH", "KPH"});
        d = speedUnitsDropdown.getPreferredSize();
        // The units dropdown is capped at its preferred width plus 10 so the spinner takes the
        // rest of the row.
        d.width += 10;
        speedUnitsDropdown.setMaximumSize(d);
        line.add(speedUnitsDropdown);
        // A units change only affects the suffix of the threshold labels, which actionPerformed
        // rebuilds.
        speedUnitsDropdown.addActionListener(this);
        
        p = new JPanel();
        p.setBorder(BorderFactory.createTitledBorder(TR.get("Speed Thresholds")));
        p.setLayout(new SpringLayout());
        add(p);

        p.add(l = new JLabel(TR.get("Minimum Display Speed:")+" ", JLabel.TRAILING));
        // The starting text matches the default models: 55 minus 15 gives 40.
        p.add(minSpeedLabel = new JLabel("40 MPH"));
        p.add(line = Box.createHorizontalBox());
        
        line.add(new JLabel(" ("+TR.get("Limit")+" - "));
        // The minimum display speed is the limit minus this offset, which can be 1 to 40.
        line.add(underInput = new JSpinner(underModel = new SpinnerNumberModel(15, 1, 40, 1)));
        underModel.addChangeListener(this);
        d = new Dimension(underInput.getPreferredSize());
        d.width = 400;
        underInput.setMaximumSize(d);
        line.add(new JLabel(")"));


        p.add(l = new JLabel(TR.get("Maximum Display Speed:")+" ", JLabel.TRAILING));
        // The starting text matches the default models: 55 plus 20 gives 75.
        p.add(maxSpeedLabel = new JLabel("75 MPH"));
        d = l.getPreferredSize();
        d.width = 400;
        l.setMaximumSize(d);

        p.add(line = Box.createHorizontalBox());
        line.add(new JLabel(" ("+TR.get("Limit")+" +"));
        // The maximum display speed is the limit plus this offset, which can be 1 to 50.
        line.add(extremeInput = new JSpinner(extremeModel = new SpinnerNumberModel(20, 1, 50, 1)));
        extremeModel.addChangeListener(this);
        d = new Dimension(extremeInput.getPreferredSize());
        d.width = 400;
        extremeInput.setMaximumSize(d);
        line.add(new JLabel(")"));

    
        // The grid is 2 rows by 3 columns, matching the six components added above: a label, a
        // computed speed and an offset box on each row.
        SpringUtilities.makeCompactGrid(p, 2, 3, 2, 2, 1, 6);

        
        
        p = new JPanel();
        p.setBorder(BorderFactory.createTitledBorder(TR.get("Display Characteristics")));
        p.setLayout(new SpringLayout());
        add(p);
        
        p.add(l = new JLabel(TR.get("Display Speed Refresh Rate:")+" ", JLabel.TRAILING));
        p.add(line = Box.createHorizontalBox());
        // Refresh and flash rates get no change listener because the threshold labels do not
        // depend on them.
        line.add(refreshInput = new JSpinner(refreshModel = new SpinnerNumberModel(2.0, 0.1, 5.0, 0.1)));
        d = new Dimension(refreshInput.getPreferredSize());
        d.width = 400;
        refreshInput.setMaximumSize(d);
        line.add(new JLabel(TR.get("seconds")));
        
        p.add(l = new JLabel(TR.get("Over Speed Limit Flashing Rate:")+" ", JLabel.TRAILING));
        p.add(line = Box.createHorizontalBox());
        line.add(flashRateInput = new JSpinner(flashRateModel = new SpinnerNumberModel(0.1, 0.1, 1.0, 0.1)));
        d = new Dimension(flashRateInput.getPreferredSize());
        d.width = 400;
        flashRateInput.setMaximumSize(d);
        line.add(new JLabel(TR.get("seconds")));

        
        p.add(l = new JLabel(TR.get("Above Maximum Display Speed:")+" ", JLabel.TRAILING));
        p.add(behaviorsInput = new JComboBox<String>(behaviors));
        d = new Dimension(behaviorsInput.getPreferredSize());
        d.width = 400;
        behaviorsInput.setMaximumSize(d);
        
        
        // Three rows of a label and an input give the six components this 3 by 2 grid needs.
        SpringUtilities.makeCompactGrid(p, 3, 2, 2, 2, 1, 6);

        add(Box.createVerticalStrut(16));
        
        AbstractButton button;
        add(activateButton = button = new JButton(TR.get("Save Configuration")));
        button.addActionListener(this);
        button.setMaximumSize(new Dimension(1000, 100));
        button.setAlignmentX(0.5f);
        
        add(Box.createVerticalStrut(16));
        
        // Stays hidden until setUnits, called with notification on, finds that the selected units
        // differ.
        unmatchedValuesLabel = new JLabel(TR.get("units values do not match, above values only reflect the first selected unit"), JLabel.CENTER);
        unmatchedValuesLabel.setForeground(Color.WHITE);
        unmatchedValuesLabel.setBackground(Color.RED);
        unmatchedValuesLabel.setOpaque(true);
        unmatchedValuesLabel.setMaximumSize(new Dimension(1000, 100));
        unmatchedValuesLabel.setAlignmentX(0.5f);
        unmatchedValuesLabel.setBorder(new BorderUIResource.LineBorderUIResource(Color.WHITE, 1));
        unmatchedValuesLabel.setVisible(false);
        add(unmatchedValuesLabel);
        
        add(Box.createVerticalGlue());

    }

    @Override
    public void actionPerformed(ActionEvent e)
    {
        Object source = e.getSource();
        if (source == activateButton)
        {
            // The single combo selection becomes three flags, of which exactly one is true.
            boolean blank = behaviorsInput.getSelectedIndex() == 0;
            boolean alternate = behaviorsInput.getSelectedIndex() == 1;
            boolean flash = behaviorsInput.getSelectedIndex() == 2;
            String new_units = speedUnitsDropdown.getSelectedItem().toString();
            // MPH is the default and is sent as no units at all
            if(new_units.equals("MPH"))
                new_units = null;
            ui.queueAction(new ConfigureRadarSpeedTrailerAction(units, refreshModel.getNumber().doubleValue(), flashRateModel.getNumber().doubleValue(),
                         blank, alternate, flash, underModel.getNumber().intValue(), speedLimitModel.getNumber().intValue(), extremeModel.getNumber().intValue(), 
                         new_units));
        }
        // This is a separate check rather than an else, so each source is handled on its own.
        if (source == speedUnitsDropdown)
        {
            setThresholdLabels();
        }
        
    }

    public void setUnits(PowerUnitRadarSpeedTrailer[] units, boolean notifyUserOfUnmatchedConfiguration)
    {
        // A call with an element-wise equal array returns at once, so unsaved edits in the
        // controls and the warning label stay as they are.
        if(Arrays.equals(this.units,units))
            return;
        
        this.units = units;
        final boolean enabled = units.length > 0;
        this.speedLimitInput.setEnabled(enabled);
        this.speedUnitsDropdown.setEnabled(enabled);
        this.underInput.setEnabled(enabled);
        this.extremeInput.setEnabled(enabled);
        this.refreshInput.setEnabled(enabled);
        this.flashRateInput.setEnabled(enabled);
        this.behaviorsInput.setEnabled(enabled);
        this.activateButton.setEnabled(enabled);

        // With no units the controls keep their previous values and the warning label keeps its
        // visibility.
        if(units.length == 0)
            return;
        
        // The fields show the first unit's values; the loop below compares every unit, the first
        // included, against them and only sets a flag.
        double refreshRate = units[0].refreshRate;
        double flashRate = units[0].flashRate;
        boolean extremeAlternate = units[0].extremeAlternate;
        boolean extremeBlank = units[0].extremeBlank;
        boolean extremeFlash = units[0].extremeFlash;
        int underSpeed = units[0].underSpeed;
        int speedLimit = units[0].speedLimit;
        int extremeSpeed = units[0].extremeSpeed;
        String speedUnits = units[0].speedUnits;
        boolean unmatchedValues = false;
        for(PowerUnitRadarSpeedTrailer u : units)
        {
            // Rates are compared as exact doubles, so any difference in stored value counts as a
            // mismatch.
            if(refreshRate != u.refreshRate
            || flashRate   != u.flashRate
            || extremeAlternate != u.extremeAlternate
            || extremeBlank != u.extremeBlank
            || extremeFlash != u.extremeFlash
            || underSpeed != u.underSpeed
            || speedLimit != u.speedLimit
            || extremeSpeed != u.extremeSpeed
            || !Objects.equals(speedUnits, u.speedUnits))
            {
                unmatchedValues = true;
            }
        }
        
        // Out-of-range stored values fall back to defaults, for example a limit of 0 becomes 55;
        // the under and extreme defaults of 20 and 10 differ from the spinners' starting values of
        // 15 and 20.
        if(speedLimit <= 0)
        {
            speedLimit   = 55;
        }

        if(underSpeed <= 0)
        {
            underSpeed    = 20;
        }

        if(extremeSpeed <= 0)
        {
            extremeSpeed  = 10;
        }

        if(refreshRate < 0.1)
        {
            refreshRate = 2.0;
        }

        if(flashRate <= 0.0)
        {
            flashRate = 0.1;
        }

        // Any value other than "KPH", null included, selects MPH; the resulting action event
        // refreshes the labels before the models are updated, so they are computed again at the
        // end.
        if("KPH".equals(speedUnits))
        	speedUnitsDropdown.setSelectedIndex(1);
        else
        	speedUnitsDropdown.setSelectedIndex(0);

        // Each setValue fires stateChanged, so the labels are recomputed several times during
        // loading.
        speedLimitModel.setValue(speedLimit);
        underModel.setValue(underSpeed);
        extremeModel.setValue(extremeSpeed);
        refreshModel.setValue(refreshRate);
        flashRateModel.setValue(flashRate);

        // If more than one flag is set, the last check wins, so flash beats alternate and
        // alternate beats blank; if none is set, the previous selection stays.
        if(extremeBlank)
            behaviorsInput.setSelectedIndex(0);
        if(extremeAlternate)
            behaviorsInput.setSelectedIndex(1);
        if(extremeFlash)
            behaviorsInput.setSelectedIndex(2);
        
        setThresholdLabels();
        
        // When notification is off, the label's visibility is left as it was rather than hidden.
        if(notifyUserOfUnmatchedConfiguration)
        {
            unmatchedValuesLabel.setVisible(unmatchedValues);
        }
    }

    @Override
    public void stateChanged(ChangeEvent e)
    {
        setThresholdLabels();
    }
    
    /**
     * Reads the three integer models and the units dropdown, for example a limit of 60 with
     * offsets 15 and 20 in KPH gives "45 KPH" and "80 KPH".
     */
    private void setThresholdLabels()
    {
        int limit = speedLimitModel.getNumber().intValue();
        int low = underModel.getNumber().intValue();
        int high = extremeModel.getNumber().intValue();
        
        minSpeedLabel.setText(""+(limit - low)+" "+speedUnitsDropdown.getSelectedItem());
        maxSpeedLabel.setText(""+(limit + high)+" "+speedUnitsDropdown.getSelectedItem());
    }
}
