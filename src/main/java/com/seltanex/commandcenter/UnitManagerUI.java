package com.seltanex.commandcenter;

import com.seltanex.formats.Sequence;

/**
 * A page that shows units and lets the user act on the selected ones: the map page and the
 * PowerUnit*Page tabs. Dialogs (message library, arrow patterns, adaptive blanking, radar
 * configuration, the action queue viewer) hand their result back through it.
 */
public interface UnitManagerUI
{
	/** The units currently selected on this page. */
	public PowerUnit[] getSelectedUnits();

	/** Queue the display of a message sequence on the selected units. */
	public void queueDisplayAction(Sequence s);

	/** Queue the display of an arrow pattern on the selected units. */
	public void queueDisplayAction(int arrowPattern);

	/** Queue an action (already bound to its units) on the command center's execution unit. */
	public void queueAction(MessageBoardAction action);
}
