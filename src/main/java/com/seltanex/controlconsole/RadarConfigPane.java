/*
 * Builds a Swing settings screen for the radar gun units, tuning fork test mode, the auxiliary
 * port sensor (compass or PD300), Digi modem IDs and the GPS warning flag. showPane registers the
 * pane as a config command listener for "PD300-1" and, when moving forward, asks for the lane and
 * detection window and loads stored values through setFromCurrent. Device replies come back
 * through sourceConfigCommand, which fills and enables the PD300 spinners. On OK, actionPerformed
 * writes each group of settings through InformationDaemon, the modem files or PD300 commands, each
 * in its own try block. currentSensorType, read on load and compared on OK, decides whether the
 * sensor changed; hidePane stops the reblank timer, clears tuning fork mode and removes the
 * listener.
 */
package com.seltanex.controlconsole;

import com.seltanex.display.DisplayController;
import com.seltanex.display.DisplayDriver;
import com.seltanex.events.RadarSource;
import com.seltanex.gui.InlineSpinnerUI;
import com.seltanex.gui.TR;
import com.seltanex.info.InformationDaemon;
import com.seltanex.info.Log;
import com.seltanex.util.ControlPane;
import com.seltanex.util.FileUtils;
import com.seltanex.util.MediaFetcher;
import com.seltanex.util.SourceConfigCommandListener;
import com.seltanex.util.TextRequester;
import com.seltanex.util.Utilities;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSeparator;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.SpinnerNumberModel;
import javax.swing.Timer;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * The configuration screen for the radar gun.
 */
public class RadarConfigPane extends JPanel implements ControlPane, ActionListener, ChangeListener, SourceConfigCommandListener {
	
	/**
	 * Only the presence of this file is used as the flag: setFromCurrent checks whether it exists,
	 * and OK either writes "true" into it or deletes it.
	 */
	public static final File DIGI_MODEM_ACTIVE_FILE = new File("/st/config/modems/active");
	public static final File DIGI_DIGITAL_OUT_MODEMS_ACTIVE_FILE = new File("/st/config/modems/digital_out_active");
	/**
	 * Holds the ID exactly as shown in digiModemIDText. It is read back with slurp only when the
	 * file is readable.
	 */
	public static final File CONFIG_MODEMS_MY_DIGI_MODEM = new File("/st/config/modems/my_digi_modem");
	/**
	 * Holds the digital output IDs joined by tabs after OK normalises the separators.
	 */
	public static final File CONFIG_MODEMS_REMOTE_DIGI_MODEMS = new File("/st/config/modems/remote_digi_modems");

    private static final long serialVersionUID = 1L;
    private static final String LOG_ID = "RadarConfigPane";
    private final MediaFetcher mediaFetcher;
    
    JPanel radarPanel;
    JPanel compassPanel;
    JPanel pd300Panel;
    JButton okButton;
    JButton cancelButton;
    JToggleButton tuningForkButton;
    
    JRadioButton mph;
    JRadioButton kph;
    ButtonGroup group;
    
    JTextField compassReading;
    SpinnerNumberModel compassOffsetModel;
    JSpinner compassOffset;
    
    /**
     * Created on the first tuning fork enable and reused after that. It is stopped when the button
     * is toggled off and in hidePane.
     */
    Timer signReblankTimer = null;

	private final JPanel gpsPanel;
	private final JCheckBox showGpsErrorCheckbox;

	private final JRadioButton sensorCompassButton;
	private final JRadioButton sensorPD300Button;
	
	private final JSpinner pd300LaneNearSpinner;
	/**
	 * The range is 0 to 120 in steps of 1. The near and far spinners stay disabled until a lane
	 * reply reaches sourceConfigCommand.
	 */
	private final SpinnerNumberModel pd300NearModel = new SpinnerNumberModel(0, 0, 120, 1);
	
	private final SpinnerNumberModel pd300FarModel = new SpinnerNumberModel(0, 0, 120, 1);
	private final JSpinner pd300LaneFarSpinner;
	/**
	 * Set only in setFromCurrent. It stays null until the pane is first shown forward, so on OK
	 * either sensor choice then counts as a change.
	 */
	private String currentSensorType;

