package com.zentevo.services.email;

import com.zentevo.template.AbstractService;

import java.util.Hashtable;

/**
 * The e-mail service that owns an EmailSender: its error codes and the statistics it publishes.
 */
public class Email
	extends AbstractService
{
	public static final int EM_NO_ERROR = 0;
	public static final int EM_LOST = 1;
	public static final int EM_SERVER_REFUSE = 2;
	public static final int EM_NOT_SEND = 3;

	/* LAST "name: value" PUBLISHED, BY SLOT NUMBER */
	private Hashtable statistics = new Hashtable();

	/**
	 * Publish a statistic: it replaces whatever was published before in the same slot.
	 */
	public void publishStatistics(int index, String name, String value)
	{
		statistics.put(Integer.valueOf(index), name + ": " + value);
	}

	/**
	 * @return "name: value" last published in the slot, or null if none was
	 */
	public String getStatistics(int index)
	{
		return (String) statistics.get(Integer.valueOf(index));
	}
} // end of Email
