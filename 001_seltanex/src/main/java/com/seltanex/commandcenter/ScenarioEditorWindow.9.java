package com.seltanex.commandcenter;
import com.seltanex.gui.TR;
import com.seltanex.info.Log;
import com.seltanex.protocols.solarnetcontrol.MsgItsDataSources;
import com.seltanex.protocols.solarnetcontrol.MsgScenarioList;
import com.seltanex.protocols.solarnetcontrol.MsgScenarioSnapshot;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;

import javax.swing.AbstractButton;
import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

public class ScenarioEditorWindow {

	private MsgItsDataSources dataSources;
	
	private MsgScenarioList.ScenarioMsg activeScenario;

	private final ArrayList<Rule> rules = new ArrayList<>(),
			errorRules = new ArrayList<>();

	private Container rulesPane;
	private Container errorRulesPane;

	private JFrame window;
	private JTextArea titleInput;

	private ScenarioSnapshotDialog snapshotDialog;

	public class CalendarDialog extends JDialog {

		private final JComboBox<String> monthInput = new JComboBox<String>(MsgScenarioList.CalendarEntry.MONTHS);
		private final JComboBox<Integer> dateInput = new JComboBox<Integer>(
				MsgScenarioList.CalendarEntry.getDates((String) monthInput.getSelectedItem())),
				yearInput = new JComboBox<Integer>(MsgScenarioList.CalendarEntry.YEARS);

		private final JComboBox<String> monthInputStart = new JComboBox<String>(MsgScenarioList.CalendarEntry.MONTHS),
				monthInputEnd = new JComboBox<String>(MsgScenarioList.CalendarEntry.MONTHS);
		private final JComboBox<Integer> dateInputStart = new JComboBox<Integer>(
				MsgScenarioList.CalendarEntry.getDates((String) monthInputStart.getSelectedItem())),
				dateInputEnd = new JComboBox<Integer>(
						MsgScenarioList.CalendarEntry.getDates((String) monthInputEnd.getSelectedItem())),
				yearInputStart = new JComboBox<Integer>(MsgScenarioList.CalendarEntry.YEARS),
				yearInputEnd = new JComboBox<Integer>(MsgScenarioList.CalendarEntry.YEARS);

		JCheckBox cb1 = new JCheckBox(TR.get(MsgScenarioList.CalendarEntry.DAYS[0])),
				cb2 = new JCheckBox(TR.get(MsgScenarioList.CalendarEntry.DAYS[1])),
				cb3 = new JCheckBox(TR.get(MsgScenarioList.CalendarEntry.DAYS[2])),
				cb4 = new JCheckBox(TR.get(MsgScenarioList.CalendarEntry.DAYS[3])),
				cb5 = new JCheckBox(TR.get(MsgScenarioList.CalendarEntry.DAYS[4])),
				cb6 = new JCheckBox(TR.get(MsgScenarioList.CalendarEntry.DAYS[5])),
				cb7 = new JCheckBox(TR.get(MsgScenarioList.CalendarEntry.DAYS[6]));

		private final JComboBox<String> hourInput = new JComboBox<String>(MsgScenarioList.CalendarEntry.HOURS),
				minuteInput = new JComboBox<String>(MsgScenarioList.CalendarEntry.MINUTES),
				markerInput = new JComboBox<String>(MsgScenarioList.CalendarEntry.MARKERS),
				hourStartInput = new JComboBox<String>(MsgScenarioList.CalendarEntry.HOURS),
				minuteStartInput = new JComboBox<String>(MsgScenarioList.CalendarEntry.MINUTES),
				markerStartInput = new JComboBox<String>(MsgScenarioList.CalendarEntry.MARKERS),
				hourEndInput = new JComboBox<String>(MsgScenarioList.CalendarEntry.HOURS),
				minuteEndInput = new JComboBox<String>(MsgScenarioList.CalendarEntry.MINUTES),
				markerEndInput = new JComboBox<String>(MsgScenarioList.CalendarEntry.MARKERS),
				timeZoneInput = new JComboBox<String>(MsgScenarioList.CalendarEntry.TIMEZONES);

		ButtonGroup dateTypeOptions, timeTypeOptions;
		ArrayList<JCheckBox> monthlyCbGroup1, monthlyCbGroup2;

