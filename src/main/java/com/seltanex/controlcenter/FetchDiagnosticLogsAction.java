package com.seltanex.controlcenter;

import com.seltanex.info.Log;
import com.seltanex.protocols.info.InfoSensorLogPacket;
import com.seltanex.util.WaitLock;

/**
 * Asks each power unit for its last 30 days of sensor logs and shows them in a shared dialog.
 */
public class FetchDiagnosticLogsAction extends MessageBoardAction
{
	private static final String LOG_ID = "FetchDiagnostics";
	
	/**
	 * One shared dialog for every unit and every instance of this action.
	 */
	private static final SensorLogDialog logDialog = new SensorLogDialog();
	
	public FetchDiagnosticLogsAction(PowerUnit[] comms) 
	{
		super(comms);
	}

	@Override
	protected String processUnit(PowerUnit unit) 
	{
		Manager m = new Manager(unit,true);
		unit.communicator.addListener(m);
		try
		{
			// 1000*60*60*24*30 ms equals 30 days; the long literal prevents int overflow.
			unit.communicator.requestSensorLogs(System.currentTimeMillis()-(1000L*60*60*24*30));
			// Waits up to 60 s for a non-empty log packet. A null return means success, and any
			// string is the error message.
			if(!m.logLock.successful(60000))
				return "Timed out.";
		}
		catch(Exception ex)
		{
			Log.warn(LOG_ID, ex);
			return ex.toString();
		}
		finally
		{
			// The listener is always removed, even after a timeout or an exception.
			unit.communicator.removeListener(m);
		}
		
		return null;
	}

	@Override
	public String toString() 
	{
		return "Fetching diagnostics...";
	}
	
	private class Manager extends MessageBoardManager
	{
		
		WaitLock logLock = new WaitLock();
		PowerUnit unit;

		public Manager(PowerUnit u,boolean invokeInSwing) 
		{
			super(u.communicator, invokeInSwing);
			unit = u;
		}

		@Override
		public void sensorLogs(InfoSensorLogPacket report)
		{
			// Empty packets are ignored, so a unit with no logs ends in a timeout rather than
			// success.
			if(report.data.length == 0)
				return;
			
			logLock.finish(true);
			
			logDialog.show(unit, report.data);
		}
		
	}

}
