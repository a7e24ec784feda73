/*
 * Builds and refreshes one scenario's row in the scenario page. The header holds the active and
 * live-status checkboxes, the name and a waiting label, and below it sit the sources, the actions
 * and the Manage/Delete buttons. The constructor snapshots the incoming message, builds the empty
 * panels in createGui, then calls scenario() to add one row per source and per action target,
 * keyed by ID in the HashMaps. An ExecutionRecord given to updateGui is written into those keyed
 * labels by updateLiveStatus. Message-sign previews and unit names are refreshed through a
 * single-thread executor that posts label changes back to the Swing event thread.
 */
package com.seltanex.commandcenter;

import com.seltanex.formats.Sequence;
import com.seltanex.gui.BufferJPanel;
import com.seltanex.gui.SmartzoneGuiConstants;
import com.seltanex.gui.TR;
import com.seltanex.its.ExecutionRecord;
import com.seltanex.its.ExecutionRecord.EmailResult;
import com.seltanex.its.ExecutionRecord.ExecutionError;
import com.seltanex.its.ExecutionRecord.MessageResult;
import com.seltanex.its.ExecutionRecord.SensorReading;
import com.seltanex.protocols.solarnetcontrol.MsgScenarioList.ScenarioAction;
import com.seltanex.protocols.solarnetcontrol.MsgScenarioList.ScenarioCondition;
import com.seltanex.protocols.solarnetcontrol.MsgScenarioList.ScenarioMsg;
import com.seltanex.protocols.solarnetcontrol.MsgScenarioList.ScenarioRule;
import com.seltanex.protocols.solarnetcontrol.MsgScenarioList.ScenarioSource;
import com.seltanex.render.SequenceRenderer;
import com.seltanex.render.SpecialEffects;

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
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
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

/**
 * Each instance owns its panels, lookup maps, preview renderers and executor, and reports toggles,
 * edits and deletions back to its ScenarioPage.
 */
public class ScenarioBox extends JComponent {

	private static final String LOG_ID = "ScenarioBox";

	private static final long serialVersionUID = 1L;

	JCheckBox active;
	JCheckBox liveStatus;
	
	public JLabel scenarioName;
	
	JLabel statusLabel;

	private JPanel sourcesBox;
	private JPanel actionsBox;
	private SmartzoneGuiConstants.JButtonNormal manageButton;
	private SmartzoneGuiConstants.JButtonNegativeAction deleteButton;
	/**
	 * Written by setChanged and read inside the event-thread lambda to choose between the dashed
	 * and the plain border.
	 */
	private boolean changed = false;
	private VerticalBox mainBox;
	ScenarioPage scenarioPage;
	/**
	 * Current message, set by scenario() and scenarioEdited; the active toggle, the Manage editor
	 * and the Delete button all read it when they fire.
	 */
	private ScenarioMsg scenario;
	/**
	 * Snapshot taken once in the constructor and handed out by getPrevMsg; later edits to scenario
	 * never replace it.
	 */
	private ScenarioMsg previousScenario;
	
	/**
	 * Starts true, but createGui sets it to the message's active flag before the constructor reads
	 * it.
	 */
	public boolean liveStatusOn = true; // Turns live status display on or off.

	/**
	 * A single worker thread, so preview lookups run one at a time in the order they were
	 * submitted.
	 */
	ExecutorService messageRetrievalExecutor = Executors.newSingleThreadExecutor(); // This executor is used to get the message board display images.
	
	/**
	 * Null until the first updateGui call; it is kept so that toggling live status can redraw from
	 * the last record without waiting for a new one.
	 */
	ExecutionRecord lastExecutionRecord;

	/**
	 * The order matters: createGui must run before scenario(), because scenario() writes into
	 * active, scenarioName, sourcesBox and actionsBox. An exception thrown while adding rows is
	 * only printed, so the box can be left with a header and only some of its rows.
	 */
	public ScenarioBox(ScenarioPage page, ScenarioMsg prevMsg) {
		storePreviousScenario(prevMsg);
		scenarioPage = page;
		createGui(prevMsg);
		try {
			scenario(prevMsg);
		} catch (Exception e) {
			System.out.println("Couldn't add the scenario box!!! " + e);
		}
		
		// liveStatusOn equals prevMsg.active at this point, so an active scenario shows the
		// waiting text until a record arrives.
		statusLabel.setVisible(liveStatusOn);
		
		revalidate();
		repaint();
	}
	
