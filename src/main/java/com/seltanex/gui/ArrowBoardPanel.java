package com.seltanex.gui;

import com.seltanex.util.ArrowBoardPatterns;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.JComponent;
import javax.swing.Timer;

/**
 * A small animated picture of an arrow board showing one of the ArrowBoardPatterns: lamps on a
 * five-row grid, 9 columns wide for the 15-lamp boards and 13 for the large (25-lamp) ones.
 * Flashing patterns blink, sequential ones build up from one side. It animates only while drawing
 * is switched on (setDraw); otherwise the board shows dark.
 */
public class ArrowBoardPanel extends JComponent
{
	private static final long serialVersionUID = 1L;

	private static final int ROWS = 5;
	private static final int MID = ROWS / 2;
	private static final int SPACING = 5;
	private static final int LAMP = 4;
	private static final int TICK_MS = 250;
	private static final Color BOARD = new Color(30, 30, 30);
	private static final Color LIT = new Color(255, 190, 0);
	private static final Color DARK = new Color(70, 60, 40);

	private final int columns;
	private int pattern;
	private boolean draw = false;
	private int step = 0;
	private final Timer timer;

	public ArrowBoardPanel(boolean large)
	{
		this(large, 0);
	}

	public ArrowBoardPanel(boolean large, int pattern)
	{
		columns = large ? 13 : 9;
		this.pattern = pattern;
		Dimension d = new Dimension(columns * SPACING + 4, ROWS * SPACING + 4);
		setPreferredSize(d);
		setMinimumSize(d);
		setMaximumSize(d);
		timer = new Timer(TICK_MS, e -> {
			step++;
			repaint();
		});
	}

	/** The pattern number (an index of ArrowBoardPatterns.PATTERN_NAMES). */
	public void setPattern(int pattern)
	{
		this.pattern = pattern;
		step = 0;
		setToolTipText(pattern >= 0 && pattern < ArrowBoardPatterns.PATTERN_NAMES.length ? ArrowBoardPatterns.PATTERN_NAMES[pattern] : null);
		repaint();
	}

	public int getPattern()
	{
		return pattern;
	}

	/** Starts (true) or stops (false) showing and animating the pattern. */
	public void setDraw(boolean draw)
	{
		this.draw = draw;
		if (draw)
			timer.start();
		else
			timer.stop();
		repaint();
	}

	@Override
	public void removeNotify()
	{
		timer.stop();
		super.removeNotify();
	}

	/** Whether the lamp at column x, row y is lit at the given animation step. */
	boolean isLit(int x, int y, int t)
	{
		int last = columns - 1;
		boolean flashOn = (t % 4) < 2;
		switch (pattern)
		{
			case 1: return flashOn && arrow(x, y, true, false);
			case 11: return flashOn && arrow(x, y, false, true);
			case 4: return flashOn && arrow(x, y, true, true);
			case 7: return flashOn && y == MID;
			case 5: return flashOn && (x == 0 || x == last) && (y == 0 || y == ROWS - 1);
			case 6:
			{
				int centre = ((t / 2) % 2 == 0) ? columns / 4 : last - columns / 4;
				return Math.abs(x - centre) + Math.abs(y - MID) == 2;
			}
			case 2: return sequential(x, y, t);
			case 10: return sequential(last - x, y, t);
			case 3: return chevrons(x, y, t);
			case 9: return chevrons(last - x, y, t);
			case 8:
			{
				// grows from the centre to both ends, then shows both heads
				int half = columns / 2, stage = t % (half + 3);
				if (stage > half)
					return arrow(x, y, true, true);
				return y == MID && Math.abs(x - half) <= stage;
			}
			default: return false; // no pattern, off and unknown patterns
		}
	}

	/** Shaft along the middle row plus the chosen heads. */
	private boolean arrow(int x, int y, boolean right, boolean left)
	{
		if (y == MID)
			return true;
		int d = Math.abs(y - MID);
		return (right && x == columns - 1 - d) || (left && x == d);
	}

	/** A right arrow drawn from the left, one column per step, held for two steps at the end. */
	private boolean sequential(int x, int y, int t)
	{
		int stage = t % (columns + 2);
		if (stage >= columns)
			return arrow(x, y, true, false);
		return y == MID && x <= stage;
	}

	/** Right-pointing chevrons added from the left, one per two steps. */
	private boolean chevrons(int x, int y, int t)
	{
		int count = columns / 3;
		int shown = (t / 2) % (count + 1) + 1;
		int d = Math.abs(y - MID);
		for (int c = 0; c < Math.min(shown, count); c++)
			if (x == c * 3 + 2 - d)
				return true;
		return false;
	}

	@Override
	protected void paintComponent(Graphics graphics)
	{
		Graphics2D g = (Graphics2D) graphics;
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		int w = columns * SPACING + 4, h = ROWS * SPACING + 4;
		int ox = (getWidth() - w) / 2, oy = (getHeight() - h) / 2;
		g.setColor(BOARD);
		g.fillRect(ox, oy, w, h);
		for (int y = 0; y < ROWS; y++)
			for (int x = 0; x < columns; x++)
			{
				g.setColor(draw && isLit(x, y, step) ? LIT : DARK);
				g.fillOval(ox + 2 + x * SPACING, oy + 2 + y * SPACING, LAMP, LAMP);
			}
	}
}
