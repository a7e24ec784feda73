/*
 * Sends the "Power Saving Mode" configuration variable to each connected message-board unit and
 * waits up to 30 seconds for the unit to report that variable back. A listener, registered before
 * sending and removed in finally, finishes the wait with whether the reported value equals the
 * requested mode; processUnit returns null or "Failed" accordingly.
 */
package com.seltanex.commandcenter;

import com.seltanex.info.Log;
import com.seltanex.util.WaitLock;

public class SetAdataptiveBlankingAction extends MessageBoardAction
{
	private static final String LOG_ID = "SetAdaptiveBlankingAction";
	final String adaptiveBlankingMode;
	private static final String CONFIG_VARIABLE_KEY = "Power Saving Mode";
	
	public SetAdataptiveBlankingAction(PowerUnit comms[], String mode)
	{
		super(comms);
		adaptiveBlankingMode=mode;
	}
	
	@Override
	protected String processUnit(PowerUnit unit)
	{
		if (!( unit instanceof PowerUnitMessageBoard))
		{ return "Not a CMS"; }
		if (!unit.unitConnectedToServer) 
		{ return "Not Connected."; }
		
		Manager m = new Manager(unit,  true);
		unit.communicator.addListener(m);

		try
		{
			unit.communicator.sendConfigurationVariable(CONFIG_VARIABLE_KEY, adaptiveBlankingMode);
			if(m.adaptiveBlankingLock.successful(30000))
			{
				return null;
			}
			else
			{
				return "Failed";
			}
		}
		catch (Exception ex)
		{
			Log.warn(LOG_ID, ex);
			return ex.toString();
		}
		finally
		{
			unit.communicator.removeListener(m);
		}
	}
	
	private class Manager extends MessageBoardManager
	{
		final WaitLock adaptiveBlankingLock = new WaitLock();
		
		public Manager(PowerUnit u, boolean invokeInSwing)
		{
			super(u.communicator, invokeInSwing);
		}
		
		@Override
		public void configurationVariable(String id, String value)
		{
			if (CONFIG_VARIABLE_KEY.equals(id))
			{
				// Other configuration variables are ignored; for this key the lock is finished
				// with whether the value equals the requested mode.
				adaptiveBlankingLock.finish(adaptiveBlankingMode.equals(value));
			}
		}
	}
	public String toString()
	{
		// Mode strings other than "on", "true" and "off" get the generic label.
		if("on".equals(adaptiveBlankingMode))
		{
			return "Set Adaptive Blanking to On";
		}
		else if("true".equals(adaptiveBlankingMode))
		{
			return"Set Adaptive Blanking to Automatic";
		}
		else if("off".equals(adaptiveBlankingMode))
		{
			return"Set Adaptive Blanking to Disabled";
		}
		return "Set Adaptive Blanking";
	}
}
