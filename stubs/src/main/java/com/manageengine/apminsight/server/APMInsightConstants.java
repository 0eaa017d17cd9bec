/*
 * Stand-in for the host server's constants: not part of the library. The key names the library
 * reads and writes.
 */
package com.manageengine.apminsight.server;

public interface APMInsightConstants
{
	enum AVM_SEVERITY_TYPE
	{
		critical,
		high,
		medium,
		low,
		total_count,
		count
	}

	enum AVM_CLIENT_KEYS
	{
		last_modified,
		detected_on,
		age_in_days,
		status,
		top_band,
		name,
		severity_split,
		app_id,
		affected_app_count,
		impacted_apps_count,
		impacted_apps,
		vulnerability,
		app_info
	}

	enum AVM_LIBRARY_KEYS
	{
		product,
		version,
		vendor,
		lib_id,
		library_name,
		library,
		vulnerabilities
	}

	enum AVM_APPLOGS_KEYS
	{
		message,
		timestamp,
		app_name,
		instance_name
	}

	enum AVM_CVE_KEYS
	{
		severity,
		cve_id,
		score,
		cvss_version,
		cwe_name,
		description
	}

	/**
	 * Top-band items: the client key is the label's key, the name the internal key.
	 */
	enum AVM_TOP_BAND_KEYS
	{
		AFFECTED_APPLICATIONS("affected_applications"),
		VERSION("version"),
		SEVERITY("severity"),
		FIRST_DETECTED("first_detected"),
		LAST_SCANNED("last_scanned"),
		DAYS("days"),
		INSTANCE_TYPE("instance_type"),
		STATUS("status"),
		SCORE("score"),
		CVSS_VERSION("cvss_version"),
		AFFECTED_LIBRARIES("affected_libraries"),
		VULNERABILITY_INFO("vulnerability_info"),
		CRITICAL("critical"),
		HIGH("high"),
		MEDIUM("medium"),
		LOW("low");

		private final String clientKey;

		AVM_TOP_BAND_KEYS(String clientKey)
		{
			this.clientKey = clientKey;
		}

		public String getClientKey()
		{
			return clientKey;
		}

		public String getName()
		{
			return name().toLowerCase();
		}
	}

	/**
	 * Field names of the all-traces span and exception records.
	 */
	enum ALLTRACES_APPLOGS_KEYS
	{
		APPLICATION_ID("app_id"),
		APPLICATION_NAME("app_name"),
		BYTES_IN("b_in"),
		BYTES_OUT("b_out"),
		CAUSE("cause"),
		COLLECTION_TIME("c_time"),
		COMPONENT_TYPE("type"),
		CPU("cpu"),
		CUSTOM_PARAM("c_param"),
		DATABASE_OPERATIONS("db_opn"),
		DB_EXECUTION_PLAN("db_plan"),
		DB_NAME("db_name"),
		DB_STATEMENT("db_stmt"),
		DB_STATEMENT_HASH("db_hash"),
		DISTRIBUTED_COUNT("dt_count"),
		DISTRIBUTED_DATA("dt_data"),
		DURATION("dur"),
		END_TIME("e_time"),
		ERROR("err"),
		ERROR_COUNT("err_count"),
		EXCEPTION("exc"),
		EXCEPTION_COUNT("exc_count"),
		EXCEPTION_MESSAGE("exc_msg"),
		EXCEPTION_VS_COUNT("exc_vs_count"),
		EXCLUSIVE_TIME("ex_time"),
		EXTERNAL_METHOD("ext_method"),
		EXTERNAL_STATUS("ext_status"),
		FAULT("fault"),
		FUNCTION_NAME("fn"),
		HTTP_HEADERS("http"),
		HTTP_METHOD("http_method"),
		INPUT_PARAMS("input_params"),
		INSTANCE_ID("ins_id"),
		IP("ip"),
		LOG_SUB_TYPE("lst"),
		MEMORY_USAGE("mem"),
		NAME("name"),
		ORIGIN_NAME("origin_name"),
		PARENT_SPAN_ID("psid"),
		PEER_HOST("p_host"),
		PEER_INSTANCE_ID("p_ins_id"),
		PEER_PORT("p_port"),
		REQUEST_COUNT("count"),
		ROOT("root"),
		SERVICE_NAME("svc"),
		SERVICE_TYPE("styp"),
		SESSION_ID("session_id"),
		SPAN_ID("sid"),
		SPAN_KIND("kind"),
		STACK_TRACE("stack_trace"),
		START_TIME("s_time"),
		STATUS("status"),
		THREAD_ID("t_id"),
		THREAD_NAME("t_name"),
		TRACE_ID("tr_id"),
		TXN_DURATION("txn_dur"),
		URL("url"),
		ZLOGS_TIME_STAMP("_zl_timestamp");

		private final String value;

		ALLTRACES_APPLOGS_KEYS(String value)
		{
			this.value = value;
		}

		public String getValue()
		{
			return value;
		}
	}

	enum APM_APPLOG_KEYS
	{
		instanceid,
		applicationid,
		_na_groupids,
		entityid,
		iskeymetrics,
		errorcount,
		groupids,
		exceptionname,
		applicationname,
		collectiontime,
		datacollectiontime,
		exceptioncount,
		ishttperror,
		traceid,
		transactionname,
		exacttransactionname,
		message,
		isalltraces,
		_zl_value_size
	}

	enum OPERATORS_MAPPING
	{
		GREATER_THAN(">"),
		GREATER_THAN_OR_EQUALS(">=");

		private final String symbol;

		OPERATORS_MAPPING(String symbol)
		{
			this.symbol = symbol;
		}

		public String getSymbol()
		{
			return symbol;
		}
	}
}
