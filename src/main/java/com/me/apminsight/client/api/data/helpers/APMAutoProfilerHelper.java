/*
 * Reads and writes auto-profiler data through SQLQueryAPI. Each query is a named SQL template
 * filled with parameters and run on the default adapter, and most are limited to
 * InsightUtilApi.getActualUserId(). Rule writes go through update. The rule-to-profile links
 * decide which cached profiles the handle*UpdationAcrossServers methods evict. Audits store the
 * rule's JSON before and after the change. The Kubernetes views all run one process query, and
 * groupK8sProcesses folds its rows into per-entity rows, which the sidebar, KPI, table and detail
 * methods then count, filter, sort, page or expand.
 */
package com.me.apminsight.client.api.data.helpers;

import com.manageengine.apminsight.common.logging.APMInsightLogger;
import com.manageengine.apminsight.common.util.StringUtils;
import com.manageengine.apminsight.framework.db.SQLQueryAPI;
import com.manageengine.apminsight.server.APMInsightCacheAPI;
import com.manageengine.apminsight.server.dao.APMAutoProfilerRule;
import com.manageengine.apminsight.server.util.InsightUtilApi;
import com.me.apminsight.client.api.APMInsightAPIConstants;
import com.me.apminsight.client.api.ApmApiException;

import java.sql.SQLDataException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

/**
 * Auto-profiler rules of the current user, the default profile that applies the enabled ones,
 * the audit trail of rule changes, and the processes the auto-profiler discovered.
 */
public class APMAutoProfilerHelper
{
	/**
	 * Kubernetes entities from the widest to the narrowest: a row of an entity is keyed by the
	 * names of the entities down to it, joined with "/".
	 */
	private static final List<String> K8S_ENTITIES = Arrays.asList("cluster", "namespace", "workload", "pod", "process");

	public static Long fetchDefaultAutoProfilerProfileId() throws Exception
	{
		String query = SQLQueryAPI.getSQLString("autoprofiler.profile.default", new Object[]{InsightUtilApi.getActualUserId()});
		Object profileId = SQLQueryAPI.getFirstValue(query, SQLQueryAPI.getQueryEnvironment().getDefaultAdapter());
		// No row gives null, which fetchOrCreateDefaultAutoProfilerProfileId treats as the cue to
		// create the profile.
		return profileId == null ? null : StringUtils.getAsLong(profileId);
	}

	/**
	 * The user's default profile, created on first use.
	 */
	public static Long fetchOrCreateDefaultAutoProfilerProfileId() throws Exception
	{
		Long profileId = fetchDefaultAutoProfilerProfileId();
		if(profileId == null)
		{
			// The insert does not return the new id, so the id is read back by the same lookup. If
			// the insert adds no visible row, null is still returned.
			update("autoprofiler.profile.default.insert", new Object[]{InsightUtilApi.getActualUserId()});
			profileId = fetchDefaultAutoProfilerProfileId();
		}
		return profileId;
	}

	/**
	 * Whether the user has a rule of this name. A failed lookup is logged and counts as free, so
	 * the store that follows reports the failure.
	 */
	public static boolean isRuleNameTaken(String ruleName)
	{
		try
		{
			return getRuleIdByName(ruleName) != null;
		}
		catch(Exception e)
		{
			APMInsightLogger.getLogger().log(Level.SEVERE, "Exception occurred while checking Auto-Profiler rule name :: " + ruleName, e);
			return false;
		}
	}

	/**
	 * A new rule of the current user from the payload's rule_name, description, conditions (a
	 * JSON array), enable_monitoring, enable_ebpf and custom_application_name; a condition list
	 * that is not an array fails the cast.
	 */
	public static APMAutoProfilerRule constructRulePojoFromJSON(JSONObject payload)
	{
		// A description that is not a string fails its cast the same way.
		JSONArray conditions = (JSONArray) payload.get("conditions");
		String description = (String) payload.get("description");
		// String.valueOf turns a missing key into "null", which the emptiness check below maps to
		// null, as text() does. A missing rule_name is stored as the name "null".
		String customAppName = String.valueOf(payload.get("custom_application_name"));
		return new APMAutoProfilerRule(InsightUtilApi.getActualUserId(), String.valueOf(payload.get("rule_name")), description == null ? "" : description,
				conditions == null ? new JSONArray() : conditions, Boolean.parseBoolean(String.valueOf(payload.get("enable_monitoring"))),
				Boolean.parseBoolean(String.valueOf(payload.get("enable_ebpf"))), StringUtils.isEmptyString(customAppName) ? null : customAppName);
	}

