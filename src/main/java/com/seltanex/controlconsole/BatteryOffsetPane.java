/*
 * Provides a settings screen for the battery voltage offset and the LED backlight voltage-drop
 * mode. showPane loads the current raw voltage, the saved offset and the drop mode into the
 * controls. Each change to the spinner refreshes the raw and adjusted readings from BatterySource.
 * OK saves the offset and the mode, then returns to the previous screen. Cancel returns without
 * saving.
 */
package com.seltanex.controlconsole;

import com.seltanex.events.BatterySource;
import com.seltanex.gui.InlineSpinnerUI;
import com.seltanex.gui.TR;
import com.seltanex.info.InformationDaemon;
import com.seltanex.util.ControlPane;
import com.seltanex.util.MediaFetcher;

import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class BatteryOffsetPane extends JPanel implements ControlPane, ActionListener, ChangeListener {

	/** Version ID for serialization. */
	private static final long serialVersionUID = 1L;

	/**
	 * Used only to show error messages when saving fails.
	 */
	private MediaFetcher mediaFetcher;
	
	JButton okButton, cancelButton;

	JTextField raw, result, pRaw, pResult;
	JRadioButton noneButton, lowButton, highButton;
	JSpinner input, pInput;

	SpinnerNumberModel adjModel, pModel;

	public BatteryOffsetPane(MediaFetcher m) {
		mediaFetcher = m;

		// The offset ranges from 0.0 to 5.0 in steps of 0.1, so the spinner cannot give a negative
		// offset.
		adjModel = new SpinnerNumberModel(0.0d, 0.0d, 5.0d, 0.1d);
		pModel = new SpinnerNumberModel(1.0d, 0.1d, 2.0d, 0.01d);

		setOpaque(true);

		JPanel panel = this;
		panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
		panel.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
		panel.add(Box.createVerticalStrut(8));

		JPanel line = new JPanel();
		line.setLayout(new BoxLayout(line, BoxLayout.X_AXIS));
		panel.add(line);
		line.add(Box.createHorizontalStrut(4));
		line.add(new JLabel(TR.get("Current raw reading: ")));
		line.add(raw = new JTextField(8));
		raw.setEditable(false);
		raw.setMargin(new Insets(4, 1, 4, 1));
		line.add(Box.createHorizontalGlue());

		panel.add(Box.createVerticalStrut(8));
		line = new JPanel();
		line.setLayout(new BoxLayout(line, BoxLayout.X_AXIS));
		panel.add(line);
		line.add(Box.createHorizontalStrut(4));
		line.add(new JLabel(TR.get("Battery Voltage Offset: ")));
		line.add(input = new JSpinner(adjModel));
		input.setUI(new InlineSpinnerUI(input));
		input.addChangeListener(this);
		// In the classic interface the spinner is kept narrow (80 px); otherwise it is 200 px
		// wide, at its minimum height.
		Dimension d = new Dimension((ControlConsole.classicInterface ? 80 : 200), input.getMinimumSize().height);
		input.setPreferredSize(d);
		line.add(Box.createHorizontalGlue());

		panel.add(Box.createVerticalStrut(4));
		line = new JPanel();
		line.setLayout(new BoxLayout(line, BoxLayout.X_AXIS));
		panel.add(line);
		line.add(Box.createHorizontalStrut(4));
		line.add(new JLabel(TR.get("Adjusted System Reading: ")));
		line.add(result = new JTextField(""));
		result.setEditable(false);
		result.setMargin(new Insets(4, 1, 4, 1));
		line.add(Box.createHorizontalGlue());

		panel.add(Box.createVerticalStrut(16));
		line = new JPanel();
		panel.add(line);
		line.add(new JLabel(TR.get("LED Backlight Voltage Drop:")));
		line.add(Box.createHorizontalGlue());

		line = new JPanel();
		line.setLayout(new BoxLayout(line, BoxLayout.X_AXIS));
		panel.add(line);
		ButtonGroup bg = new ButtonGroup();
		AbstractButton button;
		bg.add(button = noneButton = new JRadioButton(TR.get("None")));
		line.add(button);
		line.add(Box.createHorizontalStrut(16));
		bg.add(button = lowButton = new JRadioButton(TR.get("Low")));
		line.add(button);
		line.add(Box.createHorizontalStrut(16));
		bg.add(button = highButton = new JRadioButton(TR.get("High")));
		line.add(button);
		line.add(Box.createHorizontalGlue());

		panel.add(Box.createVerticalStrut(16));
		JPanel bp = new JPanel();
		bp.setLayout(new BoxLayout(bp, BoxLayout.X_AXIS));
		panel.add(Box.createVerticalGlue());
		panel.add(bp);
		bp.add(Box.createHorizontalGlue());

		bp.add(button = cancelButton = new JButton(TR.get("Cancel")));
		button.setBackground(ControlConsole.CANCEL_COLOR);
		button.setMargin(ControlConsole.buttonMargins);
		button.addActionListener(this);
		bp.add(Box.createHorizontalStrut(20));
		bp.add(button = okButton = new JButton(TR.get("OK")));
		button.setBackground(ControlConsole.OK_COLOR);
		button.setMargin(ControlConsole.buttonMargins);
		button.addActionListener(this);
		bp.add(Box.createHorizontalStrut(8));

		panel.add(Box.createVerticalStrut(4));
	}

	/**
	 * Cancel and OK are checked separately, but one event has only one source, so at most one
	 * branch runs.
	 */
	public void actionPerformed(ActionEvent ev) {
		Object source = ev.getSource();
		if (source == cancelButton)
			ControlConsole.goBack();
		if (source == okButton) {
			try {
				double adj = adjModel.getNumber().doubleValue();
				// The offset is saved before the drop mode, so an IOException here leaves the mode
				// unsaved and the pane open with an error message.
				InformationDaemon.setBatteryVoltageOffset(adj);
				if (highButton.isSelected()) {
					InformationDaemon.setConfiguration("LED Backlight Voltage Drop", "high");
				} else if (lowButton.isSelected()) {
					InformationDaemon.setConfiguration("LED Backlight Voltage Drop", "low");
				} else {
					InformationDaemon.setConfiguration("LED Backlight Voltage Drop", "none");
					// Backlight recomputes backlightOffset only for "high" and "low", so "none"
					// must clear the offset here or the old compensation would remain.
					BatterySource.backlightOffset = 0.0d;
				}
				ControlConsole.goBack();
			} catch (NumberFormatException ex) {
				mediaFetcher.showText(TR.get("Unable to parse the number that you typed. Please make sure that there are no spaces or other characters in it."));
			} catch (IOException ex) {
				mediaFetcher.showText(TR.get("There was a problem saving the battery voltage offset: ") + ex);
			}
		}
	}

	/**
	 * The readings are cut to five characters, not rounded, e.g. raw 12.3 with offset 0.45 gives
	 * 12.75 (or a longer binary-rounded form), then shows "12.75"; raw 12.3456 shows "12.34".
	 */
	public void stateChanged(ChangeEvent ev) {
		double adj = adjModel.getNumber().doubleValue();
		String txt = Double.toString(BatterySource.rawVoltage + adj);
		if (txt.length() > 5)
			txt = txt.substring(0, 5);
		result.setText(txt);

		txt = Double.toString(BatterySource.rawVoltage);
		if (txt.length() > 5)
			txt = txt.substring(0, 5);
		raw.setText(txt);
	}

	/**
	 * Returns false; no label in this pane is set again after a language switch.
	 */
	public boolean switchTextLanguage() {
		return false;
	}

	public void dispose() {
	}

	public void showPane(boolean forward) {
		ControlConsole.setCenter(this, null);
		String bv = Double.toString(BatterySource.rawVoltage);
		if (bv.length() > 5)
			raw.setText(bv.substring(0, 5));
		else
			raw.setText(bv);

		// setValue notifies stateChanged only when the value differs, which is why the raw and
		// adjusted fields are also filled directly above and below.
		adjModel.setValue(new Double(BatterySource.batteryVoltageOffset));

		bv = Double.toString(BatterySource.rawVoltage + BatterySource.batteryVoltageOffset);
		if (bv.length() > 5)
			result.setText(bv.substring(0, 5));
		else
			result.setText(bv);

		// A missing or unknown setting selects None.
		String lvd = InformationDaemon.getConfiguration("LED Backlight Voltage Drop");
		if ("high".equals(lvd)) {
			highButton.setSelected(true);
		} else if ("low".equals(lvd)) {
			lowButton.setSelected(true);
		} else {
			noneButton.setSelected(true);
		}
	}

	public void hidePane() {
	}

	public JComponent getJComponent() {
		return this;
	}

}
