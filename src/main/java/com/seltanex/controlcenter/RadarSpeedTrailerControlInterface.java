/*
 * Swing form for configuring the selected radar speed trailers. It sets a speed limit in MPH or
 * KPH, under and over offsets that give the minimum and maximum display speeds, refresh and flash
 * rates, and what the sign does above the maximum. setUnits loads the form from the first selected
 * unit, uses defaults for unset values, disables the controls when the selection is empty, and can
 * alert the user when the units differ. Edits to the limit, the offsets or the unit choice
 * recompute the two derived speed labels. The save button packs every value into a
 * ConfigureRadarSpeedTrailerAction and queues it on the manager given through setUI.
 */
package com.seltanex.controlcenter;

import com.seltanex.gui.TR;
import com.seltanex.util.SpringUtilities;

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
import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class RadarSpeedTrailerControlInterface extends JComponent implements ActionListener, ChangeListener
{
	private static final long serialVersionUID = 1L;
	
	/**
	 * These models back the spinners below. Only the limit and the two offset models have this
	 * component as a change listener, because only they feed the derived speed labels.
	 */
	SpinnerNumberModel speedLimitModel, underModel, extremeModel, refreshModel, flashRateModel;
	JSpinner speedLimitInput, underInput, extremeInput, refreshInput, flashRateInput;
	JComboBox<String> behaviorsInput;
	/**
	 * Order matters: actionPerformed reads the selected index as 0 blank, 1 alternate, 2 flash,
	 * and setUnits writes it the same way.
	 */
	String [] behaviors = { "Blank the Sign Panel", "Flash Alternating Solid Rectangles",
	"Flash Maximum Display Speed" };
	
	AbstractButton activateButton;
	
	UnitManagerUI ui;
	/**
	 * The current selection; setUnits replaces it only when it is given an array that differs
	 * element by element.
	 */
	private PowerUnitRadarSpeedTrailer [] units;

	/**
	 * These labels show the limit minus the under offset and the limit plus the extreme offset.
	 * Their initial texts match the defaults, since 55 - 15 = 40 and 55 + 20 = 75.
	 */
	private JLabel minSpeedLabel;
	private JLabel maxSpeedLabel;
	
	private final String speedUnits = "MPH";
	private JComboBox<String> speedUnitsDropdown;
	
	private JEditorPane helpTextPane;
	
	public RadarSpeedTrailerControlInterface ()
	{
		createGui();
	
		setUnits(PowerUnitRadarSpeedTrailer.NULL_ARRAY, false);
	}
	
	public void setUI (UnitManagerUI u)
	{
		ui = u;
	}

	public void createGui ()
	{
		setLayout(new BoxLayout (this, BoxLayout.PAGE_AXIS));
		
		//Speed limit
		JPanel p = new JPanel();
		p.setBorder(BorderFactory.createTitledBorder(TR.get("Work Zone Speed Limit")));
		p.setLayout(new BoxLayout (p, BoxLayout.LINE_AXIS));
		add(p);
		
		Container line;
		line = Box.createHorizontalBox();
		p.add(line);

		// Default 55, range 5 to 180 in steps of 5. The width is capped at 400 so the horizontal
		// box cannot stretch the spinner without limit.
		speedLimitModel = new SpinnerNumberModel(55, 5, 180, 5);
		speedLimitModel.addChangeListener(this);
		speedLimitInput = new JSpinner(speedLimitModel);
		line.add(speedLimitInput);
		Dimension d = speedLimitInput.getPreferredSize();
		d.width = 400;
		speedLimitInput.setMaximumSize(d);

		// The chosen unit is also the suffix of the threshold labels, and choosing one fires
		// actionPerformed to refresh them.
		speedUnitsDropdown = new JComboBox<String>(new String[] {"MPH", "KPH"});
		d = speedUnitsDropdown.getPreferredSize();
		d.width += 10;
		speedUnitsDropdown.setMaximumSize(d);
		line.add(speedUnitsDropdown);
		speedUnitsDropdown.addActionListener(this);
		
		//Thresholds
		p = new JPanel();
		p.setBorder(BorderFactory.createTitledBorder(TR.get("Speed Thresholds")));
		p.setLayout(new SpringLayout ());
		add(p);
		
		//Minimum display speed
		JLabel l;
		p.add(l = new JLabel(TR.get("Minimum Display Speed:") + " ", SwingConstants.TRAILING));
		p.add(minSpeedLabel = new JLabel("40 MPH"));
		
		line = Box.createHorizontalBox();
		p.add(line);
		line.add(new JLabel(" (" + TR.get("Limit") + " - "));
		// The under offset defaults to 15 in the range 1 to 40. The minimum display speed is the
		// limit minus this value, so 55 - 15 gives 40.
		underModel = new SpinnerNumberModel(15, 1, 40, 1);
		underModel.addChangeListener(this);
		line.add(underInput = new JSpinner(underModel));
		d = new Dimension(underInput.getPreferredSize());
		d.width = 400;
		underInput.setMaximumSize(d);
		line.add(new JLabel(")"));
		
		//Maximum display speed
		p.add(l = new JLabel(TR.get("Maximum Display Speed:") + " ", SwingConstants.TRAILING));
		p.add(this.maxSpeedLabel = new JLabel("75 MPH"));
		d = l.getPreferredSize();
		d.width = 400;
		l.setMaximumSize(d);
		
		line = Box.createHorizontalBox();
		p.add(line);
		line.add(new JLabel(" (" + TR.get("Limit") + " +"));
		// The extreme offset defaults to 20 in the range 1 to 50. The maximum display speed is the
		// limit plus this value.
		extremeModel = new SpinnerNumberModel(20, 1, 50, 1);
		extremeModel.addChangeListener(this);
		line.add(extremeInput = new JSpinner(extremeModel));
		d = new Dimension(extremeInput.getPreferredSize());
		d.width = 400;
		extremeInput.setMaximumSize(d);
		line.add(new JLabel(")"));

		// Lays out the six children added above as two rows of three: caption, derived speed label
		// and offset box.
		SpringUtilities.makeCompactGrid(p, 2, 3, 2, 2, 1, 6);
		
		
		//Display characteristics
		p = new JPanel();
		p.setBorder(BorderFactory.createTitledBorder(TR.get("Display Characteristics")));
		p.setLayout(new SpringLayout ());
		add(p);
		
		//Refresh Rate
		p.add(l = new JLabel(TR.get("Display Speed Refresh Rate:") + " ", SwingConstants.TRAILING));
		line = Box.createHorizontalBox();
		p.add(line);
		// Seconds, default 2.0, within 0.1 to 5.0. There is no change listener because this value
		// does not affect the labels.
		refreshModel = new SpinnerNumberModel(2.0, 0.1, 5.0, 0.1);
		line.add(refreshInput = new JSpinner(refreshModel));
		d = new Dimension(refreshInput.getPreferredSize());
		d.width = 400;
		refreshInput.setMaximumSize(d);
		line.add(new JLabel(TR.get("seconds")));
		
		//Flash Rate
		p.add(l = new JLabel(TR.get("Over Speed Limit Flashing Rate:") + " ", SwingConstants.TRAILING));
		line = Box.createHorizontalBox();
		p.add(line);
		flashRateModel = new SpinnerNumberModel(0.1, 0.1, 1.0, 0.1);
		line.add(flashRateInput = new JSpinner(flashRateModel));
		d = new Dimension(flashRateInput.getPreferredSize());
		d.width = 400;
		flashRateInput.setMaximumSize(d);
		line.add(new JLabel(TR.get("seconds")));
		
		//Behavior above thresholds ...
		p.add(l = new JLabel(TR.get("Above Maximum Display Speed:") + " ", SwingConstants.TRAILING));
		p.add(behaviorsInput = new JComboBox(behaviors));
		d = new Dimension(behaviorsInput.getPreferredSize());
		d.width = 400;
		behaviorsInput.setMaximumSize(d);

		// Three rows of caption and control, in two columns.
		SpringUtilities.makeCompactGrid(p, 3, 2, 2, 2, 1, 6);
		
		add(Box.createVerticalStrut(16));
		AbstractButton button = this.activateButton = new JButton(TR.get("Save Configuration"));
		button.addActionListener(this);
		add(button);
		button.setMaximumSize(new Dimension(1000, 100));
		button.setAlignmentX(0.5f);
		add(Box.createVerticalStrut(16));
		
		add(Box.createVerticalGlue());
	}

	public void actionPerformed(ActionEvent e)
	{
		Object source = e.getSource();
		if (source == activateButton)
		{
			// Exactly one of these flags is true, picked by the combo index in the order of
			// behaviors.
			boolean blank = behaviorsInput.getSelectedIndex() == 0;
			boolean alternate = behaviorsInput.getSelectedIndex() == 1;
			boolean flash = behaviorsInput.getSelectedIndex() == 2;

			String new_units = speedUnitsDropdown.getSelectedItem().toString();
			// MPH is sent as null and KPH as its name.
			if (new_units.equals("MPH"))
				new_units = null;

			// ui must have been set through setUI before this runs. The action carries the current
			// units array, the two rates as doubles, and the limit and offsets as ints.
			ui.queueAction(new ConfigureRadarSpeedTrailerAction(units,
					refreshModel.getNumber().doubleValue(), flashRateModel.getNumber().doubleValue(),
					blank, alternate, flash,
					underModel.getNumber().intValue(), speedLimitModel.getNumber().intValue(), extremeModel.getNumber().intValue(), new_units));

		}
		
		if (source == this.speedUnitsDropdown)
		{
			this.setThresholdLabels();
		}
	}
	
	public void setUnits (PowerUnitRadarSpeedTrailer [] units, boolean notifyUserOfHeterogeneity)
	{
		// Arrays.equals compares elements, so passing the same selection again returns here
		// without resetting edits or repeating the alert.
		if (Arrays.equals(this.units, units))
			return; //no change
		
		this.units = units;
		
		//Enable or disable everything
		boolean enabled = (units.length > 0);
		speedLimitInput.setEnabled(enabled);
		speedUnitsDropdown.setEnabled(enabled);
		underInput.setEnabled(enabled);
		extremeInput.setEnabled(enabled);
		refreshInput.setEnabled(enabled);
		flashRateInput.setEnabled(enabled);
		behaviorsInput.setEnabled(enabled);
		activateButton.setEnabled(enabled);
		
		if (units.length == 0)
			return;
		
		//Compare the configuration of all selected units against the first one
		double refreshRate = units[0].refreshRate;
		double flashRate = units[0].flashRate;
		boolean extremeAlternate = units[0].extremeAlternate;
		boolean extremeBlank = units[0].extremeBlank;
		boolean extremeFlash = units[0].extremeFlash;
		int underSpeed = units[0].underSpeed;
		int speedLimit = units[0].speedLimit;
		int extremeSpeed = units[0].extremeSpeed;
		String mph_kph = units[0].speedUnits;
		boolean heterogenous = false;
		
		// The loop also visits units[0], which always matches itself. Any one differing field
		// marks the whole selection as heterogeneous.
		for (PowerUnitRadarSpeedTrailer u : units)
		{
			if (refreshRate != u.refreshRate ||
				flashRate != u.flashRate ||
				extremeAlternate != u.extremeAlternate ||
				extremeBlank != u.extremeBlank ||
				extremeFlash != u.extremeFlash ||
				underSpeed != u.underSpeed ||
				speedLimit != u.speedLimit ||
				extremeSpeed != u.extremeSpeed ||
				!Objects.equals(mph_kph, u.speedUnits))
				heterogenous = true;
		}
		
		// Unset or too-small stored values fall back to defaults: limit 55, under 20, extreme 10,
		// refresh 2.0 s and flash 0.1 s. For example, a unit with speedLimit 0 shows 55.
		if (speedLimit <= 0)
			speedLimit = 55;
		
		if (underSpeed <= 0)
			underSpeed = 20;
		
		if (extremeSpeed <= 0)
			extremeSpeed = 10;
		
		if (refreshRate < 0.1)
			refreshRate = 2.0;
		
		if (flashRate <= 0)
			flashRate = 0.1; //at least a tenth of a second
		
		//Now set the GUI accordingly
		if ("KPH".equals(mph_kph))
			speedUnitsDropdown.setSelectedIndex(1);
		else
			speedUnitsDropdown.setSelectedIndex(0);
		// The dropdown above shows KPH only for the exact string KPH; anything else, including
		// null, shows MPH. Setting these models fires their change listeners, so the labels update
		// as values land and are computed once more below.
		speedLimitModel.setValue(speedLimit);
		underModel.setValue(underSpeed);
		extremeModel.setValue(extremeSpeed);
		refreshModel.setValue(refreshRate);
		flashRateModel.setValue(flashRate);
		
		// If several flags are set, the last one wins, so flash beats alternate and alternate
		// beats blank. If none is set, the previous choice stays.
		if (extremeBlank) behaviorsInput.setSelectedIndex(0);
		if (extremeAlternate) behaviorsInput.setSelectedIndex(1);
		if (extremeFlash) behaviorsInput.setSelectedIndex(2);
		
		this.setThresholdLabels();
		
		// The alert appears only when the caller asks for it, so silent refreshes can reuse this
		// method.
		if (heterogenous && notifyUserOfHeterogeneity)
		{
			ControlCenter.alert(TR.get("The units you have selected do not have the same configuration, and so the interface is not representative of them all."));
		}
	}

	/**
	 * Called by the limit, under and extreme models on each change.
	 */
	public void stateChanged(ChangeEvent e) {
		this.setThresholdLabels();
	}
	
	private void setThresholdLabels()
	{
		// With limit 55, under 15, extreme 20 and MPH chosen, the labels read 40 MPH and 75 MPH. A
		// limit below the under offset gives a negative minimum.
		int limit = speedLimitModel.getNumber().intValue();
		int low = underModel.getNumber().intValue();
		int high = extremeModel.getNumber().intValue();
		this.minSpeedLabel.setText("" + (limit - low) + " " + this.speedUnitsDropdown.getSelectedItem());
		this.maxSpeedLabel.setText("" + (limit + high) + " " + this.speedUnitsDropdown.getSelectedItem());
	}
}
