/*
 * Sets an override message on one numbered display of each unit, returning null on success or the
 * exception text on failure; toString gives the sequence titled "_blank" its own label.
 */
package com.seltanex.commandcenter;

import com.seltanex.formats.Sequence;
import com.seltanex.gui.TR;

public class SetOverrideMessageAction extends MessageBoardAction
{
	Sequence message;
	int displayNumber;

	public SetOverrideMessageAction(int whichDisplay, Sequence message, PowerUnit units[])
	{
		super(units);
		this.displayNumber=whichDisplay;
		this.message=message;
	}
	

	@Override
	protected String processUnit(PowerUnit comm)
	{
		try
		{
			comm.communicator.setOverrideMessage(displayNumber, message);
			return null;
		}
		catch (Exception ex) {return ex.toString();}
	}


	public String toString()
	{
		String title=message.getTitle();
		if ("_blank".equals(title)) 
			return TR.get("Override: Blank Sign Panel"); 
		return TR.get("Override:")+" "+title;
	}
}
