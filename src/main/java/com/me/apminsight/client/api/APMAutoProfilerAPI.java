/*
 * Exposes static entry points for auto-profiler rules (create, list, fetch, update, delete,
 * enable/disable), for process lookups and for Kubernetes process discovery. Each rule method
 * parses or checks its input and delegates storage to APMAutoProfilerHelper. It then audits the
 * change and refreshes a cache entry, keyed by "APM_AUTO_PROFILER_RULE" plus the rule id, that
 * holds the rule's complete JSON. Changes to an enabled rule are then pushed out through the
 * helper's across-servers calls. Rule methods report problems as ApmApiException carrying an
 * APMInsightAPIConstants code, while the process and Kubernetes reads log the error and return a
 * JSON result instead.
 */
package com.me.apminsight.client.api;

import com.manageengine.apminsight.common.logging.APMInsightLogger;
import com.manageengine.apminsight.common.util.StringUtils;
import com.manageengine.apminsight.framework.db.SQLQueryAPI;
import com.manageengine.apminsight.server.APMInsightCacheAPI;
import com.manageengine.apminsight.server.dao.APMAutoProfilerRule;
import com.manageengine.apminsight.server.util.InsightUtilApi;
import com.me.apminsight.client.api.data.helpers.APMAutoProfilerHelper;

import java.sql.SQLDataException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.logging.Level;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

/**
 * Declares no fields, so the state these methods share is the rule cache and whatever the helper
 * persists.
 */
public class APMAutoProfilerAPI {

    /**
     * Resolves the default profile, parses and checks the payload, stores the rule, and then tries
     * to enable it by linking it to that profile. Only validation or storage failures fail the
     * request; a failed link leaves a stored but disabled rule and still returns its audit JSON.
     */
    public static JSONObject createNewAPMAutoProfilerRule(String jsonString) throws ApmApiException {
        Long profileId;
        try {
            // This runs before the payload is parsed, so a profile failure gives INTERNAL_ERROR
            // even when the JSON is also invalid.
            profileId = APMAutoProfilerHelper.fetchOrCreateDefaultAutoProfilerProfileId();
        } catch (Exception e) {
            APMInsightLogger.getLogger().log(Level.SEVERE, "Exception occurred while fetching/creating autoProfilerProfile for userID :: "+InsightUtilApi.getActualUserId(), e);
            throw new ApmApiException(APMInsightAPIConstants.INTERNAL_ERROR);
        }
        JSONObject payload;
        try {
            // The broad catch also covers a ClassCastException, so a top-level JSON array such as
            // "[1]" is reported as INVALID_DATA just like unparsable text.
            payload = (JSONObject) new JSONParser().parse(jsonString);
        } catch (Exception e) {
            throw new ApmApiException(APMInsightAPIConstants.INVALID_DATA);
        }
        // Passing null as the default makes a missing key yield null rather than the string
        // "null", so the emptiness check rejects it; a numeric name such as 42 becomes "42".
        String ruleName = Objects.toString(payload.get("rule_name"), null);

        // First checking if rule_name is not empty. 
        if(StringUtils.isEmptyString(ruleName)){
            throw new ApmApiException(APMInsightAPIConstants.RULE_NAME_CANNOT_BE_EMPTY);
        }
        // The duplicate-name check runs before the rule object is built, so a taken name is
        // reported even if the rest of the payload is invalid.
        if(APMAutoProfilerHelper.isRuleNameTaken(ruleName)){
            throw new ApmApiException(APMInsightAPIConstants.DUPLICATE_AUTO_PROFILER_RULE_NAME, ruleName);
        }
        APMAutoProfilerRule rule;
        try {
            rule = APMAutoProfilerHelper.constructRulePojoFromJSON(payload);
            // A null result is turned into an exception so that it reaches the same catch and is
            // reported as INVALID_DATA.
            if(rule == null){
                throw new NullPointerException("Constructed Rule is null");
            }
        } catch(Exception e) {
            APMInsightLogger.getLogger().log(Level.SEVERE, "Exception occurred while constructing APM-Auto-Profiler Rule Object from Payload. payload :: "+jsonString, e);
            throw new ApmApiException(APMInsightAPIConstants.INVALID_DATA);
        }
        try{
            APMAutoProfilerHelper.createAutoProfilerRule(rule);
        } catch(Exception e){
            throw new ApmApiException(APMInsightAPIConstants.INTERNAL_ERROR);
        }
        // The id is read from the rule only after the create call has run.
        Long ruleId = rule.getRuleId();
        try{
            // IS_ENABLED is written to SQL, set on the object and pushed to servers only when
            // linking to the default profile succeeds; otherwise the rule stays disabled.
            boolean ruleMappingSuccess = APMAutoProfilerHelper.associateRuleToProfile(ruleId, profileId, false, false);
            if(ruleMappingSuccess){
                APMAutoProfilerHelper.updateAttributesToRuleInSQL(ruleId, "IS_ENABLED", true);
                rule.enableRule(ruleMappingSuccess);
                APMAutoProfilerHelper.handleRuleUpdationAcrossServers(Collections.singletonList(ruleId));
            }
        } catch(SQLDataException e){
            APMInsightLogger.getLogger().log(Level.SEVERE, "Exception occurred while trying to fetch associated profileIds for removing Auto-Profiler-Profiles in Cache. RuleID :: "+ruleId, e);
        } catch(Exception e){
            APMInsightLogger.getLogger().log(Level.SEVERE, "Exception occurred while associating Auto-Profiler-Rule to profile. RuleID :: "+ruleId, e);
        }
        // Passing null as the previous state marks this audit entry as a creation; delete passes
        // the rule and null the other way round.
        APMAutoProfilerHelper.auditRuleAction(null, rule);
        // Caching happens after the enable step so that the cached JSON carries the final enabled
        // flag.
        APMInsightCacheAPI.addToCache(APMInsightCacheAPI.getCacheKeyWithId("APM_AUTO_PROFILER_RULE", ruleId), rule.getCompleteRuleAsJSON().toString());
        return rule.getRuleAsJSONForAudit();
    }

