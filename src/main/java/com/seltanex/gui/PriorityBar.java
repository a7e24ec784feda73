/*
 * Narrow vertical bar that marks a priority level with a blue line and two side arrows, one pixel
 * row per level, highest at the top and lowest at the bottom. As a ChangeListener it follows a
 * spinner's value. When built with a spinner, a click sets that spinner to the level under the
 * pointer. The bar's own level changes only through stateChanged or setPriority, so a click
 * redraws it only once the bar is registered as the spinner's change listener.
 */
package com.seltanex.gui;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class PriorityBar extends JPanel implements ChangeListener,
		MouseListener
{
	/**
	 * highest is the smaller number, drawn at the top; level is the current priority in the same
	 * units.
	 */
	int highest;
	int lowest;
	int level;

	JSpinner spinner;

	public PriorityBar(int highest, int lowest)
	{
		this(highest, lowest, lowest);
	}

	public PriorityBar(int highest, int lowest, int level)
	{
		this.highest = highest;
		this.lowest = lowest;
		this.level = level;

		// One pixel of height per level; e.g. highest 1 and lowest 100 give a fixed 24 by 100 bar.
		Dimension d = new Dimension(24, lowest - highest + 1);

		setMinimumSize(d);
		setPreferredSize(d);
		setMaximumSize(d);
	}

	public PriorityBar(int highest, int lowest, JSpinner spinner)
	{
		// Starts the marker at lowest, the bottom of the bar.
		this(highest, lowest, lowest, spinner);
	}

	public PriorityBar(int highest, int lowest, int level, JSpinner spinner)
	{
		this(highest, lowest, level);
		this.spinner = spinner;
		addMouseListener(this);
	}

	public void setPriority(int priority)
	{
		level = priority;
		repaint();
	}

	@Override
	public void stateChanged(ChangeEvent ev)
	{
		JSpinner spinner = (JSpinner) ev.getSource();
		level = ((Number) spinner.getValue()).intValue();
		repaint();
	}

	@Override
	public void mouseClicked(MouseEvent ev)
	{
		// Maps the click row to a level and clamps it into [highest, lowest]; e.g. highest 1 and y
		// 10 give 10. Only the spinner constructors add this listener, so spinner is non-null
		// here.
		spinner.setValue(new Integer(Math.max(Math.min(lowest, ev.getY() - 1
				+ highest), highest)));
	}

	@Override
	public void mouseEntered(MouseEvent ev)
	{
	}

	@Override
	public void mouseExited(MouseEvent ev)
	{
	}

	@Override
	public void mousePressed(MouseEvent ev)
	{
	}

	@Override
	public void mouseReleased(MouseEvent ev)
	{
	}

	@Override
	public void paint(Graphics g)
	{
		int width = getWidth();
		int height = getHeight();

		if(isOpaque())
		{
			g.setColor(getBackground());
			g.fillRect(0, 0, width, height);
		}

		g.setColor(Color.BLACK);
		// The outline leaves 4-pixel margins on each side for the arrows.
		g.drawRect(4, 0, width - 9, height - 1);

		g.setColor(Color.WHITE);
		g.fillRect(5, 1, width - 10, height - 2);

		g.setColor(Color.BLUE);
		// Three-pixel marker centred on row level; the arrows widen from it to rows level-5
		// through level+5 at the outer edges.
		g.fillRect(4, level - 1, width - 8, 3);

		int[] leftTriangleX = { 0, 4, 4, 0 };
		int[] leftTriangleY = { level - 5, level - 1, level + 1, level + 5 };
		g.fillPolygon(leftTriangleX, leftTriangleY, 4);

		int[] rightTriangleX = { width, width - 4, width - 4, width };
		int[] rightTriangleY = { level - 5, level - 1, level + 1, level + 5 };
		g.fillPolygon(rightTriangleX, rightTriangleY, 4);
	}
}
