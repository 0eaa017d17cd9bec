/*
 * Turns a plain-text thread dump, laid out like java.lang.management.ThreadInfo.toString output,
 * into one JSON report. parse reads the lines once. It uses isFirstLineOfThreadInfo, isStackTrace
 * and parseFirstLineOfThreadInfo to fill one ThreadInfo per thread, and insertData files each
 * finished thread into threadList and resets the per-thread trace buffers. Lock objects are shared
 * through lockIdVsLockDetails, and attributeLocksToOwners runs only after every thread is stored.
 * The grouping, deadlock, finalizer, GC and CPU analyzers then read threadList, and their results,
 * charts and messages go into finalJSONObject. Nothing here clears the instance fields, so one
 * instance handles one dump.
 */
package com.me.apminsight.client.api.parser;

import com.manageengine.apminsight.common.logging.APMInsightLogger;
import com.manageengine.apminsight.common.util.StringUtils;
import com.manageengine.apminsight.server.RequestInfo;
import com.manageengine.apminsight.server.TimeWindow;
import com.me.apminsight.client.api.GraphsAPI;
import com.me.apminsight.client.api.graphs.constructor.GraphInterface;
import com.me.apminsight.client.api.parser.analyzer.CircularDeadlockAnalyzer;
import com.me.apminsight.client.api.parser.analyzer.CpuThreadsAnalyzer;
import com.me.apminsight.client.api.parser.analyzer.DeadLockAnalyzer;
import com.me.apminsight.client.api.parser.analyzer.DeadlockGraph;
import com.me.apminsight.client.api.parser.analyzer.FinalyzerThreadAnalyzer;
import com.me.apminsight.client.api.parser.analyzer.GcThreadsAnalyzer;
import com.me.apminsight.client.api.parser.analyzer.StackTreeBuilder;
import com.me.apminsight.client.api.parser.analyzer.ThreadDumpMessage;
import com.me.apminsight.client.api.parser.analyzer.ThreadGrouper;
import com.me.apminsight.client.api.parser.data.BlockedNodes;
import com.me.apminsight.client.api.parser.data.LockDetails;
import com.me.apminsight.client.api.parser.data.ThreadInfo;
import com.me.apminsight.client.api.parser.data.TracePointDetails;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

public class ThreadDumpParser {

    /**
     * Marker line that ends a thread's stack section. After it, lines containing "@" that fail the
     * header and trace tests are read as locked synchronizers of the current thread.
     */
    public static String noOfSynchronizers = "Number of locked synchronizers = ";
    public static String atLen = "at ";

    /**
     * The caret anchors the find, so only lines that begin with "at " match. Lines are trimmed
     * before this test, so leading tabs do not matter.
     */
    private Pattern tracePattern = Pattern.compile("^(at .*)");
    /**
     * Header test: a quoted name, whitespace, Id= and digits, whitespace, then at least one
     * letter, as in "main" Id=1 RUNNABLE. A header with nothing after the id does not start a new
     * thread.
     */
    private Pattern firstLinePattern = Pattern.compile("\n*\".*\"\\s+Id=\\d+\\s+[a-zA-Z]+");

    /**
     * Set by a thread's first "at " line and cleared by the synchronizer marker or by insertData.
     * While it is set, every non-header line goes to the trace branch, including lines that carry
     * no "at ".
     */
    private Boolean traceFlag = Boolean.FALSE;
    /**
     * Set at the synchronizer marker. No code here sets it back, so for the rest of the dump any
     * unmatched line with exactly one "@" is taken as a locked synchronizer.
     */
    private Boolean syncFlag = Boolean.FALSE;

    /**
     * Running text of the current thread's trace, with each line followed by newline-tab. It is
     * copied into the ThreadInfo as a string and then replaced with a new buffer by insertData.
     */
    private StringBuffer traceData = new StringBuffer();

    /**
     * Display copy of the current trace: a state line first, then "at " lines and lock lines cut
     * before "@". The list object itself is handed to the ThreadInfo, which is why insertData
     * swaps in a new list instead of clearing this one.
     */
    private ArrayList<String> originalTraceData = new ArrayList<>();
    /**
     * Parsed threads keyed by thread id; insertData keeps the first thread seen under a given id.
     */
    private HashMap<String, ThreadInfo> threadList = new HashMap<>();
    /**
     * One LockDetails per lock id, created by whichever line names the id first. Waiting, blocked
     * and locked stack lines and owned-by headers all reuse it, so they refer to the same object.
     */
    private HashMap<String, LockDetails> lockIdVsLockDetails = new HashMap<>();
    /**
     * Groups are the lock class (text before "@"), the lock id (run of non-spaces) and the owner's
     * numeric id. Example: "on java.lang.Object@1a2b3c owned by "worker-1" Id=107" gives
     * java.lang.Object, 1a2b3c and 107.
     */
    private static final Pattern OWNED_BY_PATTERN = Pattern.compile("on\\s+([^@]+)@(\\S+)\\s+owned\\s+by\\s+\"[^\"]*\"\\s+Id=(\\d+)");
    /**
     * Case-insensitive whole-millisecond token; "cpu=36424ms" yields 36424.
     */
    private static final Pattern CPU_TOKEN = Pattern.compile("(?i)cpu=(\\d+)ms");
    /**
     * Case-insensitive size token with an optional fraction; "memalloc=366.11MB" yields 366.11 and
     * "memalloc=12MB" yields 12.
     */
    private static final Pattern MEMALLOC_TOKEN = Pattern.compile("(?i)memalloc=([0-9]+(?:\\.[0-9]+)?)MB");
    
