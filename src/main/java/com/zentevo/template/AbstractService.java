package com.zentevo.template;

/**
 * Base of a back-end service: keeps the service's current error code.
 */
public abstract class AbstractService
{
	/* CURRENT ERROR CODE, SET BY THE SERVICE'S WORKER THREADS */
	private volatile int error;

	public void setError(int error)
	{
		this.error = error;
	}

	public int getError()
	{
		return error;
	}
} // end of AbstractService
