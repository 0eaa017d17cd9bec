/*
 * Feeds thread-dump text through ThreadDumpParser and checks the JSON object of analyses it
 * returns. Every test goes through parse, then reads nested values with get, and compares id lists
 * in one of two ways: as plain lists where the parser's order is part of the rule, or through ids
 * where only membership counts. The small dumps share one layout. Each thread is a quoted name,
 * Id=, and a state, with an optional "on lock owned by" clause and cpu= figure, followed by
 * tab-indented "at" frames and lock lines, and a blank line between threads. Thread ids come back
 * as strings, counts as Long and fractional figures as Double.
 */
package com.me.apminsight.client.api.parser;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.me.apminsight.client.api.APMInsightBaseAPI;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.junit.jupiter.api.Test;

/**
 * Thread dumps parsed as the host hands them in: the example dump, then small dumps for the
 * analyzers' rules.
 */
class ThreadDumpParserTest
{
	private static JSONObject parse(String dump) throws Exception
	{
		// A new parser is made for each call, so no state carries from one test to the next; the
		// request is built from the same fixed view URL every time, leaving the dump text as the
		// only input that changes.
		return new ThreadDumpParser().parse(APMInsightBaseAPI.constructRequestInfo(APMInsightBaseAPI.API_VIEW_URL_PATTERN, "/apminsight/ins/201/analysed_thread_dump/H"), dump);
	}

	private static Set<Object> ids(Object list)
	{
		// Turns a list into a set so that order and repeats do not matter; a value that is not a
		// List fails with ClassCastException, and null fails with NullPointerException.
		return new HashSet<Object>((List<?>) list);
	}

	private static Object get(Object json, String... keys)
	{
		// Follows the keys one level each. A missing last key yields null, but a missing key
		// earlier makes the next step call get on null, so the test fails with
		// NullPointerException rather than an assertion message. With no keys the argument comes
		// back unchanged.
		for(String key : keys)
		{
			json = ((JSONObject) json).get(key);
		}
		return json;
	}

	@Test
	void exampleDumpGivesEveryAnalysis() throws Exception
	{
		// The path is resolved against the working directory, so the file is only found when the
		// test runs from the project root; Files.readString decodes it as UTF-8.
		JSONObject result = parse(Files.readString(Paths.get("stubs/data/threaddump.txt")));
		// Set equality, so any key the parser adds or drops, or spells differently, fails here.
		assertEquals(new HashSet<>(Arrays.asList("state_grouping", "overall_graph", "name_grouping", "thread_group_graph", "trace_grouping",
				"identical_stacktrace", "thread_group_table", "last_trace_point_grouping", "stack_length_grouping", "stack_len_graph",
				"exception_threads", "deadlock_graph", "circular_deadlock_graph", "transitive_graph", "deadlock_grouping", "transitive_threads",
				"stack_tree", "reverse_stack_tree", "finalyzer_threads", "finalyzer_graph", "gc_threads", "gc_thread_types",
				"runnable_jvm_threads", "runnable_app_threads", "message", "thread_list")), result.keySet());
		// The pair matches only if the count is stored as a Double, since a Long 6 is not equal to
		// 6.0; the "0" step is a string key inside overall_graph.
		assertTrue(((List<?>) get(result, "overall_graph", "0", "spilitupgraph", "chart_data")).contains(Arrays.asList("BLOCKED", 6.0)));
		assertEquals(3, ((List<?>) get(result, "name_grouping", "http-nio-8080-exec")).size());
		assertEquals(Arrays.asList("51"), result.get("exception_threads"));
		assertEquals(ids(Arrays.asList("81", "82")), ids(get(result, "deadlock_grouping", "deadlock_threads")));
		assertEquals(ids(Arrays.asList("71", "72", "73")), ids(get(result, "deadlock_grouping", "circular_deadlock_threads")));
		// The evictor holds the registry only by the waiters' headers: its own trace is cut short.
		assertEquals(ids(Arrays.asList("35", "3", "41", "42", "43")), ids(result.get("transitive_threads")));
		assertEquals(ids(Arrays.asList("35", "3", "41", "42", "43")), ids(result.get("finalyzer_threads")));
		// Picks, among the trace groups' messages, the one whose threadCount is the Long 2 (an
		// Integer 2 would not match), then checks its message key; findFirst().get() throws
		// NoSuchElementException when no group of two exists.
		assertEquals("apminsight.thread.dump.identical.trace.blocked", get(((JSONObject) get(result, "message", "trace_grouping")).values().stream()
				.filter(m -> Long.valueOf(2).equals(get(m, "messageInfo", "threadCount"))).findFirst().get(), "messageInfo", "messageProperty"));
		assertEquals(Arrays.asList("91", "92"), get(result, "gc_thread_types", "PARALLEL_WORKER"));
		// Plain list equality, so the order is checked too; gcAndCpuThreadKinds shows the ranking
		// on a small dump.
		assertEquals(Arrays.asList("35", "51", "1"), result.get("runnable_app_threads"));
		JSONObject evictor = (JSONObject) get(result, "thread_list", "35");
		// cputime must come back as a Long and memalloc as a Double for these equalities to hold.
		assertEquals(12850L, evictor.get("cputime"));
		assertEquals(210.5, evictor.get("memalloc"));
		assertEquals("APPLICATION", evictor.get("threadKind"));
		assertEquals("sun.nio.ch.Net.poll(Native Method)", get(result, "thread_list", "1", "currentTracePoint"));
		assertEquals(17L, get(result, "stack_tree", "count"));
		// Among the reverse tree's top-level children, the Thread.run frame is expected to carry a
		// count of 9.
		assertEquals(9L, ((JSONArray) get(result, "reverse_stack_tree", "children")).stream()
				.filter(n -> "java.lang.Thread.run(Thread.java:833)".equals(get(n, "name"))).map(n -> get(n, "count")).findFirst().get());
	}