		/**
		 * Returns null when no button in the group is selected.
		 */
		public String getSelectedButtonText(ButtonGroup buttonGroup) {
			for (Enumeration<AbstractButton> buttons = buttonGroup.getElements(); buttons.hasMoreElements();) {
				AbstractButton button = buttons.nextElement();

				if (button.isSelected()) {
					return button.getText();
				}
			}

			return null;
		}

		/**
		 * Selects every button whose text equals type; with no match the selection stays
		 * unchanged. A null type throws NullPointerException.
		 */
		public void setSelectedDateButton(String type) {
			Enumeration<AbstractButton> buttons = dateTypeOptions.getElements();
			while (buttons.hasMoreElements()) {
				AbstractButton button = buttons.nextElement();
				if (button.getText().equals(type)) {
					button.setSelected(true);
				}
			}
		}

		public void setSelectedTimeButton(String type) {
			Enumeration<AbstractButton> buttons = timeTypeOptions.getElements();
			while (buttons.hasMoreElements()) {
				AbstractButton button = buttons.nextElement();
				if (button.getText().equals(type)) {
					button.setSelected(true);
				}
			}
		}

		// Date and time values are stored colon-separated.
		private void setCurrentSelections(CalendarSelections selections) {
			setSelectedDateButton(selections.dateType);
			setSelectedTimeButton(selections.timeType);

			String dv[];
			// Without a colon the whole string becomes the single element, so a null dateValues
			// yields a one-element array holding null.
			if (selections.dateValues != null && selections.dateValues.contains(":")) {
				dv = selections.dateValues.split(":");
			} else {
				dv = new String[] { selections.dateValues };
			}
			// A null dateType throws NullPointerException in this switch, and unknown types leave
			// the date controls untouched.
			switch (selections.dateType) {
				// Each entry in dv must equal a checkbox name with its first two characters
				// removed; a checkbox whose name is shorter than two characters throws here.
				case "Monthly, Specific Dates" :
					for (String date : dv) {
						for (JCheckBox cb : monthlyCbGroup1) {
							if (date.equals(cb.getName().substring(2, cb.getName().length()))) {
								cb.setSelected(true);
							}
						}
					}
					break;
				case "Monthly, Specific Days" :
					for (String date : dv) {
						for (JCheckBox cb : monthlyCbGroup2) {
							if (date.equals(cb.getName())) {
								cb.setSelected(true);
							}
						}
					}
					break;
				case "Daily" :
					break;
				case "Weekly" :
					// Weekly values must hold at least seven colon-separated entries, one per day
					// in DAYS order; fewer entries throw ArrayIndexOutOfBoundsException.
					// Boolean.parseBoolean maps anything but "true" (any case) to false.
					cb1.setSelected(Boolean.parseBoolean(dv[0]));
					cb2.setSelected(Boolean.parseBoolean(dv[1]));
					cb3.setSelected(Boolean.parseBoolean(dv[2]));
					cb4.setSelected(Boolean.parseBoolean(dv[3]));
					cb5.setSelected(Boolean.parseBoolean(dv[4]));
					cb6.setSelected(Boolean.parseBoolean(dv[5]));
					cb7.setSelected(Boolean.parseBoolean(dv[6]));
					break;
				// Single Date needs month, date and year in that order, for example
				// "March:14:2025"; the date is parsed to Integer so it matches the Integer items
				// of dateInput, and a non-numeric value throws NumberFormatException.
				case "Single Date" :
					monthInput.setSelectedItem(dv[0]);
					dateInput.setSelectedItem(Integer.parseInt(dv[1]));
					yearInput.setSelectedItem(dv[2]);
					break;
				// Range of Dates needs six values: start month, date and year, then end month,
				// date and year.
				case "Range of Dates" :
					monthInputStart.setSelectedItem(dv[0]);
					dateInputStart.setSelectedItem(Integer.parseInt(dv[1]));
					yearInputStart.setSelectedItem(dv[2]);
					monthInputEnd.setSelectedItem(dv[3]);
					dateInputEnd.setSelectedItem(Integer.parseInt(dv[4]));
					yearInputEnd.setSelectedItem(dv[5]);
					break;
				default :

			}

			switch (selections.timeType) {
				// The "At" value must hold hour, minute, marker and time zone, for example
				// "9:30:AM:EST"; fewer parts throw.
				case "At" :
					String[] timeValues = selections.timeValues.split(":");
					hourInput.setSelectedItem(timeValues[0]);
					minuteInput.setSelectedItem(timeValues[1]);
					markerInput.setSelectedItem(timeValues[2]);
					timeZoneInput.setSelectedItem(timeValues[3]);
					break;
				// The time zone is read only from the stop time, which therefore needs four parts;
				// the start time needs three.
				case "From" :
					String[] startTimeValues = selections.startTimeValues.split(":");
					hourStartInput.setSelectedItem(startTimeValues[0]);
					minuteStartInput.setSelectedItem(startTimeValues[1]);
					markerStartInput.setSelectedItem(startTimeValues[2]);

					String[] stopTimeValues = selections.stopTimeValues.split(":");
					hourEndInput.setSelectedItem(stopTimeValues[0]);
					minuteEndInput.setSelectedItem(stopTimeValues[1]);
					markerEndInput.setSelectedItem(stopTimeValues[2]);
					timeZoneInput.setSelectedItem(stopTimeValues[3]);
					break;
				default :

			}

		}

