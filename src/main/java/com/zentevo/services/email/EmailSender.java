package com.zentevo.services.email;

import com.oroinc.net.smtp.SMTPClient;
import com.oroinc.net.smtp.SMTPReply;
import com.oroinc.net.smtp.mail.Message;
import com.zentevo.template.AbstractService;
import com.zentevo.util.Jni;

import java.io.IOException;
import java.net.InetAddress;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Vector;

import org.apache.log4j.Category;

/**
 * Mails posted by any thread are copied into fifo. A single SenderDelegate thread drains fifo and
 * sends SMS through Jni and emails over SMTP. The fifo monitor guards the queue and the isRunning
 * and isSuspended changes.
 */
public class EmailSender {

    static final boolean LOG_MESSAGE_CONTENT_IN_DEBUG_LEVEL = false;
    static final int DEFAULT_SMTP_PORT = 25;
    
    /**
     * Slot numbers passed to publishStatistics. "Last Error" text is also published under
     * NB_SMTP_ERRORS_INDEX.
     */
    static final int NB_SMTP_ERRORS_INDEX = 3;
    static final int NB_MAILS_SENT_INDEX = 4;
    static final int NB_CONNECTION_ERRORS_INDEX = 5;
    static final int NB_MAILS_QUEUED_INDEX = 6;
    
    static final int NB_SMS_SENT_INDEX = 7;
    static final int NB_SMS_QUEUED_INDEX = 8;
    static final int LAST_ERROR_SEEN_INDEX = 9;

    // STATISTICS
	long smtpErrorsCounter = 0;
	/**
	 * Counters written only by the sender thread.
	 */
	long connErrorsCounter = 0;
	long nbEmailsSentTotal = 0;
	long nbSmsSentTotal = 0;

	/* LOGGER HANDLE */
	private Category logger;

	/* EMAIL FIFO AND .. */
	private Vector fifo;
	/* ..EMAILS TO SEND VECTORS */
	private Vector emailsToSend;
    private Vector smsToSend;
    
	/* INTERNAL SENDER STATE (RUNNING/STOPED) */
	private boolean isRunning;
	/* INTERNAL SENDER STATE (SUSPENDED/RESUMED) */
	private boolean isSuspended;
	/* THE DELEGATE DOING THE JOB */
	private SenderDelegate delegate;
	/* THE THREAD */
	private Thread engine;
	/* MAIL SERVER */
	private String server;
	/* MAIL PORT */
	private int SMTP_port;
	/* MAX EMAIL QUEUE SIZE */
	private int sizeMax;
	/* WAIT TIME ON ERROR */
	private int waitTime;
	/* AUTH PARAM */
	private boolean authNeeded;
	/* AUTH LOGIN */
	private String authLogin;
	/* AUTH PASSWORD */
	private String authPassword;

	/**
	 * Cast to Email inside the sender thread, so it must be an Email instance.
	 */
	AbstractService service;
	
	// ---------------------------------------------
	//	CONSTRUCTOR
	// ---------------------------------------------