    // Maps waited lock ID to the owner thread ID for post-parsing attribution
    private HashMap<String, String> lockIdVsOwnerThreadId = new HashMap<>();

    /**
     * Report built by parse. It is returned even when parsing stops on an exception, in which case
     * it holds only the keys written before the failure.
     */
    private JSONObject finalJSONObject = new JSONObject();

    /**
     * Replaces each group's member list with its size as a double. For example, RUNNABLE with
     * three ids and WAITING with one become RUNNABLE=3.0 and WAITING=1.0. The keys come from a
     * map, so toMap never meets a duplicate key.
     */
    private Map<String, Double> getPieChartDataMap(HashMap<String, ArrayList<String>> graphData)
    {
        return graphData.entrySet().stream().collect(
        Collectors.toMap(
                e -> e.getKey(),
                e -> (double)e.getValue().size()
        ));
    }

    /**
     * Builds chart JSON for a label-to-value map through GraphsAPI. It returns an empty object for
     * unsupported chart types and when the graph call throws.
     */
    private JSONObject getAsChartData(RequestInfo rInfo,Map<String,Double> dataPoints,GraphInterface.GraphType chartType)
    {
        JSONObject json = new JSONObject();
        try
        {
            // Sets the window on the caller's RequestInfo itself, so the change to HOUR stays on
            // rInfo for every later call that uses it.
            rInfo.setTimeWindow(TimeWindow.HOUR);
            // The lowercased type name is tested as a substring of "spilitupgraph". SPILITUP
            // lowercases to "spilitup", which is contained, so a split-up chart is built; any type
            // whose name is not a substring gets an empty object.
            json = "spilitupgraph".contains(chartType.name().toLowerCase()) ? GraphsAPI.getGraphInstance(rInfo).getSplitupChart(dataPoints,chartType): new JSONObject();
        }
        catch(Exception e)
        {
            // On failure the empty object created before the try is what gets returned.
            APMInsightLogger.getClientLogger().log(Level.SEVERE, "Exception while getting chartData for" + chartType.name(), e);
        }
        return json;
    }

