/*
 * Shows a modeless dialog that sends the server a request to convert legacy jobsites of the
 * current organization, optionally as a dry run, and offers a console for progress text. Start
 * sends the request and then asks for fresh data. Done hides the dialog and switches to the
 * current organization again. addMessage can be called from any thread.
 */
package com.seltanex.commandcenter;

import com.seltanex.gui.TR;
import com.seltanex.info.Log;
import com.seltanex.protocols.solarnetcontrol.MsgJobsiteToOrganization;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;

public class LegacyJobsiteConverter implements ActionListener {
    JDialog dialog;

    CommandCenter controlCenter;

    private final JButton startButton;
    private final JButton closeButton;

    private JTextArea console;

    private JScrollPane consoleScrollPane;

    private JCheckBox dryRunCheckbox;

    /**
     * Builds the dialog and shows it immediately. The dry-run box starts checked, so Start sends a
     * dry-run request unless the user unchecks it.
     */
    public LegacyJobsiteConverter( CommandCenter controlCenter ) {
        this.controlCenter = controlCenter;

        // Create the dialog.
        String title = "Legacy jobsite converter - " + CommandCenter.currentSolarNetOrganizationName;
        dialog = new JDialog((Window) null, title);
        dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);

        Container pane = dialog.getContentPane();
        pane.setLayout(new BoxLayout(pane, BoxLayout.PAGE_AXIS));
        
        dryRunCheckbox = new JCheckBox("Run as dry run (does not change anything)");
        dryRunCheckbox.setSelected(true);
        pane.add(dryRunCheckbox);

        startButton = new JButton(TR.get("Start"));
        pane.add(startButton);
        startButton.addActionListener(this);

        console = new JTextArea();
        
        consoleScrollPane = new JScrollPane(console);
        consoleScrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        consoleScrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);
        // The large preferred size lets the scroll pane take most of the space in the vertical box
        // layout.
        consoleScrollPane.setPreferredSize(new Dimension(10000, 10000));

        pane.add(consoleScrollPane);

        dialog.setSize(640, 480);

        // Setup buttons
        Box line = Box.createHorizontalBox();
        pane.add(line);
        line.add(Box.createHorizontalGlue());

        closeButton = new JButton(TR.get("Done"));
        line.add(closeButton);

        closeButton.addActionListener(this);

        dialog.setVisible(true);
    }
    
    public boolean isDryRun() {
        return dryRunCheckbox.isSelected();
    }
    
    /**
     * Appends on the event dispatch thread so other threads can call it, then moves the caret to
     * the end so the view follows new text.
     */
    public void addMessage( String message ) {
        SwingUtilities.invokeLater(() -> {
            console.append(message);
            console.setCaretPosition(console.getDocument().getLength());
        });
    }

    @Override
    public void actionPerformed( ActionEvent arg0 ) {
        Object source = arg0.getSource();

        // The dialog is hidden rather than disposed before the current organization is selected
        // again.
        if (source == closeButton) {
            dialog.setVisible(false);

            CommandCenter.getCommandCenter().switchOrganization(CommandCenter.currentSolarNetOrganizationID, CommandCenter.currentSolarNetOrganizationName);

        } else if (source == startButton) {
            MsgJobsiteToOrganization msg = new MsgJobsiteToOrganization();
            msg.isDryRun = isDryRun();
            
            // A failed send is only logged; the data request below is still made.
            try {
                controlCenter.solarnetControlProtocol.sendMessage(msg);
                
            } catch (IOException ex) {
                Log.warn("Legacy Jobsite Converter", ex);
            }
            
            controlCenter.requestSmartzoneData();
        }
    }
}