		public void setValues(MsgScenarioList.ScenarioCondition values) {
			if (values.cal != null) {
				this.setCurrentSelections(new ScenarioEditorWindow.CalendarSelections(values.cal.dateType,
						values.cal.dateValues, values.cal.timeType, values.cal.time, values.cal.startTime,
						values.cal.stopTime));
			}
		}

	}

	public class CalendarSelections {
		String dateType, dateValues, timeType, timeValues, startTimeValues, stopTimeValues;

		public CalendarSelections(String dateType, String dateValues, String timeType, String timeValues,
				String startTimeValues, String stopTimeValues) {
			this.dateType = dateType;
			this.dateValues = dateValues;

			this.timeType = timeType;
			this.timeValues = timeValues;
			this.startTimeValues = startTimeValues;
			this.stopTimeValues = stopTimeValues;
		}
	}

	private class ItemChangeListener implements ItemListener {

		Rule rule;
		Box box;
		JComponent cmp;
		MsgScenarioList.ScenarioAction act;

		ItemChangeListener(SourceComponent cmp, Rule rule, Box box) {
			this.rule = rule;
			this.box = box;
			this.cmp = cmp;
		}

		ItemChangeListener(MsgScenarioList.ScenarioAction act, ActionComponent cmp, Rule rule, Box box) {
			this.rule = rule;
			this.box = box;
			this.cmp = cmp;
			this.act = act;
		}

		@Override
		public void itemStateChanged(ItemEvent event) {
			// Only SELECTED events are handled, because a combo box change also fires DESELECTED
			// for the previous item, which would otherwise rebuild the row twice.
			if (event.getStateChange() == ItemEvent.SELECTED) {
				Object item = event.getItem();
				// The position is taken before deletion so the replacement is inserted where the
				// old component sat.
				int pos = ScenarioEditorWindow.this.getIndexOfComponent(cmp, box);
				if (act == null) {
					ScenarioEditorWindow.this.deleteSource((SourceComponent) cmp, rule, box);
					rule.addSource(Collections.singletonList((MsgItsDataSources.ItsSource) item), pos);
				} else if (act.type != ((MsgScenarioList.ScenarioAction) item).type) {
					ScenarioEditorWindow.this.deleteAction((ActionComponent) cmp, rule, box);
					rule.addAction((MsgScenarioList.ScenarioAction) item, pos);
				} else {
					((ActionComponent) cmp).changeAction((MsgScenarioList.ScenarioAction) item);
					ScenarioEditorWindow.this.validateRules(false);
				}
			}
		}

	}

	/**
	 * Returns 0 when cmp is not a child of box, so a missing component is treated as the first
	 * position.
	 */
	private int getIndexOfComponent(JComponent cmp, Box box) {
		Component[] cmps = box.getComponents();
		for (int i = 0; i < cmps.length; i++) {
			if ((JComponent) cmps[i] == cmp) {
				return i;
			}
		}
		return 0;
	}

	// Lets the component stretch horizontally while keeping its preferred height.
	private void fixHeight(JComponent c) {
		Dimension d = c.getPreferredSize();
		// A very large maximum width lets box layouts stretch the component across the row while
		// its maximum height stays at the preferred height.
		d.width = 10_000;
		c.setMaximumSize(d);
	}

