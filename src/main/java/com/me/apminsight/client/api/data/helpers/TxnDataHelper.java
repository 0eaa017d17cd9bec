/*
 * Answers whether an application has web or background transactions stored, by counting its rows
 * of each transaction type in the default database.
 */
package com.me.apminsight.client.api.data.helpers;

import com.manageengine.apminsight.common.util.StringUtils;
import com.manageengine.apminsight.framework.db.SQLQueryAPI;
import com.manageengine.apminsight.server.RequestInfo;
import com.manageengine.apminsight.server.dao.TransactionType;

/**
 * What kinds of transactions an application has stored.
 */
public class TxnDataHelper {

    /**
     * With checkApdex set, whether an apdex score is available, which web transactions give;
     * otherwise whether it is a background application: background transactions and no web ones.
     */
    public static boolean isBackGroundApplication(RequestInfo requestInfo, Long applicationId, boolean checkApdex) throws Exception {
        boolean hasWeb = hasTxnData(requestInfo, applicationId, false);
        // The background count runs only when checkApdex is false and there are no web
        // transactions, so an application with web data costs one query either way.
        return checkApdex ? hasWeb : !hasWeb && hasTxnData(requestInfo, applicationId, true);
    }

    /**
     * Whether the application has stored web (false) or background (true) transactions.
     */
    public static boolean hasTxnData(RequestInfo requestInfo, Long applicationId, boolean background) throws Exception {
        TransactionType type = background ? TransactionType.BGT : TransactionType.HTTP;
        // The type goes in as the enum's name, "BGT" or "HTTP", next to the application id.
        String query = SQLQueryAPI.getSQLString("get.txn.count.byapp", new Object[]{applicationId, type.name()});
        // Any count above zero means the kind is present; the first value of the count query's
        // result is read as a long.
        return StringUtils.getAsLong(SQLQueryAPI.getFirstValue(query, SQLQueryAPI.getQueryEnvironment().getDefaultAdapter())) > 0;
    }
}
