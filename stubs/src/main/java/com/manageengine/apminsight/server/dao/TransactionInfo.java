/*
 * Stand-in for the host server's stored transaction: not part of the library. JSONConverter fills
 * it from the JSON that APMInsightDBUtil.getAllTransactionsByApp gives.
 */
package com.manageengine.apminsight.server.dao;

public class TransactionInfo
{
	private long transactionId;
	private String transactionName;

	public long getTransactionId()
	{
		return transactionId;
	}

	public String getTransactionName()
	{
		return transactionName;
	}
}
