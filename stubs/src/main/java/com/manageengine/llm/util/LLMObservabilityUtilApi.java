/*
 * Stand-in for the host's LLM observability API: not part of the library.
 */
package com.manageengine.llm.util;

public class LLMObservabilityUtilApi
{
	private static final LLMObservabilityUtil INSTANCE = new LLMObservabilityUtil();

	public static LLMObservabilityUtil getInstance()
	{
		return INSTANCE;
	}
}
