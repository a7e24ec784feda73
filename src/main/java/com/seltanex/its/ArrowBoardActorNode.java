/*
 * Sets a chosen pattern on an arrow board, looked up by targetID through SolarNetServer, when the
 * scenario activates this node. A message result is appended to the record before the board is
 * contacted and is then updated in place. A missing pattern, an unknown board, or an error string
 * returned by setPattern turns it into success false with an error text.
 */
package com.seltanex.its;

import com.seltanex.info.Log;
import com.seltanex.solarnet.ArrowBoard;
import com.seltanex.solarnet.SolarNetServer;
import com.seltanex.util.ArrowBoardPatterns;

public class ArrowBoardActorNode extends ActorNode {

	private static final String LOG_ID = "ArrowBoardActorNode";

	public String targetID;
	public String targetName;

	/**
	 * -1 means no pattern has been chosen; any other value indexes
	 * ArrowBoardPatterns.PATTERN_NAMES.
	 */
	public int pattern = -1;
	
	public ArrowBoardActorNode(String id) {
		super(id);
	}

	@Override
	public void activate(ExecutionRecord record) {
		ExecutionRecord.MessageResult result = new ExecutionRecord.MessageResult();
		result.unitID = targetID;
		result.message = pattern!=-1 ? ArrowBoardPatterns.PATTERN_NAMES[pattern]:"[error]";
		result.success = true;
		// Locks record while appending, the same lock other nodes take when they write to the
		// record's shared lists.
		synchronized(record) {
			record.messageResults.add(result);
		}

		if(pattern!=-1) {
			ArrowBoard arrowboard = SolarNetServer.getArrowBoard(targetID);
			if(arrowboard!=null) {
				String error = arrowboard.setPattern(pattern);
				if(error != null) {
					result.success = false;
					result.error = error;
					Log.info(LOG_ID, "Set pattern %s on %s", ArrowBoardPatterns.PATTERN_NAMES[pattern], arrowboard.getLoggingID());
				}
			} else {
				result.success = false;
				result.error = "No Such Arrowboard ("+targetID+" => "+targetName+")";
			}
		} else {
			Log.error(LOG_ID, "activation without a pattern specified");
			result.success = false;
			result.error = "No Pattern Specified";
		}
	}

}
