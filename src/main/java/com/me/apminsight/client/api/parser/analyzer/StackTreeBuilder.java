/*
 * constructStackTree keeps only the "at " lines of each thread's raw trace as frames and feeds the
 * same list to both trees, first in order and then reversed. Both roots are made on the first
 * thread with frames, so the getters return null when no thread has any; another call adds every
 * thread's counts again.
 */
package com.me.apminsight.client.api.parser.analyzer;

import com.me.apminsight.client.api.parser.data.ThreadInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * Merges the frames of all threads into trees of {"name", "count", "children"}, where count is the
 * number of threads through a frame. The stack tree reads each trace as written, from the current
 * frame down to the thread's first frame; the reverse tree reads it from the first frame up, so
 * threads started the same way share their branches. Threads with no frames are left out.
 */
public class StackTreeBuilder
{

	private HashMap<String, ThreadInfo> threadInfoList;

	private JSONObject finalNode;

	private JSONObject reverseJson;

	public StackTreeBuilder(HashMap<String, ThreadInfo> threadInfoList)
	{

		this.threadInfoList = threadInfoList;
	}

	public void constructStackTree()
	{

		for(ThreadInfo thread : threadInfoList.values())
		{

			if(thread.getOriginalTraceData() == null)
			{

				continue;
			}
			ArrayList<String> frames = new ArrayList<String>();
			for(String line : thread.getOriginalTraceData())
			{

				if(line.startsWith("at "))
				{

					frames.add(line.substring(3));
				}
			}
			if(frames.isEmpty())
			{

				continue;
			}
			if(finalNode == null)
			{

				finalNode = getNode("root");
				reverseJson = getNode("root");
			}
			addFrames(finalNode, frames);
			// The reverse comes after the first addFrames, since it reorders this same list.
			Collections.reverse(frames);
			addFrames(reverseJson, frames);
		}
	}

	private void addFrames(JSONObject node, ArrayList<String> frames)
	{

		// The root counts every thread that added frames.
		node.put("count", (Integer) node.get("count") + 1);
		for(String frame : frames)
		{

			JSONArray children = (JSONArray) node.get("children");
			JSONObject child = null;
			// A frame is added as a new child only when no sibling has its name, so at most one
			// child matches.
			for(Object other : children)
			{

				if(frame.equals(((JSONObject) other).get("name")))
				{

					child = (JSONObject) other;
				}
			}
			if(child == null)
			{

				child = getNode(frame);
				children.add(child);
			}
			// For frames [a, b] and [a, c] from two threads the counts are root 2, a 2, b 1 and c
			// 1.
			child.put("count", (Integer) child.get("count") + 1);
			node = child;
		}
	}

	private JSONObject getNode(String name)
	{

		JSONObject node = new JSONObject();
		node.put("name", name);
		node.put("count", 0);
		node.put("children", new JSONArray());
		return node;
	}

	public JSONObject getFinalNode()
	{

		return finalNode;
	}

	public JSONObject getReverseJson()
	{

		return reverseJson;
	}

}
