/*
 * Holds a lock's name and id, both set once in the constructor; locks are matched across threads
 * by id alone.
 */
package com.me.apminsight.client.api.parser.data;

/**
 * A lock named in a dump, for example java.lang.Object@1a2b3c: the class name and the id after
 * the "@".
 */
public class LockDetails
{

	private String lockName;

	private String lockId;

	public LockDetails(String lockName, String lockId)
	{

		this.lockName = lockName;
		this.lockId = lockId;
	}

	public String getLockName()
	{

		return lockName;
	}

	public String getLockId()
	{

		return lockId;
	}

}
