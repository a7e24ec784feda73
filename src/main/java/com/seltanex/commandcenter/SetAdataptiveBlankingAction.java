/*
 * Sets a board's "Power Saving Mode" configuration variable to the chosen mode and confirms it by
 * waiting for the board to report the variable back. processUnit returns null on success, or a
 * short reason when the unit is not a message board, is not connected, times out, reports another
 * value, or throws. A listener is added before the send and removed in finally, so every path
 * cleans it up.
 */
package com.seltanex.commandcenter;

import com.seltanex.info.Log;
import com.seltanex.util.WaitLock;

public class SetAdataptiveBlankingAction extends MessageBoardAction
{
    private static final String CONFIG_VARIABLE_KEY = "Power Saving Mode";

    public SetAdataptiveBlankingAction(PowerUnit[] comms, String mode)
    {
        super(comms);
        adaptiveBlankingMode = mode;
    }
    
    protected String processUnit(PowerUnit unit)
    {
        if (!(unit instanceof PowerUnitMessageBoard)) {
            // Units that are not PowerUnitMessageBoard are reported and skipped, not sent
            // anything.
            return "Not a CMS";
        }

        if (!unit.unitConnectedToServer) {
            return "Not Connected.";
        }

        Manager m = new Manager(unit, true);

        // The listener is added before sending, so a reply that arrives quickly is not missed.
        unit.communicator.addListener(m);

        try {
            unit.communicator.sendConfigurationVariable(CONFIG_VARIABLE_KEY, adaptiveBlankingMode);

            // Waits on the lock with 30000 as the limit; the lock is finished with true only when
            // the reported value equals the requested mode.
            if (m.adaptiveBlankingLock.successful(30000)) {
                return null;
            }
        }
        catch (Exception ex) { 
            Log.warn(LOG_ID, ex);
            return ex.toString();
        } finally {
            unit.communicator.removeListener(m);
        }

        // Reached when the wait does not succeed, such as on a timeout or a different reported
        // value.
        return "Failed";
    }

    private class Manager extends MessageBoardManager
    {
        public Manager(PowerUnit u, boolean invokeInSwing)
        {
            super(u.communicator, invokeInSwing);
        }

        public void configurationVariable(String id, String value)
        {
            // Reports for other variables are ignored and leave the lock waiting.
            if (CONFIG_VARIABLE_KEY.equals(id)) {
                adaptiveBlankingLock.finish(adaptiveBlankingMode.equals(value));
            }
        }

        final WaitLock adaptiveBlankingLock = new WaitLock();
    }

    @Override
    public String toString() {
        // The mode strings match the dialog's buttons; any other mode falls back to the generic
        // label.
        if("on".equals(adaptiveBlankingMode)) {
            return "Set Adaptive Blanking to On";
        }
        if("true".equals(adaptiveBlankingMode)) {
            return "Set Adaptive Blanking to Automatic";
        }
        if("off".equals(adaptiveBlankingMode)) {
            return "Set Adaptive Blanking to Disabled";
        }
        
        return "Set Adaptive Blanking";
    }
    final String adaptiveBlankingMode;

    private static final String LOG_ID="SetAdaptiveBlankingAction";
}
