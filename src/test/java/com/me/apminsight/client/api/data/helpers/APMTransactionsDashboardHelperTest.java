/*
 * Checks, for each transaction resource type, the two query fragments the helper returns: which
 * entity types to search, and an extra condition. Key and error transactions search both web and
 * background types, group types add a non-empty group ids condition, and a type with no
 * transaction mapping gets two empty strings.
 */
package com.me.apminsight.client.api.data.helpers;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.manageengine.apminsight.server.dao.ResourceType;

import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * The log query criteria each transaction resource type picks.
 */
class APMTransactionsDashboardHelperTest
{
	/**
	 * Builds the expected result in the same two-key map form the helper returns.
	 */
	private static Map<String, String> criteria(String entityType, String dynamic)
	{
		return Map.of("entityTypeCriteria", entityType, "dynamicQueryCriteria", dynamic);
	}

	@Test
	void eachResourceTypePicksItsCriteria()
	{
		String both = "\"TRANSACTIONS\",\"BG_TRANSACTION\"";
		assertEquals(criteria(both, "and iskeymetrics=\"true\""), APMTransactionsDashboardHelper.getEntityTypeCriteria(ResourceType.KEY_TRANSACTION));
		assertEquals(criteria(both, "and errorcount>0"), APMTransactionsDashboardHelper.getEntityTypeCriteria(ResourceType.ERROR_TRANSACTION));
		assertEquals(criteria("\"TRANSACTIONS\"", "and isNotEmpty(groupids)"), APMTransactionsDashboardHelper.getEntityTypeCriteria(ResourceType.GROUP_TRANSACTION));
		assertEquals(criteria("\"BG_TRANSACTION\"", "and isNotEmpty(groupids)"), APMTransactionsDashboardHelper.getEntityTypeCriteria(ResourceType.BGT_GROUP_TRANSACTION));
		assertEquals(criteria("\"TRANSACTIONS\"", ""), APMTransactionsDashboardHelper.getEntityTypeCriteria(ResourceType.TRANSACTION));
		assertEquals(criteria("\"BG_TRANSACTION\"", ""), APMTransactionsDashboardHelper.getEntityTypeCriteria(ResourceType.BG_TRANSACTION));
		// An application is not a transaction type, so both fragments are empty.
		assertEquals(criteria("", ""), APMTransactionsDashboardHelper.getEntityTypeCriteria(ResourceType.APPLICATION));
	}
}
