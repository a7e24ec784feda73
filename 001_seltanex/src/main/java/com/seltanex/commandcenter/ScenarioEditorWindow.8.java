package com.seltanex.commandcenter;
import com.seltanex.gui.SmartzoneGuiConstants;
import com.seltanex.gui.TR;
import com.seltanex.protocols.solarnetcontrol.MsgScenarioList;
import java.awt.GridLayout;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

public class ScenarioEditorWindow
{
	/**
	 * CalendarSelections is a plain holder for the dialog's output. Its values are colon-joined
	 * strings whose layout depends on dateType and timeType.
	 */
	public class CalendarSelections
	{
		String dateType;
		String dateValues;
		String timeType;
		String timeValues;
		String startTimeValues;
		String stopTimeValues;

		/**
		 * The constructor stores every argument as given, with no checks. Unused fields hold empty
		 * strings when built by setSelections.
		 */
		public CalendarSelections(String dateType, String dateValues, String timeType, String timeValues, String startTimeValues, String stopTimeValues)
		{
			this.dateType = dateType;
			this.dateValues = dateValues;
			this.timeType = timeType;
			this.timeValues = timeValues;
			this.startTimeValues = startTimeValues;
			this.stopTimeValues = stopTimeValues;
		}
	}

	public class CalendarDialog extends JDialog
	{
		private ErrorTextPane errorText;

		private final JComboBox<String> monthInput = new JComboBox<String>(MsgScenarioList.CalendarEntry.MONTHS);
		/**
		 * The day list is built once, from the month selected when the dialog was created. Nothing
		 * shown here refreshes it when the month changes.
		 */
		private final JComboBox<Integer> dateInput = new JComboBox<Integer>(MsgScenarioList.CalendarEntry.getDates(monthInput.getSelectedItem().toString()));
		private final JComboBox<Integer> yearInput = new JComboBox<Integer>(MsgScenarioList.CalendarEntry.YEARS);

		private final JComboBox<String> monthInputStart = new JComboBox<String>(MsgScenarioList.CalendarEntry.MONTHS);
		private final JComboBox<String> monthInputEnd = new JComboBox<String>(MsgScenarioList.CalendarEntry.MONTHS);
		private final JComboBox<Integer> dateInputStart = new JComboBox<Integer>(MsgScenarioList.CalendarEntry.getDates(monthInputStart.getSelectedItem().toString()));
		private final JComboBox<Integer> dateInputEnd = new JComboBox<Integer>(MsgScenarioList.CalendarEntry.getDates(monthInputEnd.getSelectedItem().toString()));
		private final JComboBox<Integer> yearInputStart = new JComboBox<Integer>(MsgScenarioList.CalendarEntry.YEARS);
		private final JComboBox<Integer> yearInputEnd = new JComboBox<Integer>(MsgScenarioList.CalendarEntry.YEARS);

		JCheckBox cb1 = new JCheckBox(TR.get(MsgScenarioList.CalendarEntry.DAYS[0]));
		JCheckBox cb2 = new JCheckBox(TR.get(MsgScenarioList.CalendarEntry.DAYS[1]));
		JCheckBox cb3 = new JCheckBox(TR.get(MsgScenarioList.CalendarEntry.DAYS[2]));
		JCheckBox cb4 = new JCheckBox(TR.get(MsgScenarioList.CalendarEntry.DAYS[3]));
		JCheckBox cb5 = new JCheckBox(TR.get(MsgScenarioList.CalendarEntry.DAYS[4]));
		JCheckBox cb6 = new JCheckBox(TR.get(MsgScenarioList.CalendarEntry.DAYS[5]));
		JCheckBox cb7 = new JCheckBox(TR.get(MsgScenarioList.CalendarEntry.DAYS[6]));
		
		private final JComboBox<String> hourInput = new JComboBox<String>(MsgScenarioList.CalendarEntry.HOURS);
		private final JComboBox<String> minuteInput = new JComboBox<String>(MsgScenarioList.CalendarEntry.MINUTES);
		private final JComboBox<String> markerInput = new JComboBox<String>(MsgScenarioList.CalendarEntry.MARKERS);

