package com.seltanex.gui;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;

import javax.swing.JLabel;
import javax.swing.SwingConstants;

/**
 * A centred notice drawn over the whole of a pane (used as its glass pane): the pane shows through a
 * translucent white veil, and the text stands in the middle. Callers set the text, bounds,
 * visibility and mouse listeners.
 */
public class TransparentLabel extends JLabel
{
	private static final long serialVersionUID = 1L;
	private static final Color VEIL = new Color(255, 255, 255, 160);

	public TransparentLabel(String text)
	{
		super(text, SwingConstants.CENTER);
		setOpaque(false);
		setForeground(Color.BLACK);
		setFont(getFont().deriveFont(Font.BOLD, 16f));
	}

	@Override
	protected void paintComponent(Graphics g)
	{
		g.setColor(VEIL);
		g.fillRect(0, 0, getWidth(), getHeight());
		super.paintComponent(g);
	}
}
