package com.oroinc.net.smtp;

import java.io.IOException;
import java.security.GeneralSecurityException;

import org.apache.commons.net.smtp.AuthenticatingSMTPClient;

/**
 * STAND-IN for the SMTP client of a library that no registry serves: Apache Commons Net does the
 * work, and this adds the one member EmailSender calls that it lacks.
 */
public class SMTPClient
	extends AuthenticatingSMTPClient
{
	/**
	 * EHLO, then AUTH PLAIN with the login and password.
	 * 
	 * @return false when the server refuses either
	 */
	public boolean login(String login, String password)
		throws IOException
	{
		if (!elogin())
			return false;
		try
		{
			return auth(AUTH_METHOD.PLAIN, login, password);
		}
		catch (GeneralSecurityException e)
		{
			throw new IOException(e);
		}
	}
} // end of SMTPClient