    /**
     * Lists every rule row from the "get.all.rules.of.user" query as short JSON objects; any
     * failure is logged and wrapped in ApmApiException.
     */
    public static List<JSONObject> getAPMAutoProfilerRulesListShort() throws ApmApiException {
        List<JSONObject> rulesList = new ArrayList<JSONObject>();
        try{
            // The query text is built with a range applied on RULE_ID before being run on the
            // default adapter.
            String query = SQLQueryAPI.getSQLStringWithSasRange("get.all.rules.of.user", null, "RULE_ID");
            ArrayList<Object[]> resultSet = SQLQueryAPI.getAsListOfArray(query, SQLQueryAPI.getQueryEnvironment().getDefaultAdapter());
            for(Object[] ruleArray : resultSet){
                JSONObject ruleJSON = new JSONObject();
                // Fields are read by column position, with indices 1 and 5 skipped, so a change to
                // the query's select list shifts every key below.
                ruleJSON.put("rule_id", ruleArray[0]);
                ruleJSON.put("rule_name", ruleArray[2]);
                ruleJSON.put("description", ruleArray[3]);
                ruleJSON.put("conditions_count", ruleArray[4]);
                ruleJSON.put("enable_monitoring", ruleArray[6]);
                ruleJSON.put("enable_ebpf", ruleArray[7]);
                ruleJSON.put("is_enabled", ruleArray[8]);
                ruleJSON.put("is_default_rule", ruleArray[9]);
                ruleJSON.put("custom_application_name", ruleArray[10]);
                rulesList.add(ruleJSON);
            }
            return rulesList;
        } catch(Exception e){
            APMInsightLogger.getLogger().log(Level.SEVERE, "Exception occurred while fetching List of Auto-Profiler rules", e);
            throw new ApmApiException(e);
        }
    }

    /**
     * A null id and an unknown id both give RESOURCE_NOT_FOUND, while a failed lookup gives
     * INTERNAL_ERROR; a found rule is returned in its audit JSON form.
     */
    public static JSONObject getAPMAutoProfilerRule(Long ruleId) throws ApmApiException {
        if(ruleId != null) {
            APMAutoProfilerRule autoProfilerRule = null;
            try {
                autoProfilerRule = APMAutoProfilerHelper.getAutoProfilerRule(ruleId);
            } catch (Exception e) {
                APMInsightLogger.getLogger().log(Level.SEVERE, "Exception occurred while fetching rule. RuleId :: " + ruleId, e);
                throw new ApmApiException(APMInsightAPIConstants.INTERNAL_ERROR);
            }
            if(autoProfilerRule != null) {
                return autoProfilerRule.getRuleAsJSONForAudit();
            } else {
                throw new ApmApiException(APMInsightAPIConstants.RESOURCE_NOT_FOUND);
            }
        } else {
            throw new ApmApiException(APMInsightAPIConstants.RESOURCE_NOT_FOUND);
        }
    }

