/*
 * Stand-in for the host server's transaction kinds: not part of the library.
 */
package com.manageengine.apminsight.server.dao;

public enum TransactionType
{
	HTTP,
	BGT
}
