/*
 * Sends a notification email through an SMTP server on localhost when the node is activated, and
 * always appends one result to the shared execution record. A static map keyed by node id holds
 * the time of the last send. Activations of the same id within five minutes are suppressed and
 * reported as successful, and each suppressed activation also refreshes that time. Send failures
 * are logged and recorded with the exception message rather than thrown.
 */
package com.seltanex.its;

import com.seltanex.info.Log;

import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

/**
 * This actor node is for sending off a notification email when it is activated.
 */
public class EmailActorNode extends ActorNode {
    
    /**
     * Shared by every instance and thread and keyed by node id, so nodes that share an id also
     * share one five-minute suppression window.
     */
    static ConcurrentHashMap<String, LastEmailRecord> lastSent = new ConcurrentHashMap<String, LastEmailRecord>();
    
	private static final String LOG_ID = "";
    
    String address;
    String subject;
    String body;
    
    public EmailActorNode() {
        super(null);
    }
    
    public EmailActorNode( String id ) {
        super(id);
    }
    
    @Override
    public void activate(ExecutionRecord record) {
        // Created before the try so the finally block can add a result on every path: suppressed,
        // sent or failed.
        ExecutionRecord.EmailResult result = new ExecutionRecord.EmailResult();
        result.address = address;
        result.message = body;
        try
        {

            if ( isDuplicate() ){
                // Always mark this as successful, because duplicates are ignored,
                // not rejected.
                result.success = true;
                // Record each duplicate too, so repeated activations keep
                // the email suppressed.
                rememberLastSent();
                return;
            }
            
            Properties props = new Properties();
            props.put( "mail.host", "localhost" );
            props.put( "mail.smtp.host", "localhost" );
            props.put( "mail.smtp.port", "25" );

            Session session = Session.getInstance(props);

            Message message = new MimeMessage(session);

            try {
                message.setFrom( new InternetAddress( "notifications@sender.example" ) );
                message.setRecipient(MimeMessage.RecipientType.TO,
                        new InternetAddress(address) );
                
                // An empty or null subject falls back to the fixed subject text instead of a bare
                // prefix.
                if ( subject != null && !"".equals( subject ) )
                    message.setSubject( "Notification: " + subject );
                else
                	message.setSubject( "Notifications" );

                message.setText( body );
                
                Transport.send( message );
                
                result.success = true;
                
                rememberLastSent();
            } catch (Exception | Error ex ) {
                Log.error(LOG_ID, address + " / " + subject + ": ", ex);
                result.success = false;
                result.error = ex.getMessage();
            }
            
        } finally {
            // Adds the result while holding the record's lock, so concurrent activations that
            // share one record don't interleave their list updates.
            synchronized ( record ) {
                record.emailResults.add(result);
            }
        }
    }
    
    private void rememberLastSent() {
        // Reuses an existing entry and only overwrites its timestamp. System.nanoTime keeps the
        // later elapsed-time check independent of wall-clock changes.
        LastEmailRecord lastRecord = lastSent.get(id);
        if ( lastRecord == null ) {
            lastRecord = new LastEmailRecord();
        }
        synchronized ( lastRecord ) {
            lastRecord.timestamp = System.nanoTime();
        }
        lastSent.put(id, lastRecord);        
    }
    
    /** True if this node sent (or suppressed) an email within the last five minutes. */
    private boolean isDuplicate() {
        LastEmailRecord lastRecord = lastSent.get(id);
        
        if ( lastRecord == null ) {
            return false;
        }
        synchronized ( lastRecord ) {
            // 300000000000 ns is 300 s. For example, a send 200 s ago gives a difference of 2e11,
            // which is not greater, so the activation counts as a duplicate.
            if ( System.nanoTime() - lastRecord.timestamp > 300000000000L ) {
                return false;
            }
        }
        return true;
    }
    
    private static class LastEmailRecord {
        
        /**
         * Holds a System.nanoTime reading, meaningful only when compared with other nanoTime
         * readings, and read or written while synchronized on this instance.
         */
        long timestamp;
        
    }
}
