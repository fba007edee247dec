package com.zentevo.services.email;

/**
 * Thrown by EmailSender.postMessage when a message cannot be queued.
 */
public class EmailException
	extends Exception
{
	public EmailException(String message)
	{
		super(message);
	}
} // end of EmailException
