/*
 * Works over the blocked-lock nodes of a thread dump to find circular waits and the heads of lock
 * chains. analyzeCircularDeadlocks must run before the getters, which return lists filled only by
 * it; each node's children are the threads blocked on it.
 */
package com.me.apminsight.client.api.parser.analyzer;

import com.me.apminsight.client.api.parser.data.BlockedNodes;
import com.me.apminsight.client.api.parser.data.ThreadInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

/**
 * Follows each blocked thread to the holder of the lock it waits for. A walk that comes back to a
 * thread of its own is a cycle; cycles of the two-thread deadlocks already found are left out.
 * A holder that waits for no one heads a linear (transitive) lock chain.
 */
public class CircularDeadlockAnalyzer
{

	private ArrayList<BlockedNodes> blockedNodes;

	private Map<ThreadInfo, ThreadInfo> deadLocks;

	private ArrayList<ArrayList<ThreadInfo>> circularDeadlocks = new ArrayList<ArrayList<ThreadInfo>>();

	private ArrayList<BlockedNodes> linearLocks = new ArrayList<BlockedNodes>();

	public CircularDeadlockAnalyzer(ArrayList<BlockedNodes> blockedNodes, Map<ThreadInfo, ThreadInfo> deadLocks)
	{

		this.blockedNodes = blockedNodes;
		this.deadLocks = deadLocks;
	}

	public void analyzeCircularDeadlocks()
	{

		// Reverses the tree: each blocked child thread maps to the node whose thread it waits for.
		HashMap<ThreadInfo, BlockedNodes> blocker = new HashMap<ThreadInfo, BlockedNodes>();
		for(BlockedNodes node : blockedNodes)
		{

			for(BlockedNodes child : node.getChildNodes())
			{

				blocker.put(child.getCurrentThread(), node);
			}
		}

		HashSet<ThreadInfo> visited = new HashSet<ThreadInfo>();
		for(BlockedNodes node : blockedNodes)
		{

			// A node's thread that waits for no one is the top of a chain.
			if(!blocker.containsKey(node.getCurrentThread()))
			{

				linearLocks.add(node);
			}

			// Each thread waits for one lock, so the walk has one way to go.
			ArrayList<ThreadInfo> path = new ArrayList<ThreadInfo>();
			ThreadInfo thread = node.getCurrentThread();
			// visited is shared by all walks, so each thread is stepped on once; a walk stops at a
			// thread seen before, in this path or an earlier one.
			while(thread != null && visited.add(thread))
			{

				path.add(thread);
				thread = blocker.containsKey(thread) ? blocker.get(thread).getCurrentThread() : null;
			}

			// Only a stop inside this path is a cycle; for example A waits for B, B for C, C for A
			// gives path [A, B, C], stop A, start 0.
			int start = path.indexOf(thread);
			// Only the thread that closed the cycle is checked against the two-thread deadlocks,
			// as key or as value.
			if(start != -1 && !deadLocks.containsKey(thread) && !deadLocks.containsValue(thread))
			{

				circularDeadlocks.add(new ArrayList<ThreadInfo>(path.subList(start, path.size())));
			}
		}
	}

	/**
	 * Each cycle lists its threads in order, each waiting for a lock of the next one, and the last
	 * for a lock of the first.
	 */
	public ArrayList<ArrayList<ThreadInfo>> getCircularDeadlocks()
	{

		return circularDeadlocks;
	}

	public ArrayList<BlockedNodes> getLinearLocks()
	{

		return linearLocks;
	}

}
