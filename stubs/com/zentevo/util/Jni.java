package com.zentevo.util;

/**
 * STAND-IN for the bridge to the device's native layer (modem connection, SMS modem, SMTP status
 * counters). There is no device here: an SMS is printed on standard output and counts as sent, and
 * the modem and counter calls do nothing.
 */
public class Jni
{
	private static Jni instance = new Jni();

	public static Jni getInstance()
	{
		return instance;
	}

	public void openModemConnection(String server)
	{
	}

	public void semiCloseModemConnection(String server)
	{
	}

	public void smsOpenMessageConnection()
	{
	}

	public boolean smsSendMessages(String[] numbers, String text)
	{
		for (int i=0; i<numbers.length; i++)
			System.out.println("SMS to " + numbers[i] + ": " + text);
		return true;
	}

	public void smsCloseMessageConnection()
	{
	}

	public void smtpSetStatus(int status)
	{
	}

	public void smtpSetServerName(String server)
	{
	}

	public void smtpIncMailCount()
	{
	}

	public void smtpIncConnectionError()
	{
	}

	public void smtpIncMailErrorCount()
	{
	}
} // end of Jni
