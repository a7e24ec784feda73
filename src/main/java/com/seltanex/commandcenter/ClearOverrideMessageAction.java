/*
 * Clears a unit's override message by passing 0 and null to its communicator; processUnit returns
 * null on success, otherwise the thrown exception's message.
 */
package com.seltanex.commandcenter;

public class ClearOverrideMessageAction extends MessageBoardAction {

	public ClearOverrideMessageAction(PowerUnit[] comms) {
		super(comms);
	}

	@Override
	protected String processUnit(PowerUnit comm) {
        try {
			comm.communicator.setOverrideMessage(0, null);
		} catch (Exception ex) {
			return ex.getMessage();
		}
		return null;
	}

	@Override
	public String toString() {
		return "Clearing Override Message";
	}

}