	/**
	 * The range is 0 to 600 in steps of 5. The spinner is enabled only once a detection window
	 * reply arrives.
	 */
	private final SpinnerNumberModel pd300DetectionWindowModel = new SpinnerNumberModel(0, 0, 600, 5);
	private final JSpinner pd300DetectionWindowSpinner;

	private final JPanel digiPanel;
	private final JCheckBox digimodemCheckbox;

	private final JTextField digiModemIDText;

	private JButton setDigiModemIDButton;

	private final JTextField digiModemDigitalOutIDsText;

	private JButton setDigiModemIDsButton;

	private JButton digiModemDebugInfoButton;

	private final JCheckBox digimodemsCheckbox;
    
    /**
     * Only builds and wires the components, stacked top to bottom. No stored values are read here;
     * showPane(true) loads them.
     */
    public RadarConfigPane(MediaFetcher m) {
    	mediaFetcher = m;
    	
        JPanel panel = this; // a convenience.
        
        group = new ButtonGroup();
        
    	JLabel l;
    	Box line;
    	
    	setOpaque(true);
    	panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));

    	// Gun selection panel
    	radarPanel = new JPanel();
    	radarPanel.setLayout(new BoxLayout(radarPanel, BoxLayout.Y_AXIS));
    	radarPanel.setBorder(BorderFactory.createTitledBorder(TR.get("Radar")));
    	panel.add(radarPanel);
    	
    	line = Box.createHorizontalBox();
    	radarPanel.add(line);
    	l = new JLabel(" " + TR.get("Set the radar gun:"));
    	line.add(l);
    	line.add(Box.createHorizontalGlue());
    	
    	mph = new JRadioButton(TR.get("MPH"));
    	group.add(mph);
    	mph.setAlignmentX(JLabel.CENTER_ALIGNMENT);
    	line.add(mph);
    	line.add(Box.createHorizontalGlue());
    	
    	kph = new JRadioButton(TR.get("KPH"));
    	group.add(kph);
    	kph.setAlignmentX(JLabel.CENTER_ALIGNMENT);
    	line.add(kph);
    	line.add(Box.createHorizontalGlue());
    	
    	// The toggle state drives tuning fork mode directly in actionPerformed, without waiting
    	// for OK.
    	AbstractButton button = tuningForkButton = new JToggleButton(TR.get("Tuning Fork Test Mode"));
    	button.setMargin(ControlConsole.buttonMargins);
        line.add(button);
        button.addActionListener(this);
        
    	panel.add(new JSeparator());

		l = new JLabel(TR.get("Auxiliary Port Sensor"));
		l.setHorizontalTextPosition(JLabel.CENTER);
		l.setAlignmentX(JLabel.CENTER_ALIGNMENT);
    	panel.add(l);
		panel.add(Box.createVerticalStrut(16));
    	
		// This group is separate from the unit group, so choosing a sensor never clears the
		// MPH/KPH choice.
		ButtonGroup bg = new ButtonGroup();
		
    	compassPanel = new JPanel();
        compassPanel.setLayout(new BoxLayout(compassPanel, BoxLayout.X_AXIS));
        panel.add(compassPanel);

		sensorCompassButton = new JRadioButton(TR.get("Compass"));
		bg.add(sensorCompassButton);
		compassPanel.add(sensorCompassButton);
    	compassPanel.add(Box.createVerticalGlue());
    	
    	compassPanel.add(Box.createVerticalStrut(10));
    	
		// Compass configuration panel
		l = new JLabel(" " + TR.get("Compass Correction:") + " ");
		compassPanel.add(l);

		// Set the initial compass offset to 90 degrees
		compassOffsetModel = new SpinnerNumberModel(90, -180, 180, 1);
		compassOffset = new JSpinner(compassOffsetModel);
		compassOffset.setUI(new InlineSpinnerUI(compassOffset));
		compassOffset.addChangeListener(this);
		compassOffset.setPreferredSize(new Dimension(180, compassOffset.getPreferredSize().height));
		compassPanel.add(compassOffset);

		l = new JLabel(" " + TR.get("Corrected Reading:") + " ");
		compassPanel.add(l);
		compassReading = new JTextField("    0");
		fixSize(compassReading);
		compassReading.setEditable(false);
		compassPanel.add(compassReading);
		
		pd300Panel = new JPanel();
		pd300Panel.setLayout(new BoxLayout(pd300Panel, BoxLayout.Y_AXIS));
		panel.add(pd300Panel);

    	line = Box.createHorizontalBox();
    	pd300Panel.add(line);
    	line.add(Box.createHorizontalStrut(16));
		sensorPD300Button = new JRadioButton(TR.get("PD300/310"));
		bg.add(sensorPD300Button);
		line.add(sensorPD300Button);
		line.add(Box.createHorizontalGlue());
    	
    	line = Box.createHorizontalBox();
    	pd300Panel.add(line);
    	line.add(new JLabel(TR.get("Lane:") + " "));
		pd300LaneNearSpinner = new JSpinner(pd300NearModel);
		pd300LaneNearSpinner.setUI(new InlineSpinnerUI(pd300LaneNearSpinner));
		// Disabled so the placeholder 0 is not edited as if it came from the device.
		// sourceConfigCommand enables both lane spinners once both values have arrived.
		pd300LaneNearSpinner.setEnabled(false);
		line.add(pd300LaneNearSpinner);
		line.add(new JLabel("ft"));
		line.add(Box.createHorizontalStrut(8));
		line.add(new JLabel(TR.get("to")));
    	line.add(Box.createHorizontalStrut(8));
		pd300LaneFarSpinner = new JSpinner(pd300FarModel);
		pd300LaneFarSpinner.setUI(new InlineSpinnerUI(pd300LaneFarSpinner));
		pd300LaneFarSpinner.setEnabled(false);
		line.add(pd300LaneFarSpinner);
		line.add(new JLabel("ft"));
    	line.add(Box.createHorizontalStrut(16));
    	line.add(new JLabel(TR.get("Detect Window:") + " "));
    	pd300DetectionWindowSpinner = new JSpinner(pd300DetectionWindowModel);
    	pd300DetectionWindowSpinner.setUI(new InlineSpinnerUI(pd300DetectionWindowSpinner));
    	pd300DetectionWindowSpinner.setEnabled(false);
    	line.add(pd300DetectionWindowSpinner);
    	line.add(new JLabel("s"));
		line.add(Box.createHorizontalGlue());
		
		pd300Panel.add(Box.createVerticalStrut(32));
		
		// Digi Modem Control
		digiPanel = new JPanel();
		digiPanel.setLayout(new BoxLayout(digiPanel, BoxLayout.Y_AXIS));
    	panel.add(digiPanel);
		
    	line = Box.createHorizontalBox();
    	digiPanel.add(line);
    	digimodemCheckbox = new JCheckBox(TR.get("Digi Radio Modem"));
    	line.add(digimodemCheckbox);
    	line.add(Box.createHorizontalStrut(24));
    	l = new JLabel(TR.get("ID:"));
    	line.add(l);
    	line.add(Box.createHorizontalStrut(4));
    	digiModemIDText = new JTextField();
    	fixSize(digiModemIDText);
    	// Not directly editable. The text changes only through the Set ID requester callback or
    	// when setFromCurrent reads the file.
    	digiModemIDText.setEditable(false);
    	line.add(digiModemIDText);
    	
		button = setDigiModemIDButton = new JButton(TR.get("Set ID"));
    	line.add(button);
        button.setMargin(ControlConsole.buttonMargins);
        button.addActionListener(this);
        
    	line = Box.createHorizontalBox();
    	digiPanel.add(line);
    	digimodemsCheckbox = new JCheckBox(TR.get("Digi Radio Modem Digital Outs"));
    	line.add(digimodemsCheckbox);
    	line.add(Box.createHorizontalStrut(24));
    	l = new JLabel(TR.get("IDs:"));
    	line.add(l);
    	line.add(Box.createHorizontalStrut(4));
    	digiModemDigitalOutIDsText = new JTextField();
    	fixSize(digiModemDigitalOutIDsText);
    	digiModemDigitalOutIDsText.setEditable(false);
    	line.add(digiModemDigitalOutIDsText);
    	
		button = setDigiModemIDsButton = new JButton(TR.get("Set IDs"));
    	line.add(button);
        button.setMargin(ControlConsole.buttonMargins);
        button.addActionListener(this);
        
    	line = Box.createHorizontalBox();
    	digiPanel.add(line);
		button = digiModemDebugInfoButton = new JButton(TR.get("Digi Modem Debug Info"));
    	line.add(button);
        line.add(Box.createHorizontalGlue());
        button.setMargin(ControlConsole.buttonMargins);
        button.addActionListener(this);
        
        panel.add(new JSeparator());
        
		// GPS panel
    	gpsPanel = new JPanel();
    	gpsPanel.setLayout(new BoxLayout(gpsPanel, BoxLayout.Y_AXIS));
		gpsPanel.setBorder(BorderFactory.createTitledBorder(TR.get("GPS")));
		panel.add(gpsPanel);
    	
		line = Box.createHorizontalBox();
		gpsPanel.add(line);
		showGpsErrorCheckbox = new JCheckBox(TR.get("Show no-communications warning."));
		line.add(showGpsErrorCheckbox);
		line.add(Box.createHorizontalGlue());
		
    	// Button panel
    	JPanel bp = new JPanel();
        bp.setLayout(new BoxLayout(bp, BoxLayout.X_AXIS));
        panel.add(Box.createVerticalGlue());
        panel.add(bp);
        bp.add(Box.createHorizontalGlue());
        button = cancelButton = new JButton(TR.get("Cancel"));
        button.setBackground(ControlConsole.CANCEL_COLOR);
        button.setMargin(ControlConsole.buttonMargins);
        bp.add(button);
        button.addActionListener(this);
        bp.add(Box.createHorizontalStrut(20));
        button = okButton = new JButton(TR.get("OK"));
        button.setBackground(ControlConsole.OK_COLOR);
        button.setMargin(ControlConsole.buttonMargins);
        bp.add(button);
        button.addActionListener(this);
        bp.add(Box.createHorizontalStrut(8));
        
	}
	
	
	
	/**
	 * Limits the height to the preferred height plus 3 so the vertical BoxLayout cannot stretch
	 * the field. A width of 10000 still lets it widen along its row. For example, a preferred
	 * height of 20 gives a maximum of 23.
	 */
	private void fixSize(JTextField t) {
		Dimension d = t.getPreferredSize();
		d.height += 3;
		d.width = 10000;
		t.setMaximumSize(d);
	}



	@Override
	public void stateChanged(ChangeEvent ev) {
		Object source = ev.getSource();
		if (source == compassOffset) {
			int offset = compassOffsetModel.getNumber().intValue();
			int compass;
			try {
				String cd = InformationDaemon.getConfiguration("Compass Data");

				if (cd == null || "".equals(cd))
					compass = 0;	// No compass data available.
				else {
					// Only the integer part before the '.' is kept. If the value has no '.',
					// the whole value is parsed.
					if (cd.indexOf('.') >= 0)
						cd = cd.substring(0, cd.indexOf('.')); 	
					compass = Integer.parseInt(cd);
				}
			} catch (NumberFormatException ex) {
				compass = 0;
			}
			// Adding 360 keeps the sum non-negative for offsets down to -180 with non-negative
			// compass data. For example, 10 and -180 give 190, not -170.
			compassReading.setText(Integer.toString((((360+compass+offset) % 360))));
		}
	}

	
	// Respond to various button actions
	@Override
	public void actionPerformed(ActionEvent ev) {
		Object source = ev.getSource();
		if (source == cancelButton) {
			ControlConsole.goBack();
		} else if (source == okButton) {
			// Set when the units or the sensor type differ from their stored values. It chooses
			// between ControlConsole.go(52) and goBack at the end.
			boolean changed = false;
			String current;
			try {
				current = InformationDaemon.getRadarGunUnits();			
			} catch (IOException ex) {
				// If the current units cannot be read, any selection counts as changed.
				current = null;
			}
			try {
				if (mph.isSelected()) {
					InformationDaemon.setRadarGunUnits("MPH");
					changed = !"MPH".equals(current);
				} else if (kph.isSelected()) {
					InformationDaemon.setRadarGunUnits("KPH");
					changed = !"KPH".equals(current);
				} else {
					mediaFetcher.showText(TR.get("You must select one of MPH or KPH in order to configure the radar gun."));
					return;
				}
				// This shares the try block with the unit write, so an IOException while saving
				// the units also skips saving the compass correction. The sections below still
				// run.
				InformationDaemon.setConfiguration("Compass Correction", compassOffsetModel.getNumber().toString());
			} catch(IOException ex) {
				Log.error(LOG_ID, ex);
				mediaFetcher.showText(TR.get("Unable to save your selection: ") + ex);
			}
			try {
				// Saved in its own try block, so a failure here does not stop the sensor or modem
				// settings from being written.
				InformationDaemon.setConfiguration("Display No GPS Communication Error", 
						showGpsErrorCheckbox.isSelected() ? "true" : "false");
			} catch (Exception ex) {
				Log.error(LOG_ID, ex);
			}
			try {

				if (sensorCompassButton.isSelected()) {
					Log.info(LOG_ID, "Auxiliary Sensor is a compass.");
					// The stored "AUX Sensor" value is a script path, and it is rewritten only
					// when it differs from the path for the chosen sensor.
					boolean sensor_changed = !"/usr/bin/aux_serial_devices".equals(currentSensorType);
					if (!changed) changed = sensor_changed;
					if (sensor_changed) {
						InformationDaemon.setConfiguration("AUX Sensor", "/usr/bin/aux_serial_devices");
					}
				}
				if (sensorPD300Button.isSelected()) {
					Log.info(LOG_ID, "Auxiliary Sensor is a PD300.");
					boolean sensor_changed = !"/usr/bin/run_hr-pd300.sh".equals(currentSensorType);
					if (!changed) changed = sensor_changed;
					if (sensor_changed) {
						InformationDaemon.setConfiguration("AUX Sensor", "/usr/bin/run_hr-pd300.sh");
					}
					// The lane and window commands go out only when the PD300 was already the
					// configured sensor. Choosing it fresh writes just the sensor path.
					if (!sensor_changed) {
						int near = pd300NearModel.getNumber().intValue();
						int far = pd300FarModel.getNumber().intValue();
						// Orders the pair so the smaller value comes first. For example, near 40
						// and far 12 sends "12:40".
						String arg = String.format("%d:%d", Math.min(near, far), Math.max(near, far));
						DisplayController.dc.sourceDaemon.sendConfigCommand("PD300-1", "setLane1", arg);
						DisplayController.dc.sourceDaemon.sendConfigCommand("PD300-1", "setDetectionWindow", 
								Integer.toString(pd300DetectionWindowModel.getNumber().intValue()));
					}
				}
			} catch(Exception|Error ex) {
				Log.error(LOG_ID, ex);
			}
			// When the box is checked, the directory is created first so both writes have a
			// parent. When it is unchecked, only the active flag is removed and the ID file stays.
			try {
				if (digimodemCheckbox.isSelected()) {
					new File("/st/config/modems").mkdirs();
					FileUtils.writeFile(CONFIG_MODEMS_MY_DIGI_MODEM, digiModemIDText.getText());
					FileUtils.writeFile(DIGI_MODEM_ACTIVE_FILE, "true");
				}
				else {
					if(DIGI_MODEM_ACTIVE_FILE.exists())
						DIGI_MODEM_ACTIVE_FILE.delete();
				}
			}
			catch (Exception|Error ex) {
				Log.error(LOG_ID, ex);
			}
			try {
				if (digimodemsCheckbox.isSelected()) {
					new File("/st/config/modems").mkdirs();
					String text = digiModemDigitalOutIDsText.getText();
					// Turns commas and semicolons into spaces, then splits on runs of whitespace
					// and joins with tabs. For example, "12, 34;56" becomes "12\t34\t56".
					text = text.replaceAll(",", " ");
					text = text.replaceAll(";", " ");
					FileUtils.writeFile(CONFIG_MODEMS_REMOTE_DIGI_MODEMS, Utilities.join("\t", text.split("\\s+")));
					FileUtils.writeFile(DIGI_DIGITAL_OUT_MODEMS_ACTIVE_FILE, "true");
				}
				else {
					if(DIGI_DIGITAL_OUT_MODEMS_ACTIVE_FILE.exists())
						DIGI_DIGITAL_OUT_MODEMS_ACTIVE_FILE.delete();
				}
			}
			catch (Exception|Error ex) {
				Log.error(LOG_ID, ex);
			}
			// Goes to pane 52 only when units or sensor changed; otherwise it returns to the
			// previous pane.
			if (changed) {
				ControlConsole.go(52);
			} else {
				ControlConsole.goBack();
			}
		} else if (source == tuningForkButton) {
			try {
				// The setting is saved as soon as the toggle changes, independent of OK and
				// Cancel.
				InformationDaemon.setConfiguration("Tuning Fork Test Mode", tuningForkButton.isSelected() ? "true" : "false" );

				if (tuningForkButton.isSelected()) {
					// Blanks and relights each display driver in turn. The thread sleeps 500 ms
					// per driver before the next one.
					for (DisplayDriver d: DisplayController.dc.displayDrivers) {
						d.setSignOn(false);
						try { Thread.sleep(500); } catch (Exception e) {}
						d.setSignOn(true);
					}
					// The timer uses this object as its listener, so every 50 second tick arrives
					// in the signReblankTimer branch below.
					if (signReblankTimer == null) signReblankTimer = new Timer(50000, this);
					signReblankTimer.start();
				} else if (signReblankTimer != null) {
					signReblankTimer.stop();
				}
			} catch (Exception ex) {
				mediaFetcher.showText(TR.get("Unable to set Tuning Fork Test mode."));
			}
		} else if (source == signReblankTimer) {
			// Repeats the same blank-and-relight pass on each timer tick while test mode stays on.
			for (DisplayDriver d: DisplayController.dc.displayDrivers) {
				d.setSignOn(false);
				try { Thread.sleep(500); } catch (Exception e) {}
				d.setSignOn(true);
			}
		} else if (source == setDigiModemIDButton) {
			// The ID field is updated only when the requester calls handleText. The current text
			// is passed along with the request.
			mediaFetcher.getString(TR.get("Digi Modem ID"), new TextRequester() {
				@Override
				public void handleText(String text) {
					digiModemIDText.setText(text);
				}
			}, digiModemIDText.getText());
		}
		else if (source == setDigiModemIDsButton) {
			mediaFetcher.getString(TR.get("Digi Modem Digital Output IDs"), new TextRequester() {
				@Override
				public void handleText(String text) {
					digiModemDigitalOutIDsText.setText(text);
				}
			}, digiModemDigitalOutIDsText.getText());
		}
		else if (source == digiModemDebugInfoButton) {
			// Goes to pane 75 without saving any of the pending edits.
			ControlConsole.go(75);
		}
	}
	
	
	// Set the configuration options from the current state
	private void setFromCurrent() {
		if (RadarSource.gunIsConfigurable) {
			radarPanel.setEnabled(true);
		}
		else {
			radarPanel.setEnabled(false);
		}
		// Disabling the panel does not reach its buttons, so the unit choices follow it here.
		mph.setEnabled(radarPanel.isEnabled());
		kph.setEnabled(radarPanel.isEnabled());
		try {
			String units = InformationDaemon.getRadarGunUnits();
			if ("MPH".equals(units)) mph.setSelected(true);
			if ("KPH".equals(units)) kph.setSelected(true);
		} catch (IOException ex) {
			mediaFetcher.showText(TR.get("Unable to determine the current setting."));
		}
		
		// Any value other than the PD300 script path, including null, selects the compass button.
		currentSensorType = InformationDaemon.getConfiguration("AUX Sensor"); 
		Log.info(LOG_ID, "current sensor is %s", currentSensorType);
		if ("/usr/bin/run_hr-pd300.sh".equals(currentSensorType))
			sensorPD300Button.setSelected(true);
		else
			sensorCompassButton.setSelected(true);
		
		// If the stored correction is missing or not an integer, the current offset is kept.
		try {
			compassOffsetModel.setValue(new Integer( InformationDaemon.getConfiguration("Compass Correction")));
		} catch (NumberFormatException ex) {
			Log.error(LOG_ID, ex);
		}

		try
		{
			// The checkbox follows only the flag file's existence. The ID text is replaced only
			// when its file is readable; otherwise the earlier text stays.
			digimodemCheckbox.setSelected(DIGI_MODEM_ACTIVE_FILE.exists());
			if(CONFIG_MODEMS_MY_DIGI_MODEM.canRead())
				digiModemIDText.setText(FileUtils.slurp(CONFIG_MODEMS_MY_DIGI_MODEM));
		}
		catch (Exception|Error ex) {
			Log.error(LOG_ID, ex);
		}
		try
		{
			digimodemsCheckbox.setSelected(DIGI_DIGITAL_OUT_MODEMS_ACTIVE_FILE.exists());
			if(CONFIG_MODEMS_REMOTE_DIGI_MODEMS.canRead())
				digiModemDigitalOutIDsText.setText(FileUtils.slurp(CONFIG_MODEMS_REMOTE_DIGI_MODEMS));
		}
		catch (Exception|Error ex) {
			Log.error(LOG_ID, ex);
		}

		// A missing setting reads as null, which leaves the box unchecked.
		showGpsErrorCheckbox.setSelected("true".equals(InformationDaemon.getConfiguration("Display No GPS Communication Error")));
	}


	
	// Show and hide the panel
	@Override
	public void showPane(boolean forward) {
		ControlConsole.setCenter(this, null);
		DisplayController.dc.sourceDaemon.addConfigCommandListener("PD300-1", this);
		if (forward) {
			DisplayController.dc.sourceDaemon.sendConfigCommand("PD300-1", "getLane1", "");
			DisplayController.dc.sourceDaemon.sendConfigCommand("PD300-1", "getDetectionWindow", "");

			setFromCurrent();
			this.stateChanged(new ChangeEvent(compassOffset)); // initialize the corrected compass reading
		}
	}

	@Override
	public void hidePane() {
		if (signReblankTimer != null) signReblankTimer.stop();
		if (tuningForkButton.isSelected()) tuningForkButton.setSelected(false);
		try {
			InformationDaemon.setConfiguration("Tuning Fork Test Mode", "false" );
		} catch (Exception|Error ex) {
			Log.error(LOG_ID, "Trouble resetting tuning fork test mode: ", ex);
		}
		
		DisplayController.dc.sourceDaemon.removeConfigCommandListener("PD300-1", this);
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
	}

	@Override
	public void sourceConfigCommand(String id, String conf, String arg) {
		Log.info(LOG_ID, "sourceConfigCommand(%s, %s, %s)", id, conf, arg);
		if ("PD300-1".equals(id)) {
			if ("setLane1".equals(conf) || "getLane1".equals(conf)) {
				try {
					String [] parts = arg.split(",");
					if (parts.length > 1) {
						pd300NearModel.setValue(Integer.valueOf(parts[0]));
						pd300FarModel.setValue(Integer.valueOf(parts[1]));
						pd300LaneNearSpinner.setEnabled(true);
						pd300LaneFarSpinner.setEnabled(true);
					}
				} catch (Exception|Error ex) {
					Log.error(LOG_ID, id + ":" + conf + ":" + arg, ex);
				}
			}
			if ("getDetectionWindow".equals(conf) || "setDetectionWindow".equals(conf)) {
				try {
					// The argument must be a plain integer. Once it is accepted, the detection
					// window spinner is enabled for editing.
					pd300DetectionWindowModel.setValue(Integer.valueOf(arg));
					pd300DetectionWindowSpinner.setEnabled(true);
				} catch (Exception|Error ex) {
					Log.error(LOG_ID, id + ":" + conf + ":" + arg, ex);
				}
			}
		}
	}
}
