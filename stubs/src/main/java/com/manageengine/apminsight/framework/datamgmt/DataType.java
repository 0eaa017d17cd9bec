/*
 * Stand-in for the host server's data kinds: not part of the library. Only raw data is kept.
 */
package com.manageengine.apminsight.framework.datamgmt;

public enum DataType
{
	RAW
}