    /**
     * Reads the dump line by line into threadList, then runs each analyzer and writes its results
     * and messages into finalJSONObject. Any exception is logged, and the object is returned as
     * far as it got.
     */
    public JSONObject parse(RequestInfo rInfo, String dumpData) {
        try {
            // Splits on "\n" only; a trailing "\r" from CRLF text is removed by the trim that
            // follows.
            String[] lines = dumpData.split("\n");
            // Placeholder for lines before the first header. insertData ignores it at the first
            // header because it has no name.
            ThreadInfo info = new ThreadInfo();

            for (int i = 0; i < lines.length; i++) {
                String threadStr = lines[i];
                threadStr = threadStr.trim();
                if (threadStr.isEmpty()) {
                    continue;
                }
                
                // The previous thread is filed before the new one is started. insertData resets
                // the shared trace buffers, and the new thread fills them from here on.
                if(isFirstLineOfThreadInfo(threadStr)) 		// new thread info will start here
                {
                    insertData(info);
                    info = new ThreadInfo();
                    parseFirstLineOfThreadInfo(threadStr, info);
                } 
                else if(threadStr.contains(noOfSynchronizers)) 
                {
                    // Keep the trace data collected so far if the thread has none yet
                    if (traceData != null && traceData.length() > 0 && (info.getTraceData() == null || info.getTraceData().isEmpty())) {
                        info.setTraceData(traceData.toString());
                    }
                    if (originalTraceData != null && originalTraceData.size() > 0 && (info.getOriginalTraceData() == null || info.getOriginalTraceData().size() <= 0)) {
                        info.setOriginalTraceData(originalTraceData);
                    }
                    // Clearing traceFlag stops later non-"at " lines from being taken as lock
                    // lines of the trace. From here on, unmatched lines fall to the synchronizer
                    // branch.
                    syncFlag = Boolean.TRUE;
                    traceFlag = Boolean.FALSE;
                } 
                else if(traceFlag || isStackTrace(threadStr)) 	/* repeat till locked part comes */
                {
                    threadStr = ThreadInfo.stripModulePrefix(threadStr);
                    // Every line in this branch, including lock lines, is added to traceData.
                    // ThreadInfo.stripModulePrefix is applied first, so the stored text is the
                    // stripped form.
                    traceData.append(threadStr);
                    traceData.append("\n\t");

                    // Only real "at " lines are added to the display list here; lock lines are
                    // added in cut form further down.
                    if(isStackTrace(threadStr)) 
                    {
                        if(originalTraceData.size() == 0) 
                        {
                            // The first display entry is a state line, for example
                            // "java.lang.Thread.State: BLOCKED", built from the state parsed off
                            // the header.
                            originalTraceData.add("java.lang.Thread.State: " + info.getThreadState());
                        }
                        originalTraceData.add(threadStr);
                    }

                    /* first trace line of the thread is its current trace point */
                    if(!traceFlag)
                    {
                        // The branch can only be entered with traceFlag clear through
                        // isStackTrace, so the line handled here is always the thread's first "at
                        // " line.
                        traceFlag = Boolean.TRUE;

                        // "at com.example.Foo.bar(Foo.java:10)" becomes
                        // "com.example.Foo.bar(Foo.java:10)", which is stored as the thread's
                        // current trace point.
                        threadStr = threadStr.replaceFirst("^at ", "");
                        info.setCurrentTracePoint(threadStr);

                        TracePointDetails tracePointDetails = new TracePointDetails(threadStr);		// this would parse the first trace point and store it as the tracepoint details in the currenttracepoint
                        tracePointDetails.parseTracePoint();
                        info.setCurrentTracePointDetails(tracePointDetails);
                    }
                    else
                    {
                        // Lock lines use the two-space "-  " form. They reach this point only
                        // because an earlier "at " line already set traceFlag.
                        if(threadStr.contains("-  blocked on ") || threadStr.contains("-  waiting on ")) 
                        {
                            // Record stack trace line without lock suffix for display
                            int atIndex = threadStr.indexOf("@");
                            // Keeps only the text before "@", for example "-  waiting on
                            // java.lang.Object". A lock line without "@" adds nothing to the
                            // display list.
                            if (atIndex != -1) {
                                originalTraceData.add(threadStr.substring(0, atIndex));
                            }

                            if(threadStr.contains("-  blocked on ")) {
                                threadStr = threadStr.replace("-  blocked on ", "").trim();
                            } else if(threadStr.contains("-  waiting on ")) {
                                threadStr = threadStr.replace("-  waiting on ", "");
                            }
                            // Requires exactly one "@": "java.lang.Object@1a2b3c" gives name
                            // java.lang.Object and id 1a2b3c. A second "@" or a missing id skips
                            // the lock entirely.
                            String[] waitingLockParts = threadStr.split("@");
                            if(waitingLockParts.length == 2) 
                            {
                                String waitingLockName = waitingLockParts[0].trim();
                                String waitingLockId = waitingLockParts[1].trim();
                                // An existing entry for the id is reused, so a holder line or
                                // owned-by header seen earlier and this waiter share one
                                // LockDetails.
                                if(!lockIdVsLockDetails.containsKey(waitingLockId)) {
                                    LockDetails lock = new LockDetails(waitingLockName, waitingLockId);
                                    lockIdVsLockDetails.put(waitingLockId, lock);
                                }
                                // If a thread shows more than one waiting line, each call passes
                                // the lock from the latest one.
                                info.setWaitingToLockInfo(lockIdVsLockDetails.get(waitingLockId));
                            }
                        } 
                        else if(threadStr.contains("-  locked ")) 
                        {
                            // Record lock line without the lock id
                            String[] stackTraceLineWithoutLockId = threadStr.split("@");
                            // Same cut as for waiting lines: "-  locked java.lang.Object" is kept,
                            // and a line without "@" is not added.
                            if (stackTraceLineWithoutLockId.length > 1) {
                                originalTraceData.add(stackTraceLineWithoutLockId[0]);
                            }
                            threadStr = threadStr.replace("-  locked ", "").trim();
                            String[] lockedLockParts = threadStr.split("@");
                            // Same one-"@" rule as for waiting locks. The shared map entry is
                            // created or reused so the holder matches its waiters by object.
                            if(lockedLockParts.length == 2) 
                            {
                                String lockedLockName = lockedLockParts[0].trim();
                                String lockedLockId = lockedLockParts[1].trim();
                                if(!lockIdVsLockDetails.containsKey(lockedLockId)) {
                                    LockDetails lock = new LockDetails(lockedLockName, lockedLockId);
                                    lockIdVsLockDetails.put(lockedLockId, lock);
                                }
                                info.setLockedInfo(lockIdVsLockDetails.get(lockedLockId));
                            }
                        }
                    }
                }
                else if(syncFlag) 
                {
                    // Synchronizer entries such as "- java.lang.Object@1a2b3c" give name
                    // java.lang.Object and id 1a2b3c once the leading dash is removed. A new
                    // LockDetails is built here and is not added to lockIdVsLockDetails.
                    String[] lockedLockParts = threadStr.split("@");
                    if(lockedLockParts.length == 2) 
                    {
                        String lockedLockName = lockedLockParts[0].trim();
                        String lockedLockId = lockedLockParts[1].trim();
                        //remove - symbol if present.
                        lockedLockName = lockedLockName.replaceFirst("^-", "").trim();
                        LockDetails lock = new LockDetails(lockedLockName, lockedLockId);
                        info.setLockedInfo(lock);
                    }
                }
            }

            insertData(info);		// last thread's info will not be captured otherwise, so this is needed

            // After parsing all threads, attribute locks to their owners
            attributeLocksToOwners();

            // groupThreads fills the grouper's results, so it has to run before any of the getters
            // below are read.
            ThreadGrouper threadGrouper = new ThreadGrouper(threadList);
            threadGrouper.groupThreads();

            JSONObject messageObject = new JSONObject();

            HashMap<String, ArrayList<String>> stateGrouping = threadGrouper.getThreadsGroupedBasedOnThreadState();
            // Thread ids grouped by state, stored as-is and then turned into a pie chart of
            // counts.
            finalJSONObject.put("state_grouping", stateGrouping);

            Map<String, Double> stateGroupGraphData = getPieChartDataMap(stateGrouping);
            finalJSONObject.put("overall_graph", getAsChartData(rInfo,stateGroupGraphData,GraphInterface.GraphType.SPILITUP));

            HashMap<String, ArrayList<String>> threadGrouping = threadGrouper.getThreadsGroupedBasedOnThreadName();
            finalJSONObject.put("name_grouping", threadGrouping);

            Map<String, Double> threadGroupGraphData = getPieChartDataMap(threadGrouping);
            finalJSONObject.put("thread_group_graph", getAsChartData(rInfo,threadGroupGraphData,GraphInterface.GraphType.SPILITUP));

            // The keys are the stack line lists themselves. The JSON round trip at the end turns
            // them into their string form.
            HashMap<ArrayList<String>, ArrayList<String>> traceGrouping = threadGrouper.getThreadsGroupedBasedOnSameStackTrace();
            finalJSONObject.put("trace_grouping", traceGrouping);

            // Each entry is a pair of trace lines and thread count; two threads sharing a trace
            // give [[lines], 2.0].
            JSONArray identicalStackTraceGraphData = new JSONArray();
            for(Map.Entry<ArrayList<String>, ArrayList<String>> entry : traceGrouping.entrySet()) {
                JSONArray dataPoint = new JSONArray();
                dataPoint.add(entry.getKey());
                dataPoint.add(Double.valueOf(entry.getValue().size()));
                identicalStackTraceGraphData.add(dataPoint);
            }
            finalJSONObject.put("identical_stacktrace", identicalStackTraceGraphData);

            finalJSONObject.put("thread_group_table", threadGrouper.getThreadGroupNameAndState());
            finalJSONObject.put("last_trace_point_grouping", threadGrouper.getThreadsGroupedBasedOnCurrentExecutingMethod());

            HashMap<String, ArrayList<String>> stackLenGrouping = threadGrouper.getThreadsGroupedBasedOnNumberOfLinesInStackTrace();
            finalJSONObject.put("stack_length_grouping", stackLenGrouping);
            
            Map<String, Double> stackLenGraphData = getPieChartDataMap(stackLenGrouping);
            finalJSONObject.put("stack_len_graph", getAsChartData(rInfo,stackLenGraphData,GraphInterface.GraphType.SPILITUP));

            // Raw list reused for several id lists below. Each use first assigns a new list, so
            // lists already put into the report are not changed.
            ArrayList list = new ArrayList();
            JSONObject message = new JSONObject();
            // Each exception thread gets a message under message.exception_threads, and its bare
            // id goes into the top-level exception_threads list.
            for (ThreadInfo threadInfo : threadGrouper.getExceptionThreads()) {
                message.put(threadInfo.getThreadId(), ThreadDumpMessage.getExceptionMessage(threadInfo));
                list.add(threadInfo.getThreadId());
            }
            messageObject.put("exception_threads", message);

            finalJSONObject.put("exception_threads", list);

            message = new JSONObject();
            for (Map.Entry<ArrayList<String>, ArrayList<String>> entry : threadGrouper.getThreadsGroupedBasedOnSameStackTrace().entrySet()) {
                // Only traces shared by two or more threads get a message; a trace held by a
                // single thread is skipped.
                if (entry.getValue().size() > 1) {
                    message.put(entry.getKey(), ThreadDumpMessage.getIdenticalStackTraceMessage(entry.getValue(), threadList));
                }
            }
            messageObject.put("trace_grouping", message);

            message = new JSONObject();
            for (Map.Entry<String, ArrayList<String>> entry : threadGrouper.getThreadsGroupedBasedOnCurrentExecutingMethod().entrySet()) {
                // Messages are written only for methods that more than 100 threads are executing
                // at once; exactly 100 threads gives none.
                if (entry.getValue().size() > 100) {
                    message.put(entry.getKey(), ThreadDumpMessage.getLastExecutedMethodsMessage(entry.getKey(), entry.getValue().size()));
                }
            }
            messageObject.put("last_trace_point_grouping", message);

            DeadLockAnalyzer deadLockAnalyzer = new DeadLockAnalyzer(threadList);
            // analyzeDeadLocks fills getDeadLocks and getBlockedNodesList, which the loop below
            // and the circular analyzer both read.
            deadLockAnalyzer.analyzeDeadLocks();
            
            DeadlockGraph deadlockGraph = new DeadlockGraph();
            list = new ArrayList();
            // Each map entry is one acyclic pair. Both threads are merged into a single object
            // tagged "acyclic", which is then laid out as a linear graph.
            for (Map.Entry<ThreadInfo, ThreadInfo> entry : deadLockAnalyzer.getDeadLocks().entrySet()) {
                JSONObject deadlock = new JSONObject();
                deadlock.put("deadlock_type", "acyclic");
                deadlock = deadlockGraph.combineDeadlockData(entry.getKey(), deadlock);
                deadlock = deadlockGraph.combineDeadlockData(entry.getValue(), deadlock);
                deadlockGraph.arrangeLinearDeadlockNodes(deadlock);
                list.add(deadlock);
            }
            
            finalJSONObject.put("deadlock_graph", list);

            /* Circular Deadlock Analyzer Logic */
            CircularDeadlockAnalyzer circularDeadlockAnalyzer = new CircularDeadlockAnalyzer(deadLockAnalyzer.getBlockedNodesList(), deadLockAnalyzer.getDeadLocks());
            // This takes the blocked nodes and the pairs already found, so it depends on
            // deadLockAnalyzer having run first.
            circularDeadlockAnalyzer.analyzeCircularDeadlocks();
            
            list = new ArrayList();
            for (ArrayList<ThreadInfo> cycle : circularDeadlockAnalyzer.getCircularDeadlocks()) {
                JSONObject circularDeadlock = new JSONObject();
                circularDeadlock.put("deadlock_type", "cyclic");

                // All threads of one cycle are merged into a single object before the circular
                // layout is applied.
                for (ThreadInfo threadData : cycle) {
                    circularDeadlock = deadlockGraph.combineDeadlockData(threadData, circularDeadlock);
                }

                deadlockGraph.arrangeCircularDeadlockNodes(circularDeadlock);
                list.add(circularDeadlock);
            }
            
            finalJSONObject.put("circular_deadlock_graph", list);

            /* Linear lock nodes Logic */
            ArrayList<BlockedNodes> linearLockedNodes = circularDeadlockAnalyzer.getLinearLocks();
            // Keyed by the thread id of each chain's starting node. The graph and message maps use
            // the same keys.
            JSONObject graph = new JSONObject();
            message = new JSONObject();
            for (BlockedNodes node : linearLockedNodes) {
                // traverseNodes walks the chain from this node and returns it as nested JSON for
                // the transitive graph.
                JSONObject parsedThread = node.traverseNodes(node, new JSONObject());
                message.put(node.getCurrentThread().getThreadId(), ThreadDumpMessage.getTransitiveMessage(node));
                graph.put(node.getCurrentThread().getThreadId(), parsedThread);
            }
            messageObject.put("transitive_threads", message);
            finalJSONObject.put("transitive_graph", graph);

            /* Deadlock Grouping Logic */
            list = new ArrayList();
            // deadlock_threads lists both ids of every acyclic pair, without removing ids repeated
            // across pairs.
            Map<String, ArrayList<String>> deadlockGrouping = new HashMap<>();
            for (Map.Entry<ThreadInfo, ThreadInfo> entry : deadLockAnalyzer.getDeadLocks().entrySet()) {
                JSONArray jsonArray = new JSONArray();
                jsonArray.add(entry.getKey().getThreadId());
                jsonArray.add(entry.getValue().getThreadId());
                list.addAll(jsonArray);
            }
            
            deadlockGrouping.put("deadlock_threads", list);

            /* Circular Deadlock Grouping Logic */
            list = new ArrayList();
            for (ArrayList<ThreadInfo> cycle : circularDeadlockAnalyzer.getCircularDeadlocks()) {
                JSONArray jsonArray = new JSONArray();
                for (ThreadInfo threadData : cycle) {
                    // Within one cycle each id appears once, but an id in two cycles appears twice
                    // in the flat list.
                    if (!jsonArray.contains(threadData.getThreadId())) {
                        jsonArray.add(threadData.getThreadId());
                    }
                }
                list.addAll(jsonArray);
            }

            deadlockGrouping.put("circular_deadlock_threads", list);
            finalJSONObject.put("deadlock_grouping", deadlockGrouping);

            /* Transitive Grouping Logic */
            list = new ArrayList();
            for (BlockedNodes node : linearLockedNodes) {
                // The depth-first walk gives every thread reachable from the chain start. The ids
                // of all chains are appended in order, so chains that overlap repeat ids.
                ArrayList<ThreadInfo> parsedThread = node.traverseUsingDFS(node, new ArrayList<ThreadInfo>());
                JSONArray jsonArray = new JSONArray();
                for (ThreadInfo tInfo : parsedThread) {
                    jsonArray.add(tInfo.getThreadId());
                }

                list.addAll(jsonArray);
            }

            finalJSONObject.put("transitive_threads", list);

            /* Stack Tree Logic */
            StackTreeBuilder stackTreeBuilder = new StackTreeBuilder(threadList);
            // constructStackTree fills both trees read below. A key is written only when its tree
            // is non-null.
            stackTreeBuilder.constructStackTree();
            
            if (stackTreeBuilder.getFinalNode() != null) {
                finalJSONObject.put("stack_tree", stackTreeBuilder.getFinalNode());
            }
            
            if (stackTreeBuilder.getReverseJson() != null) {
                finalJSONObject.put("reverse_stack_tree", stackTreeBuilder.getReverseJson());
            }
            
            /* Finalyzer Thread Logic */
            FinalyzerThreadAnalyzer finalyzerThreadAnalysis = new FinalyzerThreadAnalyzer(threadList, linearLockedNodes);
            // analyzeFinalizerThread fills the blocking nodes, the finalizer thread and the
            // related threads read below.
            finalyzerThreadAnalysis.analyzeFinalizerThread();
            
            ArrayList<BlockedNodes> nodeList = finalyzerThreadAnalysis.getFinalyzerBlockingNodes();
            list = new ArrayList();
            
            // Add transitive blocked threads
            if (nodeList != null && !nodeList.isEmpty()) {
                // Only the first blocking node is walked; any further nodes in the list add no
                // ids.
                BlockedNodes blockednode = nodeList.get(0);
                for (ThreadInfo tInfo : blockednode.traverseUsingDFS(blockednode, new ArrayList<ThreadInfo>())) {
                    list.add(tInfo.getThreadId());
                }
            }
            
            // Add the finalizer thread itself if no blocked threads were found
            if (list.isEmpty() && finalyzerThreadAnalysis.getFinalizerThread() != null) {
                list.add(finalyzerThreadAnalysis.getFinalizerThread().getThreadId());
            }
            
            // Add other related threads
            ArrayList<ThreadInfo> finalizerRelatedThreads = finalyzerThreadAnalysis.getFinalizerRelatedThreads();
            for (ThreadInfo relatedThread : finalizerRelatedThreads) {
                // Related threads are added only if their id is not already in the list, so each
                // id appears once.
                if (!list.contains(relatedThread.getThreadId())) {
                    list.add(relatedThread.getThreadId());
                }
            }
            
            finalJSONObject.put("finalyzer_threads", list);

            /* Finalyzer blocked nodes graph */
            graph = new JSONObject();
            message = new JSONObject();
            
            // Add transitive blocked threads
            if (nodeList != null && !nodeList.isEmpty()) {
                BlockedNodes blockednode = nodeList.get(0);
                // Graph and message entries for the finalizer chain are keyed by the id of the
                // first node's thread.
                JSONObject parsedThread = blockednode.traverseNodes(blockednode, new JSONObject());
                message.put(blockednode.getCurrentThread().getThreadId(), ThreadDumpMessage.getFinalyzerMessage(blockednode));
                graph.put(blockednode.getCurrentThread().getThreadId(), parsedThread);
            }
            
            // If no transitive graph but we have finalizer thread, add it as standalone node
            if (graph.isEmpty() && finalyzerThreadAnalysis.getFinalizerThread() != null) {
                ThreadInfo finalizerThread = finalyzerThreadAnalysis.getFinalizerThread();
                JSONObject singleNodeGraph = new JSONObject();
                singleNodeGraph.put("name", finalizerThread.getThreadName());
                singleNodeGraph.put("id", finalizerThread.getThreadId());
                singleNodeGraph.put("state", finalizerThread.getThreadState());
                
                // The standalone node carries only name, id and state, the same three fields as
                // the flat thread list.
                graph.put(finalizerThread.getThreadId(), singleNodeGraph);
                message.put(finalizerThread.getThreadId(), ThreadDumpMessage.getFinalizerIdleMessage(finalizerThread));
            }
            
            // Add other related threads as standalone nodes
            for (ThreadInfo relatedThread : finalizerRelatedThreads) {
                // Ids already placed by the chain or the idle finalizer are skipped, so each id
                // gets one node and one message.
                if (!graph.containsKey(relatedThread.getThreadId())) {
                    JSONObject singleNodeGraph = new JSONObject();
                    singleNodeGraph.put("name", relatedThread.getThreadName());
                    singleNodeGraph.put("id", relatedThread.getThreadId());
                    singleNodeGraph.put("state", relatedThread.getThreadState());
                    
                    graph.put(relatedThread.getThreadId(), singleNodeGraph);
                    message.put(relatedThread.getThreadId(), ThreadDumpMessage.getFinalizerIdleMessage(relatedThread));
                }
            }
            
            messageObject.put("finalyzer_threads", message);
            finalJSONObject.put("finalyzer_graph", graph);

            /* Gc Threads Analyzer Logic */
            GcThreadsAnalyzer gcThreadsAnalyzer = new GcThreadsAnalyzer(threadList);
            // analyzeGcThreads fills both the flat GC thread list and the per-type map read below.
            gcThreadsAnalyzer.analyzeGcThreads();

            list = new ArrayList();
            ArrayList<ThreadInfo> gcThreads = gcThreadsAnalyzer.getGcThreads();
            
            for (ThreadInfo tInfo : gcThreads) {
                list.add(tInfo.getThreadId());
            }

            finalJSONObject.put("gc_threads", list);

            // The keys are enum constants; the round trip at the end turns them into their string
            // names.
            Map<GcThreadsAnalyzer.GC_THREAD_NAME, ArrayList<String>> gcThreadTypes = gcThreadsAnalyzer.getGcThreadTypes();
            finalJSONObject.put("gc_thread_types", gcThreadTypes);

            /* CPU Consuming Threads Logic */
            CpuThreadsAnalyzer cpuThreadsAnalyzer = new CpuThreadsAnalyzer(threadList);
            // analyzeCpuConsumingThreads splits runnable threads into JVM and application lists,
            // which are read next.
            cpuThreadsAnalyzer.analyzeCpuConsumingThreads();

            list = new ArrayList();
            ArrayList<ThreadInfo> jvmThreads = cpuThreadsAnalyzer.getRunnableJvmThreads();
            for (ThreadInfo tInfo : jvmThreads) {
                list.add(tInfo.getThreadId());
            }
            
            finalJSONObject.put("runnable_jvm_threads", list);

            list = new ArrayList();
            ArrayList<ThreadInfo> appThreads = cpuThreadsAnalyzer.getRunnableAppThreads();
            for (ThreadInfo tInfo : appThreads) {
                list.add(tInfo.getThreadId());
            }

            finalJSONObject.put("runnable_app_threads", list);
            // The message object is put in only here, after every section above has added its
            // messages.
            finalJSONObject.put("message", messageObject);

            /* Flat List of all the threads */
            JSONObject threadListObject = new JSONObject();
            // Every thread gets name, id and state. The other fields are added only when set, and
            // currentTracePoint also needs to be non-empty.
            for(Map.Entry<String, ThreadInfo> entry : threadList.entrySet()) {
                JSONObject json = new JSONObject();
                json.put("name", entry.getValue().getThreadName());
                json.put("id", entry.getValue().getThreadId());
                json.put("state", entry.getValue().getThreadState());
                if(entry.getValue().getThreadKind() != null) {
                    json.put("threadKind", entry.getValue().getThreadKind());
                }
                if(entry.getValue().getCpuTime() != null) {
                    json.put("cputime", entry.getValue().getCpuTime());
                }
                if(entry.getValue().getMemAlloc() != null) {
                    json.put("memalloc", entry.getValue().getMemAlloc());
                }
                if(entry.getValue().getOriginalTraceData() != null) {
                    json.put("originalTraceData", entry.getValue().getOriginalTraceData());
                }
                if(entry.getValue().getCurrentTracePoint() != null && !entry.getValue().getCurrentTracePoint().isEmpty()) {
                    json.put("currentTracePoint", entry.getValue().getCurrentTracePoint());
                }
                if(entry.getValue().getWaitingToLock() != null) {
                    JSONObject tempJSON = new JSONObject();
                    tempJSON.put("lockName", entry.getValue().getWaitingToLock().getLockName());
                    tempJSON.put("lockId", entry.getValue().getWaitingToLock().getLockId());
                    json.put("waitingLock", tempJSON);
                }
                // Every held lock becomes a {lockName, lockId} pair. This includes locks from
                // stack lines, synchronizer lines and owned-by attribution.
                if(entry.getValue().getLockedInfo() != null) {
                    JSONArray tempJSONArray = new JSONArray();
                    for(LockDetails lock : entry.getValue().getLockedInfo()) {
                        JSONObject tempJSON = new JSONObject();
                        tempJSON.put("lockName", lock.getLockName());
                        tempJSON.put("lockId", lock.getLockId());
                        tempJSONArray.add(tempJSON);
                    }

                    json.put("lockedLock", tempJSONArray);
                }
                threadListObject.put(entry.getValue().getThreadId(), json);
            }

            finalJSONObject.put("thread_list", threadListObject);

            JSONParser parser = new JSONParser();
            // Serialising and parsing back yields a tree of plain json-simple values with string
            // keys, so list keys and enum keys reach the caller as strings. If this throws, the
            // unconverted object is returned.
            finalJSONObject = (JSONObject)parser.parse(finalJSONObject.toJSONString());
        }
        catch(Exception ex) {
            // Logged at WARNING. The report keeps whatever sections were written before the
            // failure.
            APMInsightLogger.getClientLogger().log(Level.WARNING, "Exception while parsing Thread Dump ", ex);
        }
        return finalJSONObject;
    }
    
