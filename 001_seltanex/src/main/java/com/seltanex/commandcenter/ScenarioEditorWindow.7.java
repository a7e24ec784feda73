package com.seltanex.commandcenter;
import static com.seltanex.gui.SmartzoneGuiConstants.buttonLarge;
import static com.seltanex.gui.SmartzoneGuiConstants.buttonMedium;
import static com.seltanex.gui.SmartzoneGuiConstants.buttonSmall;

import com.seltanex.gui.SmartzoneGuiConstants.JButtonNegativeAction;
import com.seltanex.gui.SmartzoneGuiConstants.JButtonNormal;
import com.seltanex.gui.TR;
import com.seltanex.protocols.solarnetcontrol.MsgItsDataSources.ItsSource;
import com.seltanex.protocols.solarnetcontrol.MsgScenarioList;
import com.seltanex.protocols.solarnetcontrol.MsgScenarioList.CalendarEntry;
import com.seltanex.protocols.solarnetcontrol.MsgScenarioList.ScenarioCondition;
import com.seltanex.protocols.solarnetcontrol.MsgScenarioList.ScenarioSource;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextPane;
import javax.swing.text.AttributeSet;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyleContext;

public class ScenarioEditorWindow
{
	ArrayList<ItsSource> availableErrorSources = new ArrayList<ItsSource>();
	
	DefaultComboBoxModel<String> model = new DefaultComboBoxModel<>();

	private abstract class SourceComponent extends JComponent
	{	
		private static final long serialVersionUID = 1L;
		protected ItsSource s;
			
		public SourceComponent()
		{
			// Caps the height at 96 so BoxLayout containers don't stretch rows vertically. The
			// width is effectively unbounded.
			setMaximumSize(new Dimension(10000,96));
		}
		
		/**
		 * A red border marks a row flagged as problematic. Clearing the flag restores the default
		 * padded bevel border.
		 */
		public void setProblematic(boolean problematic)
		{
			if(problematic)
			{
				setBorder(BorderFactory.createLineBorder(Color.red));
			}
			else
			{
				setBorder(BorderFactory.createCompoundBorder(BorderFactory.createEmptyBorder(2,2,2,2),BorderFactory.createLoweredBevelBorder()));
			}
		}
		
		public ItsSource getSource()
		{
			return s;
		}
			
		public abstract ScenarioCondition getCondition();
		
		public abstract void setValues(ScenarioCondition c);
		
		public abstract boolean conflicts(SourceComponent other);
	}	
	
	public class CalendarSelections
	{
		String dateType;
		String dateValues;
		String timeType;
		String timeValues;
		String startTimeValues;
		String stopTimeValues;
		
		public CalendarSelections(String dateType, String dateValues, String timeType, String timeValues, String startTimeValues, String stopTimeValues) {
			this.dateType = dateType;
			this.dateValues = dateValues;
			this.timeType = timeType;
			this.timeValues = timeValues;
			this.startTimeValues = startTimeValues;
			this.stopTimeValues = stopTimeValues;
		}
	}
	
	/**
	 * Condition row that names an ITS source reporting an error. It holds no extra values, so
	 * setValues has nothing to apply.
	 */
	private class ErrorSourceComponent extends SourceComponent 
	{
		private static final long serialVersionUID = 1L;
		
		public ErrorSourceComponent(ItsSource ret, Rule rule, Box box)
		{
			s = ret;
			
			setBorder(BorderFactory.createCompoundBorder(BorderFactory.createEmptyBorder(2,2,2,2),BorderFactory.createLoweredBevelBorder()));
			setLayout(new BoxLayout(this,BoxLayout.PAGE_AXIS));
			
			Box line=Box.createHorizontalBox();
			add(line);
			
			line.add(Box.createHorizontalGlue());
			JButtonNegativeAction deleteSourceButton = new JButtonNegativeAction(TR.get("X"),buttonSmall);
			deleteSourceButton.addActionListener(a->{deleteSource(this, rule, box);});
			deleteSourceButton.setToolTipText("Delete this condition");
			line.add(deleteSourceButton);
			
			line=Box.createHorizontalBox();
			add(line);
			
			JLabel errSource = new JLabel(TR.get(" Source of Error:") + " ");
			errSource.setForeground(Color.red);
			line.add(errSource);
			
			JLabel icon = new JLabel(SmartZoneIcons.getSourceIcon(s.readingType));
			line.add(Box.createHorizontalStrut(16));
			line.add(icon);
			
			// The choices are a snapshot of availableErrorSources taken at construction time.
			// Sources added later do not appear in existing rows.
			JComboBox<ItsSource> sources = new JComboBox<ItsSource>(availableErrorSources.toArray(new ItsSource[0]));			
			fixHeight(sources);
			sources.setSelectedItem(s);
			// Changing the selection is handled by ItemChangeListener with this row, its rule and
			// its box.
			sources.addItemListener(new ItemChangeListener(this, rule, box));
			line.add(sources);
		}

