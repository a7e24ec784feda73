/*
 * Builds a Swing pane with a status label and start, stop and finish buttons, and talks to an
 * agent on the local machine over short-lived TCP connections. Each button press or pane display
 * runs sendCommand, which opens one socket, writes a fixed byte command, reads a single reply byte
 * and closes the connection. actionPerformed compares that byte with the acknowledgement value to
 * decide whether to update the label, while showPane queries the current state and sets the label
 * from the reply. statusLabel is created in createGUI, called from the constructor, so it exists
 * before any handler or showPane writes to it.
 */
package com.seltanex.controlconsole;

import com.seltanex.gui.TR;
import com.seltanex.info.Log;
import com.seltanex.util.ControlPane;
import com.seltanex.util.MediaFetcher;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

/**
 * <p>Control pane for starting and stopping cell modem logging through the
 * local agent.</p>
 */
public class CellLoggingPane extends JPanel implements ControlPane, ActionListener
{
    /** The log string ID for log messages from this class */
    static final String LOG_ID = "CELL_LOGGING_PANE";
    
    private final MediaFetcher mediaFetcher;

    /**
     * Compared by identity in actionPerformed to tell which button fired the event.
     */
    JButton goBackButton;
    JButton sendStartCmd;
    JButton sendStopCmd;
    /**
     * Its text changes only after an acknowledged command or a status query, so a failed send
     * leaves the previous text in place.
     */
    JLabel statusLabel;
    
    /**
     * Every command in this class is sent to the loopback address with AGENT_PORT.
     */
    private static final String SERVER_ADDRESS = "127.0.0.1";
    private static final int AGENT_PORT = 65280;
    
    /**
     * Written as-is by sendCommand; the reply to these two is compared with AGENT_ACK_RSP, while
     * the reply to CHECK_LOGGING_STATUS is compared with LOGGING_ENABLED.
     */
    private static final byte[] TURN_LOGGING_ON_CMD = { 0x34, 0x01 };
    private static final byte[] TURN_LOGGING_OFF_CMD = { 0x34, 0x02 };
    private static final byte[] CHECK_LOGGING_STATUS = { 0x35 };

    
    /**
     * Both equal 1 but belong to different replies: one acknowledges a start or stop command, the
     * other is the status reply meaning logging is on.
     */
    private static final byte AGENT_ACK_RSP = 0x01;
    private static final byte LOGGING_ENABLED = 0x01;

	String helpText;

	public CellLoggingPane(MediaFetcher m)
	{
		helpText = TR.get("Start or stop cell modem logging. If USB drive is inserted, please remember to stop cell modem logging before removing the USB drive.");
		mediaFetcher = m;
		createGUI();
	}

	@SuppressWarnings("All")
    private void createGUI()
	{
		JButton button;
		
		setOpaque(true);

		JPanel panel = this;
		
		panel.setLayout(new BorderLayout());

		JLabel label;

		{ // title section at the top.
			JPanel infoPanel = new JPanel();
			infoPanel.setLayout(new BorderLayout());
			infoPanel.setBorder(BorderFactory.createEmptyBorder(4,8,4,8));
			infoPanel.setPreferredSize(new Dimension(100, 100));

			label = new JLabel("Cell Modem Log Control");
			label.setHorizontalAlignment(SwingConstants.CENTER);
			label.setVerticalAlignment(SwingConstants.CENTER);
			infoPanel.add(label, BorderLayout.CENTER);

			label = new JLabel("Please Disable Cell Logging Before Removing USB Drive");
			label.setHorizontalAlignment(SwingConstants.CENTER);
			label.setVerticalAlignment(SwingConstants.BOTTOM);
			label.setForeground(Color.RED);
			infoPanel.add(label, BorderLayout.SOUTH);
			panel.add(infoPanel, BorderLayout.NORTH);
		}

		{ // status label in the middle.
			
			JPanel statusPanel = new JPanel();
			statusPanel.setLayout(new BorderLayout());
			
			statusLabel = new JLabel("Logging Status");
			statusLabel.setHorizontalAlignment(SwingConstants.CENTER);
			statusLabel.setVerticalAlignment(SwingConstants.CENTER);
			statusLabel.setForeground(Color.black);
			statusPanel.add(statusLabel, BorderLayout.CENTER);
			
			panel.add(statusPanel, BorderLayout.CENTER);
		}

		{ // buttons at the bottom.
			JPanel bp = new JPanel();

			bp.setLayout(new BoxLayout(bp, BoxLayout.LINE_AXIS));
			panel.add(bp, BorderLayout.SOUTH);

			bp.add(Box.createHorizontalStrut(8));

			// The chained assignment keeps the field for the identity checks in actionPerformed,
			// while the local button is reused for the shared margin and listener setup.
			button = sendStartCmd = new JButton(TR.get("send start logging command"));
			button.setMargin(ControlConsole.buttonMargins);
			bp.add(button);
			button.addActionListener(this);
			bp.add(Box.createHorizontalStrut(20));

			button = sendStopCmd = new JButton(TR.get("send stop logging command"));
			button.setMargin(ControlConsole.buttonMargins);
			bp.add(button);
			button.addActionListener(this);

			// Glue takes the spare width, pushing the Finished button to the right edge and
			// leaving the two command buttons on the left.
			bp.add(Box.createHorizontalGlue());

			button = goBackButton = new JButton(TR.get("Finished"));
			button.setMargin(ControlConsole.buttonMargins);
			bp.add(button);
			button.addActionListener(this);
			
			bp.add(Box.createHorizontalStrut(8));
		}

		Log.info(LOG_ID, "CellLoggingPane created");
	}