	/**
	 * Stores the rule under the next free id and sets that id on the rule.
	 */
	public static void createAutoProfilerRule(APMAutoProfilerRule rule) throws Exception
	{
		JSONObject json = rule.getCompleteRuleAsJSON();
		JSONArray conditions = (JSONArray) json.get("conditions");
		// The condition count is stored next to the conditions' JSON text. text() stores a missing
		// custom application name as an empty string.
		update("autoprofiler.rule.insert", new Object[]{json.get("user_id"), json.get("rule_name"), json.get("description"), conditions.size(), conditions.toJSONString(),
				json.get("enable_monitoring"), json.get("enable_ebpf"), json.get("is_enabled"), json.get("is_default_rule"), text(json.get("custom_application_name"))});
		// The id is read back by name, so it is the right rule only while a user's rule names are
		// unique; isRuleNameTaken lets callers check that first.
		rule.setRuleId(getRuleIdByName(rule.getRuleName()));
	}

	public static void updateAutoProfilerRule(APMAutoProfilerRule existingRule, APMAutoProfilerRule updatedRule) throws Exception
	{
		JSONObject json = updatedRule.getCompleteRuleAsJSON();
		JSONArray conditions = (JSONArray) json.get("conditions");
		// The rule is matched by the existing rule's id and the user. Unlike the insert,
		// is_enabled and is_default_rule are not passed.
		update("autoprofiler.rule.update", new Object[]{json.get("user_id"), existingRule.getRuleId(), json.get("rule_name"), json.get("description"), conditions.size(),
				conditions.toJSONString(), json.get("enable_monitoring"), json.get("enable_ebpf"), text(json.get("custom_application_name"))});
	}

	public static void updateAttributesToRuleInSQL(Long ruleId, String column, boolean value) throws Exception
	{
		// The column name is a template parameter like the values, so the caller decides which
		// flag is set.
		update("autoprofiler.rule.set.attribute", new Object[]{InsightUtilApi.getActualUserId(), ruleId, column, value});
	}

	public static void deleteAutoProfilerRule(APMAutoProfilerRule rule) throws Exception
	{
		// Both the current user's id and the rule id are passed, so the delete is limited to that
		// user's rule.
		update("autoprofiler.rule.delete", new Object[]{InsightUtilApi.getActualUserId(), rule.getRuleId()});
	}

	/**
	 * The current user's rule, or null when the user has no rule of this id.
	 */
	public static APMAutoProfilerRule getAutoProfilerRule(Long ruleId) throws Exception
	{
		String query = SQLQueryAPI.getSQLString("autoprofiler.rule.by.id", new Object[]{InsightUtilApi.getActualUserId(), ruleId});
		List<Object[]> rows = SQLQueryAPI.getAsListOfArray(query, SQLQueryAPI.getQueryEnvironment().getDefaultAdapter());
		if(rows.isEmpty())
		{
			return null;
		}
		Object[] row = rows.get(0);
		// Columns by index: 0 id, 1 user, 2 name, 3 description, 5 conditions JSON, 6 monitoring,
		// 7 ebpf, 8 enabled, 9 default, 10 custom application. Column 4, the stored condition
		// count, is not read. A flag is true only when the driver returns Boolean.TRUE, so the
		// integer 1 reads as false.
		APMAutoProfilerRule rule = new APMAutoProfilerRule(StringUtils.getAsLong(row[1]), (String) row[2], (String) row[3], (JSONArray) new JSONParser().parse((String) row[5]),
				Boolean.TRUE.equals(row[6]), Boolean.TRUE.equals(row[7]), (String) row[10]);
		rule.setRuleId(StringUtils.getAsLong(row[0]));
		rule.enableRule(Boolean.TRUE.equals(row[8]));
		rule.setDefaultRule(Boolean.TRUE.equals(row[9]));
		return rule;
	}

	/**
	 * Links the rule to the profile. With ignoreExistingLink a link that is already there counts
	 * as made; otherwise it fails the insert. With notifyServers the servers are told of the
	 * profile's change; callers that tell them themselves pass false.
	 */
	public static boolean associateRuleToProfile(Long ruleId, Long profileId, boolean ignoreExistingLink, boolean notifyServers) throws Exception
	{
		// The merge template is used when a link may already exist, and the insert template
		// otherwise.
		update(ignoreExistingLink ? "autoprofiler.link.merge" : "autoprofiler.link.insert", new Object[]{profileId, ruleId});
		if(notifyServers)
		{
			handleProfileUpdationAcrossServers(Arrays.asList(profileId));
		}
		// Always true; a failure arrives as an exception from update instead.
		return true;
	}

