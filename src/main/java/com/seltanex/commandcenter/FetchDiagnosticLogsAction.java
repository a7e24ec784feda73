/*
 * Requests the last 30 days of sensor logs from a power unit and opens a log window when a
 * non-empty reply arrives. A listener is registered for the wait and removed afterwards in every
 * case.
 */
package com.seltanex.commandcenter;

import com.seltanex.info.Log;
import com.seltanex.protocols.info.InfoSensorLogPacket;
import com.seltanex.util.WaitLock;

public class FetchDiagnosticLogsAction extends MessageBoardAction {
	private static final String LOG_ID = "FetchDiagnostics";
	private static final SensorLogDialog logDialog = new SensorLogDialog();
	
	public FetchDiagnosticLogsAction(PowerUnit[] comms) {
		super(comms);
	}
	
	@Override
	protected String processUnit(PowerUnit unit) {
		Manager m = new Manager(unit, true);
		unit.communicator.addListener(m);
		try {
			// Request the sensor logs of the last 30 days
			unit.communicator.requestSensorLogs(System.currentTimeMillis() - (30L*24L*60L*60L*1000L));
			
			// The start time is now minus 2,592,000,000 ms (30 days). The wait is capped at 300000
			// ms (five minutes); null means success, and any other return is a message.
			if (m.logLock.successful(300000L))
				return null;
		} catch (Exception ex) {
			Log.warn(LOG_ID, ex);
			return ex.toString();
		} finally {
			unit.communicator.removeListener(m);
		}
		return "Timed out.";
	}

	@Override
	public String toString() {
		return "Fetching diagnostics...";
	}
	
	private class Manager extends MessageBoardManager {	
		WaitLock logLock;
		{
			logLock = new WaitLock();
		}
		
		PowerUnit unit;
		
		public Manager(PowerUnit u, boolean invokeInSwing) {
			super(u.communicator, invokeInSwing);
			unit = u;
			
		}
		
		@Override
		public void sensorLogs(InfoSensorLogPacket report) {
			// Empty reports are skipped, so the wait goes on until data arrives or time runs out.
			if (report.data.length == 0)
				return;
			logLock.finish(true);
			SensorLogDialog dialog = new SensorLogDialog();
			dialog.show(unit, report.data);
		}
	}
}
