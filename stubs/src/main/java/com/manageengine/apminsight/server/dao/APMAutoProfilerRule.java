/*
 * Stand-in for the host server's auto-profiler rule: not part of the library. A rule of a user
 * picks processes by its conditions (a JSON array) for profiling; the complete form, which the
 * servers cache, adds the owner to the form shown to users and kept in the audit trail.
 */
package com.manageengine.apminsight.server.dao;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class APMAutoProfilerRule
{
	private Long ruleId;
	private final long userId;
	private final String ruleName;
	private final String description;
	private final JSONArray conditions;
	private final boolean enableMonitoring;
	private final boolean enableEbpf;
	private final String customAppName;
	private boolean enabled;
	private boolean defaultRule;

	public APMAutoProfilerRule(long userId, String ruleName, String description, JSONArray conditions, boolean enableMonitoring, boolean enableEbpf, String customAppName)
	{
		this.userId = userId;
		this.ruleName = ruleName;
		this.description = description;
		this.conditions = conditions;
		this.enableMonitoring = enableMonitoring;
		this.enableEbpf = enableEbpf;
		this.customAppName = customAppName;
	}

	public Long getRuleId()
	{
		return ruleId;
	}

	public void setRuleId(Long ruleId)
	{
		this.ruleId = ruleId;
	}

	public String getRuleName()
	{
		return ruleName;
	}

	public String getCustomAppName()
	{
		return customAppName;
	}

	public boolean isDefaultRule()
	{
		return defaultRule;
	}

	public void setDefaultRule(boolean defaultRule)
	{
		this.defaultRule = defaultRule;
	}

	public boolean isRuleEnabled()
	{
		return enabled;
	}

	public void enableRule(boolean enabled)
	{
		this.enabled = enabled;
	}

	public JSONObject getRuleAsJSONForAudit()
	{
		JSONObject rule = new JSONObject();
		rule.put("rule_id", ruleId);
		rule.put("rule_name", ruleName);
		rule.put("description", description);
		rule.put("conditions", conditions);
		rule.put("enable_monitoring", enableMonitoring);
		rule.put("enable_ebpf", enableEbpf);
		rule.put("is_enabled", enabled);
		rule.put("is_default_rule", defaultRule);
		rule.put("custom_application_name", customAppName);
		return rule;
	}

	public JSONObject getCompleteRuleAsJSON()
	{
		JSONObject rule = getRuleAsJSONForAudit();
		rule.put("user_id", userId);
		return rule;
	}
}
