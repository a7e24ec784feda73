package com.seltanex.commandcenter;

import com.seltanex.formats.Sequence;
import com.seltanex.gui.TR;

public class SetDisplayingMessageAction extends MessageBoardAction
{
	Sequence message;
	int displayNumber;

	public SetDisplayingMessageAction(int whichDisplay, Sequence message, PowerUnit comms[])
	{
		super(comms);
		this.displayNumber=whichDisplay;
		this.message=message;
	}
	

	@Override
	protected String processUnit(PowerUnit comm)
	{
		try
		{
			// Returns null on success; failure returns the exception message, or the exception's
			// description when it has no message.
			comm.communicator.setDefaultMessage(displayNumber, message);
			return null;
		}
		catch (Exception ex)
		{
			return ex.getMessage()!=null ? ex.getMessage() : ex.toString();
		}
	}


	public String toString()
	{
		String title=message.getTitle();
		// The "_blank" title marks the blank message and gets its own label.
		if ("_blank".equals(title)) 
			return TR.get("Blank Sign Panel"); 
		return TR.get("Display")+" "+title;
	}
}