    /**
     * Replaces a non-default rule with one built from the payload, keeping the stored id and
     * enabled state. Any application rename runs first, then the stored update, the audit and the
     * re-cache, and last the server push when the rule is enabled.
     */
    public static JSONObject updateAPMAutoProfilerRule(final Long ruleId, String jsonString) throws ApmApiException {
        JSONObject response = null;
        JSONObject payload;
        try {
            payload = (JSONObject) new JSONParser().parse(jsonString);
        } catch (ParseException e) {
            throw new ApmApiException(APMInsightAPIConstants.JSON_NOT_WELL_FORMED);
        }
        // First checking if rule_name is not empty.
        String nameToUpdate = Objects.toString(payload.get("rule_name"), null);
        // The name check runs before the id check, so a null id together with an empty name
        // reports RULE_NAME_CANNOT_BE_EMPTY rather than RESOURCE_NOT_FOUND.
        if(StringUtils.isEmptyString(nameToUpdate)){
            throw new ApmApiException(APMInsightAPIConstants.RULE_NAME_CANNOT_BE_EMPTY);
        }
        if(ruleId != null) {
            APMAutoProfilerRule existingRule;
            try {
                existingRule = APMAutoProfilerHelper.getAutoProfilerRule(ruleId);
            } catch (Exception e) {
                APMInsightLogger.getLogger().log(Level.SEVERE, "Exception occurred while fetching rule in update Rule flow. ruleId :: " + ruleId, e);
                // Here a failed lookup maps to RESOURCE_NOT_FOUND, unlike the get path, which maps
                // it to INTERNAL_ERROR.
                throw new ApmApiException(APMInsightAPIConstants.RESOURCE_NOT_FOUND);
            }
            if(existingRule != null) {
                if(existingRule.isDefaultRule()){
                    throw new ApmApiException(APMInsightAPIConstants.CANNOT_UPDATE_DEFAULT_AUTO_PROFILER_RULE);
                }
                boolean isCustomAppNameModified = false;
                String customAppNameToUpdate = Objects.toString(payload.get("custom_application_name"), null);
                // An absent or empty value never counts as a change. With a stored name "shop", a
                // payload of "shop" gives false, "shop2" gives true, and any non-empty value gives
                // true when the stored name is empty.
                if(!StringUtils.isEmptyString(customAppNameToUpdate) && (StringUtils.isEmptyString(existingRule.getCustomAppName()) || !existingRule.getCustomAppName().equals(customAppNameToUpdate))){
                    isCustomAppNameModified = true;
                }
                boolean isNameModified = !existingRule.getRuleName().equals(nameToUpdate);
                // A rule that keeps its own name skips the duplicate check, so it is not rejected
                // as colliding with itself.
                if(isNameModified && APMAutoProfilerHelper.isRuleNameTaken(nameToUpdate)){
                    throw new ApmApiException(APMInsightAPIConstants.DUPLICATE_AUTO_PROFILER_RULE_NAME, nameToUpdate);
                }
                // The cache entry is evicted before any write. If a later step throws, the entry
                // stays absent until the next successful write.
                APMInsightCacheAPI.removeFromCache(APMInsightCacheAPI.getCacheKeyWithId("APM_AUTO_PROFILER_RULE", ruleId ));
                if(isCustomAppNameModified){
                    try{
                        // String.valueOf gives the same text as customAppNameToUpdate here because
                        // that value is known to be non-empty. A false result is raised as
                        // INTERNAL_ERROR, logged and rethrown.
                        boolean isNewCustomAppNameOkay = APMAutoProfilerHelper.renameAssociatedAPMApplications(existingRule, String.valueOf(payload.get("custom_application_name")));
                        if(!isNewCustomAppNameOkay){
                            throw new ApmApiException(APMInsightAPIConstants.INTERNAL_ERROR);
                        }
                    } catch(ApmApiException e){
                        APMInsightLogger.getLogger().log(Level.SEVERE, "Skipped updating customApplicationName of rule :: "+ruleId+". Reason :: "+e.getMessage());
                        throw e;
                    }
                }
                APMAutoProfilerRule updatedRule;
                try {
                    updatedRule = APMAutoProfilerHelper.constructRulePojoFromJSON(payload);
                    if(updatedRule == null){
                        throw new IllegalStateException("Constructed Rule is Null");
                    }
                    // Id, default flag and enabled state come from the stored rule rather than the
                    // payload, so an update can neither toggle enablement nor mark a rule as
                    // default.
                    updatedRule.setRuleId(ruleId);
                    updatedRule.setDefaultRule(false);
                    updatedRule.enableRule(existingRule.isRuleEnabled());
                } catch (Exception e) {
                    APMInsightLogger.getLogger().log(Level.SEVERE, "Exception occurred while constructing Auto-Profiler-Rule Object from JSON. ruleId :: " + ruleId, e);
                    // Any construction failure, including a null result, is reported to the caller
                    // as JSON_NOT_WELL_FORMED.
                    throw new ApmApiException(APMInsightAPIConstants.JSON_NOT_WELL_FORMED);
                }
                try {
                    // The helper gets both the old and the new rule, so it can work from the
                    // differences between them.
                    APMAutoProfilerHelper.updateAutoProfilerRule(existingRule, updatedRule);
                } catch(Exception e) {
                    APMInsightLogger.getLogger().log(Level.SEVERE, "Exception occurred while updating APM-Auto-Profiler-Rule. ruleId :: " + ruleId, e);
                    throw new ApmApiException(APMInsightAPIConstants.INTERNAL_ERROR);
                }
                response = updatedRule.getRuleAsJSONForAudit();
                APMAutoProfilerHelper.auditRuleAction(existingRule, updatedRule);
                //since some things are changed in the rule, updating the cache 
                APMInsightCacheAPI.addToCache(APMInsightCacheAPI.getCacheKeyWithId("APM_AUTO_PROFILER_RULE", ruleId), updatedRule.getCompleteRuleAsJSON().toString()); //updating cache with new rule.
                try{
                    // Only an enabled rule is pushed to servers; a disabled one is saved, audited
                    // and cached without it.
                    if(updatedRule.isRuleEnabled()){
                        APMAutoProfilerHelper.handleRuleUpdationAcrossServers(Collections.singletonList(ruleId));
                    }
                } catch(SQLDataException e){
                    APMInsightLogger.getLogger().log(Level.SEVERE, "Exception occurred while removing the linked Auto-Profiler-Profiles in Cache. RuleID :: "+ruleId, e);
                }
            }
            // When no rule exists for the id, response was never set and null is returned rather
            // than an error.
            return response;
        } else {
            throw new ApmApiException(APMInsightAPIConstants.RESOURCE_NOT_FOUND);
        }
    }