	private void storePreviousScenario(ScenarioMsg prevMsg)
	{
		// Copy the fields of prevMsg since the scenario editor may change values in the scenario message.
		previousScenario = new ScenarioMsg();
        // Only the top-level fields are copied; rules still points to the same list object, so
        // changes made inside that list are seen through both messages.
        previousScenario.scenarioID = prevMsg.scenarioID;
        previousScenario.active = prevMsg.active;
        previousScenario.currentPrecedence = prevMsg.currentPrecedence;
        previousScenario.jobsiteTitle = prevMsg.jobsiteTitle;
        previousScenario.rules = prevMsg.rules;
        previousScenario.title = prevMsg.title;
	}
	
	public ScenarioMsg getPrevMsg()
	{
		return previousScenario;
	}
	
	public void updateGui(ExecutionRecord executionRecord)
	{
		lastExecutionRecord = executionRecord;
		
		// The waiting label shows only while live status is on and no record has arrived yet; once
		// a record exists, the per-row status lines take its place.
		statusLabel.setVisible(liveStatusOn && lastExecutionRecord == null);
		
		// Show or hide the source status lines with the live status setting.
		for(JPanel p: sourceStatusLine.values())
			p.setVisible(liveStatusOn);
		
		// Show or hide the action status lines with the live status setting.
		for(JPanel p: actionStatusLine.values())
			p.setVisible(liveStatusOn);
		
		// With a null record and live status on, the rows stay visible but empty and
		// updateLiveStatus changes nothing but the layout.
		revalidate();
		repaint();
		
		if (liveStatusOn)
			updateLiveStatus();
	}
	
