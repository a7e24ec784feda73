package com.seltanex.gui;

import java.awt.Frame;
import java.util.prefs.Preferences;

import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

/**
 * Asks the user to pick one of some options, with a "Don't ask me again" box. Once that box is
 * ticked, the choice is kept in the preferences under the prompt and returned from then on without
 * asking.
 */
public class DismissableOptionDialog
{
	private static final String KEY_PREFIX = "Dismissed choice: ";

	private final Frame owner;
	private final Preferences preferences;

	public DismissableOptionDialog(Frame owner, Preferences preferences)
	{
		this.owner = owner;
		this.preferences = preferences;
	}

	/**
	 * The remembered choice for this prompt, or the one the user picks now; the default when the
	 * dialog is closed without a choice.
	 */
	public String getChoice(String prompt, String[] options, String defaultChoice)
	{
		String key = key(prompt);
		String remembered = preferences.get(key, null);
		if (remembered != null)
			for (String option : options)
				if (option.equals(remembered))
					return remembered;

		JPanel panel = new JPanel();
		panel.setLayout(new BoxLayout(panel, BoxLayout.PAGE_AXIS));
		panel.add(new JLabel(prompt));
		JCheckBox dontAsk = new JCheckBox(TR.get("Don't ask me again"));
		panel.add(dontAsk);

		int index = JOptionPane.showOptionDialog(owner, panel, TR.get("Choose"), JOptionPane.DEFAULT_OPTION,
				JOptionPane.QUESTION_MESSAGE, null, options, defaultChoice);
		String choice = (index >= 0) ? options[index] : defaultChoice;
		if (index >= 0 && dontAsk.isSelected())
			preferences.put(key, choice);
		return choice;
	}

	/** Preference keys are limited in length, so long prompts are cut. */
	private static String key(String prompt)
	{
		String key = KEY_PREFIX + prompt;
		return (key.length() > Preferences.MAX_KEY_LENGTH) ? key.substring(0, Preferences.MAX_KEY_LENGTH) : key;
	}
}