		@Override
		public ScenarioCondition getCondition() 
		{
			// Only the source identity fields are copied into the condition. An error condition
			// carries no thresholds.
			ScenarioCondition c = new ScenarioCondition();
			c.source = new ScenarioSource();
			c.source.sourceID = s.id;
			c.source.type = s.readingType;
			c.source.lane = s.lane;
			c.source.name = s.name;
			return c;
		}

		@Override
		public void setValues(ScenarioCondition values) 
		{
			
		}

		@Override
		public boolean conflicts(SourceComponent other) 
		{
			// Never reports a conflict, even between two error rows.
			if(!(other instanceof ErrorSourceComponent)) return false;
			ErrorSourceComponent o = (ErrorSourceComponent)other;
			return false;
		}
	}
	
	/**
	 * Rebuilds the schedule summary inside p from scratch each time it is called, so removeAll
	 * must come first or old lines would pile up. A null selections value shows "none". In every
	 * case a Change button is added that reopens CalendarDialog for the same panel.
	 */
	private void updateSelectionsLabel(JPanel p, CalendarSelections selections, Rule rule, Box box, CalendarSourceComponent cmp) {
		
		p.removeAll();
		p.setLayout(new BoxLayout(p, BoxLayout.PAGE_AXIS));
		
		Box line = Box.createHorizontalBox();
		p.add(line);
		
		line.add(Box.createHorizontalStrut(16));
		
		p.add(Box.createVerticalStrut(8));
		
		if(selections != null) {

			// dateType selects the formatting branch below. Any type that is not listed is shown
			// raw.
			JLabel typeLabel = new JLabel(TR.get("Current Schedule: " + selections.dateType));
			fixHeight(typeLabel);
			line.add(typeLabel);
			line = Box.createHorizontalBox();
			
			line.add(Box.createHorizontalStrut(16));
			
			p.add(Box.createVerticalStrut(8));
			p.add(line);

			String formattedDateValues = "";
			if(selections.dateType.equals("Weekly")) {
				// Each colon-separated entry is a boolean for the day at the same index in
				// CalendarEntry.DAYS, e.g. "true:false:true" lists DAYS[0] and DAYS[2]. More
				// entries than DAYS has would overrun that array.
				String[] days = selections.dateValues.split(":");
				
				StringBuilder sb = new StringBuilder();
				for(int i = 0; i < days.length; i++) {
					if(Boolean.parseBoolean(days[i])) {
						sb.append(MsgScenarioList.CalendarEntry.DAYS[i] + ", ");
					}
				}
				// Drops the trailing ", " left by the loop. If no day is flagged true, the builder
				// is empty and substring(0, -2) throws StringIndexOutOfBoundsException, so a
				// weekly schedule needs at least one selected day.
				formattedDateValues = "On " + sb.toString().substring(0, sb.toString().length() - 2);
			}
			else if(selections.dateType.equals("Single Date")) {
				// The first colon becomes a space and the second becomes ", ", so "Jan:5:2024"
				// shows as "On Jan 5, 2024".
				formattedDateValues = ("On " + selections.dateValues.replaceFirst(":", " ").replaceFirst(":", ", "));
			}
			else if(selections.dateType.equals("Range of Dates")) {
				// Five colons are turned in sequence into month/day, day/year, start/end,
				// month/day and day/year separators. The order of the replaceFirst calls matters
				// because each one consumes the leftmost remaining colon.
				formattedDateValues = ("From " + selections.dateValues.replaceFirst(":", " ").replaceFirst(":", ", ").replaceFirst(":", " to ").replaceFirst(":", " ").replaceFirst(":", ", "));
			}
			else if(selections.dateType.equals("Monthly, Specific Dates")) {
				String replaced = selections.dateValues.replaceAll(":", ", ");
				// The stored values are expected to end with a colon. Replacing it leaves a
				// trailing ", ", which is cut off here. A value without a trailing colon loses its
				// last two characters instead, and an empty value throws.
				formattedDateValues = "On the " + replaced.substring(0, replaced.length() - 2);
			}
			else if(selections.dateType.equals("Monthly, Specific Days")) {
				StringBuilder sb = new StringBuilder();
				for(String choice : selections.dateValues.split(":")) {
					String p1 = "";
					String p2 = "";
					// Each entry is "<week>-<weekday>", e.g. "2-3" means 2nd Wednesday. An entry
					// without a "-" makes parts[1] throw, and unmatched numbers leave a blank
					// ordinal or day name.
					String[] parts = choice.split("-");
					switch(parts[0]) {
						case "1":
							p1 = "1st";
							break;
						case "2":
							p1 = "2nd";
							break;
						case "3":
							p1 = "3rd";
							break;
						case "4":
							p1 = "4th";
							break;
						case "5":
							p1 = "5th";
							break;
					}
					switch(parts[1]) {
						case "1":
							p2 = "Monday";
							break;
						case "2":
							p2 = "Tuesday";
							break;
						case "3":
							p2 = "Wednesday";
							break;
						case "4":
							p2 = "Thursday";
							break;
						case "5":
							p2 = "Friday";
							break;
						case "6":
							p2 = "Saturday";
							break;
						case "7":
							p2 = "Sunday";
							break;
					}
					sb.append(p1 + " " + p2 + ", ");
				}
				String replaced = sb.toString();
				// Strips the final ", ". If the value yields no entries, this throws on the
				// negative end index.
				formattedDateValues = "On the " + replaced.substring(0, replaced.length() - 2);
			}
			else {
				formattedDateValues = selections.dateValues;
			}
			
			JLabel dateValuesLabel = new JLabel(TR.get(formattedDateValues));
			fixHeight(dateValuesLabel);
			line.add(dateValuesLabel);
			line = Box.createHorizontalBox();
			
			line.add(Box.createHorizontalStrut(16));
			
			p.add(Box.createVerticalStrut(8));
			p.add(line);
			
			// Any timeType other than "At" is treated as a start/stop range, so startTimeValues
			// and stopTimeValues must be non-null then.
			if(selections.timeType.equals("At")) {
				// Format conversion: the first colon is parked as "@" so that later replaceFirst
				// calls skip it, then restored. For example "10:30:AM:EST" becomes "10@30:AM:EST",
				// then "10@30 AM:EST", then "10@30 AM (EST", and ends as "10:30 AM (EST)".
				String formattedTime = selections.timeValues.replaceFirst(":", "@").replaceFirst(":", " ").replaceFirst(":", " (").replaceFirst("@", ":") + ")";
				JLabel timeValuesLabel = new JLabel(TR.get("At " + formattedTime));
				fixHeight(timeValuesLabel);
				line.add(timeValuesLabel);
			}
			else {
				// Same conversion as the single-time case, applied to the start and stop values.
				// Both need all three colons or the brackets come out unbalanced.
				String formattedStartTime = selections.startTimeValues.replaceFirst(":", "@").replaceFirst(":", " ").replaceFirst(":", " (").replaceFirst("@", ":") + ")";
				String formattedStopTime = selections.stopTimeValues.replaceFirst(":", "@").replaceFirst(":", " ").replaceFirst(":", " (").replaceFirst("@", ":") + ")";
				JLabel timeRangeValuesLabel = new JLabel(TR.get("From " + formattedStartTime + " to " + formattedStopTime));
				fixHeight(timeRangeValuesLabel);
				line.add(timeRangeValuesLabel);
			}
		}
		else {
			JLabel typeLabel = new JLabel(TR.get("Current Schedule: none"));
			fixHeight(typeLabel);
			line.add(typeLabel);
		}
		
		JButtonNormal b = new JButtonNormal("Change", buttonMedium);
		b.addActionListener(new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent e) {
				// The dialog is modal and blocks until it is closed. It is given p and cmp so its
				// OK handler can refresh this summary.
				new CalendarDialog(rule, box, selections, p, cmp);
			}
		});
		line.add(b);
		
		line.add(Box.createHorizontalGlue());
			
		p.revalidate();
		p.repaint();
	}
	
	public class ErrorTextPane extends JTextPane
	{	
		private static final long serialVersionUID = 1L;

		public void setErrorText(JTextPane tp, String msg)
		{
			//Set the error text message
			StyleContext sc = StyleContext.getDefaultStyleContext();
			// The attributes replace the existing ones rather than merging with them, so the pane
			// always shows red justified text.
			AttributeSet attr = sc.addAttribute(SimpleAttributeSet.EMPTY, StyleConstants.Foreground, Color.RED);
				
			attr = sc.addAttribute(attr, StyleConstants.Alignment, StyleConstants.ALIGN_JUSTIFIED);
			// Applies to the given pane tp, which is not necessarily this instance.
			tp.setCharacterAttributes(attr, true);
			tp.setText(msg);
		}
	}
	
	public class CalendarDialog extends JDialog
	{	
		private static final long serialVersionUID = 1L;
		private ErrorTextPane errorText;
		
		private final JComboBox<String> monthInput = new JComboBox<String>(CalendarEntry.MONTHS);
		/**
		 * Initial day list matches the month shown first. The listeners in createGUI replace the
		 * model whenever the month changes, so the days stay valid for that month.
		 */
		private final JComboBox<Integer> dateInput = new JComboBox<Integer>(CalendarEntry.getDates(monthInput.getSelectedItem().toString()));
		private final JComboBox<Integer> yearInput = new JComboBox<Integer>(CalendarEntry.YEARS);
		
		private final JComboBox<String> monthInputStart = new JComboBox<String>(CalendarEntry.MONTHS);
		private final JComboBox<String> monthInputEnd = new JComboBox<String>(CalendarEntry.MONTHS);
		private final JComboBox<Integer> dateInputStart = new JComboBox<Integer>(CalendarEntry.getDates(monthInputStart.getSelectedItem().toString()));
		private final JComboBox<Integer> dateInputEnd = new JComboBox<Integer>(CalendarEntry.getDates(monthInputEnd.getSelectedItem().toString()));
		private final JComboBox<Integer> yearInputStart = new JComboBox<Integer>(CalendarEntry.YEARS);
		private final JComboBox<Integer> yearInputEnd = new JComboBox<Integer>(CalendarEntry.YEARS);
		
		JCheckBox cb1 = new JCheckBox(TR.get(CalendarEntry.DAYS[0]));
		JCheckBox cb2 = new JCheckBox(TR.get(CalendarEntry.DAYS[1]));
		JCheckBox cb3 = new JCheckBox(TR.get(CalendarEntry.DAYS[2]));
		JCheckBox cb4 = new JCheckBox(TR.get(CalendarEntry.DAYS[3]));
		JCheckBox cb5 = new JCheckBox(TR.get(CalendarEntry.DAYS[4]));
		JCheckBox cb6 = new JCheckBox(TR.get(CalendarEntry.DAYS[5]));
		JCheckBox cb7 = new JCheckBox(TR.get(CalendarEntry.DAYS[6]));
		
		private final JComboBox<String> datesInput = new JComboBox<String>(CalendarEntry.DATES2);
		private final ArrayList<String> datesList = new ArrayList<String>();

		private final JComboBox<String> hourInput = new JComboBox<String>(CalendarEntry.HOURS);
		private final JComboBox<String> minuteInput = new JComboBox<String>(CalendarEntry.MINUTES);
		private final JComboBox<String> markerInput = new JComboBox<String>(CalendarEntry.MARKERS);
		private final JComboBox<String> hourStartInput = new JComboBox<String>(CalendarEntry.HOURS);
		private final JComboBox<String> minuteStartInput = new JComboBox<String>(CalendarEntry.MINUTES);
		private final JComboBox<String> markerStartInput = new JComboBox<String>(CalendarEntry.MARKERS);
		private final JComboBox<String> hourEndInput = new JComboBox<String>(CalendarEntry.HOURS);
		private final JComboBox<String> minuteEndInput = new JComboBox<String>(CalendarEntry.MINUTES);
		private final JComboBox<String> markerEndInput = new JComboBox<String>(CalendarEntry.MARKERS);
		private final JComboBox<String> timeZoneInput = new JComboBox<String>(CalendarEntry.TIMEZONES);
		
		JPanel p = new JPanel();
		Rule rule;
		Box box;
		CalendarSelections selections;
		ButtonGroup dateTypeOptions;
		ButtonGroup timeTypeOptions;
		ArrayList<JCheckBox> monthlyCbGroup1;
		ArrayList<JCheckBox> monthlyCbGroup2;
		
		public CalendarDialog(Rule rule, Box box, CalendarSelections selections, JPanel selectionsLabel, CalendarSourceComponent cmp)
		{
			// Null owner with modal=true blocks input to other windows until disposed. Because
			// setVisible is the last constructor call, it blocks here.
			super((Frame)null, true);
			setMinimumSize(new Dimension(600,600));
			this.rule = rule;
			this.box = box;
			this.selections = selections;
			// The GUI must be built before pack() so the dialog is sized to its contents.
			createGUI(rule, box, selectionsLabel, cmp);
			pack();
			setLocationRelativeTo(null);
			setVisible(true);
		}
		
		private void createGUI(Rule rule, Box box, JPanel selectionsLabel, CalendarSourceComponent cmp)
		{
			
			Box c = Box.createVerticalBox();			
			setContentPane(c);
			
			errorText = new ErrorTextPane();
			errorText.setEditable(false);
			errorText.setVisible(true);
			
			errorText.setMaximumSize(new Dimension(800,128));
			
			add(errorText);

			/*
			 * Add JPanel to hold the date/time components for each selection type
			 * and add each group of components (can be any UI object, including a panel or list)
			 */
			p.setLayout(new BoxLayout(p, BoxLayout.PAGE_AXIS));
			add(p);
			
			/*
			 * Populate date choices for dates relative to the selected month
 			 */
			monthInput.addItemListener(new ItemListener() {
				
				@Override
				public void itemStateChanged(ItemEvent e) {
					DefaultComboBoxModel<Integer> model = new DefaultComboBoxModel<>(CalendarEntry.getDates(monthInput.getSelectedItem().toString()));
					dateInput.setModel(model);
				}
			});
			
			monthInputStart.addItemListener(new ItemListener() {
				
				@Override
				public void itemStateChanged(ItemEvent e) {
					DefaultComboBoxModel<Integer> model = new DefaultComboBoxModel<>(CalendarEntry.getDates(monthInputStart.getSelectedItem().toString()));
					dateInputStart.setModel(model);
				}
			});
			
			monthInputEnd.addItemListener(new ItemListener() {
				
				@Override
				public void itemStateChanged(ItemEvent e) {
					DefaultComboBoxModel<Integer> model = new DefaultComboBoxModel<>(CalendarEntry.getDates(monthInputEnd.getSelectedItem().toString()));
					dateInputEnd.setModel(model);
				}
			});
			
			setDateComponents(rule, box);
			
			// Use of existing CalendarSelections object to display the
			// current config when the source component has already been set
			if(selections != null) {
				// Pre-fills the inputs from the existing schedule. This runs after
				// setDateComponents so the components it sets already exist.
				setCurrentSelections(selections);
			}
			
			Box bar=Box.createHorizontalBox();
			c.add(bar);
			
			JButtonNegativeAction button = new JButtonNegativeAction("Cancel", buttonLarge);
			bar.add(button);
			button.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent arg0)
				{
					CalendarDialog.this.dispose();
				}
			});
			
			bar.add(Box.createHorizontalGlue());
			
			JButtonNormal okButton = new JButtonNormal("OK", buttonLarge);
			bar.add(okButton);
			// OK delegates to setSelections with the same panel and component, which updates the
			// caller's summary.
			okButton.addActionListener(a->{setSelections(selectionsLabel, cmp, rule, box);});
		}
	}
}