	public static boolean dissociateRuleFromProfiles(Long ruleId, List<Long> profileIds) throws Exception
	{
		// The profile ids go into the template as one comma-separated string. An empty list gives
		// an empty string there.
		update("autoprofiler.link.delete", new Object[]{ruleId, StringUtils.getAsCSV(profileIds, false)});
		return true;
	}

	public static boolean isRuleAssociatedWithAnyProfile(Long ruleId) throws Exception
	{
		return !getProfileIdsOfRules(Arrays.asList(ruleId)).isEmpty();
	}

	/**
	 * Tells the servers that the rules changed: the profiles that apply them are dropped from the
	 * cache, so the servers load them afresh.
	 */
	public static void handleRuleUpdationAcrossServers(List<Long> ruleIds) throws SQLDataException
	{
		List<Long> profileIds;
		try
		{
			// A lookup failure is rethrown as SQLDataException carrying the rule ids, so callers
			// handle one exception type for both steps.
			profileIds = getProfileIdsOfRules(ruleIds);
		}
		catch(Exception e)
		{
			throw new SQLDataException("Cannot fetch the profiles of rules " + ruleIds, e);
		}
		handleProfileUpdationAcrossServers(profileIds);
	}

	public static void handleProfileUpdationAcrossServers(List<Long> profileIds) throws SQLDataException
	{
		for(Long profileId : profileIds)
		{
			// Only the cache entry is removed, and nothing is reloaded here. An empty list evicts
			// nothing.
			APMInsightCacheAPI.removeFromCache(APMInsightCacheAPI.getCacheKeyWithId("APM_AUTO_PROFILER_PROFILE", profileId));
		}
	}

	/**
	 * Gives the application that the rule's processes report under (the user's application named
	 * by the rule's custom application name) the new name. Fails with 2166 when more than one
	 * application has the old name, with 2165 when the new name is already an application's.
	 */
	public static boolean renameAssociatedAPMApplications(APMAutoProfilerRule existingRule, String newCustomAppName) throws ApmApiException
	{
		try
		{
			// An empty old name gives no applications, so nothing is renamed and true is returned.
			List<Object[]> apps = getApplicationsNamed(existingRule.getCustomAppName());
			if(apps.size() > 1)
			{
				throw new ApmApiException(APMInsightAPIConstants.MORE_THAN_ONE_APP_LINKED_TO_RULE, existingRule.getCustomAppName());
			}
			// Both checks run before any row changes, so a rejected rename leaves every
			// application as it was. An empty new name passes this check.
			if(!getApplicationsNamed(newCustomAppName).isEmpty())
			{
				throw new ApmApiException(APMInsightAPIConstants.APPLICATION_NAME_UNAVAILABLE, newCustomAppName);
			}
			for(Object[] app : apps)
			{
				update("autoprofiler.rule.app.rename", new Object[]{app[0], newCustomAppName});
			}
			return true;
		}
		catch(ApmApiException e)
		{
			// The coded failure is rethrown so the caller gets its API code. Other failures give
			// false after logging.
			throw e;
		}
		catch(Exception e)
		{
			APMInsightLogger.getLogger().log(Level.SEVERE, "Exception occurred while renaming applications of rule :: " + existingRule.getRuleId(), e);
			return false;
		}
	}

	/**
	 * Audits a creation (no previous state), an update or a deletion (no new state). A failure is
	 * logged only.
	 */
	public static void auditRuleAction(APMAutoProfilerRule previousRule, APMAutoProfilerRule newRule)
	{
		audit(previousRule == null ? "CREATE" : newRule == null ? "DELETE" : "UPDATE", previousRule, newRule);
	}

	public static void auditRuleEnableOrDisable(APMAutoProfilerRule rule)
	{
		// Only the rule's current state is recorded, as the new side.
		audit(rule.isRuleEnabled() ? "ENABLE" : "DISABLE", null, rule);
	}

