/*
 * Stand-in for the host server's request handling: not part of the library. It is the start,
 * stubs/run: it calls the library as the host does and prints what comes back as JSON.
 *
 *   stubs/run CLASS.METHOD [ARG ...] [-- CLASS.METHOD [ARG ...] ...]
 *
 * CLASS is the simple name of a public class under com.me.apminsight.client.api; a static method
 * is picked by name and argument count, where several match the one whose parameters are all
 * String. Each argument is converted to its parameter's type: the word null gives null, @FILE
 * gives the file's text, a RequestInfo argument is a request URI.
 * Calls joined by -- run in one process, so one call sees what an earlier one wrote.
 */
package hoststub;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.manageengine.apminsight.server.RequestInfo;
import com.me.apminsight.client.api.APMInsightBaseAPI;
import com.me.apminsight.client.api.data.helpers.OtelServiceMap;
import com.me.apminsight.client.api.data.helpers.OtelTraceData;
import com.me.apminsight.client.api.data.helpers.dao.ApplicationPathFlowMap;
import com.me.apminsight.client.api.data.processor.SpanDataProcessor;
import com.me.apminsight.client.api.parser.ThreadDumpParser;

import java.io.BufferedReader;
import java.io.StringReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

public final class Run
{
	private static final String ROOT = "com.me.apminsight.client.api";
	private static final String[] PACKAGES = {"", ".data.helpers", ".data.helpers.dao", ".data.processor", ".parser", ".graphs"};

	public static void main(String[] args)
	{
		ObjectMapper mapper = new ObjectMapper().disable(SerializationFeature.FAIL_ON_EMPTY_BEANS).enable(JsonGenerator.Feature.WRITE_BIGDECIMAL_AS_PLAIN);
		try
		{
			List<String> call = new ArrayList<>();
			for(int i = 0; i <= args.length; i++)
			{
				if(i == args.length || "--".equals(args[i]))
				{
					if(!call.isEmpty())
					{
						System.out.println(mapper.writerWithDefaultPrettyPrinter().writeValueAsString(call(call)));
					}
					call = new ArrayList<>();
				}
				else
				{
					call.add(args[i]);
				}
			}
		}
		catch(Throwable t)
		{
			Throwable cause = t instanceof InvocationTargetException ? t.getCause() : t;
			System.err.println(cause.getClass().getName() + ": " + cause.getMessage());
			System.exit(1);
		}
		System.exit(0);
	}

	/**
	 * One call: its target and arguments, with @FILE arguments read.
	 */
	public static Object call(List<String> call) throws Throwable
	{
		String target = call.get(0);
		List<String> args = new ArrayList<>();
		for(String arg : call.subList(1, call.size()))
		{
			args.add(arg.startsWith("@") ? Files.readString(Paths.get(arg.substring(1))) : arg);
		}
		if("SpanDataProcessor.process".equals(target))
		{
			// SpanDataProcessor.process INSTANCE_KEY @BODY: the agent's request, then what reached each log.
			SpanDataProcessor.process(servletRequest(args.get(0), args.get(1)), null, null);
			return HostData.writtenLogs();
		}
		if(target.startsWith("OtelTraceData.") || target.equals("OtelServiceMap") || target.equals("ApplicationPathFlowMap"))
		{
			return callTraceView(target, args);
		}
		if("ThreadDumpParser.parse".equals(target))
		{
			return parseThreadDump(args);
		}
		int dot = target.indexOf('.');
		String className = dot < 0 ? target : target.substring(0, dot);
		String methodName = dot < 0 ? null : target.substring(dot + 1);
		return callStatic(findClass(className), methodName, args);
	}

	private static Object callStatic(Class<?> cls, String methodName, List<String> args) throws Throwable
	{
		Method chosen = null;
		for(Method method : cls.getMethods())
		{
			// Where several match, the host calls the one whose parameters are all String.
			if(Modifier.isStatic(method.getModifiers()) && method.getName().equals(methodName) && method.getParameterCount() == args.size()
					&& (chosen == null || Arrays.stream(method.getParameterTypes()).allMatch(type -> type == String.class)))
			{
				chosen = method;
			}
		}
		if(chosen == null)
		{
			throw new NoSuchMethodException(cls.getSimpleName() + "." + methodName + " with " + args.size() + " arguments");
		}
		Class<?>[] types = chosen.getParameterTypes();
		Object[] values = new Object[types.length];
		for(int i = 0; i < types.length; i++)
		{
			values[i] = convert(args.get(i), types[i]);
		}
		return chosen.invoke(null, values);
	}

