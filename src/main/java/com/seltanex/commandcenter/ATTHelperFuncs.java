package com.seltanex.commandcenter;

import javax.swing.JComponent;

/**
 * Hook for the AT&T-specific look of a unit's row in the unit lists; the list rows call it
 * right after setting their standard colours and border.
 * <p>
 * Nothing in this code base (unit data, server messages, preferences or resources) says which
 * units get that look or what it is, so every unit keeps the standard look.
 */
public class ATTHelperFuncs
{
	private ATTHelperFuncs()
	{
	}

	/**
	 * Applies the AT&T look to the unit's list row when the unit calls for it; no unit does
	 * (see the class comment), so the row is left as it is.
	 */
	public static void setATTViewIfNeeded(UnitData unitData, JComponent listComponent)
	{
	}
}