    /**
     * Pulls apart a header line in order: quoted name, id, state, cpu, memalloc, then an owned-by
     * clause. Each step removes its part first, so the next pattern, anchored at the start, sees
     * the remaining text. Example: "w-2" Id=108 BLOCKED cpu=5ms on java.lang.Object@1a2b3c owned
     * by "w-1" Id=107.
     */
    public void parseFirstLineOfThreadInfo(String firstLine, ThreadInfo info) {

        // The name pattern takes everything between the first pair of quotes, so a name holding a
        // quote is cut short.
        Pattern namePattern = Pattern.compile("^\"[^\"]*\"");
        Pattern idPattern = Pattern.compile("^(?i)(id)=(\\d+)");

        Matcher nameMatcher = namePattern.matcher(firstLine);

        if(nameMatcher.find()) 
        {
            // The match includes both quotes, so its length is right for cutting the name off the
            // line.
            String threadName = nameMatcher.group(0);
            // remove thread name from the first line (if we remove thread name then we can split the string based using space (" " or \n) without any problem)
            firstLine = firstLine.substring(threadName.length());
            // remove " from the thread name
            threadName = threadName.replace("\"", "");
            info.setThreadName(threadName);

            firstLine = firstLine.trim();
        }

        Matcher idMatcher = idPattern.matcher(firstLine);

        if(idMatcher.find()) 
        {
            // The matched text, such as "Id=49", is also used as a regex by replaceFirst. It
            // contains only letters, "=" and digits.
            String threadId = idMatcher.group(0);
            // remove thread id from the first line
            firstLine = firstLine.replaceFirst(threadId, "");
            // replace Id= with empty string and trim it
            threadId = threadId.replace("Id=", "");
            // "Id=49" becomes "49", which is the key under which insertData files the thread.
            threadId = threadId.trim();
            info.setThreadId(threadId);

            firstLine = firstLine.trim();
        }

        // Split on newline or space with a limit of 2, so words[0] is the first word after the id,
        // such as BLOCKED.
        String[] words = firstLine.split("\n| ", 2);

        // Returns null when the word is not a state name, for example an empty line remainder. The
        // state then stays unset for this thread.
        THREAD_STATE state = THREAD_STATE.getThreadState(words[0]);
        if (state != null) 
        {
            info.setThreadState(state.name());
            // replace removes every occurrence of the state word in the remaining text, not only
            // the leading one.
            firstLine = firstLine.replace(words[0], "");
            firstLine = firstLine.trim();
        }

        // Optional metrics on the first line: cpu=<ms>, memalloc=<MB>
        // e.g. Id=49 cpu=36424ms memalloc=366.11MB
        Matcher cpuMatcher = CPU_TOKEN.matcher(firstLine);
        // find scans the whole remainder, so the token may sit anywhere after the state.
        if(cpuMatcher.find()) 
        {
            try {
                info.setCpuTime(Long.parseLong(cpuMatcher.group(1)));
            } catch(NumberFormatException ignore) {
                APMInsightLogger.getClientLogger().log(Level.WARNING, "Invalid cpu token format: " + cpuMatcher.group(1));
            }
            // The matched token is removed so that the text left for the owned-by match carries no
            // metrics.
            firstLine = cpuMatcher.replaceFirst("").trim();
        }

        Matcher memMatcher = MEMALLOC_TOKEN.matcher(firstLine);
        if(memMatcher.find()) 
        {
            try {
                info.setMemAlloc(Double.parseDouble(memMatcher.group(1)));
            } catch(NumberFormatException ignore) {
                APMInsightLogger.getClientLogger().log(Level.WARNING, "Invalid memalloc token format: " + memMatcher.group(1));
            }
            firstLine = memMatcher.replaceFirst("").trim();
        }

        // What is left, such as "on java.lang.Object@1a2b3c owned by "w-1" Id=107", holds the
        // inline lock clause when the thread is blocked.
        parseBlockedThreadLockInfo(firstLine, info);

    }

