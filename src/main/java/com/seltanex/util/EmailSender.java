package com.seltanex.util;

import com.seltanex.info.Log;

import java.util.Properties;

import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

/**
 * Sends plain-text e-mail through an SMTP server (javax.mail). The local relay (localhost:25,
 * no authentication) is used by the server's own mails.
 */
public class EmailSender
{
	private static final String LOG_ID = "EMAIL_SENDER";

	public static final String DEFAULT_HOST = "localhost";
	public static final String DEFAULT_PORT = "25";
	public static final String DEFAULT_FROM = "notifications@sender.example";

	private final String host;
	private final String port;
	private final boolean useTLS;
	private final String from;
	private final String password;

	/**
	 * @param host     the SMTP server
	 * @param port     its port
	 * @param useTLS   whether to switch to TLS (STARTTLS) before sending
	 * @param from     the sender address (also the login name when a password is given)
	 * @param password the SMTP password, or null for a server that needs no login
	 */
	public EmailSender(String host, String port, boolean useTLS, String from, String password)
	{
		this.host = host;
		this.port = port;
		this.useTLS = useTLS;
		this.from = from;
		this.password = password;
	}

	/**
	 * @param localRelay true: the local relay on localhost:25 without login, sending as
	 *                   notifications@sender.example. There is no other configured server.
	 */
	public EmailSender(boolean localRelay)
	{
		this(DEFAULT_HOST, DEFAULT_PORT, false, DEFAULT_FROM, null);
		if(!localRelay)
			throw new IllegalArgumentException("Only the local relay is configured.");
	}

	/**
	 * Sends the mail. With inBackground the mail is sent on its own thread and failures are only
	 * logged; otherwise a failure is thrown to the caller.
	 */
	public void send(String subject, String body, String to, boolean inBackground) throws MessagingException
	{
		if(inBackground)
		{
			Thread t = new Thread(() -> {
				try
				{
					sendNow(subject, body, to);
				}
				catch(Exception | Error ex)
				{
					Log.error(LOG_ID, "Unable to send \"" + subject + "\" to " + to, ex);
				}
			}, "EmailSender");
			t.setDaemon(true);
			t.start();
		}
		else
		{
			sendNow(subject, body, to);
		}
	}

	private void sendNow(String subject, String body, String to) throws MessagingException
	{
		Properties props = new Properties();
		props.put("mail.host", host);
		props.put("mail.smtp.host", host);
		props.put("mail.smtp.port", port);
		if(useTLS)
			props.put("mail.smtp.starttls.enable", "true");

		Session session;
		if(password != null)
		{
			props.put("mail.smtp.auth", "true");
			session = Session.getInstance(props, new Authenticator() {
				@Override
				protected PasswordAuthentication getPasswordAuthentication()
				{
					return new PasswordAuthentication(from, password);
				}
			});
		}
		else
		{
			session = Session.getInstance(props);
		}

		MimeMessage message = new MimeMessage(session);
		message.setFrom(new InternetAddress(from));
		message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(to));
		message.setSubject(subject);
		message.setText(body);
		Transport.send(message);
		Log.info(LOG_ID, "Sent \"%s\" to %s", subject, to);
	}
}