	/**
	 * Default constructor.
	 * 
	 * @param smtpServer				SMTP server address
	 * @param authentificationNeeded	0 if no authentication needed, 1 otherwise
	 * @param authentificationLogin		if authentication is needed, login
	 * @param authentificationPassword	if authentication is needed, password
	 * @param maxQueueSize				maximum queue size
	 * @param waitDuration				wait time after a sending failure, in seconds
	 * @param port						SMTP server port
	 */
	public EmailSender(AbstractService service, Category logger, String smtpServer, int authentificationNeeded, String authentificationLogin, String authentificationPassword, int maxQueueSize, int waitDuration, int port)
	{
		this.service = service;
		this.logger = logger;
		this.server = smtpServer;
		this.sizeMax = maxQueueSize;
		this.waitTime = waitDuration;
		// Zero or a negative port falls back to 25.
		if (0 >= port)
			this.SMTP_port = DEFAULT_SMTP_PORT;
		else
			this.SMTP_port = port;
			
		// Only exactly 1 turns authentication on. Any other value turns it off.
		if (1 == authentificationNeeded)
			authNeeded = true;
		else
			authNeeded = false;
		
		authLogin = authentificationLogin;
		authPassword = authentificationPassword;

		// create the emails queue
		fifo = new Vector();

		// create the emails sending queue
		emailsToSend = new Vector();
        smsToSend = new Vector();

		// set the status of the EmailSender to started
		isRunning = true;
		isSuspended = false;
	
		if (logger.isInfoEnabled())
		{
			StringBuffer message = new StringBuffer("EmailSender created:\n");
    		message.append("SMTP server: ");
    		message.append(server);
    		message.append("\n");
            message.append("queue size: ");
            message.append(sizeMax);
            message.append("\n");
            message.append("wait time: ");
            message.append(waitTime);
            
            logger.info(message.toString());
		}
		if (authNeeded)
		{
			if (logger.isInfoEnabled())
			{
				StringBuffer message = new StringBuffer("SMTP authentication needed (login: ");
	    		message.append(authLogin);
	    		message.append(", password: ");
	    		message.append("****");
	    		message.append(")");
	            
	            logger.info(message.toString());
			}
		}
	} // end of EmailSender()

	
	// ---------------------------------------------
	//	OPERATIONS
	// ---------------------------------------------

	/**
	 * Start the email sender.
	 */
	public void start()
	{
		synchronized (fifo)
		{
			isSuspended = false;
			// A single notify is enough because only the sender thread waits on fifo.
			fifo.notify();
		}
		isRunning = true;
		// create the threads
		delegate = new SenderDelegate(service);
		// Each call builds a fresh delegate and thread.
		engine = new Thread(delegate, "Email Sender");
		// start the sender
		engine.start();
	} // end start()

	/**
	 * Suspend the email sender.
	 */
	public void suspend()
	{
		synchronized (fifo)
		{
			isSuspended = true;
		}
	} // end suspend()
	