    /**
     * The blocked-thread lock info may appear inline on the first line rather than
     * as a separate "- waiting on" line, e.g.
     * on java.lang.Object@1a2b3c owned by "worker-1" Id=107
     * Extracts lock name, lock ID, and owner thread ID, stores for post-parsing attribution.
     */
    private void parseBlockedThreadLockInfo(String remaining, ThreadInfo info) {
        // A header holding only name, id, state and metrics leaves nothing behind and stops here.
        if (StringUtils.isEmptyString(remaining)) {
            return;
        }

        Matcher ownedByMatcher = OWNED_BY_PATTERN.matcher(remaining);
        // find, not matches, so words before or after the clause do not stop the match.
        if (ownedByMatcher.find()) {
            String lockName = ownedByMatcher.group(1).trim();
            String lockId = ownedByMatcher.group(2).trim();
            String ownerThreadId = ownedByMatcher.group(3).trim();

            // Set lock info on the blocked thread (it's waiting on this lock)
            if (!lockIdVsLockDetails.containsKey(lockId)) {
                LockDetails lock = new LockDetails(lockName, lockId);
                lockIdVsLockDetails.put(lockId, lock);
            }
            // The waiting thread gets the shared LockDetails, the same object a "-  locked" line
            // for this id elsewhere would use.
            info.setWaitingToLockInfo(lockIdVsLockDetails.get(lockId));

            // Store mapping for post-parsing attribution to owner thread
            lockIdVsOwnerThreadId.put(lockId, ownerThreadId);
        }
    }

