/*
 * Shows one scenario as a Swing panel: a header row with active and live-status checkboxes, a
 * Sources column, an Actions column and Manage/Delete buttons. The constructor builds the widgets
 * in createGui and then fills the two columns in scenario, which records each row's labels in maps
 * keyed by source ID or action target. updateGui and updateLiveStatus later read an
 * ExecutionRecord and use those maps to write readings, errors and message results into the
 * matching labels. Sign previews for message-board actions are refreshed on a single-thread
 * executor, with label changes posted back to the event thread. Toggles, edits and deletions are
 * handed to the owning ScenarioPage.
 */
package com.seltanex.commandcenter;

import static com.seltanex.gui.SmartzoneGuiConstants.negative_red;
import static com.seltanex.gui.SmartzoneGuiConstants.positive_green;

import com.seltanex.formats.NestedSequence;
import com.seltanex.formats.Sequence;
import com.seltanex.gui.BufferJPanel;
import com.seltanex.gui.SmartzoneGuiConstants;
import com.seltanex.gui.TR;
import com.seltanex.info.Log;
import com.seltanex.its.ExecutionRecord;
import com.seltanex.its.ExecutionRecord.EmailResult;
import com.seltanex.its.ExecutionRecord.ExecutionError;
import com.seltanex.its.ExecutionRecord.MessageResult;
import com.seltanex.its.ExecutionRecord.PartnerFeedResult;
import com.seltanex.its.ExecutionRecord.SensorReading;
import com.seltanex.protocols.solarnetcontrol.MsgItsDataSources;
import com.seltanex.protocols.solarnetcontrol.MsgScenarioList.ScenarioAction;
import com.seltanex.protocols.solarnetcontrol.MsgScenarioList.ScenarioCondition;
import com.seltanex.protocols.solarnetcontrol.MsgScenarioList.ScenarioError;
import com.seltanex.protocols.solarnetcontrol.MsgScenarioList.ScenarioMsg;
import com.seltanex.protocols.solarnetcontrol.MsgScenarioList.ScenarioRule;
import com.seltanex.protocols.solarnetcontrol.MsgScenarioList.ScenarioSource;
import com.seltanex.render.SequenceRenderer;
import com.seltanex.render.SpecialEffects;
import com.seltanex.util.RunnableWithParameter;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.LayoutManager;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

public class ScenarioBox extends JComponent
{
    /**
     * Tag passed to Log.error by both catch blocks in updateLiveStatus.
     */
    private static final String         LOG_ID          = "ScenarioBox";

    private static final long           serialVersionUID=  1L;
    
    // Overall
    JCheckBox                                       active;
    /**
     * When ticked, updateGui shows the status rows and calls updateLiveStatus; it starts as a copy
     * of the active checkbox and is enabled only while the scenario is active.
     */
    JCheckBox liveStatus;
    public JLabel                                           scenarioName;
    /**
     * Header text shown while live status is on but no ExecutionRecord has arrived yet; updateGui
     * hides it once a record is stored.
     */
    JLabel                                statusLabel;
    
    /** Panels for Sources and Actions */
    private JPanel sourcesBox;
    private JPanel actionsBox;
    
    
    private SmartzoneGuiConstants.JButtonNormal manageButton;
    private SmartzoneGuiConstants.JButtonNegativeAction deleteButton;
    
    /**
     * Read by the event-thread task in setChanged to choose between the dashed and the solid
     * border of mainBox.
     */
    private boolean changed = false;
    private VerticalBox mainBox;
    
    /**
     * Owner that receives toggles, edits and deletions, and supplies sources, jobsites and the
     * isBaseDemo flag that disables the controls.
     */
    ScenarioPage scenarioPage;
    
    /**
     * Scenario currently shown; set by scenario() and replaced by scenarioEdited. The active
     * toggle and the Delete handler read it at click time.
     */
    private ScenarioMsg scenario;
    /**
     * Snapshot of the message passed to the constructor, returned by getPrevMsg.
     */
    private ScenarioMsg previousScenario;
    
    /**
     * Set from the active flag in createGui and from the live-status checkbox afterwards; when
     * false, updateGui hides the status rows and skips updateLiveStatus.
     */
    public boolean liveStatusOn = true;
    
    /**
     * One worker thread, so preview lookups queued by updateRenderPreview run one at a time in
     * submit order.
     */
    ExecutorService messageRetrievalExecutor;
    /**
     * Most recent record given to updateGui, or null before the first; the live-status checkbox
     * re-applies it when toggled.
     */
    ExecutionRecord lastExecutionRecord;
    
    /**
     * createGui must run before scenario(prevMsg), because scenario writes into the checkbox, the
     * name label and the sources and actions panels that createGui creates. A failure while
     * filling the rows is printed and the box is kept with whatever rows were added before it.
     */
    public ScenarioBox(ScenarioPage scenarioPage, ScenarioMsg prevMsg) {
        this.messageRetrievalExecutor = Executors.newSingleThreadExecutor();
        
        storePreviousScenario(prevMsg);

        this.scenarioPage = scenarioPage;
        createGui(prevMsg);
        try {
            scenario(prevMsg);
        } catch(Exception e) {
            System.out.println("Couldn't add the scenario box!!! " + e);
        }
        
        // liveStatusOn was set from prevMsg.active in createGui, so the waiting text appears only
        // for scenarios that start active.
        statusLabel.setVisible(liveStatusOn);
        
        revalidate();
        repaint();
    }
    
    private void storePreviousScenario(ScenarioMsg prevMsg) {
        // Copies the listed fields into a new message; rules is assigned by reference, so
        // previousScenario shares the same rules list object as prevMsg.
        previousScenario = new ScenarioMsg();
        previousScenario.scenarioID        = prevMsg.scenarioID;
        previousScenario.active            = prevMsg.active;
        previousScenario.currentPrecedence = prevMsg.currentPrecedence;
        previousScenario.jobsiteTitle      = prevMsg.jobsiteTitle;
        previousScenario.rules             = prevMsg.rules;
        previousScenario.title             = prevMsg.title;
    }
    
