/*
 * Sorts threads into GC thread types by matching each name against the enum's prefixes.
 * analyzeGcThreads fills the list, the type-to-ids map and each matched thread's kind; it has to
 * run before the getters, and threads that match no prefix are left untouched.
 */
package com.me.apminsight.client.api.parser.analyzer;

import com.me.apminsight.client.api.parser.data.ThreadInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Picks the garbage collector's threads by name and sorts them by the kind of work they do. Each
 * GC thread's kind is set to its type's name.
 */
public class GcThreadsAnalyzer
{

	/**
	 * GC thread types with the name prefixes of their threads.
	 */
	public enum GC_THREAD_NAME
	{
		/**
		 * Types are tried in declaration order and prefixes with a case-sensitive startsWith, so
		 * the first match wins: "GC Thread#3" is PARALLEL_WORKER and "G1 Conc#0" is
		 * CONCURRENT_MARK.
		 */
		PARALLEL_WORKER("GC Thread#", "GC task thread#", "Gang worker#"),
		CONCURRENT_MARK("G1 Main", "G1 Conc#", "Concurrent Mark-Sweep GC Thread"),
		REFINEMENT("G1 Refine#", "G1 Concurrent Refinement"),
		SERVICE("G1 Service", "G1 Young RemSet Sampling"),
		ZGC("ZDriver", "ZDirector", "ZStat", "ZWorker#", "ZUnmapper", "ZUncommitter"),
		SHENANDOAH("Shenandoah");

		private String[] prefixes;

		private GC_THREAD_NAME(String... prefixes)
		{

			this.prefixes = prefixes;
		}

		private static GC_THREAD_NAME getType(String threadName)
		{

			for(GC_THREAD_NAME type : values())
			{

				for(String prefix : type.prefixes)
				{

					if(threadName.startsWith(prefix))
					{

						return type;
					}
				}
			}
			// Null for a name with none of the prefixes, which is how other threads are skipped.
			return null;
		}
	}

	private HashMap<String, ThreadInfo> threadInfoList;

	private ArrayList<ThreadInfo> gcThreads = new ArrayList<ThreadInfo>();

	private HashMap<GC_THREAD_NAME, ArrayList<String>> gcThreadTypes = new HashMap<GC_THREAD_NAME, ArrayList<String>>();

	public GcThreadsAnalyzer(HashMap<String, ThreadInfo> threadInfoList)
	{

		this.threadInfoList = threadInfoList;
	}

	public void analyzeGcThreads()
	{

		for(ThreadInfo thread : threadInfoList.values())
		{

			GC_THREAD_NAME type = GC_THREAD_NAME.getType(thread.getThreadName());
			if(type != null)
			{

				gcThreads.add(thread);
				gcThreadTypes.computeIfAbsent(type, k -> new ArrayList<String>()).add(thread.getThreadId());
				// name() gives the constant's name, for example "ZGC".
				thread.setThreadKind(type.name());
			}
		}
	}

	public ArrayList<ThreadInfo> getGcThreads()
	{

		return gcThreads;
	}

	/**
	 * The ids of the GC threads of each type found.
	 */
	public Map<GC_THREAD_NAME, ArrayList<String>> getGcThreadTypes()
	{

		return gcThreadTypes;
	}

}
