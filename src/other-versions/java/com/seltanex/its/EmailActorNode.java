/*
 * Sends one plain text email to address through an SMTP server on localhost port 25, and adds an
 * email result holding either success or the error message to the execution record.
 */
package com.seltanex.its;

import com.seltanex.info.Log;

import java.util.Properties;

import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

/**
 * Sends email.
 *
 *
 */
public class EmailActorNode extends ActorNode {

    private final static String LOG_ID = "";

    String address;
    String subject;
    String body;

    public EmailActorNode() {
        super(null);
    }

    public EmailActorNode(String id) {
        super(id);
    }


    @Override
    public void activate(ExecutionRecord record) {
        ExecutionRecord.EmailResult result = new ExecutionRecord.EmailResult();
        result.address = address;
        // The body is recorded whether or not sending works; toString shows the error instead when
        // success is false.
        result.message = body;

        // Mail server settings
        Properties properties = new Properties();
        properties.put("mail.host", "localhost");
        properties.put("mail.smtp.host", "localhost");
        properties.put("mail.smtp.port", "25");
        
        Session session = Session.getInstance(properties);

        Message message = new MimeMessage(session);
        try {
            message.setFrom(new InternetAddress("notifications@mailer.example"));
            message.setRecipient(Message.RecipientType.TO, new InternetAddress(address));
            message.setSubject("Notifications");
            message.setText(body);
            Transport.send(message);
            result.success = true;
        } catch ( Exception | Error ex ) {
            Log.error(LOG_ID, address + " / " + subject + ": ", ex);
            result.success = false;
            result.error = ex.getMessage();
        }

        // Adds under the record's lock, the same lock the other nodes here take before adding to
        // its lists.
        synchronized( record ) {
            record.emailResults.add(result);
        }
    }

}
