package com.zentevo.services.email;

import com.oroinc.net.smtp.mail.Message;

import java.util.Vector;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Logger;

/**
 * Does the owning service's part: starts an EmailSender, posts one e-mail and one SMS, waits
 * until both are sent or the service reports an error, prints the statistics and stops.
 * 
 * Arguments: server port from to smsNumber text [login password]
 */
public class SendExample
{
	public static void main(String[] args)
		throws Exception
	{
		BasicConfigurator.configure();
		// a login and password turn SMTP authentication on
		int authNeeded = 0;
		String login = null;
		String password = null;
		if (args.length >= 8)
		{
			authNeeded = 1;
			login = args[6];
			password = args[7];
		}

		Email email = new Email();
		EmailSender sender = new EmailSender(email, Logger.getLogger(EmailSender.class), args[0], authNeeded, login, password, 10, 1, Integer.parseInt(args[1]));
		sender.start();

		Vector to = new Vector();
		to.addElement(args[3]);
		sender.postMessage(new Message(args[2], to, "EmailSender example", args[5], 1, false));
		Vector numbers = new Vector();
		numbers.addElement(args[4]);
		sender.postMessage(new Message(args[2], numbers, null, args[5], 1, true));

		// wait at most 10 seconds
		String mailsSent = "Emails sent: 1";
		String smsSent = "SMS sent: 1";
		for (int i=0; i<100 && Email.EM_NO_ERROR == email.getError(); i++)
		{
			if (mailsSent.equals(email.getStatistics(EmailSender.NB_MAILS_SENT_INDEX)) && smsSent.equals(email.getStatistics(EmailSender.NB_SMS_SENT_INDEX)))
				break;
			Thread.sleep(100);
		}

		for (int index=EmailSender.NB_SMTP_ERRORS_INDEX; index<=EmailSender.NB_SMS_QUEUED_INDEX; index++)
		{
			String statistic = email.getStatistics(index);
			if (null != statistic)
				System.out.println(statistic);
		}
		System.out.println("Error code: " + email.getError());
		sender.stop();
	}
} // end of SendExample
