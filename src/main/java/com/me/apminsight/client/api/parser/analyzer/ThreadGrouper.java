/*
 * groupThreads makes one pass over the threads, appends each thread's id to every grouping whose
 * key it has, and counts it under its group name and state. The getters return the live maps,
 * empty until groupThreads runs; a second run appends every id again.
 */
package com.me.apminsight.client.api.parser.analyzer;

import com.me.apminsight.client.api.parser.data.ThreadInfo;
import com.me.apminsight.client.api.parser.data.TracePointDetails;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Groups the ids of a dump's threads by state, by thread group name, by identical trace, by the
 * method they are in and by the number of frames, and picks the threads that are building an
 * exception or error.
 */
public class ThreadGrouper
{

	/**
	 * Only the values are read; the keys play no part.
	 */
	private HashMap<String, ThreadInfo> threadInfoList;

	private HashMap<String, ArrayList<String>> stateGrouping = new HashMap<String, ArrayList<String>>();

	private HashMap<String, ArrayList<String>> nameGrouping = new HashMap<String, ArrayList<String>>();

	/**
	 * Keyed by the thread's own trace list; ArrayList compares by content, so equal traces share a
	 * key, and changing a list after grouping would leave its entry under a stale hash.
	 */
	private HashMap<ArrayList<String>, ArrayList<String>> traceGrouping = new HashMap<ArrayList<String>, ArrayList<String>>();

	private HashMap<String, ArrayList<String>> methodGrouping = new HashMap<String, ArrayList<String>>();

	private HashMap<String, ArrayList<String>> stackLengthGrouping = new HashMap<String, ArrayList<String>>();

	private HashMap<String, HashMap<String, Integer>> groupNameAndState = new HashMap<String, HashMap<String, Integer>>();

	private ArrayList<ThreadInfo> exceptionThreads = new ArrayList<ThreadInfo>();

	public ThreadGrouper(HashMap<String, ThreadInfo> threadInfoList)
	{

		this.threadInfoList = threadInfoList;
	}

	public void groupThreads()
	{

		for(ThreadInfo thread : threadInfoList.values())
		{

			String id = thread.getThreadId();
			String state = thread.getThreadState();
			// A null state is kept as a null key, which HashMap allows.
			addTo(stateGrouping, state, id);

			// The group name is the thread name without its trailing number, for example
			// "pool-1-thread-3" and "GC Thread#0" are in "pool-1-thread" and "GC Thread".
			String groupName = thread.getThreadName().replaceFirst("[\\s#_-]*\\d+$", "");
			// A name of digits only, such as "123", is stripped to nothing and so is grouped under
			// itself.
			groupName = groupName.isEmpty() ? thread.getThreadName() : groupName;
			addTo(nameGrouping, groupName, id);
			groupNameAndState.putIfAbsent(groupName, new HashMap<String, Integer>());
			// merge starts a state at 1 and then adds 1 for each further thread.
			groupNameAndState.get(groupName).merge(state, 1, Integer::sum);

			int frames = 0;
			if(thread.getOriginalTraceData() != null)
			{

				addTo(traceGrouping, thread.getOriginalTraceData(), id);
				for(String line : thread.getOriginalTraceData())
				{

					// Only frame lines count; the state line and lock lines in the same list do
					// not.
					frames += line.startsWith("at ") ? 1 : 0;
				}
			}
			addTo(stackLengthGrouping, String.valueOf(frames), id);

			String tracePoint = thread.getCurrentTracePoint();
			// A thread with no current frame is in no method group.
			if(tracePoint != null && !tracePoint.isEmpty())
			{

				// The method is the frame without its source part, "a.B.c(B.java:5)" is in "a.B.c".
				addTo(methodGrouping, tracePoint.replaceFirst("\\(.*$", ""), id);
			}

			TracePointDetails details = thread.getCurrentTracePointDetails();
			// The class type is Other until parseTracePoint finds an exception or error class, so
			// unparsed details are left out, as are threads with none.
			if(details != null && details.getClassType() != TracePointDetails.TraceClassType.Other)
			{

				exceptionThreads.add(thread);
			}
		}
	}

	private static <K> void addTo(HashMap<K, ArrayList<String>> grouping, K key, String id)
	{

		// The list for a key is made on its first id; ids keep the iteration order of
		// threadInfoList.
		grouping.computeIfAbsent(key, k -> new ArrayList<String>()).add(id);
	}

	public HashMap<String, ArrayList<String>> getThreadsGroupedBasedOnThreadState()
	{

		return stateGrouping;
	}

	public HashMap<String, ArrayList<String>> getThreadsGroupedBasedOnThreadName()
	{

		return nameGrouping;
	}

	/**
	 * Keys are whole traces as parsed: the state line, the frames and the lock lines without lock
	 * ids, so threads waiting on different objects of one class count as identical.
	 */
	public HashMap<ArrayList<String>, ArrayList<String>> getThreadsGroupedBasedOnSameStackTrace()
	{

		return traceGrouping;
	}

	/**
	 * For each thread group name, the number of its threads in each state.
	 */
	public HashMap<String, HashMap<String, Integer>> getThreadGroupNameAndState()
	{

		return groupNameAndState;
	}

	public Map<String, ArrayList<String>> getThreadsGroupedBasedOnCurrentExecutingMethod()
	{

		return methodGrouping;
	}

	/**
	 * Keyed by the number of frames; a thread with no trace is under "0".
	 */
	public HashMap<String, ArrayList<String>> getThreadsGroupedBasedOnNumberOfLinesInStackTrace()
	{

		return stackLengthGrouping;
	}

	/**
	 * Threads whose current frame is in an exception or error class, that is threads building one.
	 */
	public ArrayList<ThreadInfo> getExceptionThreads()
	{

		return exceptionThreads;
	}

}
