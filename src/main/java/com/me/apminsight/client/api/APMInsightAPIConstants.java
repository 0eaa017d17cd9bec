/*
 * Defines the URL grammar of the APM Insight REST API as regular expressions, the numeric error
 * codes and the key names for response data, and the enums that turn a regex match into a
 * RequestInfo. Parsing starts at RequestScope.updateRequestInfo, which resolves and access-checks
 * the scope id and then hands the same Matcher to RequestResourceType. RequestResourceType in turn
 * hands it to RequestViewType and RequestAttributeType. Each step reads capture groups by the
 * ordinal of a RequestURITokens constant, so that enum's order and the group order of
 * API_VIEW_URL_PATTERN_STRING must stay in step. The enums hold no fields; everything they parse
 * is written into the passed RequestInfo.
 */
package com.me.apminsight.client.api;

import com.manageengine.apminsight.client.util.APMInsightClientUtilAPI;
import com.manageengine.apminsight.common.logging.APMInsightLogger;
import com.manageengine.apminsight.common.util.StringUtils;
import com.manageengine.apminsight.server.RequestInfo;
import com.manageengine.apminsight.server.dao.ResourceType;
import com.manageengine.apminsight.server.util.InsightUtilApi;

import java.util.List;
import java.util.logging.Level;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public interface APMInsightAPIConstants 
{
	/**
	 * Seventeen capture groups in fixed order: scope (1), scope id (2), resource type and id (3,
	 * 4), sub-category and id (5, 6), view and list size (7, 8), attribute and its threshold (9,
	 * 10), time window with start day, start time, end day and end time (11 to 15), then an
	 * optional tr segment and an underscore-joined trace id (16, 17). Most segments and slashes
	 * are optional, so /apminsight/app/12/txn/34 fills groups 1 to 4 and leaves the rest null.
	 */
	public static final String API_VIEW_URL_PATTERN_STRING=new StringBuilder("/apminsight/(app|ins|serverless|function|applogic|keytxn|business_txn|keyparam|sl|ot|avm|llm)(?:/)?(\\d+)?")
											.append("(?:(?:/)?(exact_txn|txn|count|bgtxn|alltrace|events|keytxn|business_txn|grouptxn|bgtgrouptxn|errtxn|db|query|jvm|nvm|iis|tr|dttrace|threads|error|exc|http|comp|appparam|appparamview|appparamslist|milestone|dttxn|server|servermetrics|flowmap|azure|thread_dump|analysed_thread_dump|thread_trace_correlation|pathflow|pathtrace|pathtxn|bubble|vulnerability_top_band|vulnerability_status|vulnerable_library|vulnerable_apps|latest_cve|activity_feed|vulnerable_lib_list|vulnerable_lib_topband|vulnerability_list|vulnerable_app_list|vulnerable_app_details|vulnerable_ins_details|vulnerable_lib_cve_details|vulnerable_lib_app_details|vulnerability_details|cve_recommendation|dashboard|prompt)?(?:/)?(\\d+)?)?")
											.append("(?:(?:/)?(topN|summary|threads|config|details|filter|slowquery|failedquery|stacktrace|txn|gc|memory|cpu|eventloop|memleak|inspectview|instrumentation|comp|inventory|dbopn|topband)?(?:/)?(\\d+)?)?")
											.append("(?:(?:/)?(graph|raw|list|table|traces|errors|splitup|service_map|service_map_v2|txns|csv|events)?(?:/)?(\\d+)?)?")
											.append("(?:(?:(?:/)(fourxx|fivexx|rtandpercentile|tpanderrorrate|reqcntrange|reqcntseries|apdex|avgrt|throughput|failcount|failrate|totalrc|totalrt|errors|err_per|fourxxsplit|fivexxsplit|rtbycomponents|rtbybgcomponents|rtbyextcomp|tpbyextcomp|rcbyextcomp|trtbyextcomp|fcbyextcomp|frbyextcomp|components|rtandthroughput|successcount|components|rtandthroughput|throughputbycaller|excsplit|txnsplit|httpsplit|info|excinfo|datathroughput|count|fatal|cpu|ext|exc|sql|mem|minrt|maxrt|minbytesin|maxbytesin|minbytesout|maxbytesout|bytesin|bytesout|avgbytesin|avgbytesout|totalbytesin|totalbytesout|availability|rate|agent_info|comp|method|table_opn|excep|param|dtcount|txn|tcbyrt|rcvsec|exc_st|ct|avgtrt|ecbyrt|ecbytxn|filter|overall|frequency|type|max_cpu_time|ele_size|event|dump|user_action|instance/count|vulinfo))?(?:(?:/)?(\\d+))?)?")
											.append("(?:(?:/)(m5|H3|H6|hD|D|H|hH|lD|W|M|SD|CR)(?:(?:/)?(\\d{2}\\.\\d{2}\\.\\d{4})?(?:(?:/)?(\\d{2}.\\d{2})?(?:(?:/)?(\\d{2}\\.\\d{2}\\.\\d{4})?(?:(?:/)?(\\d{2}.\\d{2})?)?)?)?)?)?")
											.append("(?:(?:/)?(tr)?(?:/)?(\\d+\\_\\d+\\_\\d+)?(?:/nested_trace)?)?").toString();			
	/**
	 * Compiled once as a constant; each request takes its own Matcher from it.
	 */
	public static final Pattern API_VIEW_URL_PATTERN=Pattern.compile(API_VIEW_URL_PATTERN_STRING);	
	
	/**
	 * Unlike the view pattern, the numeric monitor id is required here, followed by an optional
	 * action in group 3 and an optional sub-action in group 4.
	 */
	public static final String API_ACTION_URL_PATTERN_STRING="/apminsight/(app|ins|serverless|function|applogic|keytxn|business_txn|keyparam)/(\\d+)(?:(?:/)?(manage|unmanage|config|cancel|update|iismapping|profiler|create|updatetxn|servermapping|memleak)?)(?:(?:/)?(paramview|user_action|disable|enable|instrumentation)?)";
	
	public static final Pattern API_ACTION_URL_PATTERN=Pattern.compile(API_ACTION_URL_PATTERN_STRING);	
	
	/**
	 * Only three groups: app or ins scope, an optional id, and an optional transaction kind.
	 */
	public static final String API_SHORT_URL_PATTERN_STRING="/short/apminsight/(app|ins)(?:/)?(\\d+)?(?:/)?(txn|keytxn|business_txn)?";
	
	public static final Pattern API_SHORT_URL_PATTERN=Pattern.compile(API_SHORT_URL_PATTERN_STRING);
	
	public static final String DEFAULT_SORT = "start_time";
	
	/**
	 * Codes in the 6000 range cover monitor, host, application-parameter, key-transaction and
	 * memory-leak checks; RequestScope below throws INVALID_APM_MONITOR_ID for a scope id that
	 * fails its checks.
	 */
	public static final int INVALID_APM_MONITOR_ID=6000;
	public static final int APM_HOST_LICENSE_NOT_ALLOWED=6001;
	public static final int ADVANCE_MONITOR_COUNT_EXCEEDED=6002;
	public static final int APM_HOST_NOT_ALLOWED=6003;
	public static final int INVALID_APM_HOST_NAME=6004;
	public static final int INVALID_DATA=1005;
	public static final int INVALID_APP_PARAM_ID=6005;
	public static final int INVALID_APP_PARAM_VIEW_ID=6006;
	public static final int APM_APP_PARAM_VIEW_LIMIT_EXCEEDED=6007;
	public static final int APM_APP_PARAM_VIEW_NAME_DUPLICATION=6008;
	public static final int APM_EMPTY_APP_PARAM_VIEW=6009;
	public static final int APM_APP_PARAM_COUNT_EXCEEDED=6010;
	public static final int APM_KEY_TRANSACTION_COUNT_EXCEEDED=6011;
	public static final int INVALID_APM_GROUP_ID = 6012;
	public static final int APM_API_NOT_ALLOWED = 6013;
	public static final int MEMLEAK_DISABLED = 6014;
	public static final int MEMLEAK_VERSION_CHECK_FAILURE = 6015;
	public static final int MEMLEAK_USER_ACTION_LIMIT_EXCEEDED = 6016;
	
	/**
	 * Codes from 2160 to 2166 concern auto-profiler rules, while 1000, 1001, 1005 and 1111 are
	 * general failures.
	 */
	public static final int DUPLICATE_AUTO_PROFILER_RULE_NAME=2160;
	public static final int RULE_ASSOCIATED_WITH_PROFILES=2161;
	public static final int CANNOT_UPDATE_DEFAULT_AUTO_PROFILER_RULE=2162;
	public static final int INSUFFICIENT_RULE_ASSOCIATION_CAPACITY=2163;
	public static final int RULE_NAME_CANNOT_BE_EMPTY=2164;
	public static final int APPLICATION_NAME_UNAVAILABLE=2165;
	public static final int MORE_THAN_ONE_APP_LINKED_TO_RULE=2166;
	public static final int INTERNAL_ERROR = 1000;
	public static final int RESOURCE_NOT_FOUND = 1001;	
	public static final int JSON_NOT_WELL_FORMED = 1111;	
	//Group filter values.
	public static final int FILTER_BY_TAGS = 1;
    public static final int FILTER_BY_GROUPS = 2;
    public static final int FILTER_BY_AGENTS = 3;
	
	/**
	 * The percentile entries start with an underscore because a Java identifier cannot begin with
	 * a digit.
	 */
	enum COMMON_DATA_KEYS
	{
		application_info,
		instance_info,
		availability_health_info,
		apdex_data,
		response_time_data,
		instance_wise_data,
		exception_info,
		cputime,
		app_config,
		is_cloud_app,
		message, 
		alert_message,
		transaction_info,
		traces,
		apdex,
		info,
		value,
		fatal_count,
		db_operation_info,
		count,
		jvm_metrics,
		heap_details,
		non_heap_details,
		last_poll_heap_details,
		last_poll_non_heap_details,
		cpu_util_graph_data,
		run_time_memory_info,
		jit_time,
		classes_info,
		heap_memory,
		heap_memory_v2,
		non_heap_memory,
		current_collections_count,
		current_collections_time,
		threads,
		dead_locked_threads,
		live_and_deamon_threads,
		cpu_and_user_time,
		graphs,
		stack_trace,
		jvm_config_info,
		classpath,
		boot_classpath,
		java_arguments,
		jvm_info,
		other_traces,
		success_message,
		failure_message,
		status,
		show_traces,
		trace_details,
		trace_data,
		remote_calls,
		trace,
		sqls,
		slowest_components,
		components_breakup,
		slowest_components_graph,
		http_args,
		ext_components,
		additional_metrics,
		exceptions,
		errors,
		instance_ids,
		rum_info,
		instances,
		data,
		status_code,
		status_message,
		agent_details,
		limit_reached,
		notifications,
		usage,
		last_occurred_time,
		component_info,
		host_name,
		hosts,
		actual_host,
		tags,
		id,
		name,
		type,
		app_param_id,
		app_param_name,
		app_param_type,
		grid_details,
		is_background,
		has_web,
		has_background,
		is_apdex_available,
		is_data_archiving_enabled,
		cpu_usage,
		slowest_traces,
		db_query_count, 
		show_tls_warning,
		Total,
		httpbytesin,
		httpbytesout,
		distributed_traces,
		show_instance_port_number,
		agent_upgrade_status,
		agent_type,
		error_rate,
		events,
		content,
		memory_leak_info,
		size,
		dump_file_name,
		updated_time,
		managed_instance_count,
		unmanaged_instance_count,
		transaction_name,
		error_count,
		err_per,
		avgrt,
		min_rt,
		max_rt,
		total_rt,
		minbytesin,
		maxbytesin,
		totalbytesin,
		minbytesout,
		maxbytesout,
		totalbytesout,
		file_name,
		headers,
		details,
		db_operation,
		collection_time,
		is_ins_down,
		service_update,
		ext_info,
		it_automation,
		critical,
		trouble,
		up,
		down,
		suspended,
		maintenance,
		discovery,
		configuration_error,
		total,
		agents,
		alltraces_message, 
		isAllTracesEnabled,
		instances_details,
		isRootTrackerEnabled,
		key_txn_config_id,
		request_attributes,
		_90thpercentile,
		_95thpercentile,
		_99thpercentile,
		Nthpercentile,
		isTxnGroup,
		uniqueTxnCount,
		groupType,
		process_discovery_count,
		k8s_process_discovery_count,
		has_jvm	
		
	}

	enum OTEL_DATA_KEYS
	{
		monitor_id,
		service_name,
		status,
		down_reason,
		name,
		id,
		count,
        avgrt,
        tags,
        last_polled_time,
		svc
	}

	enum GROUP_DATA_KEYS{
		group_id,
		group_name,
		group_top_band,
		group_apdex,
		group_throughput,
		group_response_time,
		group_success_error,
		status,
		error_apps,
		total_apps,
		group_applications,
		top_group_transactions,
		response_throughput,
		topapp_throughput,
		topapp_responsetime,
		appcomponents_table,
		appcomponents_count,
		appcomponents_responsetime,
		exc_error_data,
		exc_error_graph,
		exception
	}
	
	/**
	 * The ordinal of each constant is the capture-group number it reads: REQUESTURI is 0 (the
	 * whole match), SCOPE is 1, RESOURCE_TYPE is 3, VIEW is 7 and END_TIME is 15. Inserting,
	 * removing or reordering a constant shifts every group read in this file.
	 */
	enum RequestURITokens
	{	
		REQUESTURI,
		SCOPE,
		SCOPE_ID,
		RESOURCE_TYPE,
		RESOURCE_ID,
		RESOURCE_SUB_CATEGORY,
		RESOURCE_SUB_CATEGORY_ID,
		VIEW,
		LIST_SIZE,
		ATTRIBUTE,
		ATTRIBUTE_TH,
		TIME_WINDOW,
		STARTDAY,
		START_TIME,
		ENDDAY,
		END_TIME
	}
	
	enum ServiceMapJsonKeys
	{
		application_id,
		application_name,
		instance_id,
		instance_name,
		component_id,
		component_type,
		host_id,
		host_name,
		instances,
		components,
		type,
		status,
		hideNode,
		fontBold,
		throughput,
		request_count,
		response_time,
		failed_count,
		total_response_time,
		group_id,
		group_name,
		applications,
		mapped_mon_id
	}
	
	
	/**
	 * Constant names must equal the group-3 text, since RequestScope finds them with valueOf; a
	 * name the pattern accepts but this enum lacks, such as count or events, makes valueOf throw
	 * IllegalArgumentException, which RequestScope catches and logs.
	 */
	enum RequestResourceType
	{
		txn,
		bgtxn,            // background transactions
		keytxn,
		business_txn,
		errtxn,
		grouptxn,
		bgtgrouptxn,
		db,
		tr,
		error,
		jvm,
		iis,
		exc,
		http,
		threads,
		comp,
		appparam,
		appparamview,
		milestone,
		dttrace,
		dttxn,
		flowmap,
		thread_dump,
		thread_trace_correlation,
		analysed_thread_dump,
		pathflow,
		query;
		
		/**
		 * Called by RequestScope after the scope is set, so requestInfo.getScope() is there as the
		 * fallback when this short name maps to no ResourceType.
		 */
		public void updateRequestInfo(RequestInfo requestInfo, Matcher m)
		{
			ResourceType rType = ResourceType.getTypeByShortName(this.name());
			requestInfo.setResourceType(rType!=null ? rType : requestInfo.getScope());
			Long resourceId = StringUtils.getAsLong(m.group(RequestURITokens.RESOURCE_ID.ordinal()));
			// A resource id of zero or below leaves parent and resource ids untouched.
			if( resourceId > 0)
			{
				if(ResourceType.TRACE.equals(rType) || ResourceType.THREADS.equals(rType)){
					// Trace ids are read from the raw URI, skipping a trailing nested_trace segment
					String uri= requestInfo.getRequestUrl();
					int index = uri.lastIndexOf("/");
					// For a URI ending in /tr/1_2_3/nested_trace the second-to-last segment 1_2_3
					// is taken; without nested_trace the last segment is.
					String traceInfoId= uri.contains("nested_trace") ? uri.substring(uri.lastIndexOf("/",index - 1 ) + 1,index) : uri.substring( index + 1 );
					requestInfo.addCustom("traceInfoId", traceInfoId);
				}
				else
				{
					// The order matters: the id set earlier moves to parentId before the new id,
					// 34 for /txn/34, overwrites it.
					requestInfo.setParentId(requestInfo.getResourceId());
					requestInfo.setResourceId(resourceId);
					requestInfo.addCustom("resourceToLoadId", resourceId);
				}
			}
			// Sub-category and its id are stored as raw strings, and the id is recorded only when
			// a sub-category is present.
			String resourceSubCategory = m.group(RequestURITokens.RESOURCE_SUB_CATEGORY.ordinal());
			if(!StringUtils.isEmptyString(resourceSubCategory))
			{
				requestInfo.addCustom("subCategory", resourceSubCategory);
				String resourceSubCategoryId = m.group(RequestURITokens.RESOURCE_SUB_CATEGORY_ID.ordinal());
				if(!StringUtils.isEmptyString(resourceSubCategoryId))
				{
					requestInfo.addCustom("subCategoryId", resourceSubCategoryId);
				}
			}
			String viewType = m.group(RequestURITokens.VIEW.ordinal());
			if(!StringUtils.isEmptyString(viewType))
			{
				// Runs after setResourceType above, which the csv view needs for its row limit.
				RequestViewType.valueOf(viewType).updateRequestInfo(requestInfo, m);
			}
			String attribute = m.group(RequestURITokens.ATTRIBUTE.ordinal());
			if(!StringUtils.isEmptyString(attribute))
			{
				RequestAttributeType.valueOf(attribute).updateRequestInfo(requestInfo, m);
			}
		}
	}
		
	/**
	 * Only these eight names are accepted from group 7; other view names the pattern allows, such
	 * as txns or service_map, make valueOf throw.
	 */
	enum RequestViewType
	{
		list,
		graph,
		raw,
		table,
		traces,
		errors,
		splitup,
		csv;
		
		public void updateRequestInfo(RequestInfo requestInfo, Matcher m)
		{
			requestInfo.setViewType(name());
			// A graph view keeps whatever list size was set before; every other view takes it from
			// group 8, the number after the view segment.
			if( !(this.equals(graph)))
			{
				requestInfo.setListSize(StringUtils.getAsInteger(m.group(RequestURITokens.LIST_SIZE.ordinal())));
			}
			// For csv the URI number is overridden by the resource type's limit for the current
			// user's resource limit, so getResourceType() must already be set or this throws.
			if(requestInfo.getViewType().equals("csv"))
			{
				Integer limit=requestInfo.getResourceType().getResourceLimit(InsightUtilApi.getUserResourceLimit());
				requestInfo.setListSize(limit);
			}	
		}
	}
		
	enum RequestAttributeType
	{
		apdex,
		avgrt,
		minrt,
		maxrt,
		totalrt,
		throughput,
		errors,
		err_per,
		count,
		fatal,
		cpu,
		ext,
		exc,
		sql,
		bytesin,
		mem,
		bytesout,
	    minbytesin,
	    maxbytesin,
	    avgbytesin,
	    avgbytesout,
	    totalbytesin,
		minbytesout,
		maxbytesout,
		totalbytesout,		
		tcbyrt,
		rcvsec,
		ct,
		avgtrt,
		ecbyrt,
		ecbytxn,
		ele_size,
		event,
		dump,
		successcount,
		excep,
		fourxx,
		fivexx,
		rtandpercentile,
		tpanderrorrate,
		reqcntrange,
		reqcntseries;
		 
		public void updateRequestInfo(RequestInfo requestInfo, Matcher m)
        {
            requestInfo.setAttribute(name());
            // The threshold from group 10 is stored under the key ATTRIBUTE_TH, the token
            // constant's own name.
            long attribute_th = StringUtils.getAsLong(m.group(RequestURITokens.ATTRIBUTE_TH.ordinal()));
            requestInfo.addCustom(RequestURITokens.ATTRIBUTE_TH.name(), attribute_th);
        }
	}
	
	/**
	 * First link of the parse chain; constant names must match the scope alternatives of group 1.
	 */
	public static enum RequestScope
	{
		app(), ins(), 
		serverless(), function(),
		applogic(), keytxn(), business_txn(), keyparam(),
		sl(), ot(), avm,llm;
		
		public void updateRequestInfo(RequestInfo requestInfo, Matcher m) throws Exception
		{
			ResourceType scopeType = ResourceType.getTypeByShortName(this.name());
			requestInfo.setScope(scopeType);									
			long scopeId = StringUtils.getAsLong(m.group(RequestURITokens.SCOPE_ID.ordinal()));
			// A scope id of zero or below skips both checks and leaves scopeId unset.
			if(scopeId > 0)
			{
				// Business transactions are validated as key transactions
				if(!InsightUtilApi.isApminsightMonitor(scopeId, (scopeType == ResourceType.BUSINESS_TRANSACTION) ? ResourceType.KEY_TRANSACTION : scopeType))
				{
					throw new ApmApiException(INVALID_APM_MONITOR_ID);
				}
				// An id that is not an APM Insight monitor and one outside the user's own resource
				// list both fail with INVALID_APM_MONITOR_ID, so the response does not tell the
				// two cases apart.
				List<Long> userSpecificIds = APMInsightClientUtilAPI.getUserSpecficResouces(requestInfo, scopeType.getName().equals(ResourceType.BUSINESS_TRANSACTION.getName())?ResourceType.KEY_TRANSACTION.getName():scopeType.getName());
				if(!userSpecificIds.contains(scopeId))
				{
					throw new ApmApiException(INVALID_APM_MONITOR_ID);
				}
				requestInfo.setScopeId(scopeId);
			}
			
			String subResource= m.group(RequestURITokens.RESOURCE_TYPE.ordinal());
			if(!StringUtils.isEmptyString(subResource))
			{
				// Any exception from the lookup or from the nested resource, view and attribute
				// updates is caught here and only logged at INFO, so the request goes on with the
				// fields set before the failure.
				try
				{
					RequestResourceType reqResourceType=RequestResourceType.valueOf(subResource);
					if( reqResourceType != null )
					{
						reqResourceType.updateRequestInfo(requestInfo, m);
				    }
			   }catch(Exception e)
			   {
				   APMInsightLogger.getClientLogger().log(Level.INFO,"Resource Type not found in view :: {0}",new Object[]{subResource});
			   }
			}
			else if(m.groupCount() > RequestURITokens.VIEW.ordinal() && RequestViewType.splitup.name().equals(m.group(RequestURITokens.VIEW.ordinal())))
			{
				requestInfo.setResourceType(ResourceType.INSTANCE);
			}
		}
	}
}
