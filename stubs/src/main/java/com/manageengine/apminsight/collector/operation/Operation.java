/*
 * Stand-in for the host server's collector operation: not part of the library. The library only
 * hands it on to InsightUtilApi.getStreamData.
 */
package com.manageengine.apminsight.collector.operation;

public class Operation
{
}
