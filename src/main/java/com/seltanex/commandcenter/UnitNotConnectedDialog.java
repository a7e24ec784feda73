/*
 * Shows a modal window that explains why a power unit is offline; the window is built once per
 * instance and filled in by handle(). handle() stores the unit, shows or hides the deactivate
 * button according to the account's rights, and starts a one-second Swing timer that keeps
 * rebuilding the text from the unit's latest lost-connection and lost-power messages. For some
 * units it also starts a background thread that runs three staged diagnostic tests. Each of the
 * three action buttons acts on the unit or its page and then closes the window, and closing the
 * window stops the timer.
 */
package com.seltanex.commandcenter;

import com.google.gson.Gson;
import com.seltanex.gui.TR;
import com.seltanex.info.Log;
import com.seltanex.protocols.solarnetcontrol.MsgLostPower;
import com.seltanex.protocols.solarnetcontrol.MsgUnitConnected;
import com.seltanex.protocols.solarnetcontrol.MsgUserAccount;
import com.seltanex.util.FileUtils;

import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPasswordField;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

/**
 * Serves as its own listener for the buttons, the refresh timer and window events, so
 * actionPerformed tells them apart by event source.
 */
public class UnitNotConnectedDialog implements WindowListener, ActionListener
{
	public final static String LOG_ID = "NCONN_DIALOG";

	String username, password;
	boolean canceled;

	JDialog dialog;
	JTextField usernameInput;
	JPasswordField passwordInput,repeatInput;
	JButton okButton;
	private PowerUnit entry;
	private JButton deactivateButton;
	private JTextArea info;
	private JButton reconnectButton;
	private final PowerUnitPage<?> powerPage;
	private Timer timer;
	/**
	 * Holds the message seen on the previous redraw; once a redraw gets a message that is not
	 * equal to it, the timer stops refreshing the text.
	 */
	private MsgUnitConnected lastNotConnectedMessage;
	
	/**
	 * Text shown under the universal diagnostics heading; it keeps this placeholder until
	 * querySolarCommUniversalDiagnostics replaces it with the collected results.
	 */
	private String suDiagnostics = "    fetching...";

	public UnitNotConnectedDialog(JFrame parent, PowerUnitPage<?> powerPage)
	{
		this.powerPage =  powerPage;
		createGui(parent);
	}

