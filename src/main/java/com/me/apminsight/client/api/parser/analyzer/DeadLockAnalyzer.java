/*
 * Turns the parsed threads into a waits-for relation: a map from each lock id to its holder, then
 * the holder of the lock each thread waits for. From that relation it builds the BlockedNodes
 * forest and picks the two-thread cycles. analyzeDeadLocks has to run before the getters, which
 * stay empty until then, and each call adds to the same collections.
 */
package com.me.apminsight.client.api.parser.analyzer;

import com.me.apminsight.client.api.parser.data.BlockedNodes;
import com.me.apminsight.client.api.parser.data.LockDetails;
import com.me.apminsight.client.api.parser.data.ThreadInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Links each thread that waits for a lock to the thread holding that lock (locks match by id),
 * and finds the pairs of threads that each hold the lock the other waits for.
 */
public class DeadLockAnalyzer
{

	/**
	 * Only the values are read here; the keys play no part.
	 */
	private HashMap<String, ThreadInfo> threadInfoList;

	private HashMap<ThreadInfo, ThreadInfo> deadLocks = new HashMap<ThreadInfo, ThreadInfo>();

	private ArrayList<BlockedNodes> blockedNodesList = new ArrayList<BlockedNodes>();

	public DeadLockAnalyzer(HashMap<String, ThreadInfo> threadInfoList)
	{

		this.threadInfoList = threadInfoList;
	}

	public void analyzeDeadLocks()
	{

		// If two threads list the same lock id, the one iterated later stays the holder.
		HashMap<String, ThreadInfo> lockIdVsOwner = new HashMap<String, ThreadInfo>();
		for(ThreadInfo thread : threadInfoList.values())
		{

			if(thread.getLockedInfo() != null)
			{

				for(LockDetails lock : thread.getLockedInfo())
				{

					lockIdVsOwner.put(lock.getLockId(), thread);
				}
			}
		}

		// One node per thread, so every chain through a thread shares its node.
		HashMap<ThreadInfo, ThreadInfo> blockedBy = new HashMap<ThreadInfo, ThreadInfo>();
		HashMap<ThreadInfo, BlockedNodes> nodes = new HashMap<ThreadInfo, BlockedNodes>();
		for(ThreadInfo thread : threadInfoList.values())
		{

			// Null when the thread waits for nothing or no thread in the map holds that lock.
			ThreadInfo owner = (thread.getWaitingToLock() != null) ? lockIdVsOwner.get(thread.getWaitingToLock().getLockId()) : null;
			if(owner != null && owner != thread)
			{

				blockedBy.put(thread, owner);
				nodes.putIfAbsent(owner, new BlockedNodes(owner));
				nodes.putIfAbsent(thread, new BlockedNodes(thread));
				BlockedNodes ownerNode = nodes.get(owner);
				// An owner joins the list when it gets its first child, so it is listed once
				// however many threads wait for it. With A waiting on B and B on C, both C and B
				// are listed, and B's node also sits under C.
				if(ownerNode.getChildNodes().isEmpty())
				{

					blockedNodesList.add(ownerNode);
				}
				ownerNode.getChildNodes().add(nodes.get(thread));
			}
		}

		for(Map.Entry<ThreadInfo, ThreadInfo> entry : blockedBy.entrySet())
		{

			ThreadInfo waiter = entry.getKey();
			ThreadInfo owner = entry.getValue();
			// A pair shows up twice, as A to B and as B to A; the containsKey check keeps only the
			// first, so each pair is one entry.
			if(blockedBy.get(owner) == waiter && !deadLocks.containsKey(owner))
			{

				deadLocks.put(waiter, owner);
			}
		}
	}

	public HashMap<ThreadInfo, ThreadInfo> getDeadLocks()
	{

		return deadLocks;
	}

	/**
	 * The node of every thread that holds a lock some other thread waits for.
	 */
	public ArrayList<BlockedNodes> getBlockedNodesList()
	{

		return blockedNodesList;
	}

}