    public ScenarioMsg getPrevMsg() {
        return previousScenario;
    }

	/**
	 * Stores the record and sets visibility before any text is written. A null record keeps the
	 * waiting label shown while live status is on and leaves existing status text in place, since
	 * updateLiveStatus writes nothing without a record.
	 */
	public void updateGui(ExecutionRecord executionRecord) {
	    lastExecutionRecord = executionRecord;
	    
	    statusLabel.setVisible(liveStatusOn && lastExecutionRecord == null);
	    
        // statusLabels holds the blank line under each normal source and actionStatusLine the line
        // under each non-type-4 action, so these loops show or hide only status rows, never the
        // names.
        for (JLabel p : statusLabels.values()) {
            p.setVisible(liveStatusOn);
        }

        for (JPanel p : actionStatusLine.values()) {
            p.setVisible(liveStatusOn);
        }
	    
	    revalidate();
	    repaint();

	    // Text is refreshed only while live status is on; turning it back on re-applies the stored
	    // record through the checkbox listener.
	    if (liveStatusOn) {
	        updateLiveStatus();
	    }
	}
	
	public void updateLiveStatus() {
	    if(lastExecutionRecord != null) {
	        statusLabel.setVisible(false);
	        
	        // The record's lists are copied into sets, so readings or errors that are equal under
	        // their own equals method are applied once.
	        HashSet<SensorReading> readings = new HashSet<SensorReading>(); 
            HashSet<ExecutionError> errors = new HashSet<ExecutionError>(); 
           
            // Copy off to temporary work structures.
            
            for( SensorReading sr : lastExecutionRecord.sensorReadings ) {
                readings.add(sr);
            }
            
            for( ExecutionError error : lastExecutionRecord.errors ) {
                errors.add(error);
            }
            
            // Readings are applied before errors, so when a source has both, the error text
            // written in the next loop replaces the reading.
            for( SensorReading sr : readings ) {
                JLabel l2        = statusLabels.get(sr.id);
                // A reading whose id is not a normal source of this box gives a null source or
                // label; the resulting exception is logged by the catch below and the loop moves
                // on.
                ScenarioSource s = id_to_source.get(sr.id);
                
                try {
                    // The source type picks the wording and number format. For example, type 0
                    // with value 42.456 shows "  Current average speed: 42.46 MPH", while type 8
                    // with 12.9 is cast to int and shows "  Current vehicle count: 12 vehicles".
                    switch(s.type) {
                        case 0:
                            l2.setText("  Current average speed: " + String.format("%.2f", sr.value) + " MPH");
                            break;
                        case 1:
                            l2.setText("  Current average temperature: " + String.format("%.2f", sr.value) + "&#176; F");
                            break;
                        case 2:
                            l2.setText("  " + sr.value);
                            break;
                        case 3:
                            l2.setText("  " + sr.value);
                            break;
                        case 5:
                            l2.setText(" Current BlueTooth travel time: " + String.format( "%.2f", sr.value) + " minutes");
                            break;
                        case 6:
                            l2.setText("  Current bottom quartile: " + String.format("%.2f", sr.value) + " MPH");
                            break;
                        case 7:
                            l2.setText("  Current top quartile: " + String.format("%.2f", sr.value) + " MPH");
                            break;
                        case 8:
                            l2.setText("  Current vehicle count: " + ((int)sr.value) + " vehicles");
                            break;
                        case 9:
                            l2.setText("  Current vehicle volume: " + ((int)sr.value) + " vehicles");
                            break;
                        case 10:
                            l2.setText("  Current vehicle gap: " + String.format("%.2f", sr.value) + " milliseconds");
                            break;
                        case 11:
                            l2.setText("  Current vehicle count (class 1): " + ((int)sr.value) + " vehicles");
                            break;
                        case 12:
                            l2.setText("  Current vehicle count (class 2): " + ((int)sr.value) + " vehicles");
                            break;
                        case 13:
                            l2.setText("  Current vehicle count (class 3): " + ((int)sr.value) + " vehicles");
                            break;
                        case 14:
                            l2.setText("  Current vehicle count (class 4): " + ((int)sr.value) + " vehicles");
                            break;
                        case 17:
                            l2.setText("  Current travel time: " + ((int)sr.value) + " seconds");
                            break;
                        case 18:
                            l2.setText("  Current average speed: " + ((int)sr.value) + " MPH");
                            break;
                        // Types with no case of their own show the raw value after two spaces.
                        default:
                            l2.setText("  " + sr.value);
                            break;
                    }
                            
                    // Every reading that reaches here turns its label bold green, whatever its
                    // type.
                    l2.setForeground(positive_green);
                    l2.setFont(new Font(Font.SANS_SERIF, Font.BOLD, SmartzoneGuiConstants.buttonMedium));
                } catch (Exception|Error ex) {
                    Log.error(LOG_ID, ex);
                }
            }
            
            for( ExecutionError error : errors ) {
                try {
                    // Only normal sources are in statusLabels and id_to_source; the blank label
                    // added for an error source is never registered, so errors are written only
                    // against normal sources.
                    JLabel           l2   = statusLabels.get(error.sourceID);
                    ScenarioSource   s    = id_to_source.get(error.sourceID);
                
                    if(s.sourceID.equals( error.sourceID )) {
                        // This sensor is in this box.
                        l2.setText("  ERROR: " + error.error);
                        l2.setForeground(negative_red);
                        l2.setFont(new Font(Font.SANS_SERIF, Font.BOLD, SmartzoneGuiConstants.buttonMedium));
                    }
                } catch(Error|Exception e) {
                    Log.error(LOG_ID, "Error getting error for scenario source, sourceID likely no longer valid.", e);
                }
            }
            
            sourcesBox.revalidate();
            sourcesBox.repaint();

            // Message results are matched to actions by unit ID. This loop has no catch, so an
            // exception here ends the method before email and partner-feed results are written.
            for( MessageResult mr : lastExecutionRecord.messageResults ) {
                JLabel l2 = actionStatusLabels.get(mr.unitID);
                
                ScenarioAction a = id_to_action.get(mr.unitID);
                
                // Success shows the quoted message in bold green, failure the error in italic red;
                // either way a refresh of the sign preview from the unit's current message is
                // queued.
                if( a.target.equals( mr.unitID )) {
                    if(mr.success) {
                        l2.setText("  \"" + mr.message + "\"");
                        l2.setForeground(positive_green);
                        l2.setFont(new Font(Font.SANS_SERIF, Font.BOLD, SmartzoneGuiConstants.buttonMedium));
                    } else {
                        l2.setText("  Error during last message activation attempt: " + mr.error);
                        l2.setForeground(negative_red);
                        l2.setFont(new Font(Font.SANS_SERIF, Font.ITALIC, SmartzoneGuiConstants.buttonMedium));
                    }
                    
                    // See if we can update our rendered sign preview with the latest message now.
                    updateRenderPreview(a.target);
                }
            }
            
            // Email results are looked up by address, which must equal the action's target for its
            // label to be found.
            for( EmailResult er : lastExecutionRecord.emailResults ) {
                JLabel l2 = actionStatusLabels.get(er.address);
                
                ScenarioAction a = id_to_action.get(er.address);
                
                if( a.target.equals( er.address )) {
                    if(er.success) {
                        l2.setText("  Last message emailed: " + er.message);
                        l2.setForeground(positive_green);
                        l2.setFont(new Font(Font.SANS_SERIF, Font.BOLD, SmartzoneGuiConstants.buttonMedium));
                    } else {
                        l2.setText("  Error during last email attempt: " + er.error);
                        l2.setForeground(negative_red);
                        l2.setFont(new Font(Font.SANS_SERIF, Font.ITALIC, SmartzoneGuiConstants.buttonMedium));
                    }
                }
            }
            
            // Both text rows of every type-4 action are cleared before partner-feed results are
            // applied, so an action with no result in this record is left blank rather than
            // showing older text.
            Iterator<Map.Entry<String, ScenarioAction>> it = id_to_action.entrySet().iterator();
            while(it.hasNext()) {
                Map.Entry<String, ScenarioAction> e = it.next();
                
                if(e.getValue().type == 4) {
                    JLabel l = actionStatusLabels.get(e.getKey());
                    if(l!=null) l.setText("");
                    l = actionStatusLabels2.get(e.getKey());
                    if(l!=null) l.setText("");
                }
            }
            
            // On success the incident type goes on the first row and the message on the second; on
            // failure the first row gets the error and the second is cleared. The null checks
            // cover targets with no second row, which only type-4 actions have.
            for( PartnerFeedResult r : lastExecutionRecord.partnerFeedResults ) {
                ScenarioAction a = id_to_action.get(r.unitID);
                
                if( a.target.equals( r.unitID )) {
                    JLabel l = actionStatusLabels.get(r.unitID);
                    JLabel l2 = actionStatusLabels2.get(r.unitID);
                    
                    if(r.success) {
                        l.setText(r.incidentType);
                        l.setForeground(positive_green);
                        if(l2 != null) {
                            l2.setText(r.message);
                            l2.setForeground(positive_green);
                        }
                    } else {
                        l.setText("  Error during last message activation attempt: " + r.error);
                        l.setForeground(negative_red);
                        
                        if(l2 != null) l2.setText("");
                    }
                }
            }
            
            actionsBox.revalidate();
            actionsBox.repaint();
        }
	    // Runs even when no record is stored, so the visibility changes made by updateGui are laid
	    // out.
	    mainBox.revalidate();
	    mainBox.repaint();
	}
    