	static Object convert(String arg, Class<?> type) throws Exception
	{
		if("null".equals(arg))
		{
			return null;
		}
		if(type == Long.class || type == long.class)
		{
			return Long.valueOf(arg);
		}
		if(type == Integer.class || type == int.class)
		{
			return Integer.valueOf(arg);
		}
		if(type == Boolean.class || type == boolean.class)
		{
			return Boolean.valueOf(arg);
		}
		if(type == String[].class)
		{
			return arg.isEmpty() ? new String[0] : arg.split(",");
		}
		if(type == RequestInfo.class)
		{
			return APMInsightBaseAPI.constructRequestInfo(APMInsightBaseAPI.API_VIEW_URL_PATTERN, arg);
		}
		return arg;
	}

	static Class<?> findClass(String simpleName) throws ClassNotFoundException
	{
		for(String pkg : PACKAGES)
		{
			try
			{
				return Class.forName(ROOT + pkg + "." + simpleName);
			}
			catch(ClassNotFoundException e)
			{
				// next package
			}
		}
		throw new ClassNotFoundException(simpleName);
	}

	/**
	 * The agent's servlet request: the parameter instance_id and the body.
	 */
	public static HttpServletRequest servletRequest(String instanceKey, String body)
	{
		return (HttpServletRequest) Proxy.newProxyInstance(Run.class.getClassLoader(), new Class<?>[]{HttpServletRequest.class}, (proxy, method, methodArgs) ->
		{
			switch(method.getName())
			{
				case "getParameter":
					return "instance_id".equals(methodArgs[0]) ? instanceKey : null;
				case "getReader":
					return new BufferedReader(new StringReader(body));
				default:
					throw new UnsupportedOperationException(method.getName());
			}
		});
	}

	/**
	 * The trace views the host hands their input directly: OtelTraceData.getTraceDataJson and
	 * getTraceDataJsonForAllTracesView IS_OT SPANS (a JSON array of span objects), and
	 * OtelServiceMap URI TRACE_ID SERVICE RESOURCE_ID TRACE_TYPE START_TIME and
	 * ApplicationPathFlowMap URI APPLICATION_ID ENTITY_TYPE, which give getMappingDetails().
	 */
	@SuppressWarnings("unchecked")
	private static Object callTraceView(String target, List<String> args) throws Throwable
	{
		if(target.startsWith("OtelTraceData."))
		{
			OtelTraceData traceData = new OtelTraceData(Boolean.parseBoolean(args.get(0)));
			ArrayList<JSONObject> spans = new ArrayList<>((List<JSONObject>) new JSONParser().parse(args.get(1)));
			return target.equals("OtelTraceData.getTraceDataJsonForAllTracesView") ? traceData.getTraceDataJsonForAllTracesView(spans) : traceData.getTraceDataJson(spans);
		}
		RequestInfo requestInfo = (RequestInfo) convert(args.get(0), RequestInfo.class);
		if(target.equals("OtelServiceMap"))
		{
			return new OtelServiceMap(requestInfo, (String) convert(args.get(1), String.class), (String) convert(args.get(2), String.class),
					(String) convert(args.get(3), String.class), (String) convert(args.get(4), String.class), (String) convert(args.get(5), String.class)).getMappingDetails();
		}
		return new ApplicationPathFlowMap(requestInfo, (Long) convert(args.get(1), Long.class), (String) convert(args.get(2), String.class)).getMappingDetails();
	}

	/**
	 * ThreadDumpParser.parse URI @DUMP: parse is an instance method, and one parser serves one dump.
	 */
	private static Object parseThreadDump(List<String> args) throws Throwable
	{
		return new ThreadDumpParser().parse((RequestInfo) convert(args.get(0), RequestInfo.class), args.get(1));
	}
}
