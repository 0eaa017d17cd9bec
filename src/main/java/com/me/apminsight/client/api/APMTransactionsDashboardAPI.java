/*
 * Serves the transactions dashboard: each static method parses the request URI against
 * API_VIEW_URL_PATTERN through constructRequestInfo and hands the resulting RequestInfo to a data
 * helper. Seven of the eight methods choose the source per call, using
 * APMTransactionsDashboardHelper when InsightUtilApi.isAppLogsEnabled() is true and
 * APMTransactionsDashboardTableDataHelper otherwise; getOverallResponseTimeGraph always uses the
 * first. Any exception, from parsing or from a helper, is passed to handleApiException and its
 * result returned.
 */
package com.me.apminsight.client.api;

import com.manageengine.apminsight.server.RequestInfo;
import com.manageengine.apminsight.server.util.InsightUtilApi;
import com.me.apminsight.client.api.data.helpers.APMTransactionsDashboardHelper;
import com.me.apminsight.client.api.data.helpers.APMTransactionsDashboardTableDataHelper;

public class APMTransactionsDashboardAPI extends APMInsightBaseAPI
{
	public static Object getTopNTransactionsByRequestCount(String requestURI) throws Exception
	{
		try
		{
			RequestInfo requestInfo = constructRequestInfo(API_VIEW_URL_PATTERN, requestURI, null);				
			// The flag is checked on each call rather than held here, so the source can change
			// between requests.
			if(InsightUtilApi.isAppLogsEnabled())
			{
				return APMTransactionsDashboardHelper.processTopNTxnByRequestCount(requestInfo);
			} 
			else
			{
				return APMTransactionsDashboardTableDataHelper.getTopNTxnByRequestCount(requestInfo);
			}
			
		}catch(Exception e)
		{
			return handleApiException(e);
		}
	}
	
	public static Object getTopNTransactionsByResponseTime(String requestURI) throws Exception
	{
		try
		{
			RequestInfo requestInfo = constructRequestInfo(API_VIEW_URL_PATTERN, requestURI, null);				
			if(InsightUtilApi.isAppLogsEnabled())
			{
				return APMTransactionsDashboardHelper.processTopNTxnByResponseTime(requestInfo);
			} 
			else
			{
				// Without app logs the ranking falls back to average response time from the table
				// data.
				return APMTransactionsDashboardTableDataHelper.getTopNTxnByAvgRespTime(requestInfo);
			}			
		}catch(Exception e)
		{
			return handleApiException(e);
		}
	}


	public static Object getTopNTransactionsByThroughput(String requestURI) throws Exception
	{
		try
		{
			RequestInfo requestInfo = constructRequestInfo(API_VIEW_URL_PATTERN, requestURI, null);				
			if(InsightUtilApi.isAppLogsEnabled())
			{
				return APMTransactionsDashboardHelper.processTopNTxnByThroughput(requestInfo);
			} 
			else
			{
				return APMTransactionsDashboardTableDataHelper.getTopNTxnByThroughput(requestInfo);
			}
			
		}catch(Exception e)
		{
			return handleApiException(e);
		}
	}
	
	public static Object getTopNTransactionsByError(String requestURI) throws Exception
	{
		try
		{
			RequestInfo requestInfo = constructRequestInfo(API_VIEW_URL_PATTERN, requestURI, null);				
			if(InsightUtilApi.isAppLogsEnabled())
			{
				return APMTransactionsDashboardHelper.processTopNTxnByError(requestInfo);
			} 
			else
			{
				return APMTransactionsDashboardTableDataHelper.getTopNTxnByError(requestInfo);
			}
			
		}catch(Exception e)
		{
			return handleApiException(e);
		}
	}

	public static Object getOverallResponseTimeGraph(String requestURI) throws Exception
	{
		try
		{
			RequestInfo requestInfo = constructRequestInfo(API_VIEW_URL_PATTERN, requestURI, null);				
			return APMTransactionsDashboardHelper.getOverallResponseTimeGraph(requestInfo);
		}
		catch(Exception e)
		{
			return handleApiException(e);
		}
	}


	/**
	 * Without app logs, throughput and error rate come as a throughput-versus-error-rate chart
	 * from the table data.
	 */
	public static Object getOverallThroughputAndErrorRate(String requestURI) throws Exception
	{
		try
		{
			RequestInfo requestInfo = constructRequestInfo(API_VIEW_URL_PATTERN, requestURI, null);				
			if(InsightUtilApi.isAppLogsEnabled())
			{
				return APMTransactionsDashboardHelper.getOverallThroughputAndErrorRate(requestInfo);				
			} 
			else
			{
				return APMTransactionsDashboardTableDataHelper.getThroughputVsErrorRateChartData(requestInfo);
			}			
		}
		catch(Exception e)
		{
			return handleApiException(e);
		}

	}
	
	public static Object getOverallRequestCountRange(String requestURI) throws Exception
	{
		try
		{
			RequestInfo requestInfo = constructRequestInfo(API_VIEW_URL_PATTERN, requestURI, null);				
			if(InsightUtilApi.isAppLogsEnabled())
			{
				return APMTransactionsDashboardHelper.getOverallRequestCountRange(requestInfo);				
			} 
			else
			{
				// The two request-count endpoints differ only in their fallback: this one returns
				// a bar chart of request count against response time, the bucket endpoint a heat
				// map.
				return APMTransactionsDashboardTableDataHelper.getReqCntVsRespTimeBarChart(requestInfo);
			}			
		}
		catch(Exception e)
		{
			return handleApiException(e);
		}
	}
	
	public static Object getOverallRequestCountBucket(String requestURI) throws Exception
	{
		try 
		{
			RequestInfo requestInfo = constructRequestInfo(API_VIEW_URL_PATTERN, requestURI, null);				
			if(InsightUtilApi.isAppLogsEnabled())
			{
				return APMTransactionsDashboardHelper.getOverallRequestCountBucket(requestInfo);							
			}
			else
			{
				return APMTransactionsDashboardTableDataHelper.getReqCntVsRespTimeHeatMapChart(requestInfo);
			}
		}
		catch (Exception e) 
		{
			return handleApiException(e);
		}
	}
}