	/**
	 * The user's discovered processes: only those in Kubernetes, only the others, or all when
	 * isKubernetes is null.
	 */
	public static JSONArray getAPMAutoProfilerProcessListForUser(Long userId, Boolean isKubernetes) throws Exception
	{
		// A null isKubernetes is passed through to the template, which stands for all processes.
		String query = SQLQueryAPI.getSQLString("autoprofiler.processes.of.user", new Object[]{userId, isKubernetes});
		JSONArray processList = new JSONArray();
		for(Object[] row : SQLQueryAPI.getAsListOfArray(query, SQLQueryAPI.getQueryEnvironment().getDefaultAdapter()))
		{
			JSONObject process = new JSONObject();
			process.put("process_id", row[0]);
			process.put("process_name", row[1]);
			process.put("server_id", row[2]);
			process.put("instance_id", row[3]);
			// A process counts as attached exactly when its instance id column is not null.
			process.put("is_apm_attached", row[3] != null);
			process.put("cluster", row[4]);
			process.put("namespace", row[5]);
			process.put("workload", row[6]);
			process.put("workload_type", row[7]);
			process.put("pod", row[8]);
			processList.add(process);
		}
		return processList;
	}

	/**
	 * Process id to attached APM instance id, for the user's processes on the given servers that
	 * have one.
	 */
	public static JSONObject getAPMAutoProfilerProcessIdMap(Long userId, List<Long> serverIds) throws Exception
	{
		JSONObject processIdMap = new JSONObject();
		// An empty server list returns an empty map without running a query or building an empty
		// id list.
		if(serverIds.isEmpty())
		{
			return processIdMap;
		}
		String query = SQLQueryAPI.getSQLString("autoprofiler.process.instances.of.servers", new Object[]{userId, StringUtils.getAsCSV(serverIds, false)});
		for(Object[] row : SQLQueryAPI.getAsListOfArray(query, SQLQueryAPI.getQueryEnvironment().getDefaultAdapter()))
		{
			// Process ids become string keys, since JSON object keys are strings.
			processIdMap.put(String.valueOf(row[0]), row[1]);
		}
		return processIdMap;
	}

	/**
	 * How many clusters, namespaces, workloads, pods and processes the user's Kubernetes
	 * processes of the cluster (all clusters when empty) that match the filter text make.
	 */
	public static Object getK8sProcessDiscoverySidebar(String cluster, String filter) throws Exception
	{
		// The sidebar does not narrow by workload type, so its counts cover every type.
		List<Object[]> processes = getK8sProcesses(cluster, filter, null);
		JSONArray sidebar = new JSONArray();
		for(String entity : K8S_ENTITIES)
		{
			JSONObject item = new JSONObject();
			item.put("entity", entity);
			// Each count is the number of distinct keys at that level. For example, one workload
			// with two pods, each running one process, gives workload 1, pod 2, process 2.
			item.put("count", groupK8sProcesses(entity, processes).size());
			sidebar.add(item);
		}
		return sidebar;
	}

	/**
	 * How many of the entity there are, and how many of them run a process with an APM instance
	 * attached.
	 */
	public static Object getK8sProcessDiscoveryKpis(String entity, String cluster, String filter, String workloadType) throws Exception
	{
		int attached = 0;
		Map<String, JSONObject> rows = groupK8sProcesses(entity, getK8sProcesses(cluster, filter, workloadType));
		for(JSONObject row : rows.values())
		{
			// An entity counts as attached when at least one of its processes is. A namespace with
			// three processes, one of them attached, adds 1 to attached.
			attached += (Long) row.get("attached_processes") > 0 ? 1 : 0;
		}
		JSONObject kpis = new JSONObject();
		kpis.put("total", rows.size());
		kpis.put("attached", attached);
		kpis.put("not_attached", rows.size() - attached);
		return kpis;
	}