    /**
     * Builds the header row, the three-column body and the buttons; it reads only title and active
     * from prevMsg and leaves the rows to scenario().
     */
    public void createGui(ScenarioMsg prevMsg) {
            setLayout(new BoxLayout(this, BoxLayout.PAGE_AXIS));
            setBorder(BorderFactory.createEmptyBorder(2, 2, 2 + 14, 2));

            // The horizontal box will contain the basic information about the scenario
            VerticalBox line = new VerticalBox();
            line.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
            add(line);

            active = new JCheckBox(TR.get("active"));
            active.setForeground(SmartzoneGuiConstants.positive_green);
            active.setFont(new Font(Font.SANS_SERIF, Font.BOLD, SmartzoneGuiConstants.buttonMedium));
            active.setPreferredSize(active.getMinimumSize());
            line.add(active);
            active.setSelected(prevMsg.active);
            active.addActionListener((ActionEvent ev) -> {
                // Each toggle copies the latest scenario and changes only its active flag.
                ScenarioMsg msg = new ScenarioMsg(scenario);
                msg.active = active.isSelected();
                // The live-status checkbox is enabled only while the scenario is active; its
                // selection is left as it is.
                liveStatus.setEnabled(active.isSelected());
                // The page receives the copy; this box's scenario field is not changed here.
                scenarioPage.scenarioUpdated(msg, this);
            });
            // For the base demo each control below gets the same treatment: disabled, with a
            // tooltip saying why.
            if (scenarioPage.isBaseDemo) {
                active.setEnabled(false);
                active.setToolTipText("The SmartZone Demo active status cannot be changed.");
            }
            line.add(Box.createHorizontalStrut(16));

            scenarioName = new JLabel(prevMsg.title);
            scenarioName.setForeground(SmartzoneGuiConstants.vermillion);
            scenarioName.setFont(new Font(Font.SANS_SERIF, Font.BOLD, SmartzoneGuiConstants.buttonMedium));
            line.setBackground(SmartzoneGuiConstants.clean);
            line.add(scenarioName);
            // Horizontal glue pushes the status label and the live-status checkbox to the right
            // end of the header.
            line.add(Box.createHorizontalGlue());
        
            statusLabel = new JLabel("  Waiting for Status Update...");
            statusLabel.setForeground(negative_red);
            statusLabel.setFont(new Font(Font.SANS_SERIF, Font.BOLD, SmartzoneGuiConstants.buttonSmall));
            // Hidden here; the constructor and updateGui decide when it shows.
            statusLabel.setVisible(false);
            line.add(statusLabel);
            
            liveStatus = new JCheckBox(TR.get("live status"));
            liveStatus.setForeground(SmartzoneGuiConstants.positive_green);
            liveStatus.setFont(new Font(Font.SANS_SERIF, Font.BOLD, SmartzoneGuiConstants.buttonMedium));
            liveStatus.setPreferredSize(liveStatus.getMinimumSize());
            // Live status starts on only for active scenarios, and liveStatusOn mirrors that
            // choice so the constructor's visibility call agrees with the checkbox.
            liveStatus.setSelected(active.isSelected());
            liveStatusOn = active.isSelected();
            liveStatus.setEnabled(active.isSelected());
            line.add(liveStatus);
            // Toggling re-runs updateGui with the stored record, which updates visibility and,
            // when turned on, rewrites the status text.
            liveStatus.addActionListener((ActionEvent ev) -> {
                liveStatusOn = liveStatus.isSelected();
                updateGui(lastExecutionRecord);
            });
            if (scenarioPage.isBaseDemo) {
                liveStatus.setEnabled(false);
                liveStatus.setToolTipText("The SmartZone Demo live status cannot be changed.");
            }
            
            add(Box.createVerticalStrut(8));
            
            mainBox = new VerticalBox();
            // This border on the box itself replaces the empty border set at the top of the
            // method; setChanged later puts this solid style, or a dashed one, on mainBox.
            setBorder(BorderFactory.createCompoundBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5), BorderFactory.createLineBorder(SmartzoneGuiConstants.clean, 3)));
            add(mainBox);

            // The layout will have a Source Area, an Action Area, and a Button Panel.
            mainBox.setLayout(new GridBagLayout());
            
            // All three columns share row 0 and anchor to the top, so a short column keeps its
            // height and sits at the top beside a taller one.
            GridBagConstraints c = new GridBagConstraints();
            c.gridy = 0;
            c.anchor = GridBagConstraints.PAGE_START;
        
            sourcesBox = new JPanel();
            // One column and any number of rows: each source adds a name row and a status row.
            sourcesBox.setLayout(new GridLayout(0, 1));
            sourcesBox.setBorder(BorderFactory.createTitledBorder(TR.get("Sources")));
            
            c.gridx = 0;
            // Sources and actions both get weight 1.0, so spare width is split evenly between them
            // while the button column, at weight 0, keeps its own width.
            c.weightx = 1.0;
            c.fill = GridBagConstraints.HORIZONTAL;
            mainBox.add(sourcesBox, c);
            
            actionsBox = new JPanel();
            GridLayout  layout = new GridLayout(0, 1);
            layout.setVgap(0);
            // Actions stack top to bottom in a BoxLayout, so rows of different heights, such as
            // the three-row type-4 panels, keep their own heights.
            actionsBox.setLayout(new BoxLayout(actionsBox, BoxLayout.PAGE_AXIS));
            actionsBox.setAlignmentX(LEFT_ALIGNMENT);
            actionsBox.setBorder(BorderFactory.createTitledBorder(TR.get("Actions")));
            
            c.fill = GridBagConstraints.HORIZONTAL;
            c.gridx = 1;
            c.weightx = 1.0;
            mainBox.add(actionsBox, c);
            
            JPanel group = new JPanel();
            group.setLayout(new GridBagLayout());
            c.fill = GridBagConstraints.NONE;
            c.gridx = 2;
            c.weightx = 0.0;
            mainBox.add(group, c);
            
            GridBagConstraints gbc = new GridBagConstraints();
            gbc.fill = GridBagConstraints.HORIZONTAL;
            gbc.weightx = 1.0;
            gbc.gridx = 0;
            group.add(Box.createRigidArea(new Dimension(0, 12)), gbc);
            
            // Manage Buttons
            manageButton = new SmartzoneGuiConstants.JButtonNormal(TR.get("Manage"), SmartzoneGuiConstants.buttonSmall);
            // Opens the editor; the edited scenario comes back through scenarioEdited.
            manageButton.addActionListener((ActionEvent e) -> {
                editScenario();
            });
            gbc.gridy = 1;
            group.add(manageButton, gbc);
            if (scenarioPage.isBaseDemo) {
                manageButton.setEnabled(false);
                manageButton.setToolTipText("The original SmartZone Demo cannot be modified. Please create a new SmartZone Demo from the Organization menu for an editable SmartZone Demo");
            }
            
            deleteButton = new SmartzoneGuiConstants.JButtonNegativeAction(TR.get("Delete"), SmartzoneGuiConstants.buttonSmall);
            // The ID is read from the current scenario at click time; deleteScenario asks for
            // confirmation first.
            deleteButton.addActionListener((ActionEvent e) -> {
                deleteScenario(scenario.scenarioID);
            });
            gbc.gridy = 2;
            group.add(deleteButton, gbc);
            if (scenarioPage.isBaseDemo) {
                deleteButton.setEnabled(false);
                deleteButton.setToolTipText("Scenarios in the original SmartZone Demo cannot be deleted. Please create a new SmartZone Demo from the Organization menu for an editable SmartZone Demo");
            }
            // Caps the button column at 140 pixels wide.
            group.setMaximumSize(new Dimension(140, 5000));
            
        } // createGUI()
    
    /**
     * Stores the new editor window on the page and passes this::scenarioEdited as its callback,
     * together with the current scenario and the page's sources, jobsites and protocol.
     */
    private void editScenario() {
        scenarioPage.editor = new ScenarioEditorWindow(scenarioPage.getSources(), scenario, this::scenarioEdited, scenarioPage, scenarioPage.getJobsites(), CommandCenter.getSolarnetLibrarianProtocol(), scenarioPage.cs);
    }

    /**
     * The page is told first, then the field is replaced, so later toggles and deletes use the
     * edited message; this method does not rebuild the rows.
     */
    private void scenarioEdited(ScenarioMsg msg) {
        scenarioPage.scenarioUpdated(msg, this);
        scenario = msg;
    }
    
    private void deleteScenario(String scenarioID) {
        // Only a Yes answer hands this box and its scenario to the page; No or closing the dialog
        // does nothing.
        if(JOptionPane.showConfirmDialog(this, TR.get("Are you sure want to delete this scenario? NOTE: This cannot be undone."), TR.get("Delete SmartZone Scenario"), JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
            scenarioPage.scenarioDeleted(this, scenario);
        }
    }
    

    /**
     * Layout that places three components in a row: a spacer at the left edge,
     * a centered middle component, and a component right after the middle one.
     */
    private static class CustomLayout implements LayoutManager
    {
        /**
         * Components in the order they were added; layoutContainer reads positions 0, 1 and 2, so
         * at least three must be added before layout runs.
         */
        ArrayList<Component> components = new ArrayList<>();

        @Override
        public void addLayoutComponent(String name, Component comp)
        {
            components.add(comp);
        }

        /**
         * Only locations are set here; component sizes are left as they are.
         */
        @Override
        public void layoutContainer(Container parent)
        {
            int total_width = parent.getWidth();
            int total_height = parent.getHeight();

            // our first component is always a fixed width dummy spacer.

            // Second is always the middle component.
            Dimension md = components.get(1).getPreferredSize();
            // Left edge that centres the middle component. For a 500-pixel parent and a 100-pixel
            // middle component, rw is 200 and the third component starts at 300.
            int rw = (total_width - md.width) / 2;

            // Third always follows the middle component, so don't worry
            // about it.

            // We can force everything to be the same height without worrying about it.
            int h = 0;
            for (Component c : components) {
                h = Math.max(h, c.getPreferredSize().height);
            }

            // first component always sits at the origin.
            components.get(0).setLocation(0, 0);

            // second component is always the middle one.
            components.get(1).setLocation(rw, 0);

            // third component goes right after the middle one.
            components.get(2).setLocation(rw + md.width, 0);
        }

        @Override
        public Dimension minimumLayoutSize(Container parent)
        {
            // Widths add up and the height is the tallest child's; minimum widths 20, 80 and 30
            // with heights 10, 16 and 12 give 130 by 16.
            Dimension d = new Dimension();

            for (Component c : components) {
                Dimension dc = c.getMinimumSize();
                d.height = Math.max(d.height, dc.height);
                d.width += dc.width;
            }

            return d;

        }

        @Override
        public Dimension preferredLayoutSize(Container parent)
        {
            // Same sum of widths and tallest height as minimumLayoutSize, but from preferred
            // sizes.
            Dimension d = new Dimension();

            for (Component c : components) {
                Dimension dc = c.getPreferredSize();
                d.height = Math.max(d.height, dc.height);
                d.width += dc.width;
            }

            return d;
        }

        @Override
        public void removeLayoutComponent(Component comp)
        {
            components.remove(comp);
        }

    }

    /**
     * Lays its children out left to right, with its height held at its minimum height.
     */
    public static class VerticalBox extends JPanel
    {
        private static final long serialVersionUID = 1L;

        public VerticalBox()
        {
            setLayout(new BoxLayout(this, BoxLayout.LINE_AXIS));
        }

        @Override
        public Dimension getPreferredSize()
        {
            // Keeps BoxLayout's preferred width but the minimum height, so the row does not ask
            // for extra vertical space.
            Dimension d1 = getMinimumSize();
            Dimension d2 = super.getPreferredSize();
            d1.width = d2.width;
            return d1;
        }

        @Override
        public Dimension getMaximumSize()
        {
            // A 60000-pixel maximum width lets a parent BoxLayout stretch the row sideways while
            // its height stays at the minimum.
            Dimension d = getMinimumSize();
            d.width = 60000;
            return d;
        }

    }

    /**
     * Cuts only when more than three characters would be removed. With trimLength 5, "abcdefghij"
     * (10 characters) becomes "abcde...", while an 8-character string is returned unchanged. A
     * null original throws.
     */
    private String trim(String original, int trimLength)
    {
        if (original.length() > (trimLength + 3)) {
            return original.substring(0, trimLength) + "...";
        } else {
            return original;
        }
    }

    // The following hashmaps allow us to match up the id with the component in the gui.
    HashMap<String, JLabel> unitNameLabels = new HashMap<>(); // This is a list of the gui components related to vehicles and units
    /**
     * Blank status label under each normal source, keyed by sourceID and written by
     * updateLiveStatus.
     */
    HashMap<String, JLabel> statusLabels = new HashMap<>();
    /**
     * Keyed by action target: the status label for most action types, or the incident-type row for
     * type 4.
     */
    HashMap<String, JLabel> actionStatusLabels = new HashMap<>();
    /**
     * Message row of each type-4 action, where partner-feed results write the message.
     */
    HashMap<String, JLabel> actionStatusLabels2 = new HashMap<>();
    /**
     * Status line panel of each non-type-4 action, shown or hidden by updateGui.
     */
    HashMap<String, JPanel> actionStatusLine = new HashMap<>();
    /**
     * Normal sources by sourceID, used by updateLiveStatus to choose the reading format.
     */
    HashMap<String, ScenarioSource> id_to_source = new HashMap<>();
    /**
     * Every action row by target, normal and error; a later put for the same target replaces the
     * earlier entry.
     */
    HashMap<String, ScenarioAction> id_to_action = new HashMap<>();
    
    /** Creates a list of all ScenarioSources and ScenarioActions 
     * @param scenario the ScenarioMsg to be parsed
     * */
    public void scenario(ScenarioMsg scenario) {
        // Rows are appended to sourcesBox and actionsBox and entries are put into the maps;
        // nothing is removed first.
        this.scenario = scenario;
        active.setSelected(scenario.active);
        scenarioName.setText(scenario.title);
        
        HashMap<String, ScenarioSource> sources = new HashMap<>();
        HashMap<String, ScenarioAction> actions = new HashMap<>();
        
        HashMap<String, ScenarioSource> errorSources = new HashMap<>();
        HashMap<String, ScenarioAction> errorActions = new HashMap<>();
        
        // A rule without errorActions contributes its sources and actions; a rule with
        // errorActions contributes only the sources and actions inside them, and its own lists are
        // not read.
        for(ScenarioRule rule : scenario.rules) {
            if(rule.errorActions == null) {
                for(ScenarioCondition cnd : rule.sources) {
                    // Keyed by sourceID, so a source used by several rules gets a single row built
                    // from the last object put.
                    sources.put(cnd.source.sourceID, cnd.source);
                }

                for(ScenarioAction action : rule.actions) {
                    // Keyed by target, so two actions aimed at the same unit collapse into one
                    // row.
                    actions.put(action.target, action);
                }
            }
            else {
                for(ScenarioError err : rule.errorActions) {
                    for(ScenarioSource errSource : err.source) {
                        errorSources.put(errSource.sourceID, errSource);
                    }

                    for(ScenarioAction action : err.actions) {
                        errorActions.put(action.target, action);
                    }
                }
            }
        }

        List<ScenarioSource> sourcelist = new ArrayList<>(sources.values());
        // Rows follow ScenarioSource's own ordering, not the order of the rules.
        Collections.sort(sourcelist);
        
        List<ScenarioSource> errorSourcelist = new ArrayList<>(errorSources.values());
        Collections.sort(errorSourcelist);
        
        for(ScenarioSource s : sourcelist) {
            Icon sourceIcon = getIcon( s );
            JLabel l = null;
            
            // A type with a known icon gets it now; a traffic-service reading type gets a plain
            // label whose icon is filled in later from its provider.
            if(sourceIcon != null) {
                l = new JLabel(s.name, sourceIcon, JLabel.LEFT);
            } else if(MsgItsDataSources.ItsSource.isTrafficServiceReadingType(s.type)) {
                final JLabel l2 = new JLabel(s.name, JLabel.LEFT);
                l = l2;
                
                // The map page is given a callback for this sourceID. run reads the provider
                // stored by setRuntimeParameter, so that setter must be called first, and the icon
                // change is posted to the event thread.
                CommandCenter.getCommandCenter().smartZoneMapPage.executeWithTrafficServiceProviderWhenAvailable(s.sourceID, new RunnableWithParameter<TrafficServiceProvider>() {
                    private TrafficServiceProvider tsp;

                    @Override
                    public void run() {
                        SwingUtilities.invokeLater(() -> {
                            l2.setIcon(tsp.getIcon());
                            
                            // If the icon is taller than the label, the label's preferred and
                            // minimum height grow to the icon height while its width stays the
                            // same.
                            if(l2.getPreferredSize().height < tsp.getIcon().getIconHeight()) {
                                Dimension d1 = new Dimension( l2.getPreferredSize().width, tsp.getIcon().getIconHeight() );
                                l2.setPreferredSize( d1 );
                                l2.setMinimumSize( d1 );
                            }
                        });
                    }
                    
                    @Override
                    public void setRuntimeParameter(TrafficServiceProvider runtimeParam) {
                        this.tsp = runtimeParam;
                    }
                });
                
            }
            
            String sourceToolTip = s.name;
            
            // The tooltip is the name, or "name - description" when a non-empty description
            // exists.
            if(s.description != null && !s.description.isEmpty ()) {
                sourceToolTip = s.name + " - " + s.description;
            }
            
            l.setToolTipText(sourceToolTip);
            
            Dimension d = l.getPreferredSize();
            
            // Rows are at least 400 pixels wide; longer text keeps its own width.
            d.width = Math.max( d.width, 400 );
            
            l.setMinimumSize( d );
            l.setPreferredSize( d );
            
            sourcesBox.add(l);
            
            // This empty label is the status row under the name, the one stored in statusLabels
            // for updateLiveStatus to fill.
            l = new JLabel("", JLabel.LEFT);
            
            sourcesBox.add(l);
            
            id_to_source.put(s.sourceID, s);
            statusLabels.put(s.sourceID, l);
        }
        
        // Error sources get the same name row with an "(Error Source)" suffix and an empty row
        // below, but neither is put in id_to_source or statusLabels.
        for(ScenarioSource s : errorSourcelist) {
            Icon sourceIcon = getIcon( s );
            JLabel l = null;
            
            if(sourceIcon != null) {
                l = new JLabel(s.name + "(Error Source)", sourceIcon, JLabel.LEFT);
            } else if(MsgItsDataSources.ItsSource.isTrafficServiceReadingType(s.type)) {
                final JLabel l2 = new JLabel(s.name + "(Error Source)", JLabel.LEFT);
                l = l2;
                
                CommandCenter.getCommandCenter().smartZoneMapPage.executeWithTrafficServiceProviderWhenAvailable(s.sourceID, new RunnableWithParameter<TrafficServiceProvider>() {
                    private TrafficServiceProvider tsp;

                    @Override
                    public void run() {
                        SwingUtilities.invokeLater(() -> {
                            l2.setIcon(tsp.getIcon());
                            
                            if(l2.getPreferredSize().height < tsp.getIcon().getIconHeight()) {
                                Dimension d1 = new Dimension( l2.getPreferredSize().width, tsp.getIcon().getIconHeight() );
                                l2.setPreferredSize( d1 );
                                l2.setMinimumSize( d1 );
                            }
                        });
                    }
                    
                    @Override
                    public void setRuntimeParameter(TrafficServiceProvider runtimeParam) {
                        this.tsp = runtimeParam;
                    }
                });
                
            }
            
            // The tooltip is "(Error Source)" unless a description exists, in which case it is
            // "name - description" without the suffix.
            String sourceToolTip = "(Error Source)";
            
            if(s.description != null && !s.description.isEmpty ()) {
                sourceToolTip = s.name + " - " + s.description;
            }
            
            l.setToolTipText(sourceToolTip);
            
            Dimension d = l.getPreferredSize();
            
            d.width = Math.max( d.width, 400 );
            
            l.setMinimumSize( d );
            l.setPreferredSize( d );
            
            sourcesBox.add(l);
            
            l = new JLabel("", JLabel.LEFT);
            
            sourcesBox.add(l);
        }

        List<ScenarioAction> actionslist = new ArrayList<>(actions.values());
        // Actions follow ScenarioAction's own ordering.
        Collections.sort(actionslist);
        
        List<ScenarioAction> errorActionslist = new ArrayList<>(errorActions.values());
        Collections.sort(errorActionslist);
        
        for(ScenarioAction a : actionslist) {
            JPanel      p;
            JLabel      l;
            
            // Type 4 gets a three-row grid: the icon spans all rows on the left, then the target
            // name, the incident type and the message. The last two are the labels that
            // updateLiveStatus fills from partner-feed results.
            if(a.type == 4) {
                GridBagLayout    layout = new GridBagLayout();
                p = new JPanel();
                p.setLayout(layout);

                actionsBox.add(p);
                
                actionsBox.add(Box.createRigidArea(new Dimension(0, 5)));
                
                l = new JLabel("   ", getIcon( a ), JLabel.LEFT );
                
                GridBagConstraints gbc = new GridBagConstraints();
                gbc.weightx = 0.0;
                gbc.anchor = GridBagConstraints.LINE_START;
                gbc.gridx = 0;
                gbc.gridy = 0;
                gbc.gridheight = 3;
                gbc.gridwidth = 1;
                
                p.add(l, gbc);

                l = new JLabel( a.targetName );

                // weightx 1.0 gives the text column all spare width, and weighty 0.33, kept for
                // the next two rows, spreads spare height evenly over the three text rows.
                gbc.weightx = 1.0;
                gbc.weighty = 0.33;
                gbc.gridx = 1;
                gbc.gridy = 0;
                gbc.gridheight = 1;
                gbc.gridwidth = 1;
    
                p.add(l, gbc);
                
                unitNameLabels.put(a.target, l);
                
                l = new JLabel( a.incidentType );

                gbc.gridy = 1;
                
                p.add(l, gbc);
                
                actionStatusLabels.put(a.target, l);
                
                l = new JLabel( a.message );

                gbc.gridy = 2;
                
                p.add(l, gbc);
                
                id_to_action.put(a.target, a);
                actionStatusLabels2.put(a.target, l);
                
                // Type-4 rows are never put in actionStatusLine, so updateGui's visibility toggle
                // leaves them shown.
                continue;
            }
            
            String unitID = a.target;

            p = new JPanel();
            p.setLayout(new BorderLayout());

            actionsBox.add(p);
            
            actionsBox.add(Box.createRigidArea(new Dimension(0, 5)));
            
            // The icon label sits at the top of the row and the status line panel below it.
            l = new JLabel( "", getIcon( a ), JLabel.LEFT );
            l.setAlignmentY(0.0f);
            l.setAlignmentX(0.0f);
            l.setHorizontalAlignment(JLabel.LEFT);
            
            p.add(l, BorderLayout.NORTH);
            
            p.add(Box.createRigidArea(new Dimension(10, 0)), BorderLayout.CENTER);
            
            JPanel  line = new JPanel();
            line.setLayout(new BorderLayout());
            p.add(line, BorderLayout.SOUTH);
            
            // Type 1 gets a sign preview: a BufferJPanel and a started SequenceRenderer, both
            // stored under unitID so updateRenderPreview can find the renderer, with a first
            // refresh queued at once.
            if(a.type == 1) {
                l.setText(a.targetName + "  ");
                l.setToolTipText(a.targetName);
                
                // Create the panel used to render the sequence.
                BufferJPanel        previewPanel = new BufferJPanel(48, 27, 1, 0, 0);
                previewPanel.setLedColor(102, 187, 255);
                
                previewPanel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createCompoundBorder(BorderFactory.createRaisedBevelBorder(), BorderFactory.createLoweredBevelBorder()), BorderFactory.createLineBorder(Color.BLACK, 2)));
                
                panels.put(unitID, previewPanel);
                
                SequenceRenderer        previewRenderer = new SequenceRenderer("ScenarioBoxRenderer-" + a.id, previewPanel, CommandCenter.displayFontManager, 20, scenarioPage.cs.powerManagementPage.env, new SpecialEffects(), false);
                previewRenderer.start();
                previewRenderers.put(unitID, previewRenderer);

                line.add(previewPanel, BorderLayout.BEFORE_LINE_BEGINS);
                
                updateRenderPreview(unitID);
            }
            // Type 0 shows the raw target ID; other types apart from 1 show only the icon until
            // updateRenderPreview finds a unit name.
            if(a.type == 0) {
                l.setText(unitID + "  ");
                l.setToolTipText(unitID);
            }
            
            line.add(Box.createVerticalStrut(2));
            // Empty status label that message and email results fill in updateLiveStatus.
            JLabel l2 = new JLabel("", JLabel.LEFT);
            
            line.add(l2);
            
            // Registered under the target so updateRenderPreview can replace the text with the
            // unit's name.
            unitNameLabels.put(unitID, l);
            
            id_to_action.put(unitID, a);
            actionStatusLabels.put(unitID, l2);
            actionStatusLine.put(unitID, line);
        }

        // Error actions use the non-type-4 layout with an "(Error Action)" suffix, with no
        // separate type-4 layout, and are stored in the same maps under their target, so live
        // results reach them the same way.
        for(ScenarioAction a : errorActionslist) {
            JPanel      p;
            JLabel      l;
            
            String unitID = a.target;

            p = new JPanel();
            p.setLayout(new BorderLayout());

            actionsBox.add(p);
            
            actionsBox.add(Box.createRigidArea(new Dimension(0, 5)));
            
            l = new JLabel( "", getIcon( a ), JLabel.LEFT );
            l.setAlignmentY(0.0f);
            l.setAlignmentX(0.0f);
            l.setHorizontalAlignment(JLabel.LEFT);
            
            p.add(l, BorderLayout.NORTH);
            
            p.add(Box.createRigidArea(new Dimension(10, 0)), BorderLayout.CENTER);
            
            JPanel  line = new JPanel();
            line.setLayout(new BorderLayout());
            p.add(line, BorderLayout.SOUTH);
            
            if(a.type == 1) {
                l.setText(a.targetName + "  " + " (Error Action)");
                l.setToolTipText(a.targetName + " (Error Action)");
                
                // Create the panel used to render the sequence.
                BufferJPanel        previewPanel = new BufferJPanel(48, 27, 1, 0, 0);
                previewPanel.setLedColor(102, 187, 255);
                
                previewPanel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createCompoundBorder(BorderFactory.createRaisedBevelBorder(), BorderFactory.createLoweredBevelBorder()), BorderFactory.createLineBorder(Color.BLACK, 2)));
                
                panels.put(unitID, previewPanel);
                
                SequenceRenderer        previewRenderer = new SequenceRenderer("ScenarioEditorRenderer-" + a.id, previewPanel, CommandCenter.displayFontManager, 20, scenarioPage.cs.powerManagementPage.env, new SpecialEffects(), false);
                previewRenderer.start();
                previewRenderers.put(unitID, previewRenderer);

                line.add(previewPanel, BorderLayout.BEFORE_LINE_BEGINS);
                
                updateRenderPreview(unitID);
            }
            if(a.type == 0) {
                l.setText(unitID + "  (Error Action)");
                l.setToolTipText(unitID + "  (Error Action)");
            }
            
            line.add(Box.createVerticalStrut(2));
            JLabel l2 = new JLabel("", JLabel.LEFT);
            
            line.add(l2);
            
            unitNameLabels.put(unitID, l);
            
            id_to_action.put(unitID, a);
            actionStatusLabels.put(unitID, l2);
            actionStatusLine.put(unitID, line);
        }
    }

    /**
     * Linear search of the asset map for the first unit whose solarnetID equals unitID; returns
     * null when none matches. unitID must be non-null.
     */
    private PowerUnit getMessageBoard(String unitID) 
    {
        for( PowerUnit mb : CommandCenter.getAssets().values() ) {
            if( unitID.equals( mb.solarnetID )) {
                return mb;
            }
        }
        return null;
    }
    
    /**
     * Runs on the single-thread executor, so lookups happen one at a time, in submit order, off
     * the event thread. Label text is set on the event thread.
     */
    private void updateRenderPreview(String unitID) {
        Runnable        r = new Runnable() {
            @Override
            public void run() {
                // Runs on the executor thread; a unit that is not found leaves the labels and the
                // preview unchanged.
                PowerUnit    unit = getMessageBoard(unitID);

                if(unit != null) {
                    // Label changes are posted to the event thread; a name label must exist in
                    // unitNameLabels for this unitID.
                    SwingUtilities.invokeLater(() -> {
                        JLabel        l = unitNameLabels.get(unitID);
                        
                        l.setText(unit.getUnitName() + "  ");
                        l.setToolTipText(unit.getUnitName());
                    });
                    
                    // The unit is cast to a message board to read its playing sequence; an
                    // exception thrown inside a task given to an ExecutorService is captured in
                    // its Future, which is not kept here.
                    Sequence seq = ((PowerUnitMessageBoard)unit).getCurrentlyPlayingMessage();
                    
                    if(seq != null) {
                        if(seq != null) {
                            // The renderer is looked up by solarnetID, which equals unitID by the
                            // match in getMessageBoard, and given the sequence wrapped in a
                            // NestedSequence.
                            previewRenderers.get(unit.solarnetID).setSequence(new NestedSequence(seq));
                        }
                    }
                    actionsBox.revalidate();
                    actionsBox.repaint();
                }
            }
        };
        
        // Returns at once; the Future from submit is discarded.
        messageRetrievalExecutor.submit(r);
    }

    /**
     * Sign-preview renderers and their panels, keyed by action target; scenario() fills both for
     * type-1 actions.
     */
    HashMap<String, SequenceRenderer>   previewRenderers = new HashMap<>();
    HashMap<String, BufferJPanel>       panels = new HashMap<>();

    private Icon getIcon(ScenarioSource s)
    {
        // Icon by source type; a null result sends scenario() to its traffic-service branch.
        return SmartZoneIcons.getSourceIcon(s.type);
    }
    
    private Icon getIcon(ScenarioAction a)
    {
        return SmartZoneIcons.getActionIcon(a.type);
    }

    /**
     * It lets a row grow wider to fit the window, but restricts it to its
     * preferred height.
     */
    private void fixHeight(JComponent c)
    {
        Dimension d = c.getPreferredSize();
        d.width = 10000;
        c.setMaximumSize(d);
    }

    /**
     * Indicate that the data in this control has changed.
     */
    public void setChanged(boolean c)
    {
        // changed is read inside the posted task, so when setChanged is called twice before the
        // task runs, both tasks use the second value.
        changed = c;
        SwingUtilities.invokeLater(() -> {
            if (changed) {
                // Changed shows a dashed green border; unchanged restores the solid border in the
                // clean colour, the same style createGui gives the box itself.
                mainBox.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5), BorderFactory.createDashedBorder(SmartzoneGuiConstants.positive_green, 3, 3, 1, false)));
            } else {
                mainBox.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5), BorderFactory.createLineBorder(SmartzoneGuiConstants.clean, 3)));
            }
            mainBox.repaint();
        });

    }

}
