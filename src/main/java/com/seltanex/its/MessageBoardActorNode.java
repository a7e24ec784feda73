package com.seltanex.its;

import com.seltanex.formats.Message;
import com.seltanex.formats.NestedSequence;
import com.seltanex.formats.Sequence;
import com.seltanex.formats.SequenceBuffer;
import com.seltanex.formats.StaticString;
import com.seltanex.info.Log;
import com.seltanex.solarnet.MessageBoard;
import com.seltanex.solarnet.SolarNetServer;
import com.seltanex.util.Utilities;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MessageBoardActorNode extends ActorNode {
    private static final String LOG_ID = "MessageBoardAction";

    public String targetID;
    public String targetName;
    public String userMessage;

    private String[] pages = null;
    //array used to store the pages from the user's input (if there is more than one page)
    //pages are split at every slash in the user's input (pattern: "\\s*/\\s*")
    private Sequence message = null;

    public MessageBoardActorNode(String id) {
	super(id);
    }

    @Override
    public void activate(ExecutionRecord record) {
        //build a message from userMessage, or pull one from the library
	MessageBoard mb = SolarNetServer.getMessageBoard(this.targetID);
	// The result is recorded as a success before any work is done; later failures flip success to
	// false on the same object already in the list.
	ExecutionRecord.MessageResult result = new ExecutionRecord.MessageResult();
	result.unitID = this.targetID;
	result.message = this.userMessage;
	result.success = true;
	// Rules run on separate executor threads and share one record, so its lists are guarded by
	// locking the record.
	synchronized(record) {
	    record.messageResults.add(result);
	}
	if (mb == null) {
	    Log.error(LOG_ID, "No message board found with id %s", this.targetID);
	    result.success = false;
	    result.error = String.format("No message board found with id %s", this.targetID);
	    return;
        }
        Log.info(LOG_ID, "Activating \"%s\" on %s", this.userMessage, mb.getLoggingID());

        try {
            this.message = mb.organization.library.findMessage(userMessage.trim());
        } catch (Exception | Error e) {
            Log.error(LOG_ID, "Couldn't get the sequence from the organization library. Going to generate one from the title provided.", e);
        }

	// A message found in the library wins; otherwise one page per slash-separated part is built,
	// e.g. "SLOW / AHEAD" gives two pages.
	if(this.message == null) {
            Log.info(LOG_ID, "cache is empty, generating message for %s", this.userMessage);

	    String title = "SmartZone";//generic title that will be used if for some reason we can't make a hashed message ID

	    SequenceBuffer msg = new SequenceBuffer();

            // Pages are split only once per node and reused on later activations, so changing
            // userMessage afterwards does not change the pages.
            if(this.pages == null) {
                // Split the userMessage on spaces surrounding a slash to allow generating a multipage message from the user
                this.pages = this.userMessage.split("\\s*/\\s*");
            }

            for (String page : pages) {
                msg.addStage(new Message(new StaticString(page)), 0, 0);
            }

            //get the message digest to ensure a unique message id without weird characters
            try {
                MessageDigest digest = MessageDigest.getInstance("MD5");
                // The title comes from the MD5 digest of the message text in hex, so the same text
                // always gives the same title.
                title = "SmartZone-"+Integer.toString(Utilities.parseInt(digest.digest(this.userMessage.getBytes()), 0, false), 16);
            } catch(NoSuchAlgorithmException ex) {
                Log.error(LOG_ID, ex);
            }

            msg.setTitle(title);

            this.message = new NestedSequence(msg);

        }
        // The failure of setDefaultMessage is reported through the result already in the record,
        // not by throwing.
        try {
            mb.setDefaultMessage(0, this.message, true);
        } catch(IOException ex) {
            Log.error(LOG_ID, ex);
	    result.success = false;
	    result.error = ex.getMessage();
        }

        return;
    }

    @Override
    public String toString() {
	return "{<>"+targetName+": "+userMessage+"}";
    }

}
