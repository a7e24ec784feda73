/*
 * Message naming a scenario by analyzeScenarioId; invoke hands it to the handler's
 * scenarioReassignment method.
 */
package com.seltanex.protocols.solarnetcontrol;

public class MsgScenarioReassignment extends SolarNetControlMessage
{
	
	  public final static int ID = 0x0040;



        public MsgScenarioReassignment()
        {
        }

        public String analyzeScenarioId;
        


    @Override
    public void invoke(SolarNetControlPacketHandler h)
    {
        h.scenarioReassignment(this);
    }

}