    /**
     * True when the trimmed line contains a thread header anywhere, according to firstLinePattern.
     */
    public boolean isFirstLineOfThreadInfo(String currentLine) {
        Matcher firstLineMatcher = firstLinePattern.matcher(currentLine);
        if(firstLineMatcher.find()) 
        {
            return true;
        } 
        else 
        {
            return false;
        }
    }

    /**
     * Post-parsing step: attribute each lock (identified by ID) to its owner thread.
     * Uses the lock->owner mapping collected during parsing.
     */
    private void attributeLocksToOwners() {
        // Runs after every thread is stored, because an owner often appears later in the dump than
        // the thread waiting on it. Owner ids with no thread in threadList are skipped.
        for (Map.Entry<String, String> entry : lockIdVsOwnerThreadId.entrySet()) {
            String lockId = entry.getKey();
            String ownerThreadId = entry.getValue();
            ThreadInfo ownerThread = threadList.get(ownerThreadId);
            if (ownerThread != null && lockIdVsLockDetails.containsKey(lockId)) {
                ownerThread.setLockedInfo(lockIdVsLockDetails.get(lockId));
            }
        }
    }

    /**
     * True only for lines that start with "at ", for example "at
     * java.lang.Thread.run(Thread.java:750)".
     */
    public boolean isStackTrace(String currentLine) {
        Matcher traceMatcher = tracePattern.matcher(currentLine);
        if(traceMatcher.find()) 
            return true;
        else
            return false;
    }

