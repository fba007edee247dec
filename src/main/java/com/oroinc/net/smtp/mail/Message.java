package com.oroinc.net.smtp.mail;

import java.util.Enumeration;
import java.util.Vector;

/**
 * A mail, or an SMS when isSms() is true, posted to EmailSender.
 */
public class Message
{
	private String from;
	/* E-MAIL ADDRESSES, OR PHONE NUMBERS FOR AN SMS */
	private Vector recipients;
	private String subject;
	private String body;
	/* SORT KEY: MAILS OF ONE BATCH ARE SENT IN ASCENDING INDEX ORDER */
	private int index;
	private boolean sms;

	public Message(String from, Vector recipients, String subject, String body, int index, boolean sms)
	{
		this.from = from;
		this.recipients = recipients;
		this.subject = subject;
		this.body = body;
		this.index = index;
		this.sms = sms;
	}

	/**
	 * Copy constructor: the copy gets its own recipients Vector.
	 */
	public Message(Message message)
	{
		this(message.from, new Vector(message.recipients), message.subject, message.body, message.index, message.sms);
	}

	public String getFrom()
	{
		return from;
	}

	public Vector getRecipients()
	{
		return recipients;
	}

	public String getBodyMessage()
	{
		return body;
	}

	public int getIndex()
	{
		return index;
	}

	public boolean isSms()
	{
		return sms;
	}

	/**
	 * @return the message data sent over SMTP: From, To and Subject headers, a blank line, the body
	 */
	public String toString()
	{
		StringBuffer data = new StringBuffer("From: ");
		data.append(from);
		data.append("\r\nTo: ");
		for (Enumeration e = recipients.elements(); e.hasMoreElements();)
		{
			data.append(e.nextElement());
			if (e.hasMoreElements())
				data.append(", ");
		}
		data.append("\r\nSubject: ");
		data.append(subject);
		data.append("\r\n\r\n");
		data.append(body);
		return data.toString();
	}
} // end of Message