	/**
	 * The entity's rows: mode "attached" keeps those running a process with an APM instance
	 * attached, "not_attached" the others, any other mode all; orderBy is a row field, followed
	 * by "desc" for descending order; range "from-to" picks rows by their 1-based position.
	 */
	public static Object getK8sProcessDiscoveryTable(String entity, String mode, String cluster, String filter, String workloadType, String range, String orderBy) throws Exception
	{
		List<JSONObject> rows = new ArrayList<>();
		for(JSONObject row : groupK8sProcesses(entity, getK8sProcesses(cluster, filter, workloadType)).values())
		{
			boolean attached = (Long) row.get("attached_processes") > 0;
			// A row is dropped only when the mode is "attached" and it is not attached, or the
			// mode is "not_attached" and it is attached.
			if(!("attached".equals(mode) && !attached) && !("not_attached".equals(mode) && attached))
			{
				rows.add(row);
			}
		}
		if(!StringUtils.isEmptyString(orderBy))
		{
			String[] order = orderBy.trim().split("\\s+");
			// Rows sort by the field's natural order, with nulls first; descending order reverses
			// this and puts nulls last. The field's values must all be of one Comparable type,
			// since mixing Long and String fails the comparison.
			Comparator<JSONObject> comparator = Comparator.comparing(row -> (Comparable) row.get(order[0]), Comparator.nullsFirst(Comparator.naturalOrder()));
			rows.sort(order.length > 1 && "desc".equalsIgnoreCase(order[1]) ? comparator.reversed() : comparator);
		}
		// Without a range, every row is returned.
		int from = 1, to = rows.size();
		if(!StringUtils.isEmptyString(range))
		{
			String[] bounds = range.split("-");
			// A range with no "-" has no second bound and fails here. Bounds are clamped to 1 at
			// the start and to the row count at the end.
			from = Math.max(1, Integer.parseInt(bounds[0].trim()));
			to = Math.min(to, Integer.parseInt(bounds[1].trim()));
		}
		JSONArray page = new JSONArray();
		// Example with 15 rows: "11-20" gives subList(10, 15), rows 11 to 15. "30-40" gives
		// subList(15, 15), which is empty. Taking the minimum keeps the start from passing the
		// end.
		page.addAll(rows.subList(Math.min(from - 1, to), to));
		JSONObject table = new JSONObject();
		// The total counts the rows left after the mode filter, before paging.
		table.put("total", rows.size());
		table.put("rows", page);
		return table;
	}

	/**
	 * The entity's row of that key with its processes, or an empty object when there is none.
	 */
	public static Object getK8sProcessDiscoveryDetails(String entity, String rowKey, String cluster, String filter) throws Exception
	{
		List<Object[]> processes = getK8sProcesses(cluster, filter, null);
		// rowKey must be the "/"-joined key that groupK8sProcesses builds for this entity.
		JSONObject details = groupK8sProcesses(entity, processes).get(rowKey);
		if(details == null)
		{
			return new JSONObject();
		}
		JSONArray processList = new JSONArray();
		// Grouping at process depth gives every process its full path as a key.
		for(Map.Entry<String, JSONObject> process : groupK8sProcesses("process", processes).entrySet())
		{
			// Adding "/" keeps a sibling that shares a prefix out: the key "c/ns" matches
			// "c/ns/w/p/1" but not "c/ns2/w/p/1".
			if(process.getKey().equals(rowKey) || process.getKey().startsWith(rowKey + "/"))
			{
				processList.add(process.getValue());
			}
		}
		// The row belongs to a map built just for this call, so adding the list changes nothing
		// that is shared.
		details.put("process_list", processList);
		return details;
	}

	private static Long getRuleIdByName(String ruleName) throws Exception
	{
		String query = SQLQueryAPI.getSQLString("autoprofiler.rule.id.by.name", new Object[]{InsightUtilApi.getActualUserId(), ruleName});
		Object ruleId = SQLQueryAPI.getFirstValue(query, SQLQueryAPI.getQueryEnvironment().getDefaultAdapter());
		return ruleId == null ? null : StringUtils.getAsLong(ruleId);
	}

	private static List<Long> getProfileIdsOfRules(List<Long> ruleIds) throws Exception
	{
		String query = SQLQueryAPI.getSQLString("autoprofiler.link.profiles.of.rules", new Object[]{StringUtils.getAsCSV(ruleIds, false)});
		List<Long> profileIds = new ArrayList<>();
		for(Object[] row : SQLQueryAPI.getAsListOfArray(query, SQLQueryAPI.getQueryEnvironment().getDefaultAdapter()))
		{
			profileIds.add(StringUtils.getAsLong(row[0]));
		}
		return profileIds;
	}

	private static List<Object[]> getApplicationsNamed(String name) throws Exception
	{
		if(StringUtils.isEmptyString(name))
		{
			return new ArrayList<>();
		}
		String query = SQLQueryAPI.getSQLString("autoprofiler.rule.apps", new Object[]{InsightUtilApi.getActualUserId(), name});
		return SQLQueryAPI.getAsListOfArray(query, SQLQueryAPI.getQueryEnvironment().getDefaultAdapter());
	}