    /**
     * Files a finished thread and resets the per-thread parse state. It skips threads with no name
     * or no state, and duplicate ids are not stored.
     */
    public void insertData(ThreadInfo info) {
        String threadName = info.getThreadName();
        // The placeholder made before the first header, and any thread without a parsed name, end
        // here without being stored.
        if(threadName == null || threadName.isEmpty()) 
            return;
        
        String threadState = info.getThreadState();
        if(threadState == null || threadState.isEmpty()) 
            return;

        // Only fills trace text the thread does not already have, such as text set earlier at the
        // synchronizer marker.
        if(traceData != null && traceData.length() > 0) {
            // Preserve any previously set trace data
            if(info.getTraceData() == null || info.getTraceData().isEmpty()) {
                info.setTraceData(traceData.toString());
            }
        }

        if (originalTraceData != null && originalTraceData.size() > 0) {
            if (info.getOriginalTraceData() == null || info.getOriginalTraceData().size() <= 0) {
                info.setOriginalTraceData(originalTraceData);
            }
        }

        // For a repeated id, the first thread stays and the later one is dropped, but the buffers
        // below are still reset.
        if(!threadList.containsKey(info.getThreadId())) {
            threadList.put(info.getThreadId(), info);
        }

        // The reset runs only once both checks above pass. A new list is created rather than
        // clearing the old one, because the old list now belongs to info.
        traceFlag = Boolean.FALSE;
        traceData = new StringBuffer();
        originalTraceData = new ArrayList<>();
    }

    /**
     * The six state names, matching java.lang.Thread.State, that a header may carry after its id.
     */
    public enum THREAD_STATE {
        NEW,
        RUNNABLE,
        BLOCKED,
        WAITING,
        TIMED_WAITING,
        TERMINATED;

        /**
         * Compares names case-insensitively, so "runnable" gives RUNNABLE. It returns null for any
         * other text, including an empty string.
         */
        public static THREAD_STATE getThreadState(String str) {
            for(THREAD_STATE state : values()) {
                if(state.name().equalsIgnoreCase(str)) {
                    return state;
                }
            }

            return null;
        }
    }
}