    /**
     * A null id returns null with no error. Otherwise the rule must exist, must not be default and
     * must not be linked to any profile before it is deleted, audited and, if enabled, pushed to
     * servers.
     */
    public static JSONObject deleteAPMAutoProfilerRule(Long ruleId) throws ApmApiException {
        JSONObject response = null;
        if(ruleId != null) {
            try {
                APMAutoProfilerRule ruleToBeDeleted = APMAutoProfilerHelper.getAutoProfilerRule(ruleId);
                if(ruleToBeDeleted == null){
                    throw new ApmApiException(APMInsightAPIConstants.RESOURCE_NOT_FOUND);
                }
                if(ruleToBeDeleted.isDefaultRule()){
                    throw new ApmApiException(APMInsightAPIConstants.CANNOT_UPDATE_DEFAULT_AUTO_PROFILER_RULE);
                }
                if(APMAutoProfilerHelper.isRuleAssociatedWithAnyProfile(ruleId)){
                    throw new ApmApiException(APMInsightAPIConstants.RULE_ASSOCIATED_WITH_PROFILES);
                }
                APMAutoProfilerHelper.deleteAutoProfilerRule(ruleToBeDeleted);
                response = ruleToBeDeleted.getRuleAsJSONForAudit();
                APMAutoProfilerHelper.auditRuleAction(ruleToBeDeleted, null);
                try{
                    if(ruleToBeDeleted.isRuleEnabled()){ //if the rule to delete is disabled we don't remove profiles from Cache.
                        APMAutoProfilerHelper.handleRuleUpdationAcrossServers(Collections.singletonList(ruleId));
                    }
                } catch(SQLDataException e){
                    APMInsightLogger.getLogger().log(Level.SEVERE, "Exception occurred while removing the linked Auto-Profiler-Profiles in Cache. RuleID :: "+ruleId, e);
                }
            } catch(ApmApiException e) {
                throw e;
            } catch (Exception e) {
                APMInsightLogger.getLogger().log(Level.SEVERE, "Exception occurred while deleting APM-Auto-Profiler. ruleId :: " + ruleId, e);
                throw new ApmApiException(APMInsightAPIConstants.INTERNAL_ERROR);
            }
        }
        return response;
    }

