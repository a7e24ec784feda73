package com.seltanex.ui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.Icon;
import javax.swing.JCheckBox;

/**
 * A check box drawn as a small on/off switch. When it is "colored", the switch shows the
 * selected colour while on; otherwise it stays grey.
 */
public class SteelCheckBox extends JCheckBox
{
	private static final long serialVersionUID = 1L;

	private static final int WIDTH = 30;
	private static final int HEIGHT = 16;

	private Color selectedColor = ColorDef.GREEN.getColor();
	private boolean colored;

	public SteelCheckBox()
	{
		this("");
	}

	public SteelCheckBox(String text)
	{
		super(text);
		setOpaque(false);
		setIcon(new SwitchIcon());
		setSelectedIcon(new SwitchIcon());
	}

	public void setSelectedColor(ColorDef color)
	{
		selectedColor = color.getColor();
		repaint();
	}

	public void setColored(boolean colored)
	{
		this.colored = colored;
		repaint();
	}

	public boolean isColored()
	{
		return colored;
	}

	private class SwitchIcon implements Icon
	{
		@Override
		public void paintIcon(Component c, Graphics gr, int x, int y)
		{
			Graphics2D g = (Graphics2D) gr.create();
			try {
				g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
				boolean on = isSelected();
				g.setColor(on && colored ? selectedColor : new Color(0x90, 0x90, 0x90));
				if (!isEnabled())
					g.setColor(g.getColor().brighter());
				g.fillRoundRect(x, y, WIDTH, HEIGHT, HEIGHT, HEIGHT);
				g.setColor(new Color(0x40, 0x40, 0x40));
				g.drawRoundRect(x, y, WIDTH - 1, HEIGHT - 1, HEIGHT, HEIGHT);
				int knob = HEIGHT - 4;
				int kx = on ? x + WIDTH - knob - 2 : x + 2;
				g.setColor(Color.WHITE);
				g.fillOval(kx, y + 2, knob, knob);
				g.setColor(new Color(0x60, 0x60, 0x60));
				g.drawOval(kx, y + 2, knob, knob);
			} finally {
				g.dispose();
			}
		}

		@Override
		public int getIconWidth()
		{
			return WIDTH;
		}

		@Override
		public int getIconHeight()
		{
			return HEIGHT;
		}
	}
}
