/*
 * A mutable holder filled by the parser and read by the analyzers, which reach the trace through
 * originalTraceData and the locks through getWaitingToLock and getLockedInfo. setLockedInfo adds
 * to a list instead of replacing it, while every other setter overwrites its field;
 * stripModulePrefix is a static helper for raw frame lines.
 */
package com.me.apminsight.client.api.parser.data;

import java.util.ArrayList;
import java.util.List;

/**
 * One thread of a parsed dump: header values, trace and locks. The thread id is kept as the
 * digits of the header's "Id=".
 */
public class ThreadInfo
{

	private String threadName;

	private String threadId;

	private String threadState;

	/**
	 * Boxed, so null until set; the setter takes a primitive, so once set it cannot be cleared.
	 */
	private Long cpuTime;

	/**
	 * Like cpuTime, null until setMemAlloc is called.
	 */
	private Double memAlloc;

	private Object threadKind;

	private String traceData;

	/**
	 * The trace as a list of lines; the analyzers count and strip the lines starting with "at "
	 * and use the whole list as a grouping key.
	 */
	private ArrayList<String> originalTraceData;

	private String currentTracePoint;

	private TracePointDetails currentTracePointDetails;

	private LockDetails waitingToLock;

	private List<LockDetails> lockedInfo;

	/**
	 * Drops the class loader and module part that Java 9 and later put before the class name of a
	 * frame, for example "at app//a.B.c(B.java:5)" or "at java.base@17/java.lang.Object.wait(Native
	 * Method)" become "at a.B.c(B.java:5)" and "at java.lang.Object.wait(Native Method)". The one
	 * or two segments end in "/" and hold no "$", so a lambda class such as "a.B$$Lambda$14/0x01"
	 * stays whole. Lines that are not frames are returned as they are.
	 */
	public static String stripModulePrefix(String line)
	{

		// A segment may not hold "(", so a "/" inside the source part never matches. In
		// "app//a.B.c" the first segment is "app/" and the second is the empty one before the next
		// "/"; in "java.base@17/java.lang.Object.wait(" only one matches, since no "/" comes
		// before the "(".
		return line.replaceFirst("^at (?:[^/(\\s$]*/){1,2}", "at ");
	}

	public String getThreadName()
	{

		return threadName;
	}

	public void setThreadName(String threadName)
	{

		this.threadName = threadName;
	}

	public String getThreadId()
	{

		return threadId;
	}

	public void setThreadId(String threadId)
	{

		this.threadId = threadId;
	}

	public String getThreadState()
	{

		return threadState;
	}

	public void setThreadState(String threadState)
	{

		this.threadState = threadState;
	}

	public Long getCpuTime()
	{

		return cpuTime;
	}

	public void setCpuTime(long cpuTime)
	{

		this.cpuTime = cpuTime;
	}

	public Double getMemAlloc()
	{

		return memAlloc;
	}

	public void setMemAlloc(double memAlloc)
	{

		this.memAlloc = memAlloc;
	}

	/**
	 * Set by the analyzers: the GC thread type name for a GC thread, else JVM or APPLICATION.
	 */
	public Object getThreadKind()
	{

		return threadKind;
	}

	public void setThreadKind(Object threadKind)
	{

		this.threadKind = threadKind;
	}

	public String getTraceData()
	{

		return traceData;
	}

	public void setTraceData(String traceData)
	{

		this.traceData = traceData;
	}

	public ArrayList<String> getOriginalTraceData()
	{

		return originalTraceData;
	}

	public void setOriginalTraceData(ArrayList<String> originalTraceData)
	{

		this.originalTraceData = originalTraceData;
	}

	public String getCurrentTracePoint()
	{

		return currentTracePoint;
	}

	public void setCurrentTracePoint(String currentTracePoint)
	{

		this.currentTracePoint = currentTracePoint;
	}

	public TracePointDetails getCurrentTracePointDetails()
	{

		return currentTracePointDetails;
	}

	public void setCurrentTracePointDetails(TracePointDetails currentTracePointDetails)
	{

		this.currentTracePointDetails = currentTracePointDetails;
	}

	public LockDetails getWaitingToLock()
	{

		return waitingToLock;
	}

	public void setWaitingToLockInfo(LockDetails waitingToLock)
	{

		this.waitingToLock = waitingToLock;
	}

	/**
	 * The locks this thread holds; null while it holds none.
	 */
	public List<LockDetails> getLockedInfo()
	{

		return lockedInfo;
	}

	/**
	 * Adds a held lock. A lock whose id is already listed (a "locked" line and the owner named by
	 * a waiter's header) is kept once.
	 */
	public void setLockedInfo(LockDetails lock)
	{

		// The list is made on the first lock, so a thread holding nothing keeps a null list, which
		// callers check for.
		if(lockedInfo == null)
		{

			lockedInfo = new ArrayList<LockDetails>();
		}
		for(LockDetails held : lockedInfo)
		{

			// Matching by id only, the first lock's name is the one kept.
			if(held.getLockId().equals(lock.getLockId()))
			{

				return;
			}
		}
		lockedInfo.add(lock);
	}

}