    /**
     * Only an action equal to "ENABLE", ignoring case, enables; any other text, such as "off",
     * disables. A null action throws NullPointerException before the try and is not converted.
     */
    public static void enableOrDisableAPMAutoProfilerRule(Long ruleId, String action) throws ApmApiException {
        boolean enableRule = action.equalsIgnoreCase("ENABLE");
        try{
            APMAutoProfilerRule rule = APMAutoProfilerHelper.getAutoProfilerRule(ruleId);
            if(rule == null){
                throw new ApmApiException(APMInsightAPIConstants.RESOURCE_NOT_FOUND);
            }
            // Asking for the current state is rejected with a plain message rather than a constant
            // code.
            if(rule.isRuleEnabled() == enableRule){
                throw new ApmApiException("Rule Already in "+(enableRule ? "Enabled" : "Disabled")+" state"); //TODO: Error code to be given.
            }
            // The cached rule is evicted first and re-added only at the end, so a failure in
            // between leaves no cache entry for it.
            APMInsightCacheAPI.removeFromCache(APMInsightCacheAPI.getCacheKeyWithId("APM_AUTO_PROFILER_RULE", ruleId ));
            try{
                //removing the profiles linked to this rule from Cache.
                Long defaultProfileId = APMAutoProfilerHelper.fetchDefaultAutoProfilerProfileId();
                // The default profile is pushed to servers before its link with the rule changes,
                // and a SQLDataException from this step is logged without stopping the toggle.
                APMAutoProfilerHelper.handleProfileUpdationAcrossServers(Collections.singletonList(defaultProfileId));
            } catch(SQLDataException e){
                APMInsightLogger.getLogger().log(Level.SEVERE, "Exception occurred while removing the linked Auto-Profiler-Profiles in Cache. RuleID :: "+ruleId, e);
            }
            Long defProfileId = APMAutoProfilerHelper.fetchDefaultAutoProfilerProfileId();
            boolean enableOrDisableSuccess;
            if(enableRule){
                // Enabling links the rule to the default profile and disabling unlinks it from
                // that single profile; the enabled flag in this file follows that link.
                enableOrDisableSuccess = APMAutoProfilerHelper.associateRuleToProfile(ruleId, defProfileId, true, false);
            } else {
                enableOrDisableSuccess = APMAutoProfilerHelper.dissociateRuleFromProfiles(ruleId, Arrays.asList(defProfileId));
            }
            // A false result becomes a RuntimeException that the outer catch converts to
            // INTERNAL_ERROR, and the SQL flag is then left unchanged.
            if(!enableOrDisableSuccess){
                throw new RuntimeException("Enable/Disable operation failed");
            }
            APMAutoProfilerHelper.updateAttributesToRuleInSQL(ruleId, "IS_ENABLED", enableRule);
            rule.enableRule(enableRule);
            APMAutoProfilerHelper.auditRuleEnableOrDisable(rule);
            // The rule is cached again with its new enabled state, after the SQL update and the
            // audit.
            APMInsightCacheAPI.addToCache(APMInsightCacheAPI.getCacheKeyWithId("APM_AUTO_PROFILER_RULE", ruleId ), rule.getCompleteRuleAsJSON().toString());
        } catch(ApmApiException e){
            // API errors are logged with the attempted action and rethrown as they are; other
            // exceptions become INTERNAL_ERROR.
            APMInsightLogger.getLogger().log(Level.SEVERE, "Exception occurred while trying to "+(enableRule ? "ENABLE" : "DISABLE")+" rule :: "+ruleId, e);
            throw e;
        } catch(Exception e){
            APMInsightLogger.getLogger().log(Level.SEVERE, "Exception occurred while trying to "+(enableRule ? "ENABLE" : "DISABLE")+" rule :: "+ruleId, e);
            throw new ApmApiException(APMInsightAPIConstants.INTERNAL_ERROR);
        }
    }