	@Test
	void deadlockCycleAndChainAreToldApart() throws Exception
	{
		// a and b each hold the lock the other waits for, a two-thread deadlock. c1, c2 and c3
		// wait in a ring known only from their headers, with no "blocked on" line. holder runs
		// with no frames while w1 (Id=5) waits on it and Id=6 waits on Id=5, which is a chain and
		// not a cycle.
		String dump = "\"a\" Id=21 BLOCKED on x.L@a2 owned by \"b\" Id=22\n\tat x.A.run(A.java:1)\n\t-  blocked on x.L@a2\n\t-  locked x.L@a1\n\n"
				+ "\"b\" Id=22 BLOCKED on x.L@a1 owned by \"a\" Id=21\n\tat x.B.run(B.java:1)\n\t-  blocked on x.L@a1\n\t-  locked x.L@a2\n\n"
				+ "\"c1\" Id=31 BLOCKED on x.L@c2 owned by \"c2\" Id=32\n\tat x.C.run(C.java:1)\n\t-  locked x.L@c1\n\n"
				+ "\"c2\" Id=32 BLOCKED on x.L@c3 owned by \"c3\" Id=33\n\tat x.C.run(C.java:1)\n\t-  locked x.L@c2\n\n"
				+ "\"c3\" Id=33 BLOCKED on x.L@c1 owned by \"c1\" Id=31\n\tat x.C.run(C.java:1)\n\t-  locked x.L@c3\n\n"
				+ "\"holder\" Id=52 RUNNABLE\n\n"
				+ "\"w1\" Id=5 BLOCKED on x.L@h1 owned by \"holder\" Id=52\n\tat x.W.run(W.java:1)\n\t-  blocked on x.L@h1\n\t-  locked x.L@h2\n\n"
				// Only the header tells the lock of this thread, which has its owner's name.
				+ "\"w1\" Id=6 BLOCKED on x.L@h2 owned by \"w1\" Id=5\n\tat x.W.run(W.java:1)\n\n";
		JSONObject result = parse(dump);
		assertEquals(ids(Arrays.asList("21", "22")), ids(get(result, "deadlock_grouping", "deadlock_threads")));
		// The pair gives one graph entry, kept apart from the ring checked below.
		assertEquals(1, ((List<?>) result.get("deadlock_graph")).size());
		assertEquals(ids(Arrays.asList("31", "32", "33")), ids(get(result, "deadlock_grouping", "circular_deadlock_threads")));
		JSONObject cycle = (JSONObject) ((List<?>) result.get("circular_deadlock_graph")).get(0);
		// Three links, one for each wait in the ring c1 to c2 to c3 to c1.
		assertEquals(3, ((List<?>) cycle.get("links")).size());
		// The holder comes first, then the chain in waiting order: 5 on 52, then 6 on 5.
		assertEquals(Arrays.asList("52", "5", "6"), result.get("transitive_threads"));
		// Only Id=5 waits on the holder directly, and the expected count is 1 even though Id=6 is
		// in the chain too.
		assertEquals(1L, get(result, "message", "transitive_threads", "52", "messageInfo", "threadCount"));
		// The holder has no frame, and the expected message key for that case is the no.method
		// one.
		assertEquals("apminsight.thread.dump.transitive.message.no.method", get(result, "message", "transitive_threads", "52", "messageInfo", "messageProperty"));
	}

	@Test
	void repeatedThreadIdKeepsTheFirstThread() throws Exception
	{
		// Both threads carry Id=7; the second is expected to be dropped rather than replace the
		// first. The dump also ends without a blank line after its last thread.
		JSONObject result = parse("\"first\" Id=7 RUNNABLE\n\n\"second\" Id=7 WAITING\n");
		assertEquals("first", get(result, "thread_list", "7", "name"));
	}

