/*
 * Stand-in for the host server: not part of the library. It holds what the host would hand the
 * client API layer: the settings, the in-memory H2 database (schema, named queries, seed rows) and
 * the log store, all read from the host data folder HOST_DATA (default stubs/data). In seed.sql
 * the text ${NOW} stands for the current time in epoch milliseconds.
 */
package hoststub;

import com.manageengine.apminsight.framework.db.SQLQueryAPI;
import com.manageengine.apminsight.server.RequestInfo;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.simple.JSONArray;
import org.json.simple.parser.JSONParser;

public final class HostData
{
	private static final Pattern SLOT = Pattern.compile("\\{(\\d+)\\}");
	private static Properties settings;
	private static Properties queries;
	private static Connection connection;
	private static final Map<String, JSONArray> LOG_STORE = new LinkedHashMap<>();
	private static RequestInfo request;

	private HostData()
	{
	}

	public static Path folder()
	{
		String dir = System.getenv("HOST_DATA");
		return Paths.get(dir == null || dir.isEmpty() ? "stubs/data" : dir);
	}

	public static synchronized String setting(String key, String fallback)
	{
		if(settings == null)
		{
			settings = new Properties();
			Path file = folder().resolve("host.properties");
			if(Files.exists(file))
			{
				try(InputStream in = Files.newInputStream(file))
				{
					settings.load(in);
				}
				catch(Exception e)
				{
					throw new IllegalStateException("Cannot read " + file, e);
				}
			}
		}
		return settings.getProperty(key, fallback);
	}

	public static void setSetting(String key, String value)
	{
		setting(key, null);
		settings.setProperty(key, value);
	}

	public static synchronized Connection connection() throws Exception
	{
		if(connection == null)
		{
			Connection c = DriverManager.getConnection("jdbc:h2:mem:host;DB_CLOSE_DELAY=-1", "sa", "");
			try(Statement st = c.createStatement())
			{
				st.execute(resourceText("host-schema.sql"));
				Path seed = folder().resolve("seed.sql");
				if(Files.exists(seed))
				{
					st.execute(Files.readString(seed).replace("${NOW}", String.valueOf(System.currentTimeMillis())));
				}
			}
			connection = c;
		}
		return connection;
	}

	/**
	 * The request the host is serving: it serves one at a time.
	 */
	public static void serve(RequestInfo requestInfo)
	{
		request = requestInfo;
	}

	/**
	 * The text of a named query with its {n} slots filled: null gives NULL, numbers stand as they
	 * are, and any other value as its text with single quotes doubled, so a slot that the template
	 * quotes takes a string safely. ${APPLICATION} takes the application of the request being
	 * served, 0 for none.
	 */
	public static String query(String key, Object[] params)
	{
		synchronized(HostData.class)
		{
			if(queries == null)
			{
				queries = new Properties();
				try(InputStream in = HostData.class.getClassLoader().getResourceAsStream("host-queries.properties"))
				{
					queries.load(in);
				}
				catch(Exception e)
				{
					throw new IllegalStateException("Cannot read host-queries.properties", e);
				}
			}
		}
		String template = queries.getProperty(key);
		if(template == null)
		{
			throw new IllegalArgumentException("No query named " + key);
		}
		if(template.contains("${APPLICATION}"))
		{
			template = template.replace("${APPLICATION}", String.valueOf(request == null ? 0L : request.getApplicationId()));
		}
		Matcher m = SLOT.matcher(template);
		StringBuilder sb = new StringBuilder();
		while(m.find())
		{
			int index = Integer.parseInt(m.group(1));
			Object value = params != null && index < params.length ? params[index] : null;
			String text = value == null ? "NULL" : value instanceof Number ? value.toString() : value.toString().replace("'", "''");
			m.appendReplacement(sb, Matcher.quoteReplacement(text));
		}
		m.appendTail(sb);
		return sb.toString();
	}

	/**
	 * The rows of a named query on the host database.
	 */
	public static List<Object[]> rows(String key, Object... params) throws Exception
	{
		return SQLQueryAPI.getAsListOfArray(query(key, params), SQLQueryAPI.getQueryEnvironment().getDefaultAdapter());
	}

	/**
	 * The log store's answer to a log query: the JSON of HOST_DATA/applogs/KEY.json, where KEY is
	 * the query's first word (log query templates start with their key), or null when there is none.
	 */
	public static Object logAnswer(String query) throws Exception
	{
		String key = query.trim().split("\\s+")[0];
		Path file = folder().resolve("applogs").resolve(key + ".json");
		if(!Files.exists(file))
		{
			return null;
		}
		return new JSONParser().parse(Files.readString(file));
	}

	public static synchronized void writeLog(String logType, JSONArray rows)
	{
		LOG_STORE.computeIfAbsent(logType, k -> new JSONArray()).addAll(rows);
	}

	public static synchronized Map<String, JSONArray> writtenLogs()
	{
		return LOG_STORE;
	}

	private static String resourceText(String name) throws Exception
	{
		try(InputStream in = HostData.class.getClassLoader().getResourceAsStream(name))
		{
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}
}
