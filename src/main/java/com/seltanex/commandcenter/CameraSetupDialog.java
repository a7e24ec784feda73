/*
 * Builds a modal form for a camera's network credentials and two bandwidth throttle tiers,
 * validates the entries, turns them into a flat JSON object and posts it over HTTPS to the camera
 * host. createGUI fills arrays indexed like SETTING_IDS (labels, panelComponents and, for sliders
 * only, settings), and the listeners later find what a widget means by its index. Submit runs
 * actionPerformed, checkValues, buildJSON, then sendDataToCamera on a background thread. A
 * "Success" reply line calls updateUnit, which stores the new credentials and address and closes
 * the dialog.
 */
package com.seltanex.commandcenter;

import com.seltanex.gui.TR;
import com.seltanex.util.SpringUtilities;

import java.awt.Color;
import java.awt.Container;
import java.awt.MouseInfo;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Base64;

import javax.net.ssl.HttpsURLConnection;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.SpringLayout;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class CameraSetupDialog implements ActionListener, ChangeListener {
	JFrame parent;

	private JDialog dialog;
	private JButton cancelButton;
	private JButton submitButton;
	private JLabel errorLabel;

	/**
	 * SETTING_IDS and LABELS are parallel, so index i of each describes the same row, and later
	 * code uses fixed indexes (0 IP, 3 Throttle1, 4 and 7 the two limits, 9 and 10 customer
	 * credentials, 12 hostname); reordering either array shifts all of those.
	 */
	public static final String SETTING_IDS[] = new String[] {"CameraIP", "RTSPUsername", "RTSPPassword", "Throttle1", "Throttle1Limit", "Throttle1Level","Throttle2", "Throttle2Limit", "Throttle2Level", "username", "password", "cameraBrand", "hostname"};
	/**
	 * Slider labels hold a starting value after the colon; stateChanged keeps the text before the
	 * first ':' and rewrites what follows, so these labels need that colon.
	 */
	public static final String LABELS[] = new String[] {"Camera IP Address", "IP Camera Username", "IP Camera Password", "Throttle Level 1", "Level 1 Limit: 0GB", "Compression: 0%", "Throttle Level 2", "Level 2 Limit: 0GB", "Compression: 0%", "Customer Username", "Customer Password", "Camera Brand", "Host URL"};
	
	/**
	 * Only slider rows get an entry here and the other slots stay null; its length matches
	 * SETTING_IDS, so loops bounded by settings.length visit every row.
	 */
	JSlider[] settings = new JSlider[SETTING_IDS.length];
	JComponent[] panelComponents = new JComponent[SETTING_IDS.length];
	private final String throttleOptions[] = new  String[] {"Compression","Cutoff"};
	int[] lastSettings = new int[settings.length];
	
	private PowerUnitCamera camera;
	private final CommandCenter controlCenter;
	
	private final JLabel [] labels = new JLabel[SETTING_IDS.length];
	
	/**
	 * Filled on submit with one string per row: the field text, the slider value in decimal, or
	 * the chosen throttle option name.
	 */
	private final String[] userValues = new String[SETTING_IDS.length];
	
	CameraSetupDialog(JFrame parent, CommandCenter controlCenter, PowerUnitCamera selectedUnit) {
		this.parent = parent;
		this.controlCenter = controlCenter;
		this.camera = selectedUnit;

		createGUI();
	}

	private void createGUI() {
		dialog = new JDialog(parent, "New Camera Parameters", true);
		Container c = dialog.getContentPane();
		c.setLayout(new BoxLayout(c, BoxLayout.Y_AXIS));

		JPanel p = new JPanel(new SpringLayout());
		c.add(p);
		for (int i = 0; i < SETTING_IDS.length; i++) {
			// Throttle rows get a combo box whose selection is both the submitted value and the
			// switch that enables or disables the rows after it.
			if (SETTING_IDS[i] == "Throttle1" || SETTING_IDS[i] == "Throttle2") {
				p.add(labels[i] = new JLabel(LABELS[i],JLabel.TRAILING));
				JComboBox<String> dropdown = new JComboBox<String>(throttleOptions);
				p.add(dropdown);
				panelComponents[i] = dropdown;
				dropdown.addActionListener(this);
				
				
			} else if (SETTING_IDS[i] =="Throttle1Limit" || SETTING_IDS[i] =="Throttle2Limit" || SETTING_IDS[i] == "Throttle1Level" || SETTING_IDS[i] == "Throttle2Level") {
				p.add(labels[i] = new JLabel(LABELS[i],JLabel.TRAILING));
				JSlider slider = new JSlider(JSlider.HORIZONTAL);
				// Level sliders run 0–100 (percent) and Limit sliders 0–20 (GB); both start at 0,
				// which checkValues rejects for the first limit.
				if (SETTING_IDS[i].contains("Level")) {
					slider.setMaximum(100);
				}
				if (SETTING_IDS[i].contains("Limit")) { 
					slider.setMaximum(20);
				}
				slider.setMinimum(0);
				slider.setValue(0);
				p.add(slider);
				settings[i] = slider;
				panelComponents[i] = slider;
				slider.addChangeListener(this);
			}
			else {
				
				p.add(labels[i] = new JLabel(LABELS[i]+":",JLabel.TRAILING));
				JTextField textField = new JTextField(20);
				if (SETTING_IDS[i].equals("hostname")) {
					textField.setText(trimURL(camera.unitData.connectionAddress));
				}
				if (SETTING_IDS[i].equals("username")) {
					// Fixed to the current organization name and disabled, but getText still
					// returns it on submit, so it reaches the JSON and the auth header.
					textField.setText(CommandCenter.currentSolarNetOrganizationName);
					textField.setEnabled(false);
				}
				p.add(textField);
				panelComponents[i] = textField;
			}
		}

		// Lays out SETTING_IDS.length rows by 2 columns (label, control) with 6px initial offsets
		// and 10px horizontal, 15px vertical padding.
		SpringUtilities.makeCompactGrid(p, SETTING_IDS.length, 2, 6, 6, 10, 15);

		p = new JPanel();
		p.setLayout(new BoxLayout(p, BoxLayout.X_AXIS));
		c.add(p);

		p.add(Box.createHorizontalGlue());
		// The blank text reserves width so the first error message does not resize the button row.
		errorLabel = new JLabel("     ");
		errorLabel.setForeground(Color.red); 
		p.add(errorLabel);
		p.add(Box.createHorizontalStrut(10));
		JButton b = cancelButton = new JButton(TR.get("Cancel"));
		b.addActionListener(this);
		p.add(b);
		p.add(Box.createHorizontalStrut(10));
		b = submitButton = new JButton(TR.get("Submit"));
		b.addActionListener(this);
		p.add(b);
		
		dialog.pack();
	}

	@Override
	public void actionPerformed(ActionEvent ev) {
		Object source = ev.getSource();
		int value;
		if (source == cancelButton) {
			dialog.dispose();
		} else if (source == submitButton) {
			for (int i = 0; i < settings.length; i++) { // collects the values that go into the JSON.
				if (panelComponents[i] instanceof JTextField) {
					 String value1 = ((JTextField) panelComponents[i]).getText();
					userValues[i] = value1;
				} 
				if (panelComponents[i] instanceof JSlider) {
					 value = ((JSlider) panelComponents[i]).getValue();
					userValues[i] = Integer.toString(value);
					
				}
				if (panelComponents[i] instanceof JComboBox) {
					// The index maps back into throttleOptions, so the stored value is the option
					// name, "Compression" or "Cutoff".
					int index = ((JComboBox) panelComponents[i]).getSelectedIndex();
					String choice = throttleOptions[index];
					userValues[i] = choice;
				}
				
			}
			checkValues(userValues);
		} else if (source instanceof JComboBox) { 
			// these values are updated dynamically for ease of user use. So if a cutoff throttle was selected,
			// then it wouldn't make sense for there to be a second throttle level. Thus we disable it.
			for (int i = 0; i < settings.length; i++) {
				// Throttle1 sits at index 3, so i+2..i+5 are Throttle1Level, Throttle2,
				// Throttle2Limit and Throttle2Level; Throttle1Limit at i+1 stays usable because a
				// cutoff still needs a limit. Disabled controls still supply their values on
				// submit.
				if (panelComponents[i] == source && SETTING_IDS[i].equals("Throttle1")) {
					int index = ((JComboBox<?>) source).getSelectedIndex();
					if ((throttleOptions[index] == "Cutoff")) {
						panelComponents[i+2].setEnabled(false);
						panelComponents[i+3].setEnabled(false);
						panelComponents[i+4].setEnabled(false);
						panelComponents[i+5].setEnabled(false);
					}
					else {
						panelComponents[i+2].setEnabled(true);
						panelComponents[i+3].setEnabled(true);
						panelComponents[i+4].setEnabled(true);
						panelComponents[i+5].setEnabled(true);
					}
				}
				// Throttle2 sits at index 6, so i+2 is Throttle2Level; Throttle2Limit at i+1 stays
				// enabled.
				if (panelComponents[i] == source && SETTING_IDS[i].equals("Throttle2")) {//disable the Throttle2 Level slider
					int index = ((JComboBox<?>) source).getSelectedIndex();
					if ((throttleOptions[index] == "Cutoff")) {
						panelComponents[i+2].setEnabled(false);
					}
					else {
						panelComponents[i+2].setEnabled(true);
					}
				}
			}
		}
	}

	public void show(PowerUnit[] selected_units) {
		// The title uses the first unit, so the array must be non-empty; because the dialog is
		// modal, setVisible blocks until it is disposed.
		dialog.setTitle("Configuring " + selected_units[0].getUnitName());
		Point p = MouseInfo.getPointerInfo().getLocation();
		// Places the dialog up and to the left of the mouse pointer.
		dialog.setLocation(p.x - 400, p.y - 100);
		dialog.setVisible(true);
	}

	@Override
	public void stateChanged(ChangeEvent ev) {
		Object source = ev.getSource();

		for (int i = 0; i < settings.length; i++) {
			// E.g. label "Level 1 Limit: 0GB" with the slider moved to 7 becomes "Level 1 Limit:
			// 7GB"; Level rows end in "%" instead.
			if (source == settings[i] && SETTING_IDS[i].contains("Limit")) {
				String bandwidthValue = Integer.toString(settings[i].getValue());
				String currentReadFull = labels[i].getText();
				int gbIndex = currentReadFull.indexOf(":");
				String currentRead = currentReadFull.substring(0,gbIndex);
				labels[i].setText(currentRead+": "+bandwidthValue+"GB");

			} else if (source == settings[i] && SETTING_IDS[i].contains("Level")) {
				String bandwidthValue = Integer.toString(settings[i].getValue());
				String currentReadFull = labels[i].getText();
				int gbIndex = currentReadFull.indexOf(":");
				String currentRead = currentReadFull.substring(0,gbIndex);
				labels[i].setText(currentRead+": "+bandwidthValue+"%");
			}
		}	
	}
	
	public void checkValues(String[] values) {
		// Checks run in order and the first failure sets the message and returns, so one error
		// shows at a time and buildJSON runs only when every check passes.
		Boolean failed = false;

		// check if all values exist
		for (int i = 0; i < userValues.length; i++) {
			// Sliders and combo boxes always yield non-empty strings, so only text fields can stop
			// here.
			if(userValues[i].length() == 0) {
				System.out.println(userValues[i]);
				System.out.println(userValues[i].length());
				errorLabel.setText("Please fill in all fields");
				failed = true;
				return;
			}
		}

		// check the IP address format
		if (userValues[0].split("\\.").length != 4) {
			errorLabel.setText("Incorrect IP format");
			failed = true;
			return;
		}
		if(userValues[4].equals("0")){
			errorLabel.setText("Set a bandwidth limit");
			return;
		}
		
		// A compression first tier needs a second limit; a cutoff first tier skips this and the
		// ordering check below.
		if(userValues[3].equals("Compression") && userValues[7].equals("0")){
			errorLabel.setText("Set a second bandwidth limit");
			return;
		}
		
		int limit1 = Integer.parseInt(userValues[4]);
		int limit2 = Integer.parseInt(userValues[7]);
	
		// E.g. limits 5 and 5 are rejected, 5 and 8 pass.
		if(userValues[3].equals("Compression") && (limit1 >= limit2)) {
			errorLabel.setText("Set higher second bandwidth limit");
			return;
		}
		
		if (userValues[12].contains("html") || userValues[12].contains("http")) {
			errorLabel.setText("Host Example: camera.host.example");
			return;
		}
		
		errorLabel.setText("Success");
		buildJSON(values);
	}

	
	public void buildJSON(String[] values) {
		
		// Pairs follow SETTING_IDS order, and a "Name" key with the unit name goes just before the
		// last key, hostname, which carries no trailing comma, e.g. ...,"cameraBrand": "X","Name":
		// "Unit 1","hostname": "cam.example"}.
		String finalJSON = "{";
		
		for (int i = 0; i < SETTING_IDS.length; i++) {
			if (i!= SETTING_IDS.length-1) {
				finalJSON+="\""+SETTING_IDS[i]+"\""+": \""+escapeJSON(userValues[i])+"\",";
			} else {
				finalJSON+="\"Name\": \""+escapeJSON(camera.getUnitName())+"\"," ;
				finalJSON+="\""+SETTING_IDS[i]+"\""+": \""+escapeJSON(userValues[i])+"\"";
			}
		}
		
		finalJSON+="}";
		// Hostname (12) is the request target; customer username (9) and password (10) form the
		// Basic auth credentials.
		sendDataToCamera(finalJSON, userValues[12], userValues[9], userValues[10]);
		
	}

	// escapes backslashes and quotes so a value can't break out of its JSON string
	private static String escapeJSON(String value) {
		// A null passes through, and the concatenation in buildJSON then writes the text null
		// inside the quotes.
		if (value == null) {
			return null;
		}
		return value.replace("\\", "\\\\").replace("\"", "\\\"");
	}
	
	public void sendDataToCamera(String json, String hostname, String username, String password) {
		// Network I/O runs off the event thread so the modal dialog stays responsive; the label
		// updates and updateUnit run on this worker thread.
		Thread t = new Thread() {
			public void run() {
				StringBuilder getUrl = new StringBuilder();
				StringBuilder authToken = new StringBuilder();
				String encodedString = "";
				getUrl.append("https://");
				getUrl.append(hostname);
				authToken.append(username);
				authToken.append(":");
				authToken.append(password);
				// The Basic auth token is the base64 of "username:password" in the platform
				// default charset.
				encodedString = Base64.getEncoder().encodeToString(authToken.toString().getBytes());
				getUrl.append(":9998/Configure");
				try {
					URL url = new URL(getUrl.toString());
					HttpsURLConnection con = (HttpsURLConnection) url.openConnection();
					con.setRequestProperty("Authorization","Basic "+encodedString);
					con.setRequestProperty("Content-Type", "application/json; utf-8");
					con.setReadTimeout(10000);
					con.setDoOutput(true);

					// Opening the output stream with doOutput set sends the body as a POST;
					// try-with-resources closes it before the reply is read.
					try (OutputStream os = con.getOutputStream()) {
						byte[] input = json.getBytes("utf-8");
						os.write(input, 0, input.length);			
					}

					BufferedReader br = new BufferedReader(new InputStreamReader(con.getInputStream()));
					String responseLine = null;
					while ((responseLine = br.readLine()) != null) {

						System.out.println(responseLine);
						System.out.println(responseLine.length());
						// Each reply line is judged alone: "Success" saves the unit, any other
						// line shows the error, so a multi-line reply can do both.
						if (responseLine.equals("Success")) { //if the camera accepts the configuration, update and save the unit.
							updateUnit();
						} else {
							errorLabel.setText("Unable to reach camera");
						}
					}
				} catch (MalformedURLException e) {
					e.printStackTrace();
					errorLabel.setText("Incorrect host format");
				}
				catch (IOException e) {
					System.out.println("Unable to reach camera");
					errorLabel.setText("Unable to reach camera");
				}
			}
		};
		t.start();
	}
	
	public void updateUnit() { //automatically update and save the unit.
		UnitData ud = camera.unitData;
		// The stored password is "customerUsername:customerPassword".
		String password = userValues[9]+":"+userValues[10];
		ud.password = password;
		// Address becomes host + "/video-player.html?" + base64 of that pair; trimURL recovers the
		// host when the dialog is next opened.
		String connectionAddress = (userValues[12]+"/video-player.html?");
		connectionAddress += Base64.getEncoder().encodeToString((password).getBytes());
		ud.connectionAddress = connectionAddress;
		controlCenter.updateUnit(ud);
		dialog.dispose();
	}
	
	public String trimURL(String unformattedURL) {
    	int beginIndex = 0;
    	int endIndex = unformattedURL.length();
    	if (unformattedURL.contains("/video-player")) {
    		endIndex = unformattedURL.indexOf("/video");
    	}
    	if (unformattedURL.contains("https://")) {
    		beginIndex = 8;
    	}
    	return unformattedURL.substring(beginIndex,endIndex);
    }

}
