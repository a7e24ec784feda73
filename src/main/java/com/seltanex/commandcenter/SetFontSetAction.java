/*
 * Switches message-board units to a named fontset. processUnit skips units that are not message
 * boards, are disconnected, or already use that fontset. Otherwise it registers a listener, sends
 * the font list read from a bundled resource, waits for the unit to report a font list back, and
 * then reboots the unit. The listener is removed in finally on every path. A null return means
 * success, and a string describes the failure.
 */
package com.seltanex.commandcenter;

import com.seltanex.info.Log;
import com.seltanex.render.DisplayFontManager;
import com.seltanex.util.FileUtils;
import com.seltanex.util.WaitLock;

public class SetFontSetAction extends MessageBoardAction
{
	private static final String LOG_ID = "SetFontsetAction";
	public final String fontsetID;
	

	public SetFontSetAction(PowerUnit comms[], String fontSetName)
	{
		super(comms);
		this.fontsetID= fontSetName;
	}
	
	
	@Override
	protected String processUnit(PowerUnit unit)
	{
		if (!( unit instanceof PowerUnitMessageBoard))
			{ return "Not a CMS"; }
		if (!unit.unitConnectedToServer) 
			{ return "Not Connected."; }
		
		PowerUnitMessageBoard mb = (PowerUnitMessageBoard)unit;
		if (fontsetID.equals(mb.fontManager.getCurrentFontsetID()))
		{
			return null;
		}
		
		// Registered before setFontList so that a reply arriving quickly is still seen.
		Manager m = new Manager(unit, true);
		unit.communicator.addListener(m);

		try
		{
			String list = FileUtils.slurp(CommandCenter.getResourceAsStream("fonts/"+fontsetID+"_fontList.txt"));
			if (list == null || "".equals(list))
			{ return "Fontset Unknown"; }
			unit.communicator.setFontList(list);

			// 300000 ms is five minutes; the lock is finished only by the fontList callback below.
			if (!m.fontsetLock.successful(300000))
			{ return "Timed out."; }
			unit.communicator.rebootUnit();
			return null;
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
		WaitLock fontsetLock = new WaitLock();
		
		public Manager(PowerUnit u, boolean invokeInSwing)
		{
			super(u.communicator, invokeInSwing);
		}
		
		@Override
		public void fontList(String[] list)
		{
			// Any font-list report, whatever its contents, releases the wait in processUnit.
			fontsetLock.finish();
		}
	}

	@Override
	public String toString()
	{
		return "Setting Fontset to "+DisplayFontManager.getFontsetName(fontsetID);
	}
}
