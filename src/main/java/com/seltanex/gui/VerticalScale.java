package com.seltanex.gui;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.text.DecimalFormat;

import javax.swing.JComponent;

/**
 * A dashboard gauge: a vertical bar between a minimum and a maximum, filled from zero (or from the
 * minimum when the range does not include zero) to the current value, green above zero and red
 * below it, with the title on top and the value printed under the bar. Values outside the range
 * are drawn at its ends.
 */
public class VerticalScale extends JComponent
{
	private static final long serialVersionUID = 1L;
	private static final DecimalFormat FORMAT = new DecimalFormat("0.0#");

	private final String title;
	private double min, max;
	private double value = Double.NaN;

	public VerticalScale(String title, double min, double max)
	{
		this.title = title;
		setRange(min, max);
		setPreferredSize(new Dimension(160, 400));
	}

	public void setRange(double min, double max)
	{
		this.min = Math.min(min, max);
		this.max = Math.max(min, max);
		repaint();
	}

	public void setValue(double value)
	{
		this.value = value;
		repaint();
	}

	public double getValue()
	{
		return value;
	}

	/** Pixel row of v on a bar from top to bottom. */
	private int rowOf(double v, int top, int bottom)
	{
		double clamped = Math.max(min, Math.min(max, v));
		double fraction = (max == min) ? 0 : (clamped - min) / (max - min);
		return bottom - (int) Math.round(fraction * (bottom - top));
	}

	@Override
	protected void paintComponent(Graphics graphics)
	{
		Graphics2D g = (Graphics2D) graphics;
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		FontMetrics fm = g.getFontMetrics();
		int w = getWidth(), h = getHeight();
		int lineHeight = fm.getHeight();
		int top = 2 * lineHeight, bottom = h - 2 * lineHeight;
		int barWidth = Math.max(10, w / 5);
		int barX = (w - barWidth) / 2;

		g.setColor(getForeground());
		g.drawString(title, (w - fm.stringWidth(title)) / 2, lineHeight);

		g.setColor(Color.WHITE);
		g.fillRect(barX, top, barWidth, bottom - top);
		double base = (min <= 0 && max >= 0) ? 0 : min;
		if (!Double.isNaN(value))
		{
			int baseRow = rowOf(base, top, bottom), valueRow = rowOf(value, top, bottom);
			g.setColor(value >= base ? new Color(0, 160, 0) : new Color(200, 0, 0));
			g.fillRect(barX, Math.min(baseRow, valueRow), barWidth, Math.abs(baseRow - valueRow));
		}
		g.setColor(Color.GRAY);
		g.drawRect(barX, top, barWidth, bottom - top);

		g.setColor(getForeground());
		String maxText = FORMAT.format(max), minText = FORMAT.format(min);
		g.drawString(maxText, barX - fm.stringWidth(maxText) - 4, top + fm.getAscent() / 2);
		g.drawString(minText, barX - fm.stringWidth(minText) - 4, bottom + fm.getAscent() / 2);
		if (min < 0 && max > 0)
		{
			int zeroRow = rowOf(0, top, bottom);
			g.drawLine(barX - 3, zeroRow, barX + barWidth + 3, zeroRow);
			g.drawString("0", barX - fm.stringWidth("0") - 4, zeroRow + fm.getAscent() / 2);
		}
		String valueText = Double.isNaN(value) ? "--" : FORMAT.format(value);
		g.drawString(valueText, (w - fm.stringWidth(valueText)) / 2, bottom + lineHeight + fm.getAscent());
	}
}
