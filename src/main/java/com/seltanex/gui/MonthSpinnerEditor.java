package com.seltanex.gui;

import java.text.DateFormatSymbols;

import javax.swing.JFormattedTextField;
import javax.swing.JSpinner;
import javax.swing.text.DefaultFormatter;

/**
 * Spinner editor that shows a month number (0 = January, as java.util.Calendar counts) as the
 * month's name, translated.
 */
public class MonthSpinnerEditor extends JSpinner.DefaultEditor
{
	private static final long serialVersionUID = 1L;

	private static final String[] MONTHS = new DateFormatSymbols(java.util.Locale.ENGLISH).getMonths();

	public MonthSpinnerEditor(JSpinner spinner)
	{
		super(spinner);
		JFormattedTextField field = getTextField();
		field.setEditable(false);
		field.setFormatterFactory(new JFormattedTextField.AbstractFormatterFactory() {
			@Override
			public JFormattedTextField.AbstractFormatter getFormatter(JFormattedTextField tf)
			{
				return new MonthFormatter();
			}
		});
		field.setColumns(9);
		field.setValue(spinner.getValue());
	}

	/** Name of month m (0 to 11). */
	static String monthName(int m)
	{
		return (m >= 0 && m < 12) ? TR.get(MONTHS[m]) : Integer.toString(m);
	}

	private static class MonthFormatter extends DefaultFormatter
	{
		private static final long serialVersionUID = 1L;

		@Override
		public String valueToString(Object value)
		{
			return value instanceof Number ? monthName(((Number) value).intValue()) : "";
		}

		@Override
		public Object stringToValue(String text)
		{
			for (int m = 0; m < 12; m++)
				if (monthName(m).equalsIgnoreCase(text))
					return Integer.valueOf(m);
			return Integer.valueOf(0);
		}
	}
}
