package com.minetra.error;

import java.util.Map;

/**
 * Thrown when a lock cannot be granted.
 */
public class MinetraLockNotGrantedException
	extends MinetraException
{
	private static final long	serialVersionUID	= -2327377688064770635L;

	private final long			id;

	/**
	 * Lock owners keyed by owner transaction id, each with the stack trace of its last operation.
	 * The map is stored and returned exactly as passed in, with no null check, so it may be null.
	 */
	private final Map<Long, StackTraceElement[]>	owners;

	/**
	 * Created a new lock not granted exception with the specified lock id and
	 * parameters.
	 * 
	 * @param id
	 *            the id of the lock that couldn't be granted
	 * @param parameters
	 *            the parameters to be used when creating a description
	 */
	public MinetraLockNotGrantedException(long id, Map<Long, StackTraceElement[]> owners, String...parameters)
	{
		// Code 101 selects the "Lock not granted on lock id {0}" message, so the first parameter
		// should carry the lock id as text.
		super(101, parameters);
		this.id = id;
		this.owners = owners;
	}

	/**
	 * Creates a new exception with the specified lock id, wrapped exception and
	 * parameters.
	 * 
	 * @param id
	 *            the id of the lock that couldn't be granted
	 * @param wrappedException
	 *            the exception that has been wrapped into this exception
	 * @param parameters
	 *            the parameters to be used when creating a description
	 */
	public MinetraLockNotGrantedException(
		long id,
		Map<Long, StackTraceElement[]> owners,
		Throwable wrappedException,
		String...parameters)
	{
		super(101, wrappedException, parameters);
		this.id = id;
		this.owners = owners;
	}

	/**
	 * Retrieves the id of the lock that couldn't be granted.
	 * 
	 * @return the id of the lock that couldn't be granted
	 */
	public long getId()
	{
		return id;
	}
	
	/**
	 * Retrieves the owner transaction ID's of the lock and their last operation.
	 * 
	 * @return owners from the lock.
	 */
	public Map<Long, StackTraceElement[]> getOwners()
	{
		return this.owners;
	}
}
