package com.seltanex.gui;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JComponent;

/**
 * Shows, and when enabled lets the user drag, the sign's intensity curve: one display intensity
 * (0 to MAX_VALUE) for each photocell step, from darkest on the left to brightest on the right.
 */
public class IntensityCurve extends JComponent
{
	private static final long serialVersionUID = 1L;
	public static final int MAX_VALUE = 1023;
	private static final int MARGIN = 12;

	private int[] curve;
	private int dragged = -1;

	public IntensityCurve(int[] curve)
	{
		setCurve(curve);
		setPreferredSize(new Dimension(400, 220));
		MouseAdapter mouse = new MouseAdapter()
		{
			@Override
			public void mousePressed(MouseEvent e)
			{
				if (!isEnabled())
					return;
				dragged = nearestStep(e.getX());
				moveTo(e.getY());
			}

			@Override
			public void mouseDragged(MouseEvent e)
			{
				if (isEnabled() && dragged >= 0)
					moveTo(e.getY());
			}

			@Override
			public void mouseReleased(MouseEvent e)
			{
				dragged = -1;
			}
		};
		addMouseListener(mouse);
		addMouseMotionListener(mouse);
	}

	/** Replaces the curve (copied). */
	public void setCurve(int[] curve)
	{
		this.curve = curve.clone();
		repaint();
	}

	/** A copy of the curve as it stands. */
	public int[] getCurve()
	{
		return curve.clone();
	}

	@Override
	public void setEnabled(boolean enabled)
	{
		super.setEnabled(enabled);
		repaint();
	}

	private int xOf(int step)
	{
		int steps = Math.max(1, curve.length - 1);
		return MARGIN + step * (getWidth() - 2 * MARGIN) / steps;
	}

	private int yOf(int value)
	{
		return getHeight() - MARGIN - value * (getHeight() - 2 * MARGIN) / MAX_VALUE;
	}

	private int nearestStep(int x)
	{
		int best = 0;
		for (int i = 1; i < curve.length; i++)
			if (Math.abs(xOf(i) - x) < Math.abs(xOf(best) - x))
				best = i;
		return best;
	}

	private void moveTo(int y)
	{
		int span = Math.max(1, getHeight() - 2 * MARGIN);
		int value = (getHeight() - MARGIN - y) * MAX_VALUE / span;
		curve[dragged] = Math.max(0, Math.min(MAX_VALUE, value));
		repaint();
	}

	@Override
	protected void paintComponent(Graphics graphics)
	{
		Graphics2D g = (Graphics2D) graphics;
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, getWidth(), getHeight());
		g.setColor(Color.LIGHT_GRAY);
		for (int i = 0; i < curve.length; i++)
			g.drawLine(xOf(i), MARGIN, xOf(i), getHeight() - MARGIN);
		g.setColor(isEnabled() ? new Color(0, 0, 200) : Color.GRAY);
		for (int i = 0; i < curve.length; i++)
		{
			if (i > 0)
				g.drawLine(xOf(i - 1), yOf(curve[i - 1]), xOf(i), yOf(curve[i]));
			g.fillOval(xOf(i) - 3, yOf(curve[i]) - 3, 7, 7);
		}
	}
}
