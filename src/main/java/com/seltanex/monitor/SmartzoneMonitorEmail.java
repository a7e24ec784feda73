package com.seltanex.monitor;

import com.seltanex.info.Log;
import com.seltanex.its.ExecutionRecord;
import com.seltanex.util.EmailSender;

/**************************************************************************************************************************
 * The base functionality for creating a composing a monitor email.
 * 
 * Extended by the monitor's alert, info and daily report emails.
 * 
 *
 **************************************************************************************************************************/
public abstract class SmartzoneMonitorEmail
{
	// Private fields.
	private static final String 						LOG_ID 				= "SMARTZONE_MONITOR_NOTIFICATION";
	
	// Static fields.
	public  static final String 						SERVER_DATA_TABLE_FORMAT 	= "%23s";
	
	// Protected fields.
	protected String 									fullName;
	protected String 									email;
		
	protected String									emailMessage;
	protected String									emailSubject;
	
	protected String 									scenarioID;
	protected ExecutionRecord.ExecutionError 			er;
	
	protected String 									serverName;
	
	/**
	 * Constructor taking the recipient's name and email address.
	 * 
	 * @param fullName
	 * @param email
	 */
	public SmartzoneMonitorEmail(String fullName, String email)
	{
			// The constructor assigns scenarioID, er and serverName to themselves, so they remain
			// null in this base class.
			this.fullName = fullName;
			this.email = email;
			
			this.scenarioID = scenarioID;
			this.er = er;
			
			this.serverName = serverName;
	}
	
	/**
	 * What we are using for the Subject property of the email to be sent.
	 */
	protected abstract void composeSubject();
	
	/**
	 * What we are using for the Body property of the email to be sent.
	 */
	protected abstract void composeMessageBody();
	
	/**
	 * If both the body and the recipient address have been set, sends the email. 
	 */
	public boolean send()
	{
		// Returns true even when the email is skipped for an empty address or body; false only
		// when an exception or error is thrown.
		boolean result = false;

		try
		{
			// Subclasses fill emailSubject and emailMessage here, so both are built again on every
			// send.
			this.composeSubject();
			this.composeMessageBody();
			
			// Sends through an SMTP server on localhost port 25.
			EmailSender emailSender = new EmailSender
				(
					"localhost",
					"25",
					false,
					"notifications@sender.example",
					null
				);
					
			if (this.emailMessage != null && !"".equals(this.emailMessage) && this.email != null && !"".equals(this.email)){
				emailSender.send(this.emailSubject, this.emailMessage, this.email, false);
			} else {
				// Logs which of the address and body is null or empty, joined by "and" when both
				// are.
				Log.error( LOG_ID, "The email with subject '" + this.emailSubject 
						+ "' could not be sent due to " + ( this.email == null || "".equals(this.email) ? "an invalid email-address of '" + this.email + "'" : "" )
						+ ( ((this.email == null || "".equals(this.email)) && (this.emailMessage == null || "".equals(this.emailMessage))) ?
								" and " : "" )
						+ ( this.emailMessage == null || "".equals(this.emailMessage) ? "an invalid email-message of '" + this.emailMessage + "'" : "") );
			}
			
			result = true;
		}
		catch ( Exception | Error ex )
		{
			Log.error( LOG_ID, this.email + " / " + this.emailSubject + ": ", ex );
		}
		
		return result;
	}
}
