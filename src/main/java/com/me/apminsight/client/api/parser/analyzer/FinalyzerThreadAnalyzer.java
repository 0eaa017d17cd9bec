/*
 * Finds the finalizer thread in a parsed thread dump and, when it is BLOCKED or WAITING, the first
 * supplied lock chain that contains it. analyzeFinalizerThread walks the thread map once,
 * collecting threads whose names start with "finalizer" in any letter case, and picks the thread
 * whose trace contains the FinalizerThread.run frame. The getters only return what that call
 * stored, so it must run first.
 */
package com.me.apminsight.client.api.parser.analyzer;

import com.me.apminsight.client.api.parser.ThreadDumpParser;
import com.me.apminsight.client.api.parser.data.BlockedNodes;
import com.me.apminsight.client.api.parser.data.ThreadInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class FinalyzerThreadAnalyzer 
{

	private HashMap <String,ThreadInfo> threadInfoList=new HashMap<String,ThreadInfo>();

	private ThreadInfo finalizerThread;

	private ArrayList <ThreadInfo> finalizerRelatedThreads = new ArrayList<ThreadInfo>();
	
	private ArrayList <BlockedNodes> finalyzerBlockingNodes = new ArrayList<BlockedNodes>();
	
	private ArrayList <BlockedNodes> linearLockedThreads=new ArrayList<BlockedNodes>();

	/**
	 * Keeps the caller's map and list references as given. linearLockedThreads may be null, which
	 * analyzeFinalizerThread treats as having no chains.
	 */
	public FinalyzerThreadAnalyzer(HashMap<String, ThreadInfo> threadInfoList,ArrayList<BlockedNodes> linearLockedThreads) 
	{

		this.threadInfoList = threadInfoList;
		
		this.linearLockedThreads=linearLockedThreads;
	}

	public void analyzeFinalizerThread() 
	{

		Iterator itr = threadInfoList.entrySet().iterator();

		while(itr.hasNext())
		{

			Map.Entry <String,ThreadInfo> mapEntry = (Map.Entry <String, ThreadInfo>) itr.next();

			ThreadInfo threadInfo = mapEntry.getValue();

			String threadName = threadInfo.getThreadName();

			if(threadName!=null && threadName.toLowerCase().startsWith("finalizer"))
			{
				this.finalizerRelatedThreads.add(threadInfo);
			}

			// If more than one thread carries this frame, the last one visited wins, and HashMap
			// iteration order is unspecified.
			if(threadInfo.getOriginalTraceData()!=null && threadInfo.getTraceData().contains("java.lang.ref.Finalizer$FinalizerThread.run(") )
			{

				this.finalizerThread=threadInfo;
			}

		}

		// String.matches needs the whole state to fit the pattern "BLOCKED|WAITING", so a state of
		// "TIMED_WAITING" or "RUNNABLE" skips the chain search.
		if(finalizerThread!=null && finalizerThread.getThreadState().matches(ThreadDumpParser.THREAD_STATE.BLOCKED.name()+"|"+
				ThreadDumpParser.THREAD_STATE.WAITING.name()) && (linearLockedThreads!=null && linearLockedThreads.size()>0) )
		{
			
			for(BlockedNodes blockedNode : linearLockedThreads)
			{	
				ArrayList<ThreadInfo> childlist = blockedNode.traverseUsingDFS(blockedNode, new ArrayList<ThreadInfo>());
				
				// only the first lock chain holding the finalizer thread is recorded
				if(childlist.contains(finalizerThread))
				{
					finalyzerBlockingNodes.add(blockedNode);
					break;
				}
			}
			
		}

	}

	/**
	 * Stays null when no thread had the finalizer run frame.
	 */
	public ThreadInfo getFinalizerThread() 
	{

		return finalizerThread;
	}

	public ArrayList <ThreadInfo> getFinalizerRelatedThreads() 
	{

		return finalizerRelatedThreads;
	}

	public ArrayList <BlockedNodes> getFinalyzerBlockingNodes() 
	{

		return finalyzerBlockingNodes;
	}


}