	/**
	 * Sends a query for the active scenario's snapshots; the reply arrives later through
	 * acceptSnapshots. Failures are logged and not rethrown.
	 */
	private void loadSnapshots() {
		
		try {

			MsgScenarioSnapshot myQuery = new MsgScenarioSnapshot();
			myQuery.queryScenarioID = activeScenario.scenarioID;
			CommandCenter.sendControlMessage(myQuery);

		} catch (Error | Exception e) {

			Log.error("ScenarioEditorWindow", "Failed to request scenario snapshots");
		}

	}

	/**
	 * A reply carrying queryScenarioID is a snapshot list and opens a new dialog. A reply carrying
	 * querySnapshotId loads one snapshot's scenario into the dialog that is already open and is
	 * ignored if no dialog exists.
	 */
	public void acceptSnapshots(MsgScenarioSnapshot snapshots) {
		try {
			if (snapshots.queryScenarioID != null) {
				snapshotDialog = new ScenarioSnapshotDialog(ScenarioEditorWindow.this, dataSources);
				snapshotDialog.acceptScenario(activeScenario);
				snapshotDialog.acceptSnapshots(snapshots);
			} else if (snapshotDialog != null && snapshots.querySnapshotId != null) {
				snapshotDialog.acceptScenario(snapshots.snapshot.scenario);
			}
		} catch (Error | Exception e) {

			Log.error("ScenarioEditorWindow", "Failed to request scenario snapshots: ", e);
		}
	}

	/**
	 * Replaces all editor content with the given scenario. Both panes and both rule lists are
	 * cleared first, so rules from the earlier scenario do not remain.
	 */
	public void loadScenarioSnapshot(MsgScenarioList.ScenarioMsg scenario) {

		activeScenario = scenario;

		titleInput.setText(scenario.title);
		errorRulesPane.removeAll();
		rulesPane.removeAll();
		rules.clear();
		errorRules.clear();
		for (MsgScenarioList.ScenarioRule rule : scenario.rules) {

			// Rules with errorActions go to the error pane through errorScenario; all others
			// become Rule components in the main pane, in the same order as scenario.rules.
			if (rule.errorActions != null) {

				errorScenario(rule);

			} else {

				final Rule r = new Rule(rule);
				rules.add(r);

				rulesPane.add(r);

			}
		}

		// Revalidate and repaint are needed after removeAll and add, or the panes keep showing
		// stale layout.
		rulesPane.revalidate();
		errorRulesPane.revalidate();
		rulesPane.repaint();
		errorRulesPane.repaint();
	}

	/**
	 * Asks for a name and description and requests a server-side snapshot of the stored scenario
	 * by ID, so unsaved edits in this window are not captured. Cancel sends nothing.
	 */
	private void saveSnapshot() {

		try {
			JLabel label = new JLabel(
					"<html>Please enter a snapshot name/description. <br/><br/>Please note: "
							+ "Local changes made in this window<br/>will not be saved, "
							+ "only the original state of <br/>the scenario. Please save your"
							+ " local edits to <br/>take a snapshot of the latest stored scenario."
							+ "<br/><br/></html>");
			JTextField name = new JTextField();
			JTextField description = new JTextField();
			Object[] message = new Object[] { label, "Name:", name, "Description:", description };
			int option = JOptionPane.showConfirmDialog(window, message, "Enter all your values",
					JOptionPane.OK_CANCEL_OPTION);
			if (option == JOptionPane.OK_OPTION) {

				MsgScenarioSnapshot myQuery = new MsgScenarioSnapshot();
				myQuery.takeSnapshotOfScenarioId = activeScenario.scenarioID;
				myQuery.takeSnapshotName = name.getText();
				myQuery.takeSnaptshotDescription = description.getText();
				CommandCenter.sendControlMessage(myQuery);
			}

		} catch (Error | Exception e) {
			Log.error("ScenarioEditorWindow", "Failed to request scenario snapshots");
		}

	}



	private void alert(String text) {
		JOptionPane.showMessageDialog(window, text, TR.get("Error"), JOptionPane.ERROR_MESSAGE);

	}

}
