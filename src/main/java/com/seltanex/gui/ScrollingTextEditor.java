package com.seltanex.gui;

import com.seltanex.render.DisplayFontManager;
import com.seltanex.util.MediaFetcher;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;

/**
 * Editor of a scrolling-text page: a fixed top line, the scrolling line, a fixed bottom line and
 * the scrolling speed (pixelsPerSecond of formats.ScrollingText, 1 to 255). The speed row is
 * speedContainer, where the dialogs and panes that use the editor add their buttons.
 */
public class ScrollingTextEditor extends JPanel
{
	private static final long serialVersionUID = 1L;

	/** Default speed for a new scrolling line. */
	public static final int DEFAULT_PPS = 30;

	public final JLabel topLabel;
	public final JLabel scrollLabel;
	public final JLabel bottomLabel;
	public final JTextField topField;
	public final JTextField scrollField;
	public final JTextField bottomField;
	public final JPanel speedContainer;

	final MediaFetcher mediaFetcher;
	final DisplayFontManager fontManager;
	private final SpinnerNumberModel speedModel = new SpinnerNumberModel(DEFAULT_PPS, 1, 255, 1);

	/**
	 * @param columns width of the text fields in characters (at most 60 are shown; the text may be
	 *            longer)
	 */
	public ScrollingTextEditor(MediaFetcher mediaFetcher, DisplayFontManager fontManager, int columns)
	{
		this.mediaFetcher = mediaFetcher;
		this.fontManager = fontManager;
		int cols = Math.max(8, Math.min(60, columns));

		setLayout(new BoxLayout(this, BoxLayout.PAGE_AXIS));

		topLabel = new JLabel(TR.get("Top line (fixed):"));
		topField = new JTextField(cols);
		scrollLabel = new JLabel(TR.get("Scrolling line:"));
		scrollField = new JTextField(cols);
		bottomLabel = new JLabel(TR.get("Bottom line (fixed):"));
		bottomField = new JTextField(cols);

		addRow(topLabel, topField);
		addRow(scrollLabel, scrollField);
		addRow(bottomLabel, bottomField);

		speedContainer = new JPanel();
		speedContainer.setLayout(new BoxLayout(speedContainer, BoxLayout.LINE_AXIS));
		speedContainer.add(new JLabel(TR.get("Speed:")));
		speedContainer.add(Box.createHorizontalStrut(4));
		JSpinner speed = new JSpinner(speedModel);
		speed.setMaximumSize(speed.getPreferredSize());
		speedContainer.add(speed);
		speedContainer.add(Box.createHorizontalGlue());
		add(speedContainer);
	}

	private void addRow(JLabel label, JTextField field)
	{
		JPanel row = new JPanel();
		row.setLayout(new BoxLayout(row, BoxLayout.LINE_AXIS));
		label.setAlignmentY(0.5f);
		row.add(label);
		row.add(Box.createHorizontalStrut(4));
		row.add(field);
		add(row);
	}

	/** Sets the three lines; null leaves a line empty. */
	public void setText(String top, String scroll, String bottom)
	{
		topField.setText(top == null ? "" : top);
		scrollField.setText(scroll == null ? "" : scroll);
		bottomField.setText(bottom == null ? "" : bottom);
	}

	/** Sets the speed; values outside 1 to 255 (such as -1 for "none yet") give the default. */
	public void setPPS(int pps)
	{
		speedModel.setValue(Integer.valueOf(pps >= 1 && pps <= 255 ? pps : DEFAULT_PPS));
	}

	public String getTopText()
	{
		return topField.getText();
	}

	public String getScrollText()
	{
		return scrollField.getText();
	}

	public String getBottomText()
	{
		return bottomField.getText();
	}

	public int getPixelsPerSecond()
	{
		return speedModel.getNumber().intValue();
	}
}
