/*
 * A tree node for one thread; its children list is handed out by reference and filled by the
 * caller. The two walks take the node to start from as an argument and never read this instance,
 * so any instance can walk any tree.
 */
package com.me.apminsight.client.api.parser.data;

import java.util.ArrayList;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * A thread that holds a lock, with the nodes of the threads that wait for one of its locks.
 */
public class BlockedNodes
{

	private ThreadInfo currentThread;

	private ArrayList<BlockedNodes> childNodes = new ArrayList<BlockedNodes>();

	public BlockedNodes(ThreadInfo currentThread)
	{

		this.currentThread = currentThread;
	}

	public ThreadInfo getCurrentThread()
	{

		return currentThread;
	}

	/**
	 * The nodes of the threads blocked directly by this one.
	 */
	public ArrayList<BlockedNodes> getChildNodes()
	{

		return childNodes;
	}

	/**
	 * Fills nodeJSON with the node's thread as {"name", "id", "state"} and, when threads wait for
	 * it, "children": one such object per blocked thread, nested the same way.
	 */
	public JSONObject traverseNodes(BlockedNodes node, JSONObject nodeJSON)
	{

		ThreadInfo thread = node.getCurrentThread();
		nodeJSON.put("name", thread.getThreadName());
		nodeJSON.put("id", thread.getThreadId());
		nodeJSON.put("state", thread.getThreadState());
		// A leaf gets no "children" key at all, rather than an empty array.
		if(!node.getChildNodes().isEmpty())
		{

			JSONArray children = new JSONArray();
			for(BlockedNodes child : node.getChildNodes())
			{

				children.add(traverseNodes(child, new JSONObject()));
			}
			nodeJSON.put("children", children);
		}
		return nodeJSON;
	}

	/**
	 * Adds the node's thread and then, depth-first, every thread under it to threads.
	 */
	public ArrayList<ThreadInfo> traverseUsingDFS(BlockedNodes node, ArrayList<ThreadInfo> threads)
	{

		// Preorder: a thread comes before the threads under it, and children come in the order
		// they were added.
		threads.add(node.getCurrentThread());
		for(BlockedNodes child : node.getChildNodes())
		{

			traverseUsingDFS(child, threads);
		}
		return threads;
	}

}
