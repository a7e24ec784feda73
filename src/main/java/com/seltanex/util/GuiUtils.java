package com.seltanex.util;

import java.awt.Dimension;

import javax.swing.JComponent;

/**
 * Small helpers for laying out Swing components.
 */
public final class GuiUtils
{
	private GuiUtils()
	{
	}

	/**
	 * Keeps a component (e.g. a spinner in a box layout) from growing taller than it wants to be;
	 * its width may still grow.
	 */
	public static void limitMaximumHeightToPreferred(JComponent component)
	{
		Dimension max = component.getMaximumSize();
		component.setMaximumSize(new Dimension(max.width, component.getPreferredSize().height));
	}
}