    /**
     * Returns the acting user's process list with status "success". On any failure it returns only
     * status "failure" and has no "process_list" key.
     */
    public static JSONObject getAPMAutoProfilerProcessList(Boolean isKubernetes) throws Exception {
        JSONObject response = new JSONObject();
        try {
            Long userId = InsightUtilApi.getActualUserId();
            // The user comes from InsightUtilApi.getActualUserId, and the Kubernetes flag is
            // passed on as given.
            JSONArray processList = APMAutoProfilerHelper.getAPMAutoProfilerProcessListForUser(userId, isKubernetes);
            response.put("status", "success");
            response.put("process_list", processList);
        } catch (Exception e) {
            APMInsightLogger.getLogger().log(Level.SEVERE, "Exception occurred while fetching APM Auto Profiler Process List", e);
            response.put("status", "failure");
        }
        return response;
    }

    /**
     * Wraps the helper's process-id map under "process_id_map". On failure the map is left empty
     * and no status is added, so an error looks the same as an empty result.
     */
    public static JSONObject getAPMAutoProfilerProcessIdMap(String serverIdListStr) throws Exception {
        JSONObject processIdVsAPMInstance = new JSONObject();
        try {
            Long userId = InsightUtilApi.getActualUserId();
            List<Long> serverIds = new ArrayList<>();
            if(serverIdListStr != null && !serverIdListStr.isEmpty()) {
                // Each comma-separated entry becomes a Long, with -1 for an unparsable one; for
                // example "12,abc" gives [12, -1]. A null or empty string passes an empty list.
                String[] serverIdStrArray = serverIdListStr.split(",");
                for (String serverId : serverIdStrArray) {
                    serverIds.add(StringUtils.getAsLong(serverId, -1L));
                }
            }
            processIdVsAPMInstance = APMAutoProfilerHelper.getAPMAutoProfilerProcessIdMap(userId, serverIds);
        } catch (Exception e) {
            APMInsightLogger.getLogger().log(Level.SEVERE, "Exception occurred while fetching APM Auto Profiler Process List", e);
        }
        JSONObject response = new JSONObject();
        response.put("process_id_map", processIdVsAPMInstance);
        return response;
    }

    // ── K8s Process Discovery ──

    public static Object getK8sProcessDiscoverySidebar(String cluster, String filter) throws Exception {
        // The helper's result is returned as it is, so its type sets the response shape. This
        // object is used only on failure, when it carries status "failure".
        JSONObject response = new JSONObject();
        try {
            return APMAutoProfilerHelper.getK8sProcessDiscoverySidebar(cluster, filter);
        } catch (Exception e) {
            APMInsightLogger.getLogger().log(Level.SEVERE, "Exception occurred while fetching K8s Process Discovery sidebar", e);
            response.put("status", "failure");
        }
        return response;
    }

    public static Object getK8sProcessDiscoveryKpis(String entity, String cluster, String filter, String workloadType) throws Exception {
        JSONObject response = new JSONObject();
        try {
            // The entity, cluster, filter and workload type are passed on unchecked; on failure
            // the caller gets the same status-only object.
            return APMAutoProfilerHelper.getK8sProcessDiscoveryKpis(entity, cluster, filter, workloadType);
        } catch (Exception e) {
            APMInsightLogger.getLogger().log(Level.SEVERE, "Exception occurred while fetching K8s Process Discovery KPIs", e);
            response.put("status", "failure");
        }
        return response;
    }

    public static Object getK8sProcessDiscoveryTable(String entity, String mode, String cluster, String filter, String workloadType, String range, String orderBy) throws Exception {
        JSONObject response = new JSONObject();
        try {
            // Range and orderBy are passed to the helper as raw strings with no parsing or checks
            // here.
            return APMAutoProfilerHelper.getK8sProcessDiscoveryTable(entity, mode, cluster, filter, workloadType, range, orderBy);
        } catch (Exception e) {
            APMInsightLogger.getLogger().log(Level.SEVERE, "Exception occurred while fetching K8s Process Discovery table", e);
            response.put("status", "failure");
        }
        return response;
    }

    public static Object getK8sProcessDiscoveryDetails(String entity, String rowKey, String cluster, String filter) throws Exception {
        JSONObject response = new JSONObject();
        try {
            // The row key picks the entity row whose details are wanted, and any failure produces
            // the same status-only failure object as the other discovery calls.
            return APMAutoProfilerHelper.getK8sProcessDiscoveryDetails(entity, rowKey, cluster, filter);
        } catch (Exception e) {
            APMInsightLogger.getLogger().log(Level.SEVERE, "Exception occurred while fetching K8s Process Discovery details", e);
            response.put("status", "failure");
        }
        return response;
    }
}
