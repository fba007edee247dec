package com.oroinc.net.smtp;

/**
 * STAND-IN for the SMTP reply codes of a library that no registry serves: hands on to Apache
 * Commons Net's SMTPReply.
 */
public class SMTPReply
{
	public static boolean isPositiveCompletion(int reply)
	{
		return org.apache.commons.net.smtp.SMTPReply.isPositiveCompletion(reply);
	}
} // end of SMTPReply