	private static void audit(String action, APMAutoProfilerRule previousRule, APMAutoProfilerRule newRule)
	{
		// A deletion has no new state, so the id comes from the previous rule.
		Long ruleId = (newRule != null ? newRule : previousRule).getRuleId();
		try
		{
			update("autoprofiler.audit.insert", new Object[]{InsightUtilApi.getActualUserId(), ruleId, action, System.currentTimeMillis(),
					previousRule == null ? "" : previousRule.getRuleAsJSONForAudit().toJSONString(), newRule == null ? "" : newRule.getRuleAsJSONForAudit().toJSONString()});
		}
		catch(Exception e)
		{
			APMInsightLogger.getLogger().log(Level.SEVERE, "Exception occurred while auditing " + action + " of Auto-Profiler rule :: " + ruleId, e);
		}
	}

	/**
	 * The user's Kubernetes processes, narrowed by cluster, workload type and the filter text
	 * (found in the namespace, workload, pod or process name) where these are given.
	 */
	private static List<Object[]> getK8sProcesses(String cluster, String filter, String workloadType) throws Exception
	{
		// text() passes each optional filter that is not given as an empty string.
		String query = SQLQueryAPI.getSQLString("autoprofiler.k8s.processes", new Object[]{InsightUtilApi.getActualUserId(), text(cluster), text(workloadType), text(filter)});
		return SQLQueryAPI.getAsListOfArray(query, SQLQueryAPI.getQueryEnvironment().getDefaultAdapter());
	}

	/**
	 * One row per entity (cluster, namespace, workload, pod or process), keyed by the names down
	 * to it, with its names, the number of its processes and of those with an APM instance.
	 * The process rows are CLUSTER, NAMESPACE, WORKLOAD, POD, PROCESS_ID, WORKLOAD_TYPE,
	 * PROCESS_NAME, SERVER_ID, INSTANCE_ID.
	 */
	private static Map<String, JSONObject> groupK8sProcesses(String entity, List<Object[]> processes)
	{
		// For example, "workload" has index 2, so depth is 3 and the key is
		// cluster/namespace/workload from columns 0 to 2. An unknown entity has index -1, which
		// gives depth 0.
		int depth = K8S_ENTITIES.indexOf(entity) + 1;
		if(depth == 0)
		{
			throw new IllegalArgumentException("Unknown Kubernetes entity :: " + entity);
		}
		Map<String, JSONObject> rows = new LinkedHashMap<>();
		for(Object[] process : processes)
		{
			StringBuilder key = new StringBuilder();
			for(int i = 0; i < depth; i++)
			{
				// A null column is appended as "null", so such processes still group together
				// under that key.
				key.append(i == 0 ? "" : "/").append(process[i]);
			}
			JSONObject row = rows.get(key.toString());
			if(row == null)
			{
				row = new JSONObject();
				row.put("key", key.toString());
				for(int i = 0; i < depth; i++)
				{
					row.put(K8S_ENTITIES.get(i), process[i]);
				}
				// workload_type is added only from the workload level down, and the process fields
				// only at the process level, where each row is a single process.
				if(depth >= 3)
				{
					row.put("workload_type", process[5]);
				}
				if(depth == 5)
				{
					row.put("process_name", process[6]);
					row.put("server_id", process[7]);
					row.put("instance_id", process[8]);
				}
				// The counts are Long from the start, because the readers here cast them to Long.
				row.put("processes", 0L);
				row.put("attached_processes", 0L);
				rows.put(key.toString(), row);
			}
			row.put("processes", (Long) row.get("processes") + 1);
			// An attached process is one whose instance id, column 8, is not null.
			row.put("attached_processes", (Long) row.get("attached_processes") + (process[8] == null ? 0 : 1));
		}
		return rows;
	}

	private static void update(String queryKey, Object[] params) throws Exception
	{
		// Every write in this class goes through here with the default adapter.
		SQLQueryAPI.executeUpdate(SQLQueryAPI.getSQLString(queryKey, params), SQLQueryAPI.getQueryEnvironment().getDefaultAdapter());
	}

	/**
	 * Text for a slot that takes text: empty for null and "null".
	 */
	private static String text(Object value)
	{
		// A value with no text, such as null, becomes an empty string instead of the word "null".
		return StringUtils.isEmptyString(String.valueOf(value)) ? "" : String.valueOf(value);
	}
}
