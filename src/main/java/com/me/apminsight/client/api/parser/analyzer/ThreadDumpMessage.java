/*
 * Builds JSON message descriptors for thread-dump findings without producing any text. Each static
 * method returns an object whose "messageInfo" holds a message property key, the values that fill
 * it, and a messageType of infoMessage, warningMessage or errorMessage. getTransitiveMessage also
 * adds a "titleMessage" with its own key. Severity comes from fixed thresholds on counts, and
 * singular or plural keys from whether a count exceeds one. The methods share no state and can be
 * called in any order.
 */
package com.me.apminsight.client.api.parser.analyzer;

import com.me.apminsight.client.api.parser.ThreadDumpParser;
import com.me.apminsight.client.api.parser.data.BlockedNodes;
import com.me.apminsight.client.api.parser.data.ThreadInfo;
import com.me.apminsight.client.api.parser.data.TracePointDetails;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.simple.JSONObject;

public class ThreadDumpMessage
{

	/**
	 * Describes the head of a lock chain: its thread, up to two of the lock names it holds, its
	 * current trace point, and how many child nodes it blocks.
	 */
	public static JSONObject getTransitiveMessage(BlockedNodes blockedNode) 
	{

		JSONObject messageBlock = new JSONObject();

		ThreadInfo currentThread = blockedNode.getCurrentThread();

		String currentThreadName = currentThread.getThreadName();

		TracePointDetails currentTracePointDetails = currentThread.getCurrentTracePointDetails();

		int currentThreadLockSize = (currentThread.getLockedInfo()!=null) ? currentThread.getLockedInfo().size() : 0;

		int blockingChildSize = (blockedNode.getChildNodes()!=null)? blockedNode.getChildNodes().size() : 0;

		String lockMsg = "";

		// For locks A, B, C the summary is "A", "B", ... with only the first two named. One lock
		// gives "A" in quotes, and zero locks leave the empty string.
		if(currentThreadLockSize==1)
		{

			lockMsg = "\"" + currentThread.getLockedInfo().get(0).getLockName() + "\"";
		}
		else if(currentThreadLockSize>1)
		{

			lockMsg = "\"" + currentThread.getLockedInfo().get(0).getLockName() + "\", \"" + currentThread.getLockedInfo().get(1).getLockName() + "\", ...";
		}


		String key = "";

		JSONObject jObj = new JSONObject();

		// The method-level key needs all four trace fields. If any is null, the no-method key is
		// used and the four fields are still written as null, so the object keeps the same set of
		// keys.
		if(currentTracePointDetails != null && currentTracePointDetails.getLineNumber() != null && currentTracePointDetails.getPackageName()!=null
				&& currentTracePointDetails.getClassName()!=null && currentTracePointDetails.getMethodName()!=null )
		{

			key = "apminsight.thread.dump.transitive.message.method";

			jObj.put("lineNumber", currentTracePointDetails.getLineNumber());
			jObj.put("packageName", currentTracePointDetails.getPackageName());
			jObj.put("className", currentTracePointDetails.getClassName());
			jObj.put("methodName", currentTracePointDetails.getMethodName());
		}
		else
		{

			key = "apminsight.thread.dump.transitive.message.no.method";
			jObj.put("lineNumber", null);
			jObj.put("packageName", null);
			jObj.put("className", null);
			jObj.put("methodName", null);
		}

		// Plural keys are chosen only for counts above one, so zero locks or zero blocked threads
		// still select the singular key.
		String lockSizeMessageProperty = currentThreadLockSize > 1 ? "apminsight.locks" : "apminsight.lock";
		String threadCountMessageProperty = blockingChildSize > 1 ? "apminsight.threads.suffix" : "apminsight.thread.suffix";

		jObj.put("messageProperty", key);
		jObj.put("threadName", currentThreadName);
		jObj.put("tracePoint",currentThread.getCurrentTracePoint());
		jObj.put("lockSize", currentThreadLockSize);
		jObj.put("lockInfo", lockMsg);
		jObj.put("threadCount", blockingChildSize);
		jObj.put("threadCountMessageProperty", threadCountMessageProperty);
		jObj.put("lockSizeMessageProperty", lockSizeMessageProperty);
		// Severity flips at 25 child nodes: 24 gives warningMessage and 25 gives errorMessage.
		jObj.put("messageType", (blockingChildSize<25) ? "warningMessage":"errorMessage");
		messageBlock.put("messageInfo", jObj);

		String titleKey = "";

		// The title needs only package and class. A trace point that lacks a line number or method
		// name therefore yields the no-method body but the method title.
		if(currentTracePointDetails != null && currentTracePointDetails.getPackageName()!=null &&
				currentTracePointDetails.getClassName()!=null)
		{

			titleKey ="apminsight.thread.dump.transitive.title.message.method";

		}
		else
		{

			titleKey ="apminsight.thread.dump.transitive.title.message.no.method";

		}

		// The title uses the bare thread keys where the body uses the suffix keys, under the same
		// above-one rule.
		String titleThreadCountMessageProperty = blockingChildSize > 1 ? "apminsight.threads" : "apminsight.thread";
		JSONObject titleInfo = new JSONObject();
		titleInfo.put("messageProperty", titleKey);
		titleInfo.put("packageName",(currentTracePointDetails != null)?currentTracePointDetails.getPackageName() : null);
		titleInfo.put("className",(currentTracePointDetails != null)?currentTracePointDetails.getClassName() : null);
		titleInfo.put("tracePoint",currentThread.getCurrentTracePoint());
		titleInfo.put("threadCountMessageProperty", titleThreadCountMessageProperty);
		titleInfo.put("threadCount", blockingChildSize);
		messageBlock.put("titleMessage", titleInfo);

		return messageBlock;

	}