	@Test
	void finalizerBlockedAgainstIdle() throws Exception
	{
		// Ends with a blank line, so it also closes the Finalizer thread and separates it from the
		// next one.
		String run = "\tat java.lang.ref.Finalizer$FinalizerThread.run(Finalizer.java:173)\n\n";
		JSONObject blocked = parse("\"Finalizer\" Id=3 BLOCKED on x.L@f1 owned by \"holder\" Id=9\n\tat x.R.finalize(R.java:8)\n\t-  blocked on x.L@f1\n" + run
				+ "\"holder\" Id=9 RUNNABLE\n\tat x.H.run(H.java:2)\n\t-  locked x.L@f1\n");
		// The lock's holder is listed ahead of the blocked Finalizer, and the graph hangs Id=3
		// under Id=9.
		assertEquals(Arrays.asList("9", "3"), blocked.get("finalyzer_threads"));
		assertEquals("apminsight.thread.dump.finalyzer.message", get(blocked, "message", "finalyzer_threads", "9", "messageInfo", "messageProperty"));
		assertEquals("3", get(((List<?>) get(blocked, "finalyzer_graph", "9", "children")).get(0), "id"));

		// An idle Finalizer waits on the reference queue lock, which has no owner, so it is listed
		// alone and keyed by its own id, with its state and the idle message.
		JSONObject idle = parse("\"Finalizer\" Id=3 WAITING on java.lang.ref.ReferenceQueue$Lock@e1\n\tat java.lang.Object.wait(Native Method)\n"
				+ "\t-  waiting on java.lang.ref.ReferenceQueue$Lock@e1\n" + run);
		assertEquals(Arrays.asList("3"), idle.get("finalyzer_threads"));
		assertEquals("WAITING", get(idle, "finalyzer_graph", "3", "state"));
		assertEquals("apminsight.thread.dump.finalizer.idle.message", get(idle, "message", "finalyzer_threads", "3", "messageInfo", "messageProperty"));
	}

	@Test
	void gcAndCpuThreadKinds() throws Exception
	{
		// Only the names set the GC and compiler threads apart from the app threads here, and the
		// cpu= figures set the ranking; app-c has the most cpu but is WAITING.
		JSONObject result = parse("\"GC Thread#0\" Id=91 RUNNABLE cpu=50ms\n\n\"G1 Conc#0\" Id=92 RUNNABLE cpu=70ms\n\n\"C1 CompilerThread0\" Id=12 RUNNABLE cpu=900ms\n\n"
				+ "\"app-a\" Id=40 RUNNABLE cpu=10ms\n\n\"app-b\" Id=41 RUNNABLE cpu=500ms\n\n\"app-c\" Id=42 WAITING cpu=9000ms\n\tat x.C.run(C.java:1)\n");
		assertEquals(ids(Arrays.asList("91", "92")), ids(result.get("gc_threads")));
		assertEquals(Arrays.asList("92"), get(result, "gc_thread_types", "CONCURRENT_MARK"));
		assertEquals("PARALLEL_WORKER", get(result, "thread_list", "91", "threadKind"));
		assertEquals("JVM", get(result, "thread_list", "12", "threadKind"));
		assertEquals("APPLICATION", get(result, "thread_list", "42", "threadKind"));
		// Highest cpu first (900, 70, then 50 ms); the GC threads rank among the JVM threads.
		assertEquals(Arrays.asList("12", "92", "91"), result.get("runnable_jvm_threads"));
		// 500 ms comes before 10 ms, and app-c is left out despite its 9000 ms because it is not
		// RUNNABLE.
		assertEquals(Arrays.asList("41", "40"), result.get("runnable_app_threads"));
	}

	@Test
	void exceptionThreadsByClassOfTheirCurrentFrame() throws Exception
	{
		// Only the class of each thread's top frame differs: Throwable, StackOverflowError, and an
		// ordinary class that must not be listed.
		JSONObject result = parse("\"e1\" Id=1 RUNNABLE\n\tat java.lang.Throwable.fillInStackTrace(Native Method)\n\n"
				+ "\"e2\" Id=2 RUNNABLE\n\tat java.lang.StackOverflowError.<init>(StackOverflowError.java:54)\n\n"
				+ "\"n\" Id=3 RUNNABLE\n\tat x.Y.z(Y.java:3)\n");
		assertEquals(ids(Arrays.asList("1", "2")), ids(result.get("exception_threads")));
		// The two listed threads get different message keys, and for the StackOverflowError frame
		// the message also names the class without its package.
		assertEquals("apminsight.thread.dump.exception.message.no.error", get(result, "message", "exception_threads", "1", "messageInfo", "messageProperty"));
		assertEquals("apminsight.thread.dump.exception.message.error", get(result, "message", "exception_threads", "2", "messageInfo", "messageProperty"));
		assertEquals("StackOverflowError", get(result, "message", "exception_threads", "2", "messageInfo", "className"));
	}
}
