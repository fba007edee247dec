/*
 * Each test builds an EmailSender against a GreenMail SMTP server on a free local port, posts
 * messages, then polls the shared Email service's error code and published statistics until an
 * expected state appears. One behaviour is checked per test: ordering by index, authentication,
 * the SMS path, refused posts, suspend and start, retries after connection errors or refused data,
 * copying of posted messages, and keeping unsent mail across stop. Every sender a test builds
 * reports to the same Email field, so an error code set by one sender is still visible after it is
 * stopped. tearDown stops the last sender built and then the server.
 */
package com.zentevo.services.email;

import static org.junit.jupiter.api.Assertions.*;

import com.icegreen.greenmail.user.MessageDeliveryHandler;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;
import com.oroinc.net.smtp.mail.Message;

import jakarta.mail.MessagingException;
import jakarta.mail.internet.MimeMessage;

import java.net.ServerSocket;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import org.apache.log4j.Logger;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Each job of EmailSender, run as its owning service runs it, against a GreenMail SMTP server.
 */
class EmailSenderTest
{
	private Email email = new Email();
	private GreenMail server;
	private int port;
	private EmailSender sender;

	@BeforeEach
	void setUp() throws Exception
	{
		// Binding port 0 asks the operating system for a free port; the try block closes the
		// socket so GreenMail can bind that same port.
		try (ServerSocket socket = new ServerSocket(0))
		{
			port = socket.getLocalPort();
		}
		// The server is only built here: tests start it when they need delivery and leave it down
		// to make the SMTP host unreachable.
		server = new GreenMail(new ServerSetup(port, "localhost", ServerSetup.PROTOCOL_SMTP));
	}

	@AfterEach
	void tearDown()
	{
		// The field is null when a test never built a sender, and it holds only the last sender
		// built, so tests that build two stop the first one themselves.
		if (null != sender)
			sender.stop();
		server.stop();
	}

	private EmailSender newSender(int authNeeded, String login, String password, int queueSize)
	{
		sender = new EmailSender(email, Logger.getLogger(EmailSender.class), "localhost", authNeeded, login, password, queueSize, 1, port);
		return sender;
	}

	private static Message mail(int index, String subject, Vector to)
	{
		return new Message("alice@localhost", to, subject, subject + " body", index, false);
	}

	private static Vector joe()
	{
		Vector to = new Vector();
		to.addElement("joe@localhost");
		return to;
	}

	/**
	 * Polls up to 50 times, 100 ms apart, so about five seconds; it returns false on timeout,
	 * which makes the calling assertTrue fail instead of hanging.
	 */
	private static boolean waitFor(BooleanSupplier condition) throws InterruptedException
	{
		for (int i=0; i<50; i++)
		{
			if (condition.getAsBoolean())
				return true;
			Thread.sleep(100);
		}
		return false;
	}

	@Test
	void mailsGoOutInIndexOrder() throws Exception
	{
		server.start();
		newSender(0, null, null, 10);
		// Posted before start, index 2 first and then index 1; the received order "first",
		// "second" shows the messages are sent by index, not by arrival.
		sender.postMessage(mail(2, "second", joe()));
		sender.postMessage(mail(1, "first", joe()));
		sender.start();

		// Compared as a whole string because Email.publishStatistics stores "name: value".
		assertTrue(waitFor(() -> "Emails sent: 2".equals(email.getStatistics(EmailSender.NB_MAILS_SENT_INDEX))));
		MimeMessage[] received = server.getReceivedMessages();
		assertEquals(2, received.length);
		assertEquals("first", received[0].getSubject());
		assertEquals("second", received[1].getSubject());
		assertEquals("alice@localhost", received[0].getFrom()[0].toString());
		assertEquals("joe@localhost", received[0].getAllRecipients()[0].toString());
		assertEquals("first body", GreenMailUtil.getBody(received[0]).trim());
		assertEquals(Email.EM_NO_ERROR, email.getError());
	}

	@Test
	void authenticationDeliversOnlyWithTheRightPassword() throws Exception
	{
		server.setUser("joe@localhost", "joe", "secret");
		server.start();
		newSender(1, "joe", "secret", 10).start();
		sender.postMessage(mail(1, "right", joe()));
		assertTrue(waitFor(() -> 1 == server.getReceivedMessages().length));
		sender.stop();

		// A new sender with the wrong password reports to the same Email, so the error and the
		// "Last Error" slot come from this second attempt.
		newSender(1, "joe", "wrong", 10).start();
		sender.postMessage(mail(1, "wrong", joe()));
		assertTrue(waitFor(() -> Email.EM_SERVER_REFUSE == email.getError()));
		assertEquals("Last Error: Problem occured while authenticating to SMTP server (check user/password)", email.getStatistics(EmailSender.NB_SMTP_ERRORS_INDEX));
		assertEquals(1, server.getReceivedMessages().length);
	}