	public void updateLiveStatus()
	{
	    if(lastExecutionRecord != null)
        {
			statusLabel.setVisible(false);
			
			/*
			 * Assumes at most one reading per source; each reading
			 * updates that source's existing label.
			 */
			
			HashSet<SensorReading> readings = new HashSet<SensorReading>();
			// Collecting into HashSets drops entries that are equal under their own equals, and it
			// makes the processing order unspecified. If two readings share an ID, the label ends
			// up with whichever is processed last.
			HashSet<ExecutionError> errors = new HashSet<ExecutionError>();
			
			for(SensorReading sr: lastExecutionRecord.sensorReadings)
			{
				readings.add(sr);
			}

			for(ExecutionError error: lastExecutionRecord.errors)
			{
				errors.add(error);
			}
			
			
			// Every reading ID must be a source added by scenario(), because the label and source
			// lookups are used without a null check.
			for(SensorReading sr: readings)
			{
				JLabel l2 = statusLabels.get(sr.id);
				ScenarioSource s = id_to_source.get(sr.id);
				// Source type codes choose the wording and units; codes with no case, such as 4,
				// fall to the default and show the raw value. For example, type 0 with 45.678
				// shows "Current average speed: 45.68 MPH" through %.2f.
				switch (s.type)
				{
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
					l2.setText(" Current BlueTooth travel time: " + String.format("%.2f", sr.value) + " minutes");
					break;
				case 6:
					l2.setText("  Current bottom quartile: " + String.format("%.2f", sr.value) + " MPH");
					break;
				case 7:
					l2.setText("  Current top quartile: " + String.format("%.2f", sr.value) + " MPH");
					break;
				case 8:
					// The int cast truncates, so a value of 12.7 is shown as "12 vehicles".
					l2.setText("  Current vehicle count: " + (int)sr.value + " vehicles");
					break;
				case 9:
					l2.setText("  Current vehicle volume: " + (int)sr.value + " vehicles");
					break;
				case 10:
					l2.setText("  Current vehicle gap: " + String.format("%.2f", sr.value) + " milliseconds");
					break;
				case 11:
					l2.setText("  Current vehicle count (class 1): " + (int)sr.value + " vehicles");
					break;
				case 12:
					l2.setText("  Current vehicle count (class 2): " + (int)sr.value + " vehicles");
					break;
				case 13:
					l2.setText("  Current vehicle count (class 3): " + (int)sr.value + " vehicles");
					break;
				case 14:
					l2.setText("  Current vehicle count (class 4): " + (int)sr.value + " vehicles");
					break;
				default:
					l2.setText("  " + sr.value);
					break;
				}
				// Each reading that arrives restyles its label green and bold, which replaces any
				// red error styling left by an earlier record.
				l2.setForeground(SmartzoneGuiConstants.positive_green);
				l2.setFont(new Font("SansSerif", Font.BOLD, SmartzoneGuiConstants.buttonMedium));
			}

			// Errors are applied after readings, so an error for a source overwrites that source's
			// reading text in the same record.
			for(ExecutionError error: errors)
			{
				JLabel l2 = statusLabels.get(error.sourceID);
				ScenarioSource s = id_to_source.get(error.sourceID);
				
				// id_to_source is keyed by sourceID, so this check holds whenever the lookup found
				// a source.
				if(s.sourceID.equals(error.sourceID))
				{
					l2.setText("  ERROR: " + error.error);
					l2.setForeground(SmartzoneGuiConstants.negative_red);
					l2.setFont(new Font("SansSerif", Font.BOLD, SmartzoneGuiConstants.buttonMedium));
					// The label already sits inside its status panel, so only its text and
					// style change here.
				}
				
			}
			
			sourcesBox.revalidate();
			sourcesBox.repaint();
			
            // Message results are matched by unit ID, which is the action target used as the key
            // in scenario(); success shows the quoted message in green bold, failure shows the
            // error in red italics.
            for(MessageResult mr: lastExecutionRecord.messageResults)
            {
                JLabel l2 = actionStatusLabels.get(mr.unitID);
                ScenarioAction a = id_to_action.get(mr.unitID);
                
                if(a.target.equals(mr.unitID))
                {
                    if(mr.success)
                    {
                        l2.setText("  \"" + mr.message + "\"");
                        l2.setForeground(SmartzoneGuiConstants.positive_green);
                        l2.setFont(new Font("SansSerif", Font.BOLD, SmartzoneGuiConstants.buttonMedium));
                    }
                    else
                    {
                        l2.setText("  Error during last message activation attempt: " + mr.error);
                        l2.setForeground(SmartzoneGuiConstants.negative_red);
                        l2.setFont(new Font("SansSerif", Font.ITALIC, SmartzoneGuiConstants.buttonMedium));
                    }
                    
                    // This refreshes the unit name and preview through the executor thread, after
                    // the status text has been set.
                    updateRenderPreview(a.target);
                }
            }
			
			// Email results are matched by address, which is the target of an email action, and
			// are styled the same way as message results.
			for(EmailResult er: lastExecutionRecord.emailResults)
			{
				JLabel l2 = actionStatusLabels.get(er.address);
				ScenarioAction a = id_to_action.get(er.address);

				if(a.target.equals(er.address))
				{
					if(er.success)
					{
						l2.setText("  Last message emailed: " + er.message);
						l2.setForeground(SmartzoneGuiConstants.positive_green);
						l2.setFont(new Font("SansSerif", Font.BOLD, SmartzoneGuiConstants.buttonMedium));
					}
					else
					{
						l2.setText("  Error during last email attempt: " + er.error);
						l2.setForeground(SmartzoneGuiConstants.negative_red);
						l2.setFont(new Font("SansSerif", Font.ITALIC, SmartzoneGuiConstants.buttonMedium));
					}
				}
			}
            
			actionsBox.revalidate();
			actionsBox.repaint();
        }

		// mainBox is re-laid out even when there is no record, so visibility changes made by
		// updateGui take effect.
		mainBox.revalidate();
		mainBox.repaint();
	}
	
