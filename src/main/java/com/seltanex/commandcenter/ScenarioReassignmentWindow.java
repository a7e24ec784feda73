/*
 * Opens a window for moving a scenario to another organization. It lists the known organizations
 * in a filterable dropdown and asks the command center to analyze the scenario. The window is
 * built first, then the analysis request is sent with the scenario id. When the reply arrives, its
 * sources and actions are appended to a text area, each with its current organization.
 */
package com.seltanex.commandcenter;

import com.seltanex.gui.TR;
import com.seltanex.info.Log;
import com.seltanex.protocols.solarnetcontrol.MsgResponse;
import com.seltanex.protocols.solarnetcontrol.MsgScenarioList;
import com.seltanex.protocols.solarnetcontrol.MsgScenarioReassignment;
import com.seltanex.protocols.solarnetcontrol.MsgScenarioReassignmentResponse;
import com.seltanex.ui.FilterComboBox;
import com.seltanex.util.AugmentedRunnable;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.Arrays;
import java.util.Vector;
import java.util.stream.Collectors;

import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;

public class ScenarioReassignmentWindow {
    private final String LOG_ID = "ScenarioReassignmentWindow";
    private final static String UNICODE_BULLET = "\u2022";

    private MsgScenarioList.ScenarioMsg scenario;

    private JFrame window;
 
    JComboBox<String> targetOrganizationDropdown;
    JTextArea textMessages;
    
    /**
     * createGUI must run before the request is sent, because the reply handler appends to
     * textMessages, which createGUI creates.
     */
    public ScenarioReassignmentWindow(MsgScenarioList.ScenarioMsg scenario) {
        this.scenario = scenario;
        
        createGUI();
        
        MsgScenarioReassignment msg = new MsgScenarioReassignment();
        msg.analyzeScenarioId = scenario.scenarioID;
        CommandCenter.sendControlMessage(msg, 
            makeResponseHandler()
        );
    }
    
    /**
     * The reply is assumed to be a MsgScenarioReassignmentResponse. A wrong type, or missing
     * source or action lists, is logged and leaves the text area partly filled. Output looks like
     * "Sources:", then "• <source> <org>" per source, then "Actions:", then "• <target> <org>" per
     * action.
     */
    private AugmentedRunnable<MsgResponse> makeResponseHandler() {
        return new AugmentedRunnable<MsgResponse>() {
            public void run(MsgResponse m) {
                try {
                    MsgScenarioReassignmentResponse r = (MsgScenarioReassignmentResponse)m;
                    textMessages.append("Sources:");
                    for (MsgScenarioReassignmentResponse.ScenarioReferenceSource s : r.analyzeScenarioResult.sources) {
                        textMessages.append("\n" + UNICODE_BULLET + " " + s.sourceName + " " + s.currentOrganizationName);
                    }
                    textMessages.append("\nActions:");
                    for (MsgScenarioReassignmentResponse.ScenarioReferenceAction a : r.analyzeScenarioResult.actions) {
                        textMessages.append("\n" + UNICODE_BULLET + " " + a.targetName + " " + a.currentOrganizationName);
                    }
                }catch (Exception e) {
                    Log.error(LOG_ID, e);
                }
            }
        };
    }
    
    public void createGUI() {
        window = new JFrame(TR.get("Scenario Reassignment"));
        GridBagLayout layout = new GridBagLayout();
        // After normal painting, draws blue lines at each column and row boundary of the grid
        // layout, found by summing the cell widths and heights from getLayoutDimensions.
        JPanel mainPane = new JPanel() {
            public void paint(Graphics g) {
                super.paint(g);
                int[][] dims = layout.getLayoutDimensions();
                g.setColor(Color.BLUE);
                int x = 0;
                for (int add : dims[0]) {
                    x += add;
                    g.drawLine(x, 0, x, getHeight());
                }
                int y = 0;
                for (int add : dims[1]) {
                    y += add;
                    g.drawLine(0, y, getWidth(), y);
                }
            }
        };
        
        window.setName("window");
        mainPane.setName("mainPane");
        mainPane.setLayout(layout);
        mainPane.setBorder(new LineBorder(Color.red, 5));
        window.getContentPane().add(mainPane);
        
        GridBagConstraints gbc = new GridBagConstraints();

        JPanel line = new JPanel();
        line.setBorder(new EmptyBorder(0,0,0,0));
        gbc.anchor = GridBagConstraints.LINE_START;
        gbc.gridx = 0;
        gbc.gridy = 0;
        line.add(new JLabel(TR.get("Title:") + " " + scenario.title), gbc);
        mainPane.add(line, gbc);
        
        // Dropdown choices are the organization names in the order the organizations page returns
        // them.
        Vector<String> availableTargetOrganizationNames = Arrays.stream(CommandCenter.getCommandCenter().organizationsPage.getOrganizationList())
            .map((o)->o.name)
            .collect(Collectors.toCollection(Vector::new));
        
        targetOrganizationDropdown = new FilterComboBox(availableTargetOrganizationNames);

        gbc.gridy++;
        JPanel line1 = new JPanel();
        line1.setBorder(new EmptyBorder(0,0,0,0));
        line1.add(new JLabel("Target Organization (type to filter)"));
        line1.add(targetOrganizationDropdown);
        mainPane.add(line1, gbc);

        gbc.gridy++;
        // Lets the text area absorb extra width.
        gbc.weightx = 1;
        textMessages = new JTextArea();
        mainPane.add(textMessages, gbc);

        gbc.gridy++;
        gbc.weightx = 1;
        // The empty last row takes all extra height, which keeps the rows above it at the top.
        gbc.weighty = 1;
        JPanel line2 = new JPanel();
        line2.setBorder(new EmptyBorder(0,0,0,0));
        mainPane.add(line2, gbc);

        window.setSize(new Dimension(640, 480));
        window.setVisible(true);
        // Placed relative to the main command center frame after it is shown at 640x480.
        window.setLocationRelativeTo(CommandCenter.frame);
        window.revalidate();
        window.repaint();
    }
}
