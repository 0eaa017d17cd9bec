/*
 * Stand-in for the host server's request attribute evaluator: not part of the library. It looks
 * the attribute up in the transaction's request headers, parameters or custom parameters.
 */
package com.manageengine.apminsight.server.dataprocessor;

import com.manageengine.apminsight.server.dao.APMRequestAttribute;

import java.util.Map;

import org.json.simple.JSONObject;

public class RequestAttributeEvaluator
{
	/**
	 * The attribute's value in the transaction, or null when the request does not carry it.
	 */
	public Object evaluate(APMRequestAttribute attribute, JSONObject transactionInfo)
	{
		String key = "header".equals(attribute.getSource()) ? "http_headers" : "param".equals(attribute.getSource()) ? "http_input_parms" : "custom_params";
		Map values = (Map) transactionInfo.get(key);
		return values == null ? null : values.get(attribute.getName());
	}
}