	/**
	 * Creates the header panel containing the active checkbox, name label,
	 * status label and live status checkbox, followed by the sources,
	 * actions and button panels.
	 * 
	 * @param prevMsg
	 */
	public void createGui(ScenarioMsg prevMsg) {
		// PAGE_AXIS stacks the header, the strut and mainBox from top to bottom.
		setLayout(new BoxLayout(this, BoxLayout.PAGE_AXIS));

		setBorder(BorderFactory.createEmptyBorder(2, 2, 16, 2));
		
		
		// Despite its name, VerticalBox lays out along LINE_AXIS, so the header items sit in one
		// row with glue pushing the status items to the right.
		VerticalBox line = new VerticalBox();
		line.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
		add(line);

		// Active checkbox.
		active = new JCheckBox(TR.get("active"));
		active.setForeground(SmartzoneGuiConstants.positive_green);
		active.setFont(new Font("SansSerif", Font.BOLD, SmartzoneGuiConstants.buttonMedium));
		// Fixing the preferred size to the minimum keeps BoxLayout from giving the checkbox extra
		// width.
		active.setPreferredSize(active.getMinimumSize());
		active.setSelected(prevMsg.active);
		line.add(active);
		
		// Sends the updated activation state to the scenario page.
		active.addActionListener((ev) -> {
			// Each toggle copies from the current scenario, so edits made through Manage are
			// carried into this message.
			ScenarioMsg msg = new ScenarioMsg(scenario);
			msg.active = active.isSelected();
			// Only the enabled state of the live-status checkbox follows the toggle; liveStatusOn
			// and its selection stay as they were until the user clicks it.
			liveStatus.setEnabled(active.isSelected());
			scenarioPage.scenarioUpdated(msg, this);
		});
		
		// In the base demo every control that would change the scenario is disabled and explains
		// why in its tooltip.
		if(scenarioPage.isBaseDemo)
		{
			active.setEnabled(false);
			active.setToolTipText("The SmartZone Demo active status cannot be changed.");
		}
					
		line.add(Box.createHorizontalStrut(16));
		
		// Scenario name.
		scenarioName = new JLabel(prevMsg.title);
		scenarioName.setForeground(SmartzoneGuiConstants.vermillion);
		scenarioName.setFont(new Font("SansSerif", Font.BOLD, SmartzoneGuiConstants.buttonMedium));
		line.setBackground(SmartzoneGuiConstants.clean);
		line.add(scenarioName);

		line.add(Box.createHorizontalGlue());
		
		// Add status label. It will be hidden if liveStatus is off.
		statusLabel = new JLabel("  Waiting for Status Update...");
		statusLabel.setForeground(SmartzoneGuiConstants.negative_red);
		statusLabel.setFont(new Font("SansSerif", Font.BOLD, SmartzoneGuiConstants.buttonSmall));
		statusLabel.setVisible(false); // Only visible if live status is visible.
		line.add(statusLabel);
		
		// Live status checkbox.
		liveStatus = new JCheckBox(TR.get("live status"));
		liveStatus.setForeground(SmartzoneGuiConstants.positive_green);
		liveStatus.setFont(new Font("SansSerif", Font.BOLD, SmartzoneGuiConstants.buttonMedium));
		liveStatus.setPreferredSize(liveStatus.getMinimumSize());
		// Live status starts selected only for active scenarios, and liveStatusOn is set here so
		// the constructor's visibility check sees the same value.
		liveStatus.setSelected(active.isSelected());
		liveStatusOn = active.isSelected();
		
		// If scenario is not active then don't allow live status tracking.
		liveStatus.setEnabled(active.isSelected());

		line.add(liveStatus);

		// Redraws from the stored record, which may be null; updateGui handles that by showing the
		// waiting label.
		liveStatus.addActionListener((ev) -> {
			liveStatusOn = liveStatus.isSelected();
			updateGui(lastExecutionRecord);
		});
		
		if(scenarioPage.isBaseDemo)
		{
			liveStatus.setEnabled(false);
			liveStatus.setToolTipText("The SmartZone Demo live status cannot be changed.");
		}
		
		// END HEADER PANEL.

		add(Box.createVerticalStrut(8));

		// Create the main box.
		mainBox = new VerticalBox();
		
		setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createEmptyBorder(5, 5, 5, 5),
                BorderFactory.createLineBorder(SmartzoneGuiConstants.clean, 3)
                ));
		
		add(mainBox);
		
		// All three parts share row 0: sources in column 0, actions in column 1 and buttons in
		// column 2. The two panels with weightx 1.0 split the spare width equally, and the buttons
		// get none.
		mainBox.setLayout(new GridBagLayout());
		GridBagConstraints c = new GridBagConstraints();

		
		c.gridy = 0;
		c.anchor = GridBagConstraints.PAGE_START;

		
		// ONE: Sources
		{

			sourcesBox = new JPanel();
			// One column with any number of rows; each source adds two rows (its name label, then
			// its status panel), and GridLayout gives every row the same height.
			sourcesBox.setLayout(new GridLayout(0, 1));
			sourcesBox.setBorder(BorderFactory.createTitledBorder(TR.get("Sources")));

			c.gridx = 0;
			c.weightx = 1.0;
			c.fill = GridBagConstraints.HORIZONTAL;
			mainBox.add(sourcesBox, c);
		}
		
		// TWO: Actions box.
		{
			actionsBox = new JPanel();

			GridLayout layout = new GridLayout(0, 1);
			layout.setVgap(0);
			
			actionsBox.setLayout(new BoxLayout(actionsBox, BoxLayout.PAGE_AXIS));
			
			actionsBox.setAlignmentX(Component.LEFT_ALIGNMENT);
			actionsBox.setBorder(BorderFactory.createTitledBorder(TR.get("Actions")));

			c.fill = GridBagConstraints.HORIZONTAL;
			c.gridx = 1;
			c.weightx = 1.0;
			mainBox.add(actionsBox, c);
		}
		
		// THREE: Manage and Delete Buttons.
		{
		JPanel group = new JPanel();
		group.setLayout(new GridBagLayout());
		// Reusing c is fine because GridBagLayout stores its own copy of the constraints when a
		// component is added, so later changes do not move earlier cells.
		c.fill = GridBagConstraints.NONE;
		c.gridx = 2;
		c.weightx = 0.0;
		mainBox.add(group, c);
		
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.weightx = 1.0;
		gbc.gridx = 0;
		
		// The rigid area puts 12 pixels of space above the Manage button, which goes in grid row
		// 1, and Delete follows in row 2.
		group.add(Box.createRigidArea(new Dimension(0, 12)), gbc);
		
		// Button to edit scenario.
		manageButton = new SmartzoneGuiConstants.JButtonNormal(TR.get("Manage"), SmartzoneGuiConstants.buttonSmall);
		// Open scenario editor.
		manageButton.addActionListener(a -> new ScenarioEditorWindow(scenarioPage.getSources(), 
				scenario, this::scenarioEdited, scenarioPage, 
				scenarioPage.getJobsites(), 
				scenarioPage.solarnetLibrarianProtocol, 
				scenarioPage.cs));
		
		gbc.gridy = 1;
		group.add(manageButton, gbc);
		
		// Deactivate button for the base demo.
		if(scenarioPage.isBaseDemo)
		{
			manageButton.setEnabled(false);
			manageButton.setToolTipText("The original SmartZone Demo cannot be modified. Please create a new SmartZone Demo from the Organization menu for an editable SmartZone Demo");
		}
		
		deleteButton = new SmartzoneGuiConstants.JButtonNegativeAction(TR.get("Delete"), SmartzoneGuiConstants.buttonSmall);

		// scenario is read at click time, so the ID is from the latest edited message and not from
		// the one present at construction.
		deleteButton.addActionListener(a -> deleteScenario(scenario.scenarioID));
		
		gbc.gridy = 2;
		group.add(deleteButton, gbc);
		
		if(scenarioPage.isBaseDemo)
		{
			deleteButton.setEnabled(false);
			deleteButton.setToolTipText("Scenarios in the original SmartZone Demo cannot be deleted. Please create a new SmartZone Demo from the Organization menu for an editable SmartZone Demo");
		}

		// Caps the button column at 140 pixels wide; the 5000 height only keeps the height cap out
		// of the way.
		group.setMaximumSize(new Dimension(140, 5000));
		}
		
		

	}


	/**
	 * This is the save callback handed to the editor that the Manage button opens with the current
	 * scenario. The page is notified before the field is replaced, so this.scenario still holds
	 * the old message during scenarioUpdated, and this method itself does not rebuild the source
	 * or action rows.
	 */
	private void scenarioEdited(ScenarioMsg msg) {
		scenarioPage.scenarioUpdated(msg, this);
		scenario = msg;
	}

	/**
	 * Only a Yes answer reaches the page; No or closing the dialog leaves everything unchanged.
	 */
	private void deleteScenario(String scenarioID) {
		if (JOptionPane.showConfirmDialog(this, TR.get("Are you sure want to delete this scenario? NOTE: This cannot be undone."),
				TR.get("Delete SmartZone Scenario"), JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
			scenarioPage.scenarioDeleted(this, scenario);
		}
	}

	/**
	 * Layout that centers the second component horizontally, places the
	 * first at the left edge and the third directly after the second.
	 */
	private static class CustomLayout implements LayoutManager {

		/**
		 * Kept in the order added; layoutContainer reads indexes 0 to 2, so at least three
		 * components are required.
		 */
		ArrayList<Component> components = new ArrayList<>();

		@Override
		public void addLayoutComponent(String name, Component comp) {
			components.add(comp);
		}

		@Override
		public void layoutContainer(Container parent) {
			// Example: a 500-pixel parent with a middle component 100 pixels wide gives rw = 200,
			// so the first component is placed at x 0, the second at x 200 and the third at x 300.
			int total_width = parent.getWidth();
			int total_height = parent.getHeight();
			Dimension md = components.get(1).getPreferredSize();
			int rw = (total_width - md.width) / 2;

			int h = 0;
			for (Component c : components) {
				h = Math.max(h, c.getPreferredSize().height);
			}

			components.get(0).setLocation(0, 0);
			components.get(1).setLocation(rw, 0);
			components.get(2).setLocation(rw + md.width, 0);
		}

		@Override
		public Dimension minimumLayoutSize(Container parent) {
			// Minimum width is the sum of the children's minimum widths and the height is the
			// tallest one; for minima of 50x20 and 80x30 the result is 130x30.
			Dimension d = new Dimension();
			for (Component c : components) {
				Dimension dc = c.getMinimumSize();
				d.height = Math.max(d.height, dc.height);
				d.width += dc.width;
			}
			return d;
		}

		@Override
		public Dimension preferredLayoutSize(Container parent) {
			// Same rule as the minimum size, applied to preferred sizes.
			Dimension d = new Dimension();
			for (Component c : components) {
				Dimension dc = c.getPreferredSize();
				d.height = Math.max(d.height, dc.height);
				d.width += dc.width;
			}
			return d;
		}

		@Override
		public void removeLayoutComponent(Component comp) {
			components.remove(comp);
		}

	}

	public static class VerticalBox extends JPanel {

		private static final long serialVersionUID = 1L;

		public VerticalBox() {
			setLayout(new BoxLayout(this, BoxLayout.LINE_AXIS));
		}

		@Override
		public Dimension getPreferredSize() {
			// Keeps the minimum height but uses the preferred width, so in a vertical BoxLayout
			// the row does not grow taller than its minimum.
			Dimension d1 = getMinimumSize();
			Dimension d2 = super.getPreferredSize();
			d1.width = d2.width;
			return d1;
		}

		@Override
		public Dimension getMaximumSize() {
			// A 60000-pixel maximum width lets the parent BoxLayout stretch the row sideways while
			// the height stays at the minimum.
			Dimension d = getMinimumSize();
			d.width = 60000;
			return d;
		}

	}

	/**
	 * If the original is longer than trimLength + 3, trim it to trimLength and
	 * add "..."
	 * 
	 * @param original
	 * @param trimLength
	 * @return
	 */
	private String trim(String original, int trimLength) {
		// The +3 stops strings from being cut when the "..." would not make them shorter. With
		// trimLength 10, a 14-character string becomes 10 characters plus "..." (13 in all), and a
		// 13-character string is returned unchanged.
		if (original.length() > trimLength + 3) {
			return original.substring(0, trimLength) + "...";
		}
		return original;
	}

	/**
	 * All of these maps are keyed by source ID or action target and filled by scenario().
	 * updateLiveStatus reads them, and so does the preview task on the executor thread.
	 */
	HashMap<String, JLabel> unitNameLabels = new HashMap<>();
	HashMap<String, JLabel> statusLabels = new HashMap<>();
	HashMap<String, JLabel> actionStatusLabels = new HashMap<>();
	HashMap<String, JPanel> sourceStatusLine = new HashMap<>();
	HashMap<String, JPanel> actionStatusLine = new HashMap<>();
	HashMap<String, ScenarioSource> id_to_source = new HashMap<>();
	HashMap<String, ScenarioAction> id_to_action = new HashMap<>();

	/**
	 * Each call adds panels and replaces map entries by key; it never removes existing rows or
	 * entries.
	 */
	public void scenario(ScenarioMsg scenario) {
		this.scenario = scenario;

		HashMap<String, ScenarioSource> sources = new HashMap<>();
		HashMap<String, ScenarioAction> actions = new HashMap<>();

		active.setSelected(scenario.active);
		scenarioName.setText(scenario.title);

		// Sources are de-duplicated by sourceID and actions by target across all rules; when a key
		// repeats, the later rule's object replaces the earlier one.
		for (ScenarioRule rule : scenario.rules) {
			for (ScenarioCondition cnd : rule.sources) {
				sources.put(cnd.source.sourceID, cnd.source);
			}
			for (ScenarioAction action : rule.actions) {
				actions.put(action.target, action);
			}
		}

		// Sorting uses the sources' own compareTo, so display order does not depend on HashMap
		// order.
		List<ScenarioSource> sourcelist = new ArrayList<>(sources.values());
		Collections.sort(sourcelist);
		for (ScenarioSource s : sourcelist) {
			JLabel l = new JLabel(s.name, getIcon(s), JLabel.LEFT);
			
			String sourceToolTip = s.name;
			if(s.description != null && !s.description.isEmpty())
				sourceToolTip = s.name + " - " + s.description;
			
			l.setToolTipText(sourceToolTip);

			Dimension d = l.getPreferredSize();
			// A minimum width of 400 pixels keeps short source names from making the sources
			// column narrow.
			d.width = Math.max(d.width, 400);
			l.setMinimumSize(d);
			l.setPreferredSize(d);
			sourcesBox.add(l);

			// Keep sources and dynamic status message on same line.
			JPanel p = new JPanel();
			// The BorderLayout panel is the source's status line; updateGui hides or shows it as a
			// whole, and updateLiveStatus writes into the label inside it.
			p.setLayout(new BorderLayout());
			sourcesBox.add(p);

			JLabel l2 = new JLabel("", JLabel.LEFT);
			p.add(l2);
			
			id_to_source.put(s.sourceID, s);
			statusLabels.put(s.sourceID, l2);
			
			// Status line panel per source.
			sourceStatusLine.put(s.sourceID, p);

		}

		List<ScenarioAction> actionslist = new ArrayList<>(actions.values());
		Collections.sort(actionslist);
		// Each action row is a panel with the name label on top, a spacer, and a bottom line
		// holding the optional preview and the status label, followed by a 5-pixel gap.
		for (ScenarioAction a : actionslist) {
			String unitID = a.target;

			JPanel p = new JPanel();
			p.setLayout(new BorderLayout());
			actionsBox.add(p);
			actionsBox.add(Box.createRigidArea(new Dimension(0, 5)));
			
			JLabel l = new JLabel("", getIcon(a), JLabel.LEFT);
			l.setAlignmentY(Component.TOP_ALIGNMENT);
			l.setAlignmentX(Component.LEFT_ALIGNMENT);
			l.setHorizontalAlignment(JLabel.LEFT);
			p.add(l, BorderLayout.NORTH);
			p.add(Box.createRigidArea(new Dimension(10,0)), BorderLayout.CENTER); // spacer

			JPanel line = new JPanel();
			line.setLayout(new BorderLayout());
			p.add(line, BorderLayout.SOUTH);

			
			// Type 1 actions get a live sign preview and a name that is later replaced with the
			// unit's own name; type 0 actions show their target directly. Any other type keeps an
			// icon with empty text.
			if (a.type == 1)
			{
				l.setText(a.targetName + "  ");
				l.setToolTipText(a.targetName);

				// Create live render view if Message Sign.
				BufferJPanel previewPanel = new BufferJPanel(48, 27, 1,0,0);
				// The preview renderer draws into this panel, and the panel is stored by unit ID
				// in panels.
				previewPanel.setLedColor(102, 187, 255);
				previewPanel.setBorder(BorderFactory.createCompoundBorder(
						BorderFactory.createCompoundBorder(BorderFactory.createRaisedBevelBorder(),
						BorderFactory.createLoweredBevelBorder()),
				        BorderFactory.createLineBorder(Color.BLACK, 2)));
				panels.put(unitID, previewPanel);

				// A started renderer is stored by unit ID so updateRenderPreview can later give it
				// the unit's current sequence.
				SequenceRenderer previewRenderer = new SequenceRenderer(
						previewPanel, 
						CommandCenter.displayFontManager,
						20,
						scenarioPage.cs.powerManagementPage.env, 
						new SpecialEffects(), 
						false);
						
				previewRenderer.start();

				previewRenderers.put(unitID, previewRenderer);

				line.add(previewPanel, BorderLayout.BEFORE_LINE_BEGINS );

				// The renderer is already stored before this call, so the queued task can find it
				// by unit ID.
				updateRenderPreview(unitID);
				
			} 
			
			else if (a.type == 0)
			{
				l.setText(a.target + "  ");
				l.setToolTipText(a.target);
			}		

			// Keep actions and dynamic status message on same line.
			line.add(Box.createVerticalStrut(2));

			
			JLabel l2 = new JLabel("", JLabel.LEFT);
			line.add(l2);

			// unitNameLabels holds the name label that updateRenderPreview later renames, and
			// actionStatusLabels holds the label that result messages are written into.
			unitNameLabels.put(unitID, l);
			id_to_action.put(unitID, a);
			actionStatusLabels.put(unitID, l2);
			actionStatusLine.put(unitID, line);
		}
	}
	

	/**
	 * Gets the message board object with solarnet ID.
	 * @param unitID
	 * @return
	 */
	private PowerUnit getMessageBoard(String unitID)
	{
		// Linear scan over all assets; the first unit whose solarnetID matches is returned, and
		// null is returned when none matches.
		Collection<PowerUnit> units = CommandCenter.getAssets().values();
		for(PowerUnit mb: units)
		{
			if(unitID.equals(mb.solarnetID))
				return mb;
		}
		return null;
	}
	
	/**
	 * Nothing changes when no asset matches unitID. When one does, the name label is updated on
	 * the event thread and, if the board has a playing sequence, that sequence goes to the preview
	 * renderer stored for the unit.
	 */
	private void updateRenderPreview(String unitID)
	{
    	
    	// The work runs off the Swing thread on the single-thread executor, so previews are
    	// processed one at a time in the order requested. Label text is set on the event thread.
    	Runnable r = new Runnable()
    	{
    		@Override
    		public void run()
    		{
    			// The asset scan runs on the executor thread, not the Swing thread.
    			PowerUnit unit = getMessageBoard(unitID);
    			if(unit != null)
    			{
    				SwingUtilities.invokeLater(() -> {
    					JLabel l = unitNameLabels.get(unitID);
    					l.setText(unit.getUnitName() + "  ");
    					l.setToolTipText(unit.getUnitName());
    					actionsBox.revalidate();
    					actionsBox.repaint();
    				});
    		    	// The cast requires that a unit found for a preview is a
    		    	// PowerUnitMessageBoard.
    		    	Sequence seq = ((PowerUnitMessageBoard)unit).getCurrentlyPlayingMessage();
    		    	if (seq != null) 
    		    	{
    		    		if(seq != null)
    		    		{
    		    			previewRenderers.get(unit.solarnetID).setSequence(seq);
    		    		}
    		    	}

    			}
    		}
    	};
    	
    	// submit returns at once; with a single worker, a task queued by a later message result
    	// runs after the earlier ones.
    	messageRetrievalExecutor.submit(r);
	}

	
	/**
	 * One renderer and one panel per message-sign action, created and started in scenario().
	 */
	HashMap<String, SequenceRenderer> previewRenderers = new HashMap<>();
	HashMap<String, BufferJPanel> panels = new HashMap<>();
	
	private Icon getIcon(ScenarioSource s) {
		return SmartZoneIcons.getSourceIcon(s.type);
	}


	private Icon getIcon(ScenarioAction a) {
		return SmartZoneIcons.getActionIcon(a.type);
	}

	/**
	 * The maximum size takes the preferred height and a 10000-pixel width, so BoxLayout can
	 * stretch the component sideways but not vertically.
	 */
	private void fixHeight(JComponent c) {
		Dimension d = c.getPreferredSize();
		d.width = 10000;
		c.setMaximumSize(d);
	}

	public void setChanged(boolean c) {
		changed = c;
		// The lambda reads changed when it runs on the event thread, so after two quick calls both
		// runnables apply the last value. true gives a green dashed border and false gives the
		// plain 3-pixel line border.
		SwingUtilities.invokeLater(() -> {
			if (changed) {
				mainBox.setBorder(BorderFactory.createCompoundBorder(
						BorderFactory.createEmptyBorder(5, 5, 5, 5),
						BorderFactory.createDashedBorder(SmartzoneGuiConstants.positive_green, 3, 3, 1, false)));
			} else {
				mainBox.setBorder(BorderFactory.createCompoundBorder(
	                                BorderFactory.createEmptyBorder(5, 5, 5, 5),
	                                BorderFactory.createLineBorder(SmartzoneGuiConstants.clean, 3)
	                                ));
			}
			mainBox.repaint();
		});
	}

}