	/**
	 * Reports the thread at the head of a chain holding the finalizer. The child-node count sets
	 * severity but is not itself emitted.
	 */
	public static JSONObject getFinalyzerMessage(BlockedNodes finalyzerBlockedNode)
	{

		JSONObject messageBlock = new JSONObject();

		String lockMsg;

		ThreadInfo currentThread = finalyzerBlockedNode.getCurrentThread();

		String currentThreadName = currentThread.getThreadName();

		int currentThreadLockSize = (currentThread.getLockedInfo()!=null) ? currentThread.getLockedInfo().size() : 0;

		int blockingChildSize = (finalyzerBlockedNode.getChildNodes()!=null)? finalyzerBlockedNode.getChildNodes().size() : 0;

		String message = "";

		// A thread holding no locks gets the waiting message, which carries its state and always
		// has warning severity. It returns before any lock text is built.
		if(currentThreadLockSize==0)
		{

			message = "apminsight.thread.dump.finalyzer.waiting.message";
			JSONObject jObj = new JSONObject();
			jObj.put("messageProperty", message);
			jObj.put("threadName", currentThreadName);
			jObj.put("threadState", currentThread.getThreadState());
			jObj.put("messageType", "warningMessage");
			messageBlock.put("messageInfo", jObj);
			return messageBlock;
		}
		else if(currentThreadLockSize==1)
		{

			lockMsg = "\"" + currentThread.getLockedInfo().get(0).getLockName() + "\"";
		}
		else
		{

			// Builds the same two-name summary as getTransitiveMessage does for two or more locks.
			lockMsg = "\"" + currentThread.getLockedInfo().get(0).getLockName() + "\", \"" + currentThread.getLockedInfo().get(1).getLockName() + "\", ...";

		}

		message = "apminsight.thread.dump.finalyzer.message";
		String lockSizeMessageProperty = currentThreadLockSize > 1 ? "apminsight.locks" : "apminsight.lock";
		JSONObject jObj = new JSONObject();
		jObj.put("messageProperty", message);
		jObj.put("threadName", currentThreadName);
		jObj.put("lockSize", currentThreadLockSize);
		jObj.put("lockInfo", lockMsg);
		jObj.put("lockSizeMessageProperty", lockSizeMessageProperty);
		jObj.put("messageType", (blockingChildSize<25) ? "warningMessage":"errorMessage");
		messageBlock.put("messageInfo", jObj);
		return messageBlock;

	}

	/**
	 * Always rated infoMessage, and carries only the thread's name and state.
	 */
	public static JSONObject getFinalizerIdleMessage(ThreadInfo finalyzerThread)
	{

		JSONObject messageBlock = new JSONObject();
		String finalyzerThreadName = finalyzerThread.getThreadName();
		String finalyzerState = finalyzerThread.getThreadState();

		String message = "apminsight.thread.dump.finalizer.idle.message";
		JSONObject jObj = new JSONObject();
		jObj.put("messageProperty", message);
		jObj.put("threadName", finalyzerThreadName);
		jObj.put("threadState", finalyzerState);
		jObj.put("messageType", "infoMessage");
		messageBlock.put("messageInfo", jObj);
		return messageBlock;
	}

