package com.seltanex.commandcenter;

import java.awt.Color;

import javax.swing.JComponent;

/**
 * Something that adds its own small widgets (e.g. a sensor reading) into containers that other
 * components own, such as a map marker's sub-component container, and keeps them up to date.
 */
public interface SubComponentProvider
{
	/** Adds the widgets to the container, with the default label colour. */
	public void addSubComponents(JComponent container);

	/** Adds the widgets to the container; a null colour means the default. */
	public void addSubComponents(JComponent container, Color labelColor);

	/** Revalidates and repaints every widget added so far. */
	public void refresh();
}