		private final JComboBox<String> hourStartInput = new JComboBox<String>(MsgScenarioList.CalendarEntry.HOURS);
		private final JComboBox<String> minuteStartInput = new JComboBox<String>(MsgScenarioList.CalendarEntry.MINUTES);
		private final JComboBox<String> markerStartInput = new JComboBox<String>(MsgScenarioList.CalendarEntry.MARKERS);
		private final JComboBox<String> hourEndInput = new JComboBox<String>(MsgScenarioList.CalendarEntry.HOURS);
		private final JComboBox<String> minuteEndInput = new JComboBox<String>(MsgScenarioList.CalendarEntry.MINUTES);
		private final JComboBox<String> markerEndInput = new JComboBox<String>(MsgScenarioList.CalendarEntry.MARKERS);

		private final JComboBox<String> timeZoneInput = new JComboBox<String>(MsgScenarioList.CalendarEntry.TIMEZONES);
		
		JPanel p = new JPanel();
		CalendarSelections selections;
		ButtonGroup dateTypeOptions;
		ButtonGroup timeTypeOptions;
		ArrayList<JCheckBox> monthlyCbGroup1;
		ArrayList<JCheckBox> monthlyCbGroup2;
		
		private void setDateComponents(Rule rule, Box box)
		{
			// This rebuilds the whole panel from scratch. The button groups and monthly checkbox
			// lists are replaced, so setSelections reads only the components made by the latest
			// call. The combo boxes are fields, so their selections carry over between rebuilds.
			p.removeAll();
			dateTypeOptions = new ButtonGroup();
			timeTypeOptions = new ButtonGroup();
			JPanel cell;

			monthlyCbGroup1 = new ArrayList<JCheckBox>();
			monthlyCbGroup2 = new ArrayList<JCheckBox>();

			{
				Box line = Box.createHorizontalBox();
				p.add(line);
				line.add(new JLabel(TR.get("  Select one of the schedule types")));
				line.add(Box.createHorizontalGlue());
			}
			{
				JRadioButton b;
				Box line;
				JPanel schedulePanel = new JPanel();
				schedulePanel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2), BorderFactory.createLoweredBevelBorder()));
				schedulePanel.setLayout(new BoxLayout(schedulePanel, BoxLayout.PAGE_AXIS));
				p.add(schedulePanel);
				{//Single Date
					cell = new JPanel(); cell.setLayout(new BoxLayout(cell, BoxLayout.LINE_AXIS)); schedulePanel.add(cell);
					b = new JRadioButton("Single Date");
					dateTypeOptions.add(b);
					cell.add(b);
					cell.add(Box.createHorizontalGlue());
				}
				{
					line = Box.createHorizontalBox();
					line.setBackground(SmartzoneGuiConstants.clean);

					fixHeight(monthInput);
					line.add(monthInput);

					fixHeight(dateInput);
					line.add(dateInput);

					fixHeight(yearInput);
					line.add(yearInput);

					cell.add(line);
					cell.add(Box.createHorizontalStrut(4));
				}
				{//Range of Dates
					cell = new JPanel(); cell.setLayout(new BoxLayout(cell, BoxLayout.LINE_AXIS)); schedulePanel.add(cell);
					b = new JRadioButton("Range of Dates");
					dateTypeOptions.add(b);
					cell.add(b);
					cell.add(Box.createHorizontalGlue());
				}
				{
					line = Box.createHorizontalBox();
					line.setBackground(SmartzoneGuiConstants.clean);

					fixHeight(monthInputStart);
					line.add(monthInputStart);

					fixHeight(dateInputStart);
					line.add(dateInputStart);

					fixHeight(yearInputStart);
					line.add(yearInputStart);

					line.add(new JLabel(TR.get(" - ") + " "));

					fixHeight(monthInputEnd);
					line.add(monthInputEnd);

					fixHeight(dateInputEnd);
					line.add(dateInputEnd);

					fixHeight(yearInputEnd);
					line.add(yearInputEnd);

					cell.add(line);
					cell.add(Box.createHorizontalStrut(4));
				}
				{//Daily
					cell = new JPanel(); cell.setLayout(new BoxLayout(cell, BoxLayout.LINE_AXIS)); schedulePanel.add(cell);
					b = new JRadioButton("Daily");
					dateTypeOptions.add(b);
					cell.add(b);
					cell.add(Box.createHorizontalGlue());
				}
				{//Weekly
					cell = new JPanel(); cell.setLayout(new BoxLayout(cell, BoxLayout.LINE_AXIS)); schedulePanel.add(cell);
					b = new JRadioButton("Weekly");
					dateTypeOptions.add(b);
					cell.add(b);
					cell.add(Box.createHorizontalGlue());
				}
				{
					line = Box.createHorizontalBox();
					line.setBackground(SmartzoneGuiConstants.clean);

					line.add(cb1);
					line.add(cb2);

					line.add(cb3);
					line.add(cb4);

					line.add(cb5);
					line.add(cb6);

					line.add(cb7);

					cell.add(line);
					cell.add(Box.createHorizontalStrut(4));
				}
				{
					JPanel holder = new JPanel();
					holder.setLayout(new BoxLayout(holder, BoxLayout.PAGE_AXIS)); schedulePanel.add(holder);
					{//Monthly 31
						cell = new JPanel(); cell.setLayout(new BoxLayout(cell, BoxLayout.LINE_AXIS));
						holder.add(Box.createVerticalStrut(4));
						holder.add(cell);
						holder.add(Box.createVerticalStrut(4));
						b = new JRadioButton("Monthly, Specific Dates");
						dateTypeOptions.add(b);
						cell.add(b);
						JPanel panel = new JPanel();
						panel.setBackground(SmartzoneGuiConstants.clean);
						panel.setLayout(new GridLayout(5, 7));
						panel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2), BorderFactory.createLoweredBevelBorder()));
						cell.add(Box.createHorizontalGlue());
						cell.add(panel);
						cell.add(Box.createHorizontalStrut(4));

						// The text and name of each checkbox come from DATES31. The 5 by 7 grid
						// holds up to 35 boxes.
						for(int i = 0; i < MsgScenarioList.CalendarEntry.DATES31.length; i++)
						{
							JCheckBox cb = new JCheckBox(MsgScenarioList.CalendarEntry.DATES31[i] + "");
							cb.setName("d-" + MsgScenarioList.CalendarEntry.DATES31[i]);
							monthlyCbGroup1.add(cb);
							panel.add(cb);
						}
					}

					holder = new JPanel();
					holder.setLayout(new BoxLayout(holder, BoxLayout.PAGE_AXIS)); schedulePanel.add(holder);
					{//Monthly week/day
						cell = new JPanel(); cell.setLayout(new BoxLayout(cell, BoxLayout.LINE_AXIS));
						holder.add(Box.createVerticalStrut(4));
						holder.add(cell);
						holder.add(Box.createVerticalStrut(4));
						b = new JRadioButton("Monthly, Specific Days");
						dateTypeOptions.add(b);
						cell.add(b);
						JPanel panel = new JPanel();
						panel.setBackground(SmartzoneGuiConstants.clean);
						panel.setLayout(new GridLayout(6, 8));
						panel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2), BorderFactory.createLoweredBevelBorder()));
						cell.add(Box.createHorizontalGlue());
						cell.add(panel);
						cell.add(Box.createHorizontalStrut(4));

						// Grid of 6 rows by 8 columns: a header row of day names, then one row per week of the month
						int day = 1;
						int num = 0;
						// There are 48 cells, one for each cell of the 6 by 8 grid. Cell 0 is the
						// blank corner, cells 1 to 7 are the day headers, and every multiple of 8
						// is a row label.
						for(int i = 0; i < 48 ; i++)
						{
							if(i == 0)
							{
								panel.add(new JLabel(""));
							}
							else if(i < 8)
							{
								panel.add(new JLabel(MsgScenarioList.CalendarEntry.DAYS[i-1]));
							}
							else if(i % 8 == 0)
							{
								day = 1;
								if(i == 8) { panel.add(new JLabel("1st")); num = 1; }
								else if(i == 16) { panel.add(new JLabel("2nd")); num = 2; }
								else if(i == 24) { panel.add(new JLabel("3rd")); num = 3; }
								else if(i == 32) { panel.add(new JLabel("4th")); num = 4; }
								else if(i == 40) { panel.add(new JLabel("5th")); num = 5; }
							}
							else
							{
								{
									JCheckBox cb = new JCheckBox();
									cb.setName(num + "-" + day);
									day++;
									monthlyCbGroup2.add(cb);
									panel.add(cb);
								}
							}
						}
					}
				}
			}
			p.add(Box.createVerticalStrut(32));

			{
				Box line = Box.createHorizontalBox();
				p.add(line);
				line.add(new JLabel(TR.get("  Select a time or timeframe")));
				line.add(Box.createHorizontalGlue());
			}
			{
				JRadioButton b;
				JPanel timePanel = new JPanel();
				timePanel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2), BorderFactory.createLoweredBevelBorder()));
				timePanel.setLayout(new GridLayout(3, 1));
				Box line;
				p.add(timePanel);
				{
					cell = new JPanel(); cell.setLayout(new BoxLayout(cell, BoxLayout.LINE_AXIS)); timePanel.add(cell);
					b = new JRadioButton("At");
					timeTypeOptions.add(b);
					cell.add(b);

					line = Box.createHorizontalBox();
					cell.add(line);
					line.add(Box.createHorizontalGlue());

					fixHeight(hourInput);
					line.add(hourInput);

					line.add(new JLabel(" : "));

					fixHeight(minuteInput);
					line.add(minuteInput);

					fixHeight(markerInput);
					line.add(markerInput);

					// timeZoneInput is added here and again in the third row. A Swing component
					// has only one parent, so the second add moves it out of this line.
					fixHeight(timeZoneInput);
					line.add(timeZoneInput);
					timeZoneInput.setSelectedItem("US/Eastern");
				}
				{
					cell = new JPanel(); cell.setLayout(new BoxLayout(cell, BoxLayout.LINE_AXIS)); timePanel.add(cell);
					b = new JRadioButton("From");
					timeTypeOptions.add(b);
					cell.add(b);

					line = Box.createHorizontalBox();
					cell.add(line);
					line.add(Box.createHorizontalGlue());

					fixHeight(hourStartInput);
					line.add(hourStartInput);

					line.add(new JLabel(" : "));

					fixHeight(minuteStartInput);
					line.add(minuteStartInput);

					fixHeight(markerStartInput);
					line.add(markerStartInput);

					line.add(new JLabel(" to "));

					fixHeight(hourEndInput);
					line.add(hourEndInput);

					line.add(new JLabel(" : "));

					fixHeight(minuteEndInput);
					line.add(minuteEndInput);

					fixHeight(markerEndInput);
					line.add(markerEndInput);
				}
				{
					line = Box.createHorizontalBox();
					timePanel.add(line);
					line.add(Box.createHorizontalGlue());

					fixHeight(timeZoneInput);
					line.add(timeZoneInput);
					timeZoneInput.setSelectedItem("US/Eastern");
				}
			}
			p.revalidate();
			p.repaint();
		}
		
		/**
		 * setSelections validates the chosen schedule and, if it passes, stores it on cmp, closes
		 * the dialog and updates the label. Any failure leaves cmp unchanged.
		 */
		public void setSelections(JPanel selectionsLabelPanel, CalendarSourceComponent cmp, Rule rule, Box box)
		{
			// Both types are read from the button text, so the switch labels below must match the
			// radio button captions exactly. A caption change silently skips its case and leaves
			// the values empty.
			String newDateType = getSelectedButtonText(dateTypeOptions);
			String newTimeType = getSelectedButtonText(timeTypeOptions);
			boolean checksPass = true;
			String error = "";
			String newDateValues = "";
			String newTimeValues = "";
			String newStartTimeValues = "";
			String newStopTimeValues = "";

			// Each failed check overwrites the previous error, so only the last failure found,
			// with time checked after date, is shown.
			if(newDateType != null)
			{
				switch(newDateType)
				{
					case "Single Date":
						newDateValues = monthInput.getSelectedItem() + ":" + dateInput.getSelectedItem() + ":" + yearInput.getSelectedItem();
						break;
					case "Range of Dates":
						newDateValues = monthInputStart.getSelectedItem() + ":" + dateInputStart.getSelectedItem() + ":" + yearInputStart.getSelectedItem() + ":" + monthInputEnd.getSelectedItem() + ":" + dateInputEnd.getSelectedItem() + ":" + yearInputEnd.getSelectedItem();
						// These checks use the selected index for the month but the displayed text
						// for the day and year, which is why those two are parsed as integers.
						Calendar startDate = Calendar.getInstance();
						startDate.set(Calendar.MONTH, monthInputStart.getSelectedIndex());
						startDate.set(Calendar.DAY_OF_MONTH, Integer.parseInt(dateInputStart.getSelectedItem().toString()));
						startDate.set(Calendar.YEAR, Integer.parseInt(yearInputStart.getSelectedItem().toString()));

						Calendar endDate = Calendar.getInstance();
						endDate.set(Calendar.MONTH, monthInputEnd.getSelectedIndex());
						endDate.set(Calendar.DAY_OF_MONTH, Integer.parseInt(dateInputEnd.getSelectedItem().toString()));
						endDate.set(Calendar.YEAR, Integer.parseInt(yearInputEnd.getSelectedItem().toString()));

						// Both Calendars start from the current instant and only month, day and
						// year are overwritten, so the clock time is the same on each and equal
						// dates fail this check. A one-day range is therefore rejected. Month uses
						// the combo index, so MONTHS must list January first to match Calendar's
						// zero-based months.
						if(!startDate.before(endDate))
						{
							error = "The start date must be sooner than the end date.";
							checksPass = false;
						}
						break;
					// Daily carries no date values, so newDateValues stays an empty string.
					case "Daily":
						break;
					case "Weekly":
						// The seven flags are stored in DAYS order as "true" or "false" joined by
						// colons, for example "false:true:false:false:false:false:false".
						newDateValues = cb1.isSelected() + ":" + cb2.isSelected() + ":" + cb3.isSelected() + ":" + cb4.isSelected() + ":" + cb5.isSelected() + ":" + cb6.isSelected() + ":" + cb7.isSelected();
						if(cb1.isSelected() || cb2.isSelected() || cb3.isSelected() || cb4.isSelected() || cb5.isSelected() || cb6.isSelected() || cb7.isSelected())
						{
						}
						else
						{
							error = "Select at least one day in the weekly category.";
							checksPass = false;
						}
						break;
					case "Monthly, Specific Dates":
					{
						boolean selectionMade = false;
						StringBuilder sb = new StringBuilder();
						Iterator<JCheckBox> iterator = monthlyCbGroup1.iterator();
						while(iterator.hasNext())
						{
							JCheckBox cb = iterator.next();
							if(cb.isSelected())
							{
								selectionMade = true;
								// The stored values are the checkbox labels, each followed by a
								// colon, including after the last one. Picking 1 and 15 gives
								// "1:15:".
								sb.append(cb.getText());
								sb.append(":");
							}
						}
						if(selectionMade)
						{
							newDateValues = sb.toString();
						}
						else
						{
							error = "Add at least one date in the monthly category.";
							checksPass = false;
						}
					}
						break;
					case "Monthly, Specific Days":
					{
						boolean selectionMade = false;
						StringBuilder sb = new StringBuilder();
						Iterator<JCheckBox> iterator = monthlyCbGroup2.iterator();
						while(iterator.hasNext())
						{
							JCheckBox cb = iterator.next();
							if(cb.isSelected())
							{
								selectionMade = true;
								// Here the checkbox name is stored instead, which is "week-day".
								// The second box in the 3rd row gives "3-2:".
								sb.append(cb.getName());
								sb.append(":");
							}
						}
						if(selectionMade)
						{
							newDateValues = sb.toString();
						}
						else
						{
							error = "Add at least one date in the monthly category.";
							checksPass = false;
						}
					}
						break;
				}
			}
			else
			{
				error = "Please select a schedule date.";
				checksPass = false;
			}
			if(newTimeType != null)
			{
				String startHour24;
				String endHour24;
				LocalTime startTime;
				LocalTime endTime;

				switch(newTimeType)
				{
					case "At":
						// The time zone comes from the single shared combo, which is also appended
						// to both values in the "From" case.
						newTimeValues = hourInput.getSelectedItem() + ":" + minuteInput.getSelectedItem() + ":" + markerInput.getSelectedItem() + ":" + timeZoneInput.getSelectedItem();
						break;
					case "From":
						newStartTimeValues = hourStartInput.getSelectedItem() + ":" + minuteStartInput.getSelectedItem() + ":" + markerStartInput.getSelectedItem() + ":" + timeZoneInput.getSelectedItem();
						newStopTimeValues = hourEndInput.getSelectedItem() + ":" + minuteEndInput.getSelectedItem() + ":" + markerEndInput.getSelectedItem() + ":" + timeZoneInput.getSelectedItem();

						//convert selected values to localtime
						//start time
						startHour24 = hourStartInput.getSelectedItem().toString();
						// Converts the 12-hour pick to a 24-hour string so LocalTime.parse can
						// compare the range. For example "3" PM becomes "15", and "12" PM stays
						// "12" because only hours below 12 get the offset.
						if(markerStartInput.getSelectedItem().equals("PM"))
						{
							int v = Integer.parseInt(startHour24);
							if(v < 12)
							{
								startHour24 = (v + 12) + "";
							}
						}

						// LocalTime.parse needs a two-digit hour. For example "9" becomes "09",
						// giving "09:30".
						if(startHour24.length() < 2)
						{
							startHour24 = "0" + startHour24;
						}

						// This runs after the padding, so "12" AM is matched as the literal "12"
						// and mapped to midnight, "00". With both steps, 12:15 AM parses as 00:15.
						if(startHour24.equals("12") && markerStartInput.getSelectedItem().equals("AM"))
						{
							startHour24 = "00";
						}

						String startTime24h = startHour24 + ":" + minuteStartInput.getSelectedItem();
						startTime = LocalTime.parse(startTime24h);

						//end time
						endHour24 = hourEndInput.getSelectedItem().toString();
						// This mirrors the start-time conversion and must stay in step with it, or
						// the two sides of the comparison would use different rules.
						if(markerEndInput.getSelectedItem().equals("PM"))
						{
							int v = Integer.parseInt(endHour24);
							if(v < 12)
							{
								endHour24 = (v + 12) + "";
							}
						}

						if(endHour24.length() < 2)
						{
							endHour24 = "0" + endHour24;
						}

						if(endHour24.equals("12") && markerEndInput.getSelectedItem().equals("AM"))
						{
							endHour24 = "00";
						}

						String endTime24h = endHour24 + ":" + minuteEndInput.getSelectedItem();
						endTime = LocalTime.parse(endTime24h);

						// Equal start and end times are rejected along with reversed ones, and a
						// range can never wrap past midnight. For example 10:00 PM to 2:00 AM
						// compares 22:00 with 02:00 and fails.
						if(!startTime.isBefore(endTime))
						{
							error = "The start time must be earlier than the end time.";
							checksPass = false;
						}
						break;
				}
			}
			else
			{
				error = "Please select a schedule time.";
				checksPass = false;
			}
			// The dialog closes only when every check passes. Otherwise it stays open and shows
			// the error.
			if(checksPass)
			{
				this.dispose();
				// Two separate CalendarSelections are built with equal contents, one for the
				// component and one for the label.
				cmp.selections = new CalendarSelections(newDateType, newDateValues, newTimeType, newTimeValues, newStartTimeValues, newStopTimeValues);
				updateSelectionsLabel(selectionsLabelPanel, new CalendarSelections(newDateType, newDateValues, newTimeType, newTimeValues, newStartTimeValues, newStopTimeValues), rule, box, cmp);
			}
			else
			{
				errorText.setErrorText(errorText,error);
				errorText.revalidate();
				errorText.repaint();
			}
		}
	}
}
