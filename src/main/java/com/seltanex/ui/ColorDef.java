package com.seltanex.ui;

import java.awt.Color;

/**
 * Named colours of the steel-look controls (see {@link SteelCheckBox}).
 */
public enum ColorDef
{
	GREEN(new Color(0x00, 0xB4, 0x00));

	private final Color color;

	ColorDef(Color color)
	{
		this.color = color;
	}

	public Color getColor()
	{
		return color;
	}
}
