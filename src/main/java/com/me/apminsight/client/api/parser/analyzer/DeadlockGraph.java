/*
 * Builds the JSON graph of a deadlock in place: callers add each thread with combineDeadlockData,
 * then call one arrange method, which may reorder "nodes" and then writes "links". A link goes
 * from a node to the node whose "lockedLock" holds a lock with the same "lockId" as its
 * "waitingLock". Every method reads and writes the one graph object the caller passes in.
 */
package com.me.apminsight.client.api.parser.analyzer;

import com.me.apminsight.client.api.parser.data.LockDetails;
import com.me.apminsight.client.api.parser.data.ThreadInfo;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * The graph of one deadlock: "nodes", one per thread with the lock it waits for and the locks it
 * holds, and "links" from each thread to the thread holding the lock it waits for.
 */
public class DeadlockGraph
{

	/**
	 * Adds the thread's node to the graph's "nodes", unless a node with its id is there already.
	 */
	public JSONObject combineDeadlockData(ThreadInfo thread, JSONObject graph)
	{

		// The array is made on the first call, so a caller can start from an empty JSONObject.
		JSONArray nodes = (JSONArray) graph.get("nodes");
		if(nodes == null)
		{

			nodes = new JSONArray();
			graph.put("nodes", nodes);
		}
		for(Object node : nodes)
		{

			// Adding the same thread twice, once from each side of a pair, still gives one node.
			if(thread.getThreadId().equals(((JSONObject) node).get("id")))
			{

				return graph;
			}
		}

		JSONObject node = new JSONObject();
		node.put("name", thread.getThreadName());
		node.put("id", thread.getThreadId());
		node.put("state", thread.getThreadState());
		node.put("tracePoint", thread.getCurrentTracePoint());
		if(thread.getWaitingToLock() != null)
		{

			node.put("waitingLock", getLockJSON(thread.getWaitingToLock()));
		}
		// Always set, even when empty, because getHolder casts and iterates every node's
		// "lockedLock".
		JSONArray lockedLock = new JSONArray();
		if(thread.getLockedInfo() != null)
		{

			for(LockDetails lock : thread.getLockedInfo())
			{

				lockedLock.add(getLockJSON(lock));
			}
		}
		node.put("lockedLock", lockedLock);
		nodes.add(node);
		return graph;
	}

	/**
	 * Two threads, each waiting for the other: one link each way.
	 */
	public void arrangeLinearDeadlockNodes(JSONObject graph)
	{

		// With T1 waiting for L2 held by T2 and T2 waiting for L1 held by T1, this gives a link
		// from T1 to T2 named after L2 and one from T2 to T1 named after L1.
		linkNodes(graph);
	}

	/**
	 * Puts the nodes in cycle order, starting from the first: each node is followed by the holder
	 * of the lock it waits for. Then links them.
	 */
	public void arrangeCircularDeadlockNodes(JSONObject graph)
	{

		JSONArray nodes = (JSONArray) graph.get("nodes");
		JSONArray arranged = new JSONArray();
		JSONObject node = nodes.isEmpty() ? null : (JSONObject) nodes.get(0);
		// Stops when the walk returns to a node already placed or a node has no holder in the
		// graph; for A to B to C to A the order becomes A, B, C.
		while(node != null && !arranged.contains(node))
		{

			arranged.add(node);
			node = getHolder(nodes, node);
		}
		// A node the walk does not reach keeps its place after the cycle.
		for(Object rest : nodes)
		{

			if(!arranged.contains(rest))
			{

				arranged.add(rest);
			}
		}
		graph.put("nodes", arranged);
		linkNodes(graph);
	}

	private void linkNodes(JSONObject graph)
	{

		JSONArray nodes = (JSONArray) graph.get("nodes");
		// Links are rebuilt from scratch, so a second call replaces them.
		JSONArray links = new JSONArray();
		for(Object node : nodes)
		{

			JSONObject holder = getHolder(nodes, (JSONObject) node);
			if(holder != null)
			{

				JSONObject link = new JSONObject();
				link.put("source", ((JSONObject) node).get("id"));
				link.put("target", holder.get("id"));
				link.put("lockName", ((JSONObject) ((JSONObject) node).get("waitingLock")).get("lockName"));
				links.add(link);
			}
		}
		graph.put("links", links);
	}

	/**
	 * The node among nodes holding the lock that node waits for, or null.
	 */
	private JSONObject getHolder(JSONArray nodes, JSONObject node)
	{

		JSONObject waitingLock = (JSONObject) node.get("waitingLock");
		if(waitingLock == null)
		{

			return null;
		}
		for(Object other : nodes)
		{

			for(Object lock : (JSONArray) ((JSONObject) other).get("lockedLock"))
			{

				// The identity check keeps a node that holds the lock it waits for from linking to
				// itself; when several nodes hold the lock id, the first in array order wins.
				if(other != node && waitingLock.get("lockId").equals(((JSONObject) lock).get("lockId")))
				{

					return (JSONObject) other;
				}
			}
		}
		return null;
	}

	private JSONObject getLockJSON(LockDetails lock)
	{

		JSONObject json = new JSONObject();
		json.put("lockName", lock.getLockName());
		json.put("lockId", lock.getLockId());
		return json;
	}

}
