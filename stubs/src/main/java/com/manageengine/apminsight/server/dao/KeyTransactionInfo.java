/*
 * Stand-in for the host server's key transaction configuration: not part of the library.
 * JSONConverter fills it from the JSON that APMInsightDBUtil.getAllKeyTxnInfoByApp gives.
 */
package com.manageengine.apminsight.server.dao;

public class KeyTransactionInfo
{
	private long transactionId;

	/**
	 * The transaction the configuration points at.
	 */
	public long getTransactionId()
	{
		return transactionId;
	}
}
