/*
 * Sorts threads into JVM and application kinds by name prefix and collects the RUNNABLE ones of
 * each kind, ordered by CPU time. analyzeCpuConsumingThreads changes the shared ThreadInfo objects
 * and fills the lists, so it must run once before the getters; a second call adds the threads
 * again.
 */
package com.me.apminsight.client.api.parser.analyzer;

import com.me.apminsight.client.api.parser.ThreadDumpParser;
import com.me.apminsight.client.api.parser.data.ThreadInfo;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;

/**
 * Tells the JVM's own threads from the application's and lists the RUNNABLE ones of each, the
 * threads that can be using CPU, most CPU time first (threads with no cpu time last). A thread
 * whose kind is not set yet (GcThreadsAnalyzer sets it for GC threads, which count as JVM
 * threads) gets the kind JVM or APPLICATION.
 */
public class CpuThreadsAnalyzer
{

	/**
	 * Matched as name prefixes, so "C2 CompilerThread0" counts as a JVM thread.
	 */
	private static final String[] JVM_THREAD_NAMES = {"Reference Handler", "Finalizer", "Signal Dispatcher", "Attach Listener",
			"Common-Cleaner", "Notification Thread", "Service Thread", "C1 CompilerThread", "C2 CompilerThread", "Sweeper thread",
			"Monitor Deflation Thread", "VM Thread", "VM Periodic Task Thread", "DestroyJavaVM"};

	private HashMap<String, ThreadInfo> threadInfoList;

	private ArrayList<ThreadInfo> runnableJvmThreads = new ArrayList<ThreadInfo>();

	private ArrayList<ThreadInfo> runnableAppThreads = new ArrayList<ThreadInfo>();

	public CpuThreadsAnalyzer(HashMap<String, ThreadInfo> threadInfoList)
	{

		this.threadInfoList = threadInfoList;
	}

	public void analyzeCpuConsumingThreads()
	{

		for(ThreadInfo thread : threadInfoList.values())
		{

			// A kind already set is left alone.
			if(thread.getThreadKind() == null)
			{

				// APPLICATION is the default, replaced by JVM when any listed prefix matches.
				thread.setThreadKind("APPLICATION");
				for(String name : JVM_THREAD_NAMES)
				{

					if(thread.getThreadName().startsWith(name))
					{

						thread.setThreadKind("JVM");
					}
				}
			}
			// State is compared with the enum name as text, so only an exact "RUNNABLE" qualifies.
			if(ThreadDumpParser.THREAD_STATE.RUNNABLE.name().equals(thread.getThreadState()))
			{

				("APPLICATION".equals(thread.getThreadKind()) ? runnableAppThreads : runnableJvmThreads).add(thread);
			}
		}

		// Reverse order puts the highest CPU time first, and threads without one go last.
		Comparator<ThreadInfo> byCpuTime = Comparator.comparing(ThreadInfo::getCpuTime, Comparator.nullsLast(Comparator.reverseOrder()));
		runnableJvmThreads.sort(byCpuTime);
		runnableAppThreads.sort(byCpuTime);
	}

	public ArrayList<ThreadInfo> getRunnableJvmThreads()
	{

		return runnableJvmThreads;
	}

	public ArrayList<ThreadInfo> getRunnableAppThreads()
	{

		return runnableAppThreads;
	}

}