	@Test
	void smsGoesThroughTheDeviceNotSmtp() throws Exception
	{
		server.start();
		newSender(0, null, null, 10).start();
		Vector numbers = new Vector();
		numbers.addElement("+33600000001");
		numbers.addElement("+33600000002");
		sender.postMessage(new Message("alice@localhost", numbers, null, "hello", 1, true));

		assertTrue(waitFor(() -> "SMS sent: 2".equals(email.getStatistics(EmailSender.NB_SMS_SENT_INDEX))));
		// Two numbers in one SMS message count as two sent, and nothing reaches the SMTP server.
		assertEquals(0, server.getReceivedMessages().length);
	}

	@Test
	void postIsRefusedWhenStoppedOrQueueFull() throws Exception
	{
		newSender(0, null, null, 10).start();
		sender.stop();
		assertThrows(EmailException.class, () -> sender.postMessage(mail(1, "late", joe())));

		newSender(0, null, null, 1).start();
		// With a queue size of 1 and the worker suspended, the first post fills the queue, so the
		// second must throw and set EM_LOST.
		sender.suspend();
		sender.postMessage(mail(1, "kept", joe()));
		assertThrows(EmailException.class, () -> sender.postMessage(mail(2, "lost", joe())));
		assertEquals(Email.EM_LOST, email.getError());
	}

	@Test
	void suspendedMailsWaitForStart() throws Exception
	{
		server.start();
		newSender(0, null, null, 10).start();
		sender.suspend();
		sender.postMessage(mail(1, "held", joe()));
		// The pause gives a worker that was not held by suspend time to deliver, which the zero
		// count would catch.
		Thread.sleep(500);
		assertEquals(0, server.getReceivedMessages().length);

		sender.start();
		assertTrue(waitFor(() -> 1 == server.getReceivedMessages().length));
	}

	@Test
	void unreachableServerCountsTheErrorAndRetries() throws Exception
	{
		// The server has not been started, so the first connection fails; delivery after
		// server.start() happens without posting again.
		newSender(0, null, null, 10).start();
		sender.postMessage(mail(1, "retried", joe()));
		assertTrue(waitFor(() -> Email.EM_SERVER_REFUSE == email.getError()));
		assertEquals("Connection Errors: 1", email.getStatistics(EmailSender.NB_CONNECTION_ERRORS_INDEX));

		server.start();
		assertTrue(waitFor(() -> 1 == server.getReceivedMessages().length));
	}

	@Test
	void postedMessageIsACopy() throws Exception
	{
		server.start();
		newSender(0, null, null, 10);
		Vector to = joe();
		sender.postMessage(mail(1, "copy", to));
		// Changing the caller's Vector after posting must not change the recipient that is sent.
		to.setElementAt("eve@localhost", 0);
		sender.start();

		assertTrue(waitFor(() -> 1 == server.getReceivedMessages().length));
		assertEquals("joe@localhost", server.getReceivedMessages()[0].getAllRecipients()[0].toString());
	}

	@Test
	void refusedMessageDataIsRetriedAndNotCounted() throws Exception
	{
		server.start();
		MessageDeliveryHandler deliver = server.getUserManager().getMessageDeliveryHandler();
		// The handler throws, so GreenMail refuses the message data and the sender is expected to
		// report EM_NOT_SEND.
		server.getUserManager().setMessageDeliveryHandler((msg, to) -> { throw new MessagingException("mailbox full"); });
		newSender(0, null, null, 10).start();
		sender.postMessage(mail(1, "refused", joe()));
		assertTrue(waitFor(() -> Email.EM_NOT_SEND == email.getError()));

		server.getUserManager().setMessageDeliveryHandler(deliver);
		assertTrue(waitFor(() -> 1 == server.getReceivedMessages().length));
		assertTrue(waitFor(() -> "Emails sent: 1".equals(email.getStatistics(EmailSender.NB_MAILS_SENT_INDEX))));
	}

	@Test
	void stopKeepsTheUnsentMailsForTheNextStart() throws Exception
	{
		// stopped while waiting to retry after a connection error: the retry fails again
		newSender(0, null, null, 10).start();
		sender.postMessage(mail(1, "first", joe()));
		assertTrue(waitFor(() -> Email.EM_SERVER_REFUSE == email.getError()));
		// The pause lets the sender reach its retry wait before stop is called.
		Thread.sleep(500);
		sender.stop();
		server.start();
		sender.start();
		assertTrue(waitFor(() -> 1 == server.getReceivedMessages().length));

		// stopped while waiting to retry refused data: the retry connects, then stops before the mail
		MessageDeliveryHandler deliver = server.getUserManager().getMessageDeliveryHandler();
		server.getUserManager().setMessageDeliveryHandler((msg, to) -> { throw new MessagingException("mailbox full"); });
		sender.postMessage(mail(2, "second", joe()));
		assertTrue(waitFor(() -> Email.EM_NOT_SEND == email.getError()));
		Thread.sleep(500);
		server.getUserManager().setMessageDeliveryHandler(deliver);
		sender.stop();
		sender.start();
		assertTrue(waitFor(() -> 2 == server.getReceivedMessages().length));
	}
}
