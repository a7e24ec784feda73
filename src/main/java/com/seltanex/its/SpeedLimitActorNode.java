/*
 * Sets a numeric speed as the default message on the message board named by targetID. The message
 * is first looked up in the organization's library by the speed text; if that fails or finds
 * nothing, a one-stage sequence showing the speed and titled with it is built instead. Each
 * activation records its outcome as a MessageResult in the shared ExecutionRecord.
 */
package com.seltanex.its;

import com.seltanex.formats.Message;
import com.seltanex.formats.NestedSequence;
import com.seltanex.formats.Sequence;
import com.seltanex.formats.SequenceBuffer;
import com.seltanex.formats.StaticString;
import com.seltanex.info.Log;
import com.seltanex.solarnet.MessageBoard;
import com.seltanex.solarnet.SolarNetServer;

import java.io.IOException;

public class SpeedLimitActorNode extends ActorNode {

    private static final String LOG_ID="SpeedLimitActorNode";
    
    public String targetID;
    public String targetName;

    public int speed;

    private Sequence message = null;

    public SpeedLimitActorNode(String id) {
	super(id);
    }

    @Override
    public void activate(ExecutionRecord record) {
	String speed_text = Integer.toString(speed);
	MessageBoard mb = SolarNetServer.getMessageBoard(targetID);

	// The result is added to the record before the work starts, so later failures change success
	// and error on this same object.
	ExecutionRecord.MessageResult result = new ExecutionRecord.MessageResult();
	result.unitID = targetID;
	result.message = speed_text;
	result.success = true;

        synchronized (record) {
            record.messageResults.add(result);
        }
	
	if( mb == null ) {
	    Log.error(LOG_ID,"No message board found with id %s", targetID);
	    result.success = false;
	    result.error = String.format("No message board found with id %s", targetID);
	    return;
	}

	Log.info(LOG_ID,"Activating \"%d\" on %s",speed,mb.getLoggingID());
        
        try{
            message=mb.organization.library.findMessage(speed_text );
        }
        catch(Exception | Error e){
            Log.error(LOG_ID,"Couldn't get the sequence from the organization library. Going to generate one from the title provided.",e);
            message=null;
        }
        
	// message is a field, but each activation replaces it with the library result or a newly
	// generated sequence for the current speed.
	if( message == null ) {
	    Log.info(LOG_ID, "cache is empty, generating message for %s", speed_text);

	    // Create a simple message with just one speed
	
	    SequenceBuffer msg = new SequenceBuffer();

	    msg.addStage(new Message(new StaticString(speed_text)),0,0);
	    msg.setTitle(speed_text);

	    message = new NestedSequence(msg);
	}
	
	try {
	    // A write failure is reported through the result rather than thrown to the caller.
	    mb.setDefaultMessage(0,message,true);
	}
	catch( IOException ex ) {
	    Log.error(LOG_ID,ex);
	    result.success = false;
	    result.error = ex.getMessage();
	}
    }
}
