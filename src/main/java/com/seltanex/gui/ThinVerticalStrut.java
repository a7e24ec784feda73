package com.seltanex.gui;

import java.awt.Dimension;

import javax.swing.Box;

/**
 * A vertical strut of fixed height that, unlike Box.createVerticalStrut, also has no width at all,
 * so it never widens the box it sits in.
 */
public class ThinVerticalStrut extends Box.Filler
{
	private static final long serialVersionUID = 1L;

	public ThinVerticalStrut(int height)
	{
		super(new Dimension(0, height), new Dimension(0, height), new Dimension(0, height));
	}
}
