package com.seltanex.gui;

import java.awt.Dimension;

import javax.swing.Box;

/**
 * A horizontal strut of fixed width that, unlike Box.createHorizontalStrut, also has no height at
 * all, so it never makes the line it sits in taller.
 */
public class ThinHorizontalStrut extends Box.Filler
{
	private static final long serialVersionUID = 1L;

	public ThinHorizontalStrut(int width)
	{
		super(new Dimension(width, 0), new Dimension(width, 0), new Dimension(width, 0));
	}
}