	/**
	 * Stop the email sender.
	 */
	public void stop()
	{
		// Set under the lock and followed by notify so that a waiting sender thread sees it at
		// once. The send loops check isRunning between messages, so join returns after the current
		// message.
		synchronized (fifo)
		{
			isRunning = false;
			fifo.notify();
		}
		if (null != engine)
		{
			try
			{
				engine.join();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		} // end if
	} // end stop()

	/**
	 * Add new message to the email queue.
	 * 
	 * @param message	: the message object to add
	 * @throws EmailException if the email sender is stopped or the queue is full
	 */
	public void postMessage(Message message)
		throws EmailException
	{
		// Read without the fifo lock. A stop racing with this call can still let one message into
		// fifo.
		if (!isRunning)
		{
			logger.error ("Message lost (service is not running) : " + message);
			throw new EmailException("Email service is stopped.");
		}
		synchronized (fifo)
		{
			if (fifo.size() >= sizeMax)
			{
				// On a full queue the service error is set and the sender thread is woken to drain
				// it. The message is then refused.
				service.setError (Email.EM_LOST);
				fifo.notify();
				throw new EmailException("Email queue is full.");
			}
			
			if (logger.isDebugEnabled())
			{
				logger.debug("EmailSender:postMessage() : Adding email into queue...");
			}
			
			try
			{
				// A copy is queued, so later changes to the caller's Message do not reach the
				// sender.
				fifo.addElement(new Message(message));
			}
			finally
			{
				if (logger.isDebugEnabled())
				{
					logger.debug("EmailSender:postMessage() : " +
						fifo.size() +" email(s) are present into queue");
					logger.debug("EmailSender:postMessage() : Notifying SenderDelegate thread...");
				}
				fifo.notify();
			}
		}
	} // end of postMessage()


	// ---------------------------------------------
	//	INNER CLASS
	// ---------------------------------------------

	private class SenderDelegate
		implements Runnable
	{

		/**
		 * Set after a checked failure. It is consumed, and cleared, at the start of the next
		 * sendEmails call.
		 */
		private boolean waitAfterFailure;
		private AbstractService service;

		/**
		 * Default constructor.
		 */
		public SenderDelegate(AbstractService service)
		{
			waitAfterFailure = false;
			this.service = service;
		}

		/**
		 * To wait for incoming Messages, and send emails.
		 */
		public void run()
		{
			while (isRunning)
			{
				try
				{
					synchronized(fifo)
					{
						if (isSuspended || isRunning)
						{
							try
							{
								if (logger.isDebugEnabled())
								{
									logger.debug("SenderDelegate:run() : Entering wait()...");
								}
								// Loops on the condition so that notify from suspend, start, a
								// full queue or a stray wakeup does not end the wait with an empty
								// queue. Stop clears isRunning, which ends it.
								while (fifo.isEmpty() && isRunning)
									fifo.wait();
								if (logger.isDebugEnabled())
								{
									logger.debug("SenderDelegate:run() : End of wait()!");
								}
							} // end try
							catch (InterruptedException e)
							{
								logger.error("Wait interrupted!", e);
							}
						} // end if
						// continue returns to the while (isRunning) test, so a stop ends the
						// thread here. While suspended, mails stay in fifo untouched.
						if (!isRunning)
							continue;
						if (isSuspended)
							continue;
						
						if (fifo.isEmpty())
							continue;
							
						((Email)service).publishStatistics (NB_MAILS_QUEUED_INDEX, "Emails queued", String.valueOf(fifo.size()));
							
						// get the messages from the queue
						try
						{
							// Mails are moved out of fifo while the lock is held, so sending
							// happens without the lock and postMessage is not blocked during SMTP.
							// The finally block empties fifo even if a cast fails midway.
							for (int fifoIndex=0; fifoIndex<fifo.size(); fifoIndex++)
							{
								Message msg = (Message) fifo.elementAt(fifoIndex);
								if (msg.isSms())
								{
                                    // add it to the cellular phone messages vector
                                 	// this one is not sortable
                                    smsToSend.addElement(msg);
								}
								else
								{
                                    // add it to the emails messages vector
									emailsToSend.addElement(msg);
                                    if (logger.isDebugEnabled())
                                    	logger.debug("Logged email indx:" + msg.getIndex() + " Msg: " + msg.getBodyMessage ());
								}
							}
						}
						finally
						{		
							// remove the messages from the queue
							fifo.removeAllElements();
						}
					} // end synchronized

					// Emails are sent in ascending getIndex order. If sorting throws, the finally
					// block still sends them in fifo order.
					try
					{
                        // sort emails by index
                        Collections.sort(emailsToSend, new msgIndexComparator());
                    }
					catch (Exception e2)
					{
						// impossible to sort, unrecognized index.
						logger.error ("Email SORT ERROR: " + e2);
					}
						
					finally
					{
						// send the emails
						sendEmails();
					}
				} // end of try
				catch (Throwable e3)
				{
					// Catches Throwable so that one failed pass never ends the sender thread.
					logger.error ("SenderDelegate " + e3);
				}
				
			} // end of while
		} // end run()

		/**
		 * To send the stored emails to the SMTP server.
		 * Called by run().
		 * @see EmailSender.SenderDelegate#run()
		 */
		private void sendEmails()
		{
			Message message;
			SMTPClient client;
			int emailToSendSize;
			int smsToSendSize;
			long sent = 0;
			int i = 0;
            // Used only as the target of toArray to give it the String type. For a single
            // recipient this same array is filled and passed on.
            String numbers[] = new String[1];
			
			emailToSendSize = emailsToSend.size();
            smsToSendSize = smsToSend.size();
						
			if (logger.isDebugEnabled())
			{
				logger.debug("SenderDelegate:sendEmails() : start of emails sending");
			}
			// wait after a previous sending failure
			if (waitAfterFailure)
			{
				if (logger.isDebugEnabled())
				{
					logger.debug("SenderDelegate:sendEmails() : waiting for " + 
						waitTime + " seconds...");
				}
				try
				{
					// Seconds to milliseconds: a waitTime of 30 sleeps 30000 ms.
					Thread.sleep(waitTime*1000);
				}
				catch (InterruptedException e)
				{
					logger.info("interrupted", e);
				}
				waitAfterFailure = false;
			}
			
			long startTime = System.currentTimeMillis();
			
			if (logger.isInfoEnabled())
			{
				StringBuffer msg = new StringBuffer("SenderDelegate:sendEmails() : ");
				msg.append(emailToSendSize);
				msg.append(" message(s) to send ");
	            msg.append(smsToSendSize);
	            msg.append("SMS.");
	            
				logger.info(msg.toString());
			}
			if (logger.isDebugEnabled())
			{
				logger.debug("SenderDelegate:sendEmails() : create SMTP client...");
			}
			// variables used to track errors
			boolean isConnected = false;
			boolean hasLogin = false;
			boolean isHeadSend = false;
			boolean isMsgSend = false;
			// create the SMTP client
			client = new SMTPClient();
			if (logger.isDebugEnabled())
			{
				logger.debug("SenderDelegate:sendEmails() : created !");
			}
			client.addProtocolCommandListener(new PrintCommandListener(logger));
			if (logger.isDebugEnabled())
			{
				logger.debug("SenderDelegate:sendEmails() : protocol command listener added");
			}

            // SMS sending
            if (logger.isDebugEnabled())
				logger.debug("SenderDelegate:sendEmails() : SMS sending");
            
            // Any SMS exception is swallowed. The batch is cleared in finally, requeued only on a stop,
            // so SMS have no retry. Setting the size to 0 makes the "SMS queued" figure below read
            // 0.
            if (smsToSendSize != 0)
            {
                try 
                {
                    Jni.getInstance ().smsOpenMessageConnection();
                    // for all the messages to send
                    for (int smsIndex=0; smsIndex<smsToSendSize; smsIndex++)
                    {
                        if (!isRunning)
                        {
                            // the unsent rest goes back to the head of fifo for the next start
                            fifo.addAll(0, smsToSend.subList(smsIndex, smsToSendSize));
                            break;
                        }
                            
                        if (logger.isDebugEnabled())
    						logger.debug("SenderDelegate:sendEmails() : formatting SMS");
    
						// get the message from the messages vector
						Message msg = (Message) smsToSend.elementAt(smsIndex);
                        // get recipients vector
                        Vector recipients = msg.getRecipients ();
                        // get message
                        String text = msg.getBodyMessage ();
    
                        if (logger.isDebugEnabled())
    						logger.debug("SenderDelegate:sendEmails() : message content : " + text);
    
                        boolean ismessagesent = Jni.getInstance ().smsSendMessages ((String []) recipients.toArray (numbers), text);
                        if (logger.isDebugEnabled())
    						logger.debug("SenderDelegate:sendEmails() : Message is sent : " + ismessagesent);
                        // if message has been properly sent, increment total sms counter
                        if (ismessagesent)
                        {
                            // SMS totals count recipients, not messages. One SMS to 3 numbers adds
                            // 3. sent mixes SMS recipients with email messages.
                            nbSmsSentTotal += recipients.size ();
                            // sent is used for last statistics update, increment it by number of recipients
                            sent += recipients.size();
                        }
                    }
                    Jni.getInstance ().smsCloseMessageConnection();
                }
                
                catch (Exception e)
                {
                    // SMS sending errors are ignored
                }
                
                finally
                {
                    // reset the smsToSend vector
                    smsToSend.removeAllElements ();
                    smsToSendSize = 0;
                }
            }

            // E-mail sending
            if (emailToSendSize != 0)
            { 
                Jni.getInstance ().smtpSetStatus (2);
                
                try
                {
    				if (logger.isDebugEnabled())
    				{
    					logger.debug("SenderDelegate:sendEmails() : connecting to SMTP" +
    						" server (" + server + ")...");
    				}
                    Jni.getInstance ().smtpSetServerName (server);
                    Jni.getInstance ().openModemConnection (server);
                    // Set before connect so the socket gets it: 300000 ms is 5 minutes.
                    client.setDefaultTimeout(300000);
					client.connect(InetAddress.getByName(server), SMTP_port);
					// Only a 2xx greeting counts. Any other reply is thrown as an IOException
					// while isConnected is still false.
					int reply = client.getReplyCode();
					if (!SMTPReply.isPositiveCompletion(reply))
					{
						logger.error("SenderDelegate:sendEmails() : Error while trying to connect" +
							" to SMTP server (" + server + "), reply code : " + client.getReplyCode() + ")");
                        
                        String msg = "SMTP server refused connection.";
						
						((Email)service).publishStatistics (NB_SMTP_ERRORS_INDEX, "Last Error", msg);
						client.disconnect();
                        throw new IOException(msg);
					}
					isConnected = true;
					if (logger.isDebugEnabled())
					{
						logger.debug("SenderDelegate:sendEmails() : connected !");
						logger.debug("SenderDelegate:sendEmails() : authentication...");
					}
					if (authNeeded)
					{
						if (logger.isDebugEnabled())
						{
							logger.debug("SenderDelegate:sendEmails() : ...with secured login/" +
								"password (" + authLogin + "/****)...");
						}
						// Two-argument login when authentication is configured, plain login
						// otherwise. Either way, false is thrown as an IOException that counts as
						// a login error.
						hasLogin = client.login(authLogin, authPassword);
					}
					else
					{
						hasLogin = client.login();
					}
					if (!hasLogin)
					{
						logger.error("SenderDelegate:sendEmails() : Error while trying to" +
							" login to SMTP server (" + server + "), reply code : " + 
							client.getReplyCode() + ")");
                        
                        String msg = "SMTP server refused client login.";
                        ((Email)service).publishStatistics (NB_SMTP_ERRORS_INDEX, "Last Error", msg);
						throw new IOException(msg);
					}
					if (logger.isDebugEnabled())
					{
						logger.debug("SenderDelegate:sendEmails() : authenticated !");
					}
				
					// for all the messages to send
					for (i=0; i<emailToSendSize; i++)
					{
						// Reset for each message so that the catch block reports the stage of the
						// message that failed.
						isHeadSend = false;
						isMsgSend = false;

						// check the state of the sender
						if (!isRunning)
						{
							// the unsent rest goes back to the head of fifo for the next start
							fifo.addAll(0, emailsToSend.subList(i, emailToSendSize));
							break;
						}
						if (logger.isDebugEnabled())
						{
							logger.debug("SenderDelegate:sendEmails() : sending message " +
								(i+1) + "(/" + emailToSendSize + ")");
						}
						// get the message from the messages vector
						message = (Message) emailsToSend.elementAt(i);
						// send the message header
						if (logger.isDebugEnabled())
						{
							logger.debug("SenderDelegate:sendEmails() : sending message header...");
						}
						client.setSender(message.getFrom());
                        // Counts recipients the server accepted. With none, the message is
                        // skipped: it is not counted, not requeued, and isMsgSend stays false.
                        int sendable=0;
						for (Enumeration e = message.getRecipients().elements(); e.hasMoreElements();)
                        {
                            String currentMail = (String) e.nextElement();
							if (! client.addRecipient(currentMail))
							{
								if (logger.isDebugEnabled())
								{
									logger.debug("Error : Recipient ('" + currentMail +
									"') unknown by SMTP server or mailbox is full !" +
									" (reply code : " + client.getReplyCode() + ")");
								}
							}
                            else
                            {
                               sendable++;
                            }
						}
						isHeadSend = true;
						if (logger.isDebugEnabled())
							logger.debug("SenderDelegate:sendEmails() : message header sent !");
                        if ( sendable == 0 )
                        {
                            String msg = "SMTP server did not authorize any recipients, message cannot be sent !";

                            ((Email)service).publishStatistics (NB_SMTP_ERRORS_INDEX, "Last Error", msg);
                            logger.error(msg);
                            // end the open transaction, so the next message gets its own sender
                            client.reset();
                        }
                        else
                        {
    						// send the message body
    						if (logger.isDebugEnabled())
    						{
    							logger.debug("SenderDelegate:sendEmails() : " + 
    								message.toString());
    						}
    						if (!client.sendShortMessageData(message.toString()))
    							throw new IOException("SMTP server refused message data, reply code : " + client.getReplyCode());
    						if (logger.isDebugEnabled())
    							logger.debug("SenderDelegate:sendEmails() : message sent !");
    						// increment total emails counter
    						sent++;
    						nbEmailsSentTotal ++;
    						isMsgSend = true;
                            Jni.getInstance().smtpIncMailCount ();
                        }
					}
                }

                catch (NullPointerException npe)
                {           
                    logger.error("sendEmails() NPE : " + npe.getMessage ());
                }

                catch (RuntimeException rte)
                {           
                    logger.error("sendEmails() RTE : " + rte.getMessage ());
                }
                                  
				catch (Exception e)
				{
                    
					// The flags are set in the order connect, login, header, body, so the first
					// false one names the stage that failed. A refused greeting, login or message data
					// throws before its flag is set and lands in that stage's branch.
					if (!isConnected)
					{   	
						logger.error("SenderDelegate:sendEmails() : Error occurred" +
							" while connecting to SMTP server (check SMTP server address)", e);
						((Email)service).publishStatistics (NB_CONNECTION_ERRORS_INDEX, "Connection Errors", String.valueOf(++connErrorsCounter));
						((Email)service).publishStatistics (NB_SMTP_ERRORS_INDEX, "Last Error", "Problem occurred while connecting to SMTP server (check SMTP server address)");
                        service.setError (Email.EM_SERVER_REFUSE);
                        Jni.getInstance().smtpIncConnectionError ();

                        service.setError (Email.EM_SERVER_REFUSE);
					}
					else if (!hasLogin)
					{	
						logger.error("SenderDelegate:sendEmails() : Error occured" +
							" while authenticating to SMTP server (check user/password)", e);
						((Email)service).publishStatistics (NB_SMTP_ERRORS_INDEX, "SMTP Errors", String.valueOf(++smtpErrorsCounter));
						((Email)service).publishStatistics (NB_SMTP_ERRORS_INDEX, "Last Error", "Problem occured while authenticating to SMTP server (check user/password)");
                        service.setError (Email.EM_SERVER_REFUSE);
                        Jni.getInstance().smtpIncMailErrorCount ();
					}
					else if (!isHeadSend)
					{	
						logger.error("SenderDelegate:sendEmails() : Error occurred while" +
							" sending header to SMTP server", e);
						((Email)service).publishStatistics (NB_SMTP_ERRORS_INDEX, "SMTP Errors", String.valueOf(++smtpErrorsCounter));
						((Email)service).publishStatistics (NB_SMTP_ERRORS_INDEX, "Last Error", "Problem occured while sending header to SMTP server (retry later)");
                        service.setError (Email.EM_NOT_SEND);
                        Jni.getInstance().smtpIncMailErrorCount ();
					}
					else if (!isMsgSend)
					{	
						logger.error("SenderDelegate:sendEmails() : Error occured while sending message to SMTP server", e);
						((Email)service).publishStatistics (NB_SMTP_ERRORS_INDEX, "SMTP Errors", String.valueOf(++smtpErrorsCounter));
						((Email)service).publishStatistics (NB_SMTP_ERRORS_INDEX, "Last Error", "Problem occured while sending message to SMTP server (retry later)");
                        service.setError (Email.EM_NOT_SEND);
                        Jni.getInstance().smtpIncMailErrorCount ();
					}
					else
					{	
						logger.error("SenderDelegate:sendEmails() : Error occured", e);
						((Email)service).publishStatistics (NB_SMTP_ERRORS_INDEX, "SMTP Errors", String.valueOf(++smtpErrorsCounter));
						((Email)service).publishStatistics (NB_SMTP_ERRORS_INDEX, "Last Error", "Problem occured while sending message to SMTP server (retry later)");
                        service.setError (Email.EM_NOT_SEND);
                        Jni.getInstance().smtpIncMailErrorCount ();
					}	
					// This makes the next sendEmails call sleep waitTime seconds before
					// connecting. It runs outside the fifo lock, so postMessage can still add
					// mails meanwhile.
					waitAfterFailure = true;
					// re-put the not sent  messages to the sender queue
					logger.error("SenderDelegate:sendEmails() : Put " + 
						(emailToSendSize-i) + " mail(s) into email sender queue");
					// Requeue starts at i, the message that failed, and takes the rest of the
					// batch. postMessage copies each back into fifo. Once fifo reaches sizeMax it
					// throws, and those mails are only logged. For example, with 5 mails and a
					// failure at i=2, mails 2, 3 and 4 go back. After a stop postMessage refuses, so
					// the mails go straight back to fifo for the next start.
					for (int j=i; j<emailToSendSize; j++)
					{
						try 
						{
							if (!isRunning)
								fifo.addElement(emailsToSend.elementAt(j));
							else
								postMessage((Message) emailsToSend.elementAt(j));
						} 
						catch (EmailException e2)
						{
							logger.error("SenderDelegate:sendEmails() : Error while trying" +
								" to put mail(s) into email sender queue", e2);
						}
					}
				} // end of catch
				finally
				{
					// EM_NO_ERROR is set only when the loop ran to its end (i equals the batch
					// size) and the last message's body went out. A stop break leaves i short of
					// the size. A last message with no accepted recipients leaves isMsgSend false.
					if (isConnected && hasLogin && isHeadSend && isMsgSend && i==emailToSendSize)
					{	
						service.setError (Email.EM_NO_ERROR);
					}

					try
					{
						// disconnect the SMTP client
						if (isConnected)
						{
							// Skipped when the greeting was refused, because isConnected was never
							// set.
							client.logout();
							client.disconnect();
							if (logger.isDebugEnabled())
							{
								logger.debug("SenderDelegate:sendEmails() : logout from SMTP server...");
								logger.debug("SenderDelegate:sendEmails() : disconnected !");
							} // end if
                            isConnected = false;
                            hasLogin = false;
						} // end if
					}
					catch (IOException e)
					{
						logger.error("SenderDelegate:sendEmails() : Error while disconnecting from SMTP server", e);
					}		
                    finally
                    {
                        // Runs even when logout or disconnect fails.
                        Jni.getInstance ().semiCloseModemConnection (server);
                    }

					// reset the emailToSend vector, and update its size
					emailsToSend.removeAllElements();
					emailToSendSize = 0;
				} // end of finally
			}	// end of if (emailsToSendSize != 0)
            
            // publish statistics
			((Email)service).publishStatistics (NB_SMS_SENT_INDEX, "SMS sent", String.valueOf(nbSmsSentTotal));
            ((Email)service).publishStatistics (NB_SMS_QUEUED_INDEX, "SMS queued", String.valueOf(smsToSendSize));
			((Email)service).publishStatistics (NB_MAILS_SENT_INDEX, "Emails sent", String.valueOf(nbEmailsSentTotal));
			((Email)service).publishStatistics (NB_MAILS_QUEUED_INDEX, "Emails queued", String.valueOf(emailToSendSize));
				
			long endTime = System.currentTimeMillis();
			if (logger.isDebugEnabled())
			{
				logger.debug("SenderDelegate:sendEmails() : Time spent to send emails : " +
					(endTime-startTime)+" ms");
				logger.debug("SenderDelegate:sendEmails() : Emails and SMS sent : "+sent);
				logger.debug("SenderDelegate:sendEmails() : Emails queued : "+fifo.size());
				logger.debug("SenderDelegate:sendEmails() : end of emails sending");
			}
		} // end of sendEmails()
	}// end of SenderDelegate

	/**
	 * Ascending by getIndex, with equal indexes giving 0. Collections.sort is stable, so messages
	 * with the same index keep their fifo order.
	 */
	private class msgIndexComparator
		implements Comparator
	{
        public int compare(Object o1, Object o2)
        {
            int index1 = ((Message)o1).getIndex();
            int index2 = ((Message)o2).getIndex();
            
            if (index1 < index2)
                return -1;
            else if (index1 > index2)
                return 1;
            else
                return 0;
        }
    }
 
} // end of EmailSender
