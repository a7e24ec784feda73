/*
 * Shows a modal dialog that explains why one power unit is not connected and refreshes its text
 * every second from the unit's lost-connection message. handle is the entry point: it records the
 * unit, asks it to refresh its connection info, fills the text, starts a Swing timer whose ticks
 * reach actionPerformed, and then blocks in the modal setVisible until a button disposes the
 * dialog. For NTCIP units with a SolarComm ID, a background thread runs up to three remote tests
 * and hands its summary back to the event thread. The timer stops when the window closes or when
 * the unit's message changes.
 */
package com.seltanex.commandcenter;

import com.google.gson.Gson;
import com.seltanex.gui.TR;
import com.seltanex.info.Log;
import com.seltanex.protocols.solarnetcontrol.MsgUnitConnected;
import com.seltanex.protocols.solarnetcontrol.MsgUserAccount;
import com.seltanex.util.FileUtils;

import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;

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

public class UnitNotConnectedDialog
    implements WindowListener, ActionListener
{
    /**
     * Tag passed to Log.warn when the diagnostics query fails.
     */
    public static final String LOG_ID = "NCONN_DIALOG";

    String username, password;

    boolean canceled;

    JDialog dialog;
    JTextField usernameInput;
    JPasswordField passwordInput, repeatInput;
    JButton okButton;

    private PowerUnit entry;

    private JButton deactivateButton;

    private JTextArea info;

    private JButton reconnectButton;

    private final PowerUnitPage<?> powerPage;

    private Timer timer;

    /**
     * The message used by the previous text refresh, compared with the current one to detect a
     * change.
     */
    private MsgUnitConnected lastNotConnectedMessage;

    /**
     * Shown in the NTCIP SolarComm section until the background query replaces it with its
     * summary.
     */
    private String suDiagnostics = "    fetching...";
    

    public UnitNotConnectedDialog(JFrame parent, PowerUnitPage<?> powerPage)
    {
        this.powerPage = powerPage;
        createGui(parent);
    }

    private void createGui(JFrame parent)
    {
        // Because the dialog is modal, setVisible in handle does not return until dispose, and
        // DISPOSE_ON_CLOSE makes closing the window dispose it too, which fires windowClosed.
        dialog = new JDialog((JFrame)null, TR.get("Unit Not Connected"), true);
        dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        dialog.addWindowListener(this);

        // Setup the Main Pane.
        Container contentPane = dialog.getContentPane();
        contentPane.setLayout(new BoxLayout(contentPane, BoxLayout.PAGE_AXIS));

        Box line, column;
        
        line = Box.createHorizontalBox();
        contentPane.add(line);
        
        info = new JTextArea("");
        info.setEditable(false);
        info.setLineWrap(true);
        info.setWrapStyleWord(true);
        info.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createLineBorder(Color.BLACK),
                BorderFactory.createEmptyBorder(4,8,4,8)));
        info.setMargin(new Insets(4,8,4,8));
        line.add(info);
        
        column = Box.createVerticalBox();
        line.add(column);
        
        reconnectButton = new JButton(TR.get("Request Connection Attempt"));
        column.add(reconnectButton);
        reconnectButton.addActionListener(this);
        // The large maximum size lets BoxLayout stretch the button to the column width, and
        // alignment 1.0 lines it up on the right edge.
        reconnectButton.setMaximumSize(new Dimension(1000, 100));
        reconnectButton.setAlignmentX(1.0f);
        
        column.add(Box.createVerticalStrut(8));
        
        deactivateButton = new JButton(TR.get("Deactivate Unit"));
        deactivateButton.addActionListener(this);
        deactivateButton.setMaximumSize(new Dimension(1000, 100));
        deactivateButton.setAlignmentX(1.0f);
        
        column.add(Box.createVerticalGlue());
        
        okButton = new JButton(TR.get("Ok"));
        okButton.addActionListener(this);
        column.add(okButton);
        okButton.setAlignmentX(1.0f);

        dialog.setSize(900, 300);
    }

    @Override
    public void actionPerformed(ActionEvent ev)
    {
        Object source = ev.getSource();

        // Ok, reconnect and deactivate each dispose the dialog, which fires windowClosed and stops
        // the timer, while timer ticks only redraw the text.
        if(source == okButton) {
            canceled = false;
            dialog.dispose();
        } else if(source == reconnectButton) {
            entry.requestReconnection();
            dialog.dispose();
        } else if(source == deactivateButton) {
            powerPage.deactivateUnit(entry);
            dialog.dispose();
        } else if(source == timer) {
            setInfoText();
        }
    }

    public void handle(MsgUserAccount solarnetAccount,
            PowerUnit entry)
    {
        // Must be set before setInfoText and before the query thread starts, since both read it.
        this.entry = entry;
        
        entry.requestConnectionInfoRefresh();
        
        deactivateButton
            .setVisible(solarnetAccount.canConfigureUnit);
        
        setInfoText();
        
        // Only units flagged as NTCIP with a non-empty SolarComm ID get the remote test query;
        // other units show the status carried in the message.
        if (entry.isNtcipUnit() && entry.unitData.solarcommID != null && !"".equals(entry.unitData.solarcommID))
        {
            // Go fetch some status information from the SolarComm Universal Diagnostics Server
            new Thread(this::querySolarCommUniversalDiagnostics).start();
            
        }
        
        // Created after the first setInfoText, so that call finds no timer, and started before the
        // blocking modal setVisible, since code after that line runs only once the dialog is gone.
        timer = new Timer(1000, this);
        timer.start();
        
        dialog.setVisible(true);
    }

    /**
     * Gson target for a JSON body shaped like {"result": {"message": ..., "status": ...}}; if
     * result is absent the field stays null and reading its message throws, which the query
     * catches.
     */
    public static class TestResult {
        public static class Result {
            public String message;
            public String status;
        }
        
        Result result;
    }
    
    public void querySolarCommUniversalDiagnostics()
    {
        StringBuilder sb = new StringBuilder();
        
        try
        {
            // Drops everything up to and including the first hyphen, so "AB-1234" gives "1234"; an
            // ID with no hyphen is used whole, because indexOf returns -1 and the substring starts
            // at 0.
            String bare_id = entry.unitData.solarcommID.substring(entry.unitData.solarcommID.indexOf('-')+1);
            
            Gson gson = new Gson();
            
            String content = FileUtils.slurpURL("http://ntcip.signco.example/api/test/1/"+bare_id);
            TestResult r = gson.fromJson(content, TestResult.class);
            // Each newline in the message gets four spaces after it, so multi-line results stay
            // indented under their heading.
            sb.append("Server \u2194 Remote Communications Test:\n    ").append(r.result.message.replaceAll("\n", "\n    ")).append("\n");
            
            // A "danger" status ends the sequence, so a later test runs only when the earlier ones
            // did not report danger; the finally block still publishes what was gathered.
            if ("danger".equals(r.result.status)) return;
            
            content = FileUtils.slurpURL("http://ntcip.signco.example/api/test/2/"+bare_id);
            r = gson.fromJson(content, TestResult.class);
            sb.append("Remote \u2194 Node Communications Test:\n    ").append(r.result.message.replaceAll("\n", "\n    ")).append("\n");
            
            if ("danger".equals(r.result.status)) return;
            
            content = FileUtils.slurpURL("http://ntcip.signco.example/api/test/3/"+bare_id);
            r = gson.fromJson(content, TestResult.class);
            sb.append("End to End Test:\n    ").append(r.result.message.replaceAll("\n", "\n    ")).append("\n");
            
            if ("danger".equals(r.result.status)) return;
            
        }
        catch(Exception | Error ex)
        {
            // Any exception or error, such as a failed fetch or a reply with no result, is logged
            // and leaves the text of the tests completed so far; if the first fetch fails, the
            // section becomes empty.
            Log.warn(LOG_ID, ex);
        }
        finally
        {
            // Runs on every exit, including the early returns; the text is assigned on this worker
            // thread, and setInfoText is queued with invokeLater because Swing components must be
            // updated on the event thread.
            suDiagnostics = sb.toString();
            SwingUtilities.invokeLater(this::setInfoText);
        }
    }

    private void setInfoText()
    {
        MsgUnitConnected msg = entry.getLostConnectionMessage();
        
        if(msg.solarCommStatus == null || "".equals(msg.solarCommStatus)) {
            // This writes into the message object the unit returned, so the placeholder stays in
            // that object.
            msg.solarCommStatus = "fetching... (This can take up to 5 minutes.)";
        }
        
        // When the message differs from the one shown last, the timer stops, so this call still
        // renders the new message but later ticks do not; the first call has nothing to compare
        // and never stops it.
        if(lastNotConnectedMessage != null && !lastNotConnectedMessage.equals(msg)) {
            if(timer != null) {
                timer.stop();
            }
        }
        
        var s = new StringBuilder();
        s.append(String.format("The unit \"%s\" is not connected.\n" , entry.getUnitName()));
        // The times are epoch milliseconds, which %tc prints as a full date and time, and a value
        // of zero or less leaves its line out.
        if(msg.lostConnectionTime > 0) {
            s.append(String.format("The connection was lost on %tc.\n", msg.lostConnectionTime));
        }
        
        if(msg.lastConnectionAttemptTime > 0) {
            // No newline follows this sentence, because every later section begins with a blank
            // line.
            s.append(String.format("The server last attempted to connect on %tc.", msg.lastConnectionAttemptTime));
        }
        
        if(msg.explanation != null && !"".equals(msg.explanation)) {
            s.append("\n\n")
             .append("Diagnostic Information:\n    ")
             .append(msg.explanation);
        }
        
        // Units with no SolarComm ID show no SolarComm section at all.
        if(entry.unitData.solarcommID != null && !entry.unitData.solarcommID.equals("")) {
            
            if (entry.isNtcipUnit())
            {
                s.append("\n\n")
                 .append("SolarComm Universal Diagnostics:\n")
                 .append(suDiagnostics);
            }
            else
            {
                s.append("\n\n")
                 .append("SolarComm Diagnostic info:\n    ")
                 .append(msg.solarCommStatus.replaceAll("\n", "\n    "));
            }
        }
        
        
        info.setText(s.toString());
        
        lastNotConnectedMessage = msg;
    }

    @Override
    public void windowClosed(WindowEvent ev)
    {
        // The timer is null until handle has run.
        if(timer != null) {
            timer.stop();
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
}
