package com.zentevo.services.email;

import org.apache.commons.net.ProtocolCommandEvent;
import org.apache.commons.net.ProtocolCommandListener;
import org.apache.log4j.Category;

/**
 * Logs each SMTP command sent and reply received at debug level.
 */
public class PrintCommandListener
	implements ProtocolCommandListener
{
	/* LOGGER HANDLE */
	private Category logger;

	public PrintCommandListener(Category logger)
	{
		this.logger = logger;
	}

	public void protocolCommandSent(ProtocolCommandEvent event)
	{
		if (logger.isDebugEnabled())
			logger.debug("SMTP > " + event.getMessage().trim());
	}

	public void protocolReplyReceived(ProtocolCommandEvent event)
	{
		if (logger.isDebugEnabled())
			logger.debug("SMTP < " + event.getMessage().trim());
	}
} // end of PrintCommandListener