	private void createGui(JFrame parent)
	{
		// The owner is null rather than parent, and the dialog is modal, so setVisible in handle
		// blocks until the dialog is disposed.
		dialog=new JDialog((Frame)null,TR.get("Unit Not Connected"),true);
		// Disposing on close, rather than only hiding, is what fires windowClosed, which stops the
		// timer.
		dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		dialog.addWindowListener(this);

		Container c=dialog.getContentPane();

		c.setLayout(new BoxLayout(c,BoxLayout.PAGE_AXIS));

		
		Box line=Box.createHorizontalBox();
		c.add(line);

		// Dialog info
		info=new JTextArea("");
		info.setEditable(false);
		info.setLineWrap(true);
		info.setWrapStyleWord(true);
		info.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(Color.BLACK),BorderFactory.createEmptyBorder(4,8,4,8)));
		info.setMargin(new Insets(4,8,4,8));
		line.add(info);

		
		Box column=Box.createVerticalBox();
		line.add(column);
		
		AbstractButton button=reconnectButton=new JButton(TR.get("Request Connection Attempt"));
		column.add(button);
		button.addActionListener(this);
		button.setMaximumSize(new Dimension(1000,100));
		button.setAlignmentX(JButton.RIGHT_ALIGNMENT);

		column.add(Box.createVerticalStrut(8));

		button=deactivateButton=new JButton(TR.get("Deactivate Unit"));
		column.add(button);
		button.addActionListener(this);
		button.setMaximumSize(new Dimension(1000,100));
		button.setAlignmentX(JButton.RIGHT_ALIGNMENT);

		// Glue takes the spare height so the Ok button sits at the bottom of the column.
		column.add(Box.createVerticalGlue());
		
		button=okButton=new JButton(TR.get("Ok"));
		button.addActionListener(this);
		column.add(button);
		button.setAlignmentX(JButton.RIGHT_ALIGNMENT);
		
		dialog.setSize(900,300);
	}


	public void actionPerformed(ActionEvent ev)
	{
		Object source=ev.getSource();
		if (source==okButton) {
			canceled=false;
			dialog.dispose();
		} else if (source == reconnectButton) {
			// Relies on entry having been set by handle, which shows the dialog only after storing
			// it.
			entry.requestReconnection();
			dialog.dispose();
		} else if (source == deactivateButton) {
			powerPage.deactivateUnit(entry);
			dialog.dispose();
		} else if (source==timer) {
			setInfoText();
		}
	}

	/**
	 * Order matters: entry must be stored before setInfoText reads it, and the timer must start
	 * before setVisible, because the modal call blocks until the dialog closes.
	 */
	public void handle(MsgUserAccount solarnetAccount, PowerUnit entry)
	{
		this.entry = entry;
		entry.requestConnectionInfoRefresh();
		
		deactivateButton.setVisible(solarnetAccount.canConfigureUnit);

		setInfoText();

		// Background diagnostics run only for isNtcipUnit units with a non-empty solarcommID, on
		// their own thread so the lookups do not hold up the Swing thread.
		if (entry.isNtcipUnit() && entry.unitData.solarcommID != null && !"".equals(entry.unitData.solarcommID)) {
			new Thread(this::querySolarCommUniversalDiagnostics).start();
		}
		
		timer = new Timer(1000, this);
		timer.start();

		dialog.setVisible(true);
	}
	
	/**
	 * Runs three tests in order and appends each result message with every line indented four
	 * spaces, stopping after the first test whose status is "danger". Early returns and exceptions
	 * still pass through finally, so the text collected so far is published and the info area is
	 * redrawn on the Swing thread.
	 */
	public void querySolarCommUniversalDiagnostics() {
		StringBuilder sb = new StringBuilder();
		try {			
			// Drops everything up to and including the first '-', so "AB-123" becomes "123"; with
			// no '-', indexOf gives -1 and the whole ID is kept.
			String bare_id = entry.unitData.solarcommID.substring(entry.unitData.solarcommID.indexOf('-') + 1);

			Gson gson = new Gson();

			String content;
			TestResult r;
			
			content = FileUtils.slurpURL("http://diagnostics.example/api/test/1/" + bare_id);
			// A reply without a result object leaves r.result null; the resulting
			// NullPointerException on the next line is caught below like any fetch failure.
			r = gson.fromJson(content, TestResult.class);
			
			sb.append("Server \u2194 Remote Communications Test:\n    ").append(r.result.message.replaceAll("\n", "\n    ")).append("\n");
			
			if ("danger".equals(r.result.status)) return;
			
			content = FileUtils.slurpURL("http://diagnostics.example/api/test/2/" + bare_id);
			r = gson.fromJson(content, TestResult.class);
			
			sb.append("Remote \u2194 Node Communications Test:\n    ").append(r.result.message.replaceAll("\n", "\n    ")).append("\n");
			
			if ("danger".equals(r.result.status)) return;
			
			content = FileUtils.slurpURL("http://diagnostics.example/api/test/3/" + bare_id);
			r = gson.fromJson(content, TestResult.class);
			
			sb.append("End to End Test:\n    ").append(r.result.message.replaceAll("\n", "\n    ")).append("\n");
			
			if ("danger".equals(r.result.status)) return;
			
		} catch (Exception|Error ex) {
			// Catching Error as well as Exception means any failure here is logged and the partial
			// text is still published by finally.
			Log.warn(LOG_ID, ex);
		} finally {
			suDiagnostics = sb.toString();
			SwingUtilities.invokeLater(this::setInfoText);
			
		}
	}

	/**
	 * Rebuilds the whole info text from the unit's current messages; it is called once from
	 * handle, on every timer tick, and after the background diagnostics finish.
	 */
	private void setInfoText() {
		MsgUnitConnected msg = entry.getLostConnectionMessage();		
		MsgLostPower msgLostPower = entry.getLostPowerMessage();

		if(msg.solarCommStatus == null || "".equals(msg.solarCommStatus)) {
			// Writes the placeholder into the returned message object itself, so later redraws
			// that get the same object see it until a real status is set.
			msg.solarCommStatus = "fetching... (This can take up to 5 minutes.)";
		}

		// A message that is not equal to the previous redraw's stops the timer; this redraw still
		// shows it, and the first call, having no previous message, leaves the timer running.
		if(lastNotConnectedMessage != null && !lastNotConnectedMessage.equals(msg)) {
			if(timer != null) {
				timer.stop();
			}
		}
		
		StringBuilder s = new StringBuilder();
		
		s.append(String.format("The unit \"%s\" is not connected.\n", entry.getUnitName()));

		if(msg.lostConnectionTime > 0) {
			// %tc formats the epoch-millisecond long as a full date and time; times of zero or
			// less are left out.
			s.append(String.format("The connection was lost on %tc.\n", msg.lostConnectionTime));
		}
		
		if(msg.lastConnectionAttemptTime > 0) {
			s.append(String.format("The server last attempted to connect on %tc.", msg.lastConnectionAttemptTime));
		}
		
		// The power-loss line appears if power was lost at or after the connection loss, or less
		// than ten minutes (600,000 ms) before it; for example, power lost 5 minutes before the
		// connection loss is shown, but 15 minutes before is not.
		if(msgLostPower != null 
				&& (msgLostPower.time >= msg.lostConnectionTime 
				|| msg.lostConnectionTime - msgLostPower.time < 1000*60*10))
		{
			s.append(String.format("\nThe unit lost power on %tc.", msgLostPower.time));
		}
			
		if(msg.explanation != null && !"".equals(msg.explanation)) {
			s.append("\n\n").append("Diagnostic Information:\n    ").append(msg.explanation);
		}		

		// isNtcipUnit units show the background query text; other units show the message's
		// solarCommStatus, re-indented line by line.
		if (entry.unitData.solarcommID != null && !entry.unitData.solarcommID.equals("")) {
			if (entry.isNtcipUnit()) {
				s.append("\n\n").append("SolarComm Universal Diagnostics:\n").append(suDiagnostics);
			} else {
				s.append("\n\n").append("SolarComm Diagnostic info:\n    ").append(msg.solarCommStatus.replaceAll("\n", "\n    "));
			}
		}
		info.setText(s.toString());
		// Remembered for the change check on the next tick.
		lastNotConnectedMessage = msg;
	}

	/**
	 * Stops the timer on close so that ticks no longer redraw a disposed dialog.
	 */
	public void windowClosed(WindowEvent ev)
	{
		if(timer != null) {
			timer.stop();
		}
	}

	public void windowActivated(WindowEvent ev) {}
	public void windowClosing(WindowEvent ev) {}
	public void windowDeactivated(WindowEvent ev) {}
	public void windowDeiconified(WindowEvent ev) {}
	public void windowIconified(WindowEvent ev) {}
	public void windowOpened(WindowEvent ev) {}
	
	/**
	 * Gson target for each test reply: an object whose result holds message and status strings.
	 */
	public static class TestResult {
		Result result;
		
		public static class Result {
			public String message;
			public String status;
		}
	}
}
