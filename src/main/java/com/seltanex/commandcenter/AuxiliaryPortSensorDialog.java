/*
 * A modal Swing dialog for choosing and configuring the device on an auxiliary port: either a
 * PD300/PD310 radar presence sensor (lane range and detection window) or a compass (correction
 * offset), plus the radar speed units. show() registers callbacks on the pane's configuration
 * variable queue, requests the current values, then blocks while the modal dialog is visible.
 * Replies arrive through auxRunnable, compassRunnable and updateRadarData, and each posts its UI
 * changes to the event dispatch thread. Apply writes settings through InformationDaemon and
 * cmsPane.sendCommand; for the PD300 it then checks the next two command replies in
 * updateRadarData to confirm that both values took. windowClosed unregisters the callbacks and
 * stops any running debug session.
 */
package com.seltanex.commandcenter;

import com.seltanex.gui.InlineSpinnerUI;
import com.seltanex.gui.SmartzoneGuiConstants;
import com.seltanex.gui.TR;
import com.seltanex.info.InformationDaemon;
import com.seltanex.info.Log;
import com.seltanex.protocols.events.EventsSourceConfigurationCommandPacket;
import com.seltanex.protocols.solarnetcontrol.MsgRadarSensorProxy;
import com.seltanex.util.AugmentedRunnable;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.IOException;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTextArea;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class AuxiliaryPortSensorDialog implements ActionListener, WindowListener, ChangeListener
{
	String username;
	String password;
	/**
	 * Set only by the Cancel button.
	 */
	boolean canceled;
	/**
	 * True between a debug start and its stop; every start and stop path checks it, so
	 * stopRadarDebug is called only while a session was started here.
	 */
	boolean connected = false;
	JDialog dialog;
	JButton okButton;
	JButton cancelButton;
	JButton tuningButton;
	JButton debugButton;
	JButton endButton;
	
	
	private JRadioButton mph; 
	private JRadioButton kph;
	private JRadioButton pd300;
	private JRadioButton compass;
	
	private SpinnerNumberModel pd300NearModel;
	private SpinnerNumberModel pd300FarModel;
	private SpinnerNumberModel pd300DetectionWindowModel;
	
	private JTextArea infoLabel;
	private JTextArea debugArea;
	private JScrollPane debugScroll;
	private JSpinner pd300LaneFarSpinner;
	private JSpinner pd300LaneNearSpinner;
	private JSpinner pd300DetectionWindowSpinner;
	
	private boolean updatePosition = true;
	
	/**
	 * Counts command replies received since Apply while waitForResults is set; the verdict is
	 * shown when it reaches 2.
	 */
	private int results = 0;
	
	private final String LOG_ID = "AuxDialog";

	private boolean laneSaved = false;
	private boolean windowSaved = false;

	/**
	 * Selects the branch of updateRadarData: true means replies are checked against the values
	 * just applied, false means replies are loaded into the spinners.
	 */
	private boolean waitForResults = false;
	
	/**
	 * Near spinner value as read at the last Apply, before min/max ordering; compared with the
	 * first number of a lane reply.
	 */
	private int laneNear = 0;
	private int laneFar = 0;
	/**
	 * Detection window seconds from the last Apply, as a decimal string, compared textually with
	 * the reply argument.
	 */
	private String detectWindow = "";
	
	/**
	 * createGui replaces this with a model starting at 12 (same range -180..180, step 1), and the
	 * spinner is bound to that replacement.
	 */
	private SpinnerNumberModel compassOffsetModel = new SpinnerNumberModel(90, -180, 180, 1);
	private JSpinner compassOffset;

	private CmsUnitManagementPane cmsPane;
	
	/**
	 * "PD300", "COMPASS" or empty until the device reports; Apply writes the "AUX Sensor"
	 * configuration only when the selected type differs from this.
	 */
	private String currentSensorType = "";

	/**
	 * Null until show reads the units; Apply compares against it so units are written only when
	 * the selection changes.
	 */
	private String currentUnits;
	private JFrame parent;

	public AuxiliaryPortSensorDialog(JFrame parent)
	{
		this.parent = parent;
		createGui(parent);
	}
	
	/**
	 * Any Error or Exception thrown while building the layout is logged and not rethrown.
	 */
	private void createGui(JFrame parent)
	{
		try
		{
		
		// Modal, so dialog.setVisible(true) in show does not return until the dialog is disposed
		// or hidden.
		dialog = new JDialog(parent, TR.get("Auxiliary Port Sensor"), true);

		// Disposing on close makes windowClosed fire, and that is where callbacks are unregistered
		// and debugging is stopped.
		dialog.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
		dialog.addWindowListener(this);
		dialog.setResizable(false);

		Container panel, contentPane;
		panel = contentPane = dialog.getContentPane();
		panel.setLayout(new BoxLayout(panel, BoxLayout.PAGE_AXIS));

		ButtonGroup bgUnits = new ButtonGroup();
		
		infoLabel = new JTextArea();
		infoLabel.setText(TR.get("Press the debug button for live radar output data. Stop the output by closing the dialog or pressing the Stop Debug button."
				+ " Adjust settings and save with the Apply button, otherwise changes will be lost."));
		infoLabel.setForeground(SmartzoneGuiConstants.vermillion);
		infoLabel.setBackground(SmartzoneGuiConstants.clean);
		infoLabel.setLineWrap(true);
		infoLabel.setWrapStyleWord(true);

		infoLabel.setFont(new Font(Font.SANS_SERIF, Font.BOLD, SmartzoneGuiConstants.buttonMedium));


		infoLabel.setEditable(false);
		infoLabel.setPreferredSize(new Dimension(500, 80));
		infoLabel.setMaximumSize(new Dimension(500, 120));

		panel.add(infoLabel);

		JPanel p = new JPanel(); /* Units Line */
		p.setLayout(new BoxLayout(p, BoxLayout.LINE_AXIS));
		panel.add(p);
		
		p.add(Box.createHorizontalStrut(8));
		p.add(new JLabel(TR.get("Radar Units:") + " "));
		p.add(Box.createHorizontalStrut(8));
		
		bgUnits.add(mph = new JRadioButton(TR.get("MPH")));
		p.add(mph);
		mph.setSelected(true);
		p.add(Box.createHorizontalStrut(16));
		
		bgUnits.add(kph = new JRadioButton(TR.get("KPH")));
		p.add(kph);
		kph.setSelected(false);
		
		p.add(Box.createHorizontalStrut(50));
		tuningButton = new JButton(TR.get("Tuning Fork Mode"));
		p.add(Box.createHorizontalStrut(50));
		p.add(tuningButton);
		p.add(Box.createHorizontalGlue());
		
		panel.add(Box.createVerticalStrut(8));
		
		JPanel p1 = new JPanel(); /* Compass enable line */
		p1.setLayout(new BoxLayout(p1, BoxLayout.LINE_AXIS));
		panel.add(p1);
		
		p1.add(Box.createHorizontalStrut(8));
		// Compass and PD300 are not in a ButtonGroup; actionPerformed clears one when the other is
		// selected, and both may be left deselected.
		p1.add(compass = new JRadioButton("Compass"));
		compass.addActionListener(this);
		compass.setSelected(false);
		
		p1.add(Box.createHorizontalGlue());
		
		JPanel p2 = new JPanel(); /* compass offset on its own line */
		p2.setLayout(new BoxLayout(p2, BoxLayout.LINE_AXIS));
		panel.add(p2);
		
		p2.add(Box.createHorizontalStrut(8));
		JLabel l = new JLabel(TR.get("Compass Correction:") + " ");
		p2.add(l);
		compassOffsetModel = new SpinnerNumberModel(12, -180, 180, 1);
		compassOffset = new JSpinner(compassOffsetModel);
		compassOffset.setUI(new InlineSpinnerUI(compassOffset));
		compassOffset.setEnabled(false);
		compassOffset.setPreferredSize(new Dimension(180, 10));
		p2.add(compassOffset);
		p2.add(Box.createHorizontalGlue());
		panel.add(Box.createVerticalStrut(30));
		
		JPanel p0 = new JPanel(); /* PD300 enable line */
		p0.setLayout(new BoxLayout(p0, BoxLayout.LINE_AXIS));
		panel.add(p0);

		p0.add(Box.createHorizontalStrut(8));
		p0.add(pd300 = new JRadioButton("PD300/PD310"));
		pd300.addActionListener(this);
		pd300.setSelected(false);
		pd300.setEnabled(true);
		p0.add(Box.createHorizontalGlue());
		
		JPanel p3 = new JPanel(); /* Lane distances */
		p3.setLayout(new BoxLayout(p3, BoxLayout.LINE_AXIS));
		panel.add(p3);
		
		p3.add(Box.createHorizontalStrut(8));
		p3.add(new JLabel(TR.get("Lane:") + " "));
		// Lane distances range 0..120 ft in steps of 1; the text field is made read-only, so only
		// the arrows change the value.
		pd300NearModel = new SpinnerNumberModel(0, 0, 120, 1);
		pd300LaneNearSpinner = new JSpinner(pd300NearModel);
		((JSpinner.DefaultEditor)pd300LaneNearSpinner.getEditor()).getTextField().setEditable(false);
		pd300LaneNearSpinner.setUI(new InlineSpinnerUI(pd300LaneNearSpinner));
		pd300LaneNearSpinner.setEnabled(false);
		pd300LaneNearSpinner.setPreferredSize(new Dimension(160, 10));
		p3.add(pd300LaneNearSpinner);
		p3.add(new JLabel("ft"));
		p3.add(Box.createHorizontalStrut(16));
		p3.add(new JLabel(TR.get("to")));
		p3.add(Box.createHorizontalStrut(16));
		pd300FarModel = new SpinnerNumberModel(0, 0, 120, 1);
		pd300LaneFarSpinner = new JSpinner(pd300FarModel);
		((JSpinner.DefaultEditor)pd300LaneFarSpinner.getEditor()).getTextField().setEditable(false);
		pd300LaneFarSpinner.setUI(new InlineSpinnerUI(pd300LaneFarSpinner));
		pd300LaneFarSpinner.setEnabled(false);
		pd300LaneFarSpinner.setPreferredSize(new Dimension(180, 10));
		p3.add(pd300LaneFarSpinner);
		p3.add(new JLabel("ft"));
		p3.add(Box.createHorizontalStrut(8));
		
		JPanel p4 = new JPanel(); /* Detect delay */
		p4.setLayout(new BoxLayout(p4, BoxLayout.LINE_AXIS));
		panel.add(p4);
		
		p4.add(Box.createHorizontalStrut(8));
		p4.add(new JLabel(TR.get("Detect Window:") + " "));
		// Detection window ranges 0..600 sec in steps of 5.
		pd300DetectionWindowModel = new SpinnerNumberModel(0, 0, 600, 5);
		pd300DetectionWindowSpinner = new JSpinner(pd300DetectionWindowModel);
		((JSpinner.DefaultEditor)pd300DetectionWindowSpinner.getEditor()).getTextField().setEditable(false);
		pd300DetectionWindowSpinner.setUI(new InlineSpinnerUI(pd300DetectionWindowSpinner));
		pd300DetectionWindowSpinner.setEnabled(false);
		pd300DetectionWindowSpinner.setPreferredSize(new Dimension(180, 10));
		p4.add(pd300DetectionWindowSpinner);
		p4.add(new JLabel("sec"));
		p4.add(Box.createHorizontalGlue());
		p4.add(Box.createVerticalStrut(16));
		
		p = new JPanel();  /* Buttons */
		p.setLayout(new BoxLayout(p, BoxLayout.LINE_AXIS));

		contentPane.add(p);
		p.add(Box.createHorizontalGlue());
		
		p.add(cancelButton = new JButton(TR.get("Cancel")));
		cancelButton.addActionListener(this);
	
		p.add(Box.createHorizontalStrut(10));
	
		p.add(okButton = new JButton(TR.get("Apply")));
		okButton.addActionListener(this);
		
		
		p.add(Box.createHorizontalStrut(10));
		
		p.add(debugButton = new JButton(TR.get("View Debug Presence Data")));
		// Enabled only once PD300 is selected, either by the user or by the device's reported
		// sensor type.
		debugButton.setEnabled(false);
		debugButton.addActionListener(this);
		
		p.add(Box.createHorizontalStrut(10));
		
		p.add(endButton = new JButton(TR.get("Stop Debug")));
		endButton.setEnabled(false);
		endButton.addActionListener(this);
		
		p.add(Box.createHorizontalStrut(10));
		
		JPanel p5 = new JPanel();
		p5.setLayout(new BoxLayout(p5, BoxLayout.LINE_AXIS));
		contentPane.add(p5);
		
		debugArea = new JTextArea();
		debugArea.setText("");
		debugArea.setForeground(SmartzoneGuiConstants.vermillion);
		debugArea.setBackground(SmartzoneGuiConstants.clean);
		debugArea.setLineWrap(true);
		debugArea.setWrapStyleWord(true);

		debugArea.setFont(new Font(Font.SANS_SERIF, Font.BOLD, SmartzoneGuiConstants.buttonMedium));
		debugArea.setSize(new Dimension(500, 300));
		debugArea.setEnabled(false);
		
		debugScroll = new JScrollPane(debugArea);
		debugScroll.setPreferredSize(new Dimension(500, 300));
		debugScroll.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		debugScroll.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
		// Stop auto-scrolling while the user drags the bar; resume once it is back at the bottom
		debugScroll.getVerticalScrollBar().addAdjustmentListener(new AdjustmentListener() {
		    @Override
		    public void adjustmentValueChanged(AdjustmentEvent e) {
		        JScrollBar sbr = (JScrollBar) e.getAdjustable();
		        // The thumb is at the bottom when value + extent equals maximum, e.g. value 200,
		        // extent 300, maximum 500.
		        int extent = sbr.getModel().getExtent();
		        if (sbr.getValueIsAdjusting() && updatePosition) {
		        	updatePosition = false;
		        }
		        if (sbr.getValue() + extent == sbr.getMaximum() && !updatePosition) {
		            updatePosition = true;
		        }
		    }
		});
		
		p5.add(debugScroll);

		
		
		dialog.setSize(500, 700);
		dialog.setLocationRelativeTo(null);
	} catch (Error | Exception e) {
		Log.error(LOG_ID, "Error insantiating AuxiliaryPortSensorDialog");
	}
	}

	boolean test = false;
	@Override
	public void actionPerformed(ActionEvent ev)
	{
		Object source = ev.getSource();

		if (source == debugButton && !connected) {
			debugArea.append("Connecting to sensor...\n");
			connected = true;
			
			endButton.setEnabled(true);
			// Debug output comes back through sensorStatus and is appended to debugArea.
			cmsPane.startRadarDebug();
		}
		
		if (source == endButton && connected) {
			cmsPane.stopRadarDebug();
			connected = false;
			endButton.setEnabled(false);
		}
		
		if (source == pd300) {
			if (pd300.isSelected()) {
				compass.setSelected(false);
				compassOffset.setEnabled(false);
				pd300LaneFarSpinner.setEnabled(true);
				pd300LaneNearSpinner.setEnabled(true);
				pd300DetectionWindowSpinner.setEnabled(true);
				debugButton.setEnabled(true);
			} else {
				endButton.setEnabled(false);
				debugButton.setEnabled(false);
				pd300LaneFarSpinner.setEnabled(false);
				pd300LaneNearSpinner.setEnabled(false);
				pd300DetectionWindowSpinner.setEnabled(false);
			}
		}
		
		if (source == compass) {
			if (compass.isSelected()) {
				compassOffset.setEnabled(true);
				pd300.setSelected(false);
				pd300LaneFarSpinner.setEnabled(false);
				pd300LaneNearSpinner.setEnabled(false);
				pd300DetectionWindowSpinner.setEnabled(false);
				// Switching to the compass ends a running PD300 debug session before the debug
				// buttons are disabled.
				if (connected) {
					cmsPane.stopRadarDebug();
					connected = false;
				}
				debugButton.setEnabled(false);
				endButton.setEnabled(false);
			} else {

				compassOffset.setEnabled(false);
			}
		}
		
		if (source == okButton)
		{
			try
			{
				if (pd300.isSelected()) {
					
					// Counters are reset before sending, so updateRadarData counts only replies to
					// the two commands sent below.
					waitForResults = true;
					windowSaved = false;
					laneSaved = false;
					results = 0;
					boolean sensor_changed = ! ("PD300".equals(currentSensorType));
					
					if (sensor_changed) {
						InformationDaemon.setConfiguration("AUX Sensor", "/usr/bin/run_hr-pd300.sh");
						currentSensorType = "PD300";
					}
				
					int near = laneNear = pd300NearModel.getNumber().intValue();
					int far = laneFar = pd300FarModel.getNumber().intValue();
					String window = detectWindow = Integer.toString(pd300DetectionWindowModel.getNumber().intValue());
					
					// The lane is always sent smaller first, e.g. near 40 and far 10 give "10:40".
					String lane = String.format("%d:%d", Math.min(near, far), Math.max(near, far));

					
					
					cmsPane.sendCommand("Set PD300 Lane1", lane);
					cmsPane.sendCommand("Set PD300 Detection Window", window);
					
				} 
				if (compass.isSelected()) {
					boolean sensor_changed = ! ("COMPASS".equals(currentSensorType));
					
					if (sensor_changed) {
						InformationDaemon.setConfiguration("AUX Sensor", "/usr/bin/aux_serial_devices");
						currentSensorType = "COMPASS";
					}
					// The compass correction is written on every Apply with compass selected,
					// whether or not it changed.
					InformationDaemon.setConfiguration("Compass Correction", compassOffsetModel.getNumber().toString());
				}
				
				// Example: if the units could not be read, currentUnits is null, so with MPH
				// selected "MPH" is written.
				if (mph.isSelected() && !"MPH".equals(currentUnits)) {
					
					InformationDaemon.setRadarGunUnits("MPH");
					currentUnits = "MPH";
				} else {

					if (kph.isSelected() && !"KPH".equals(currentUnits)) {
						InformationDaemon.setRadarGunUnits("KPH");
						currentUnits = "KPH";
					}
				}
			} catch (Error | Exception e) {
				// Any failure shows an error box; writes made earlier in the same Apply are not
				// undone.
				Log.error(LOG_ID, "Error saving values");
				JOptionPane.showMessageDialog(dialog, TR.get("Error saving values"), TR.get("Error saving values"), JOptionPane.ERROR_MESSAGE);
				
			}
		}

		if (source == cancelButton)
		{
			canceled = true;

			if (connected) {
				cmsPane.stopRadarDebug();
				connected = false;
			}
			
			// Disposing releases the modal block in show and fires windowClosed.
			dialog.dispose();
		}

	}
	
	/**
	 * Callback for the "AUX Sensor" variable: the PD300 script path selects the PD300 controls,
	 * and any other value, including null or empty, selects the compass; UI changes go through
	 * invokeLater so they run on the event dispatch thread.
	 */
	private AugmentedRunnable<String> auxRunnable = new AugmentedRunnable<String>() {

		@Override
		public void run(String o) {
			if ("/usr/bin/run_hr-pd300.sh".equals(o)) {

				SwingUtilities.invokeLater(() -> {
					currentSensorType = "PD300";
					pd300.setSelected(true);
					compass.setSelected(false);
					compassOffset.setEnabled(false);
					pd300LaneFarSpinner.setEnabled(true);
					pd300LaneNearSpinner.setEnabled(true);
					pd300DetectionWindowSpinner.setEnabled(true);
					debugButton.setEnabled(true);
					endButton.setEnabled(false);
				});
				
			} else {
				SwingUtilities.invokeLater(() -> {
					currentSensorType = "COMPASS";
					compass.setSelected(true);
					compassOffset.setEnabled(true);
					pd300.setSelected(false);
					pd300LaneFarSpinner.setEnabled(false);
					pd300LaneNearSpinner.setEnabled(false);
					pd300DetectionWindowSpinner.setEnabled(false);
					debugButton.setEnabled(false);
					endButton.setEnabled(false);

				});
			}
		}
		
		
	};
	
	/**
	 * Callback for "Compass Correction": "12" sets the spinner to 12, and a value that does not
	 * parse as an int sets it to 0.
	 */
	private AugmentedRunnable<String> compassRunnable = new AugmentedRunnable<String>() {
		@Override
		public void run(String o) {
			try {
				int offset = Integer.parseInt(o);
				SwingUtilities.invokeLater(() -> {
					compassOffset.setValue(offset);	
				});
			} catch (Error | Exception e) {
				SwingUtilities.invokeLater(() -> {
					compassOffset.setValue(0);
				});
			}
		}
	};
	
	/**
	 * Callbacks are added to the queue before the requests are sent, so the replies have a
	 * handler. The two PD300 commands prompt replies that the non-waiting branch of
	 * updateRadarData loads into the spinners. Units are read directly; on IOException the default
	 * MPH selection stays.
	 */
	public void show(CmsUnitManagementPane pane)
	{
		try {

			cmsPane = pane;
			cmsPane.configurationVariableQueue.add("AUX Sensor", auxRunnable);
			cmsPane.configurationVariableQueue.add("Compass Correction", compassRunnable);
			
			cmsPane.requestConfigurationVariable("AUX Sensor");
			cmsPane.requestConfigurationVariable("Compass Correction");
			
			cmsPane.sendCommand("Set PD300 Detection Window", "");
			cmsPane.sendCommand("Get PD300 Lane1", "");
			
			// Reset before the dialog opens, so replies to the requests above are treated as
			// current values, not as Apply confirmations.
			waitForResults = false;
			results = 0;
			laneSaved = false;
			windowSaved = false;
			
	
			try {

				currentUnits = InformationDaemon.getRadarGunUnits();
				
				
				if ("MPH".equals(currentUnits))
					mph.setSelected(true);
				if ("KPH".equals(currentUnits))
					kph.setSelected(true);
				
			} catch (IOException ex) {
				Log.warn(LOG_ID, "No units found");
			}
			
			dialog.setVisible(true);
		} catch (Error | Exception e) {
			Log.error(LOG_ID, "Error fetching aux port variables:", e);
		}
	}
	
	/**
	 * Data packets are appended as received; result messages get a trailing newline. The append is
	 * posted to the event dispatch thread.
	 */
	public void sensorStatus(MsgRadarSensorProxy msg) {
		
		SwingUtilities.invokeLater(() -> {
			if (msg.isDataPacket) {
				debugArea.append(new String(msg.data));
			} else {
				debugArea.append(new String(msg.result) + "\n");
			}
		
		});
	}
	
	/**
	 * Every reply received while waiting counts toward results, whatever its command. After the
	 * second reply, success is reported only if both the lane and the window matched, and then all
	 * waiting state is reset.
	 */
	public void updateRadarData(EventsSourceConfigurationCommandPacket packet) {
		
		SwingUtilities.invokeLater(() -> {
			if (waitForResults) {
				results++;
				String conf = packet.getCommand();
				String arg = packet.getArgument();
				if ("setLane1".equals(conf) || "getLane1".equals(conf)) {
					try {
						// Reply argument as near:far, e.g. "10:40" matches laneNear 10 and laneFar
						// 40; an argument without a colon leaves laneSaved false.
						String[] parts = arg.split(":");
						if (parts.length > 1) {
							if (laneNear == Integer.valueOf(parts[0]) && laneFar == Integer.valueOf(parts[1])) {
								laneSaved = true;
							}
						}
					} catch (Exception | Error e) {
						Log.error(LOG_ID, "Error parsing PD300 data packet:", e);
					}
				} else
					
				if ("getDetectionWindow".equals(conf) || "setDetectionWindow".equals(conf)) {
					try {
						if (detectWindow.equals(arg)) {
							windowSaved = true;
						}
					} catch (Exception | Error ex) {
						Log.error(LOG_ID, "Error parsing PD300 data packet:");
					}
				}
				
				if (results == 2) {
					if (laneSaved && windowSaved) {
						JOptionPane.showMessageDialog(dialog, TR.get("PD300 settings saved successfully."));
					} else {
						JOptionPane.showMessageDialog(dialog, TR.get("Failed to save PD300 settings"), 
								TR.get("Error"), JOptionPane.ERROR_MESSAGE);
					}

					windowSaved = false;
					laneSaved = false;
					waitForResults = false;
					results = 0;
				}
			} else {
				String conf = packet.getCommand();
				String arg = packet.getArgument();
				if ("setLane1".equals(conf) || "getLane1".equals(conf)) {
					try {
						// Here the argument is read as near,far, e.g. "10,40" sets near 10 and far
						// 40; an argument without a comma changes nothing.
						String[] parts = arg.split(",");
						
						if (parts.length > 1) {
							pd300NearModel.setValue(Integer.valueOf(parts[0]));
							pd300FarModel.setValue(Integer.valueOf(parts[1]));
							pd300LaneNearSpinner.setEnabled(true);
							pd300LaneFarSpinner.setEnabled(true);
						}
					} catch (Exception | Error e) {
						Log.error(LOG_ID, "Error parsing PD300 data packet:", e);
					}
				} else
					
				if ("getDetectionWindow".equals(conf) || "setDetectionWindow".equals(conf)) {
					try {
						
						// A non-integer argument throws inside the try, so it is logged and the
						// spinner keeps its value.
						pd300DetectionWindowModel.setValue(Integer.valueOf(arg));
						pd300DetectionWindowSpinner.setEnabled(true);
					} catch (Exception | Error ex) {
						Log.error(LOG_ID, "Error parsing PD300 data packet:");
					}
				}
			}
		});
	}

	@Override
	public void windowClosed(WindowEvent ev)
	{
		// Removes the same runnable instances that show added; cmsPane must already be set by
		// show.
		cmsPane.configurationVariableQueue.remove("AUX Sensor", auxRunnable);
		cmsPane.configurationVariableQueue.remove("Compass Correction", compassRunnable);
		
		if (connected) {
			cmsPane.stopRadarDebug();
			connected = false;
		}
	}
	@Override
	public void windowActivated(WindowEvent ev) {}

	@Override
	public void windowClosing(WindowEvent ev) {}
	@Override
	public void windowDeactivated(WindowEvent ev) {}

	@Override
	public void windowDeiconified(WindowEvent ev) {}

	@Override
	public void windowIconified(WindowEvent ev) {}
	@Override
	public void windowOpened(WindowEvent ev) {}

	@Override
	public void stateChanged(ChangeEvent ev) {}
}