	/**
	 *  @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
	 */
	@Override
    public void actionPerformed(ActionEvent ev)
	{
	    Object source = ev.getSource();
	    if (source == sendStartCmd)
        {
	        int resp = sendCommand(AGENT_PORT, TURN_LOGGING_ON_CMD);
	        
	        // Only a reply of 1 counts as success; 0 from a failed connection, -1 from a stream
	        // that ended without a reply, or any other byte is logged as a failure.
	        if (resp == AGENT_ACK_RSP)
	        {
	            Log.info(LOG_ID, "Sent start logging command");
                statusLabel.setText("Logging  Enabled");
	        }
	        else
	        {
	            Log.error(LOG_ID, "Failed to send start logging command");
	        }
        }
	    else if (source == sendStopCmd)
	    {
            int resp = sendCommand(AGENT_PORT, TURN_LOGGING_OFF_CMD);
	        
            if (resp == AGENT_ACK_RSP)
            {
                Log.info(LOG_ID, "Sent stop logging command");
                statusLabel.setText("Logging  Disabled");
            }
            else
            {
                Log.error(LOG_ID, "Failed to send stop logging command");
            }
        }
	    
		// The event source matches at most one button, so this separate if never runs together
		// with either command branch.
		if (source == goBackButton)
        {
			ControlConsole.goBack();
		}

	}
	
	@Override
	public void showPane(boolean forward)
	{
		ControlConsole.setCenter(this, null);
		
		Log.info(LOG_ID, "CellLoggingPane shown");

		// Queried on every display so the label shows the agent's reported state rather than the
		// last button press.
		int resp = sendCommand(AGENT_PORT, CHECK_LOGGING_STATUS);
		
		// Example: if the agent cannot be reached, sendCommand returns 0, which is not
		// LOGGING_ENABLED, so the label reads disabled.
		if (resp == LOGGING_ENABLED)
		{
		    Log.info(LOG_ID, "Logging is enabled");
		    statusLabel.setText("Logging  Enabled");
		}
		else
		{
            Log.info(LOG_ID, "Logging is disabled");
            statusLabel.setText("Logging  Disabled");
		}
	}
	
	@Override
	public void hidePane()
	{
		Log.info(LOG_ID, "CellLoggingPane hidden");
	}
	
	@Override
	public JComponent getJComponent()
	{
		return this;
	}

	/**
	 *  @see com.seltanex.util.ControlPane#switchTextLanguage()
	 */
	@Override
    public boolean switchTextLanguage()
	{
		// Returns true without changing any text.
		return true;
	}
	
	@Override
	public void dispose()
	{
		Log.info(LOG_ID, "CellLoggingPane disposed");
	}
	
	/**
	 * Sends a command to the local agent and returns the first byte of its reply,
	 * or 0 if the command could not be sent.
	 */
	private int sendCommand(int serverPort, byte[] command)
	{
	    int response = 0;
	    
	    // Try-with-resources closes the streams and socket after the single read, so each command
	    // gets its own connection.
	    try (Socket s = new Socket(SERVER_ADDRESS, serverPort);
	         OutputStream out = s.getOutputStream();
	         InputStream in = s.getInputStream())
	    {
	        out.write(command);
	        out.flush();

	        // The read blocks until one byte arrives or the stream ends, and it returns -1 at end
	        // of stream, which neither caller treats as acknowledged or enabled.
	        response = in.read();
	    }
	    catch (IOException ioe)
	    {
	        // response stays 0 here, which the callers read as a failure or as logging disabled.
	        Log.error(LOG_ID, "Failed to send command to server");
	    }
	    catch (Throwable t)
	    {
	        // any other failure is treated as no response
	    }
        
	    return response;
	}
}
