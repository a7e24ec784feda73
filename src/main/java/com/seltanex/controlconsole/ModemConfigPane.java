package com.seltanex.controlconsole;

import com.seltanex.gui.TR;
import com.seltanex.info.InformationDaemon;
import com.seltanex.util.ControlPane;
import com.seltanex.util.FileUtils;
import com.seltanex.util.MediaFetcher;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

/**
 * This ControlPane provides a simple wizard for configuring the serial modem
 * connection. It lists the files found in /usr/py/multiplexer/configs,
 * and lets the user select one. On OK, it stores the contents of the chosen
 * file as the serial modem configuration in the InformationDaemon. On
 * cancel, it goes back without changing anything.
 */
public class ModemConfigPane extends JPanel
implements ControlPane, ActionListener {

	private MediaFetcher mediaFetcher;

	JLabel        instructionsLabel;
	JButton       okButton;
	JButton       cancelButton;
	JList         list;
	String[]      configs;

	public ModemConfigPane(MediaFetcher m) {
		mediaFetcher = m;
		configs = new String[]{"No Serial Modem"};
		setOpaque(true);
		JPanel panel = this;
		panel.setLayout(new BoxLayout(panel, BoxLayout.PAGE_AXIS));

		// Instruction text message.

		JPanel lp = new JPanel();
		panel.add(lp);

		instructionsLabel = new JLabel(TR.get("Please select your serial modem:"));
		lp.add(instructionsLabel);

		// List of modem config files

		File f = new File("/usr/py/multiplexer/configs/");
		// Replaces the default entry. The "No Serial Modem" choice appears only when the directory
		// cannot be listed.
		configs = f.list();

		if(configs == null) {
			configs = new String[] {"No Serial Modem"};
		} else {
			// Sorted so the list order is stable. setSelectedConfig depends on the list index
			// matching configs.
			Arrays.sort(configs);
		}
		list = new JList<>(configs);
		list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

		JScrollPane sp = new JScrollPane(list);
		panel.add(sp);
		// Large sizes let the BoxLayout stretch the list to fill the space left over by the label
		// and buttons.
		Dimension d = new Dimension(10000, 10000);
		sp.setPreferredSize(d);
		sp.setMaximumSize(d);

		// And a button panel at the bottom for OK and Cancel.

		JPanel bp = new JPanel();
		bp.setLayout(new BoxLayout(bp, BoxLayout.LINE_AXIS));
		panel.add(Box.createVerticalGlue());
		panel.add(bp);

		bp.add(Box.createHorizontalGlue());

		JButton button;

		// Cancel button

		button = cancelButton = new JButton(TR.get("Cancel"));
		button.setBackground(ControlConsole.CANCEL_COLOR);
		button.setMargin(ControlConsole.buttonMargins);
		bp.add(button);
		button.addActionListener(this);
		bp.add(Box.createHorizontalStrut(20));

		// OK button

		button = okButton = new JButton(TR.get("OK"));
		button.setBackground(ControlConsole.OK_COLOR);
		button.setMargin(ControlConsole.buttonMargins);
		bp.add(button);
		button.addActionListener(this);
		bp.add(Box.createHorizontalStrut(8));
	}
	@Override
	public void actionPerformed(ActionEvent ev) {
		Object source = ev.getSource();

		if (source == cancelButton) {
			ControlConsole.goBack();
		}

		if (source == okButton) {
			try
			{
				// With nothing selected, choice is null and the path ends in "null". Reading that
				// file fails and an error is shown.
				Object choice = list.getSelectedValue();
				String config = "/usr/py/multiplexer/configs/"+choice;
				InformationDaemon.setSerialModemConfig(FileUtils.slurp(config));
				// The console moves on to pane 52 only after the configuration is stored.
				ControlConsole.go(52);
			}
			catch(IOException ex)
			{
				ex.printStackTrace();
				mediaFetcher.showText(TR.get("Unable to save the modem configuration: ")+ex);
			}
		}
	}
	@Override
	public void showPane(boolean forward) {
		ControlConsole.setCenter(this, null);
		instructionsLabel.setText(TR.get("Please select your serial modem:"));
		// Selects the file that matches the current configuration each time the pane is shown. A
		// read error or a null configuration leaves the selection unchanged.
		setSelectedConfig();

	}

	@Override
	public void hidePane() {
	}

	@Override
	public JComponent getJComponent() {
		return this;
	}
	public void setSelectedConfig() {
		// Find the config file whose contents match the current configuration.
		String currentConfig;
		try
		{
			currentConfig = InformationDaemon.getSerialModemConfig();
		}
		catch(IOException ex)
		{
			mediaFetcher.showText(TR.get("There was an error reading the current serial modem configuration:")+ex);
			return;
		}

		if(currentConfig == null)
		{
			return;
		}

		int index; // For loop falls through on failure
		// When no file matches, the loop ends with index equal to configs.length and nothing is
		// selected. Files that cannot be read are skipped.
		for(index = 0; index < configs.length; index++)
		{
			try {
				String cfg = FileUtils.slurp("/usr/py/multiplexer/configs/"+configs[index]);
				if(currentConfig.equals(cfg)) { break; }
			} catch(IOException ex) {
				ex.printStackTrace();
			}
		}

		// Select the line we found
		if(index < configs.length)
			list.setSelectedIndex(index);
	}
	@Override
	public boolean switchTextLanguage() {
		return false;
	}

	@Override
	public void dispose() {

	}
}
