package com.seltanex.commandcenter;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.JComponent;

/**
 * Shows a whole number the way a seven-segment display of a speed sign does; dashes when there
 * is no value.
 */
public class SevenSegmentRenderer extends JComponent
{
	private static final long serialVersionUID = 1L;

	/** Segments a..g (top, top right, bottom right, bottom, bottom left, top left, middle) of 0-9. */
	private static final boolean[][] DIGITS = {
		{true,  true,  true,  true,  true,  true,  false},
		{false, true,  true,  false, false, false, false},
		{true,  true,  false, true,  true,  false, true },
		{true,  true,  true,  true,  false, false, true },
		{false, true,  true,  false, false, true,  true },
		{true,  false, true,  true,  false, true,  true },
		{true,  false, true,  true,  true,  true,  true },
		{true,  true,  true,  false, false, false, false},
		{true,  true,  true,  true,  true,  true,  true },
		{true,  true,  true,  true,  false, true,  true },
	};

	private static final int DIGIT_WIDTH = 10;
	private static final int DIGIT_HEIGHT = 18;
	private static final int GAP = 3;
	private static final int THICKNESS = 2;
	private static final int MIN_DIGITS = 2;

	private Integer value;
	private Color onColor = new Color(255, 190, 0);
	private Color offColor = new Color(60, 50, 20);

	public SevenSegmentRenderer()
	{
		setOpaque(true);
		setBackground(Color.black);
	}

	public void setValue(Integer value)
	{
		this.value = value;
		revalidate();
		repaint();
	}

	public Integer getValue()
	{
		return value;
	}

	private String text()
	{
		if (value == null)
			return null;
		return Integer.toString(value);
	}

	private int digitCount()
	{
		String t = text();
		return Math.max(MIN_DIGITS, t == null ? 0 : t.length());
	}

	@Override
	public Dimension getPreferredSize()
	{
		int n = digitCount();
		return new Dimension(n * DIGIT_WIDTH + (n + 1) * GAP, DIGIT_HEIGHT + 2 * GAP);
	}

	@Override
	public Dimension getMinimumSize()
	{
		return getPreferredSize();
	}

	@Override
	public Dimension getMaximumSize()
	{
		return getPreferredSize();
	}

	@Override
	protected void paintComponent(Graphics gr)
	{
		Graphics2D g = (Graphics2D) gr.create();
		try {
			g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			if (isOpaque()) {
				g.setColor(getBackground());
				g.fillRect(0, 0, getWidth(), getHeight());
			}
			int n = digitCount();
			String t = text();
			// Right-aligned like a sign: leading positions stay dark.
			for (int i = 0; i < n; i++) {
				int x = GAP + i * (DIGIT_WIDTH + GAP);
				int charIndex = t == null ? -1 : i - (n - t.length());
				char c = charIndex >= 0 ? t.charAt(charIndex) : ' ';
				paintCharacter(g, x, GAP, t == null ? '-' : c);
			}
		} finally {
			g.dispose();
		}
	}

	private void paintCharacter(Graphics2D g, int x, int y, char c)
	{
		boolean[] on;
		if (c >= '0' && c <= '9')
			on = DIGITS[c - '0'];
		else if (c == '-')
			on = new boolean[] {false, false, false, false, false, false, true};
		else
			on = new boolean[7];
		int w = DIGIT_WIDTH, h = DIGIT_HEIGHT, half = h / 2, t = THICKNESS;
		int[][] seg = {
			{x + t, y, w - 2 * t, t},                 // a
			{x + w - t, y + t, t, half - t},          // b
			{x + w - t, y + half, t, half - t},       // c
			{x + t, y + h - t, w - 2 * t, t},         // d
			{x, y + half, t, half - t},               // e
			{x, y + t, t, half - t},                  // f
			{x + t, y + half - t / 2, w - 2 * t, t},  // g
		};
		for (int i = 0; i < 7; i++) {
			g.setColor(on[i] ? onColor : offColor);
			g.fillRect(seg[i][0], seg[i][1], seg[i][2], seg[i][3]);
		}
	}
}
