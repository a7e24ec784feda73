package com.seltanex.gui;

import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * A two-column table of read-only information: one row per label, with a value set by row index.
 * The compact form (small screens) uses a smaller font and tighter rows.
 */
public class InformationTable extends JPanel
{
	private static final long serialVersionUID = 1L;

	private final JLabel[] values;

	public InformationTable(String[] labels, boolean compact)
	{
		super(new GridBagLayout());
		setAlignmentX(LEFT_ALIGNMENT);
		values = new JLabel[labels.length];

		Font font = getFont();
		if (compact && font != null)
			font = font.deriveFont(font.getSize2D() - 2f);

		GridBagConstraints c = new GridBagConstraints();
		c.insets = compact ? new Insets(0, 2, 0, 2) : new Insets(1, 4, 1, 4);
		for (int i = 0; i < labels.length; i++) {
			c.gridy = i;
			c.gridx = 0;
			c.weightx = 0;
			c.anchor = GridBagConstraints.LINE_END;
			c.fill = GridBagConstraints.NONE;
			JLabel label = new JLabel(labels[i]);
			if (font != null) label.setFont(font);
			add(label, c);

			c.gridx = 1;
			c.weightx = 1;
			c.anchor = GridBagConstraints.LINE_START;
			c.fill = GridBagConstraints.HORIZONTAL;
			values[i] = new JLabel(" ");
			if (font != null) values[i].setFont(font.deriveFont(Font.PLAIN));
			add(values[i], c);
		}
	}

	/** Sets the value of a row; null shows as empty. */
	public void setText(int row, String text)
	{
		values[row].setText(text == null || text.isEmpty() ? " " : text);
	}

	public String getText(int row)
	{
		return values[row].getText().trim();
	}
}
