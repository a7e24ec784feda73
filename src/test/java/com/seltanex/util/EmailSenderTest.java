package com.seltanex.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

import java.net.ServerSocket;

import javax.mail.MessagingException;
import javax.mail.internet.MimeMessage;

import org.junit.Test;

/**
 * EmailSender delivers through SMTP (a GreenMail server stands in for the mail relay) and reports
 * a failed delivery to the caller.
 */
public class EmailSenderTest
{
	private static int freePort() throws Exception
	{
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	@Test
	public void mailArrivesAtTheRelay() throws Exception
	{
		int port = freePort();
		GreenMail mail = new GreenMail(new ServerSetup(port, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
		mail.start();
		try {
			new EmailSender("127.0.0.1", String.valueOf(port), false, "notifications@sender.example", null)
					.send("Low Memory Warning", "Free heap is low.", "ops-alerts@mailer.example", false);
			MimeMessage[] got = mail.getReceivedMessages();
			assertEquals(1, got.length);
			assertEquals("Low Memory Warning", got[0].getSubject());
			assertEquals("ops-alerts@mailer.example", got[0].getAllRecipients()[0].toString());
			assertEquals("Free heap is low.", GreenMailUtil.getBody(got[0]).trim());
		} finally {
			mail.stop();
		}
	}

	@Test
	public void failedDeliveryIsThrown() throws Exception
	{
		int port = freePort(); // nothing listens there
		try {
			new EmailSender("127.0.0.1", String.valueOf(port), false, "notifications@sender.example", null)
					.send("s", "b", "someone@mailer.example", false);
			fail("no SMTP server, yet no error");
		} catch (MessagingException expected) {
		}
	}
}
