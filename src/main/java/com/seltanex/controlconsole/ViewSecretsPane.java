/*
 * Shows a read-only table of controller details: software version, a locally generated secret, the
 * communications password, web interface login, and NTCIP/UTMC password. The constructor lays out
 * a heading, the table, a row with two passphrase buttons and a bottom OK button, and registers
 * this pane as the listener for every button it creates. The values are read only in showPane,
 * from files and from InformationDaemon configuration, so they are refreshed each time the pane
 * appears. actionPerformed turns button clicks into ControlConsole navigation.
 */
package com.seltanex.controlconsole;

import com.seltanex.gui.InformationTable;
import com.seltanex.gui.TR;
import com.seltanex.info.InformationDaemon;
import com.seltanex.util.ControlPane;
import com.seltanex.util.MediaFetcher;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

import javax.swing.AbstractButton;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JToggleButton;

public class ViewSecretsPane extends JPanel implements ControlPane, ActionListener
{
	private static final long serialVersionUID = 1L;

	/**
	 * Used only by getText, to show an error message when a file cannot be read.
	 */
	private MediaFetcher mediaFetcher;

	private InformationTable table;

	private JButton okButton;
	private JButton provisionButton;
	
	JToggleButton backlightButton;

	private JButton commPassphraseButton;
	private JButton ntcipPassphraseButton;

	/**
	 * Row indexes into the table; each must match the position of its label in the array passed to
	 * InformationTable in the constructor.
	 */
	private static final int VERSION = 0;
	private static final int SECRET = 1;
	private static final int COMM_PASSWORD = 2;
	private static final int WEB_USERNAME = 3;
	private static final int WEB_PASSWORD = 4;
	private static final int NTCIP_PASSWORD = 5;

	public ViewSecretsPane(MediaFetcher fetcher)
	{
		mediaFetcher = fetcher;

		setOpaque(true);

		JPanel panel = this;
		panel.setLayout(new BoxLayout(panel, BoxLayout.PAGE_AXIS));
		panel.add(Box.createVerticalStrut(8));

		JLabel heading = new JLabel(TR.get("Controller Information:"));
		heading.setAlignmentX(0.5f);
		panel.add(heading);
		panel.add(Box.createVerticalStrut(8));
		
		table = new InformationTable(new String[]{TR.get("Software Version:"),TR.get("Auto-Generated Local Secret:"),TR.get("Communications Password:"),TR.get("Web Interface Username:"),TR.get("Web Interface Password:"),TR.get("NTCIP/UTMC Password:")},ControlConsole.classicInterface);
		panel.add(table);

		// The glue before, between and after the two passphrase buttons spreads them evenly across
		// the row.
		Box line = Box.createHorizontalBox();
		panel.add(line);
		
		line.add(Box.createHorizontalGlue());
		AbstractButton button = commPassphraseButton = new JButton(TR.get("Set Comm Passphrase"));
		button.setMargin(ControlConsole.buttonMargins);
		line.add(button);
		button.addActionListener(this);
		
		line.add(Box.createHorizontalGlue());
		button = ntcipPassphraseButton = new JButton(TR.get("Set NTCIP Passphrase"));
		button.setMargin(ControlConsole.buttonMargins);
		line.add(button);
		button.addActionListener(this);
		
		line.add(Box.createHorizontalGlue());

		JPanel bp = new JPanel();
		bp.setLayout(new BoxLayout(bp, BoxLayout.LINE_AXIS));

		// The vertical glue takes up spare height, so the OK row sits at the bottom above the
		// final 24-pixel strut.
		panel.add(Box.createVerticalGlue());
		panel.add(bp);

		bp.add(Box.createHorizontalGlue());

		button = okButton = new JButton(TR.get("OK"));
		button.setMargin(ControlConsole.buttonMargins);
		button.setBackground(ControlConsole.OK_COLOR);
		bp.add(button);
		button.addActionListener(this);

		bp.add(Box.createHorizontalGlue());

		panel.add(Box.createVerticalStrut(24));
	}

	public void actionPerformed(ActionEvent ev)
	{
		// Buttons are matched by identity against the stored fields; each matching branch returns
		// at once.
		Object source = ev.getSource();

		if(source == okButton)
		{
			ControlConsole.goBack();
			return;
		}
		else if(source == provisionButton)
		{
			ControlConsole.go(62);
			return;
		}
		else if(source == backlightButton)
		{
			if(backlightButton.isSelected()) ControlConsole.go(63);
			return;
		}
		else if(source == commPassphraseButton)
		{
			// The passphrase buttons pass fixed screen numbers to ControlConsole.go.
			ControlConsole.go(72);
			return;
		}
		else if(source == ntcipPassphraseButton)
		{
			ControlConsole.go(57);
			return;
		}
	}

	/**
	 * Returns only the first line of the file, "" for an empty file, and "" after showing the
	 * exception text through mediaFetcher when reading fails.
	 */
	private String getText(String fileName)
	{
		try
		{
			BufferedReader r = new BufferedReader(new FileReader(fileName));
			String text = r.readLine();
			r.close();
			return text == null ? "" : text;
		}
		catch(IOException ex)
		{
			mediaFetcher.showText(TR.get("Unable to get data")+" ("+ex+")");
			return "";
		}
	}

	public void showPane(boolean forward)
	{
		// Every value is read again here, so edits made on other screens show up on the next
		// visit.
		ControlConsole.setCenter(this,null);

		table.setText(VERSION,getText("/etc/solartech/version"));

		String secret = getText("/etc/solartech/local_comm_password");
		// Only the first 8 characters are shown; a 12-character line displays its first 8, and a
		// shorter line is shown whole.
		if(secret.length() > 8) secret = secret.substring(0,8);
		table.setText(SECRET, secret);
		
		String comm_secret = getText("/etc/solartech/comm_secret");
		// A first line equal to this fixed string is displayed as "no password" rather than as the
		// raw text.
		if(!"owatagooseami".equals(comm_secret)) table.setText(COMM_PASSWORD,comm_secret);
		else table.setText(COMM_PASSWORD,"no password");
		
		// These three values come from configuration keys rather than from files.
		table.setText(WEB_USERNAME,InformationDaemon.getConfiguration("Web Interface Username"));
		table.setText(WEB_PASSWORD,InformationDaemon.getConfiguration("Web Interface Password"));
		table.setText(NTCIP_PASSWORD,InformationDaemon.getConfiguration("NTCIP Administrator Community String"));
	}

	public void hidePane() {}
	public JComponent getJComponent() { return this; }
	/**
	 * Returns false; the labels are translated only once, in the constructor.
	 */
	public boolean switchTextLanguage() { return false; }
	
	public void dispose()
	{
	}
}
