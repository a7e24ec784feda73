/*
 * Shows a numbered pattern on the arrow board given by targetID and logs the attempt in the
 * execution record as a message result, which starts out marked successful and is marked failed
 * later if anything goes wrong.
 */
package com.seltanex.its;

import com.seltanex.info.Log;
import com.seltanex.solarnet.ArrowBoard;
import com.seltanex.solarnet.SolarNetServer;
import com.seltanex.util.ArrowBoardPatterns;

/**
 * Shows a pattern on Arrowboard
 *
 *
 */
public class ArrowBoardActorNode extends ActorNode {

    private static final String LOG_ID = "ArrowBoardActorNode";

    public String targetID;
    public String targetName;
    /**
     * -1 means no pattern is set; any other value indexes PATTERN_NAMES and is passed to
     * setPattern.
     */
    public int pattern = -1;

    public ArrowBoardActorNode( String id) {
        super(id);
    }

    @Override
    public void activate(ExecutionRecord record) {
        ExecutionRecord.MessageResult result = new ExecutionRecord.MessageResult();
        result.unitID = targetID;
        result.message = pattern != -1 ? ArrowBoardPatterns.PATTERN_NAMES[pattern] : "[error]";
        result.success = true;
        // The result is added before sending, so the success and error changes made below still
        // reach the record.
        synchronized (record) {
            record.messageResults.add(result);
        }
        if (pattern != -1)
        {
            ArrowBoard arrowboard = SolarNetServer.getArrowBoard(targetID);
            if (arrowboard != null) {
                // A null return means the board accepted the pattern; any other string is kept as
                // the error.
                String error = arrowboard.setPattern(pattern);

                if (error != null) {
                    result.success = false;
                    result.error = error;
                    Log.info(LOG_ID, "Set pattern %s on %s", ArrowBoardPatterns.PATTERN_NAMES[pattern], arrowboard.getLoggingID());
                }
            } else {
                result.success = false;
                result.error = "No Such Arrowboard (" + targetID + " => " + targetName + ")";
            }
        } else {
            Log.error(LOG_ID, "activation without a pattern specified");
            result.success = false;
            result.error = "No Pattern Specified";
        }
    }
}