	/**
	 * There are three outcomes, all warnings. With no trace point, the error key is sent with just
	 * the thread name. A trace point of class type Exception gives the no.error key with package
	 * and class. Any other trace point gives the error key with package and class.
	 */
	public static JSONObject getExceptionMessage(ThreadInfo currentThread) 
	{

		JSONObject messageBlock = new JSONObject();

		String currentThreadName = currentThread.getThreadName();

		TracePointDetails currentTracePoint = currentThread.getCurrentTracePointDetails();

		String message = "";

		if(currentTracePoint==null)
		{

			message = "apminsight.thread.dump.exception.message.error";
			JSONObject jObj = new JSONObject();
			jObj.put("messageProperty", message);
			jObj.put("threadName", currentThreadName);
			jObj.put("messageType", "warningMessage");
			messageBlock.put("messageInfo", jObj);
			return messageBlock;
		}
		else
		{

			if(currentTracePoint.getClassType()== TracePointDetails.TraceClassType.Exception)
			{

				message = "apminsight.thread.dump.exception.message.no.error";
				JSONObject jObj = new JSONObject();
				jObj.put("messageProperty", message);
				jObj.put("threadName", currentThreadName);
				jObj.put("packageName", currentTracePoint.getPackageName());
				jObj.put("className", currentTracePoint.getClassName());
				jObj.put("messageType", "warningMessage");
				messageBlock.put("messageInfo", jObj);
				return messageBlock;
			}
			else
			{

				message = "apminsight.thread.dump.exception.message.error";
				JSONObject jObj = new JSONObject();
				jObj.put("messageProperty", message);
				jObj.put("threadName", currentThreadName);
				jObj.put("packageName", currentTracePoint.getPackageName());
				jObj.put("className", currentTracePoint.getClassName());
				jObj.put("messageType", "warningMessage");
				messageBlock.put("messageInfo", jObj);
				return messageBlock;
			}
		}


	}

	/**
	 * methodCount is written under the threadCount field. A count of 99 yields warningMessage, and
	 * 100 or more yields errorMessage.
	 */
	public static JSONObject getLastExecutedMethodsMessage(String methodName, int methodCount) 
	{

		JSONObject messageBlock = new JSONObject();
		String message = "apminsight.thread.dump.last.executed.methods.message";
		JSONObject jObj = new JSONObject();
		jObj.put("messageProperty", message);
		jObj.put("threadCount", methodCount);
		jObj.put("method", methodName);
		jObj.put("messageType", (methodCount<100) ? "warningMessage":"errorMessage");
		messageBlock.put("messageInfo", jObj);
		return messageBlock;
	}

	/**
	 * Treats the first named thread as the representative of the whole group. threadNames must
	 * therefore be non-empty, and its first name must be a key in threadInfoList. The reported
	 * count is the number of names.
	 */
	public static JSONObject getIdenticalStackTraceMessage(ArrayList<String> threadNames, HashMap<String, ThreadInfo> threadInfoList) 
	{

		JSONObject messageBlock = new JSONObject();
		ThreadInfo firstThread = threadInfoList.get(threadNames.get(0));
		String threadState = firstThread.getThreadState();
		TracePointDetails tracePointDetails = firstThread.getCurrentTracePointDetails();
		int threadCount = threadNames.size();
		String message = "";

		// Only a blocked group reports where it is stuck and is rated errorMessage, which needs a
		// non-null trace point. Any other state gets a warning with just the count and state.
		if(ThreadDumpParser.THREAD_STATE.BLOCKED.toString().equals(threadState))
		{

			message = "apminsight.thread.dump.identical.trace.blocked";
			JSONObject jObj = new JSONObject();
			jObj.put("messageProperty", message);
			jObj.put("threadCount", threadCount);
			jObj.put("threadState", threadState);
			jObj.put("lineNumber", tracePointDetails.getLineNumber());
			jObj.put("packageName", tracePointDetails.getPackageName());
			jObj.put("className", tracePointDetails.getClassName());
			jObj.put("methodName", tracePointDetails.getMethodName());
			jObj.put("messageType", "errorMessage");
			messageBlock.put("messageInfo", jObj);
			return messageBlock;
		}
		message = "apminsight.thread.dump.identical.trace.not.blocked";
		JSONObject jObj = new JSONObject();
		jObj.put("messageProperty", message);
		jObj.put("threadCount", threadCount);
		jObj.put("threadState", threadState);
		jObj.put("messageType", "warningMessage");
		messageBlock.put("messageInfo", jObj);
		return messageBlock;
	}

}
