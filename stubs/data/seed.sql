-- Stand-in for the host server's stored data: not part of the library. ${NOW} is the current
-- time in epoch milliseconds, so the rows fall inside the windows counted back from now.
INSERT INTO APPLICATIONS VALUES (101, 'OrderService', 'JAVA', 2), (102, 'CheckoutOtel', 'OTEL', 1), (103, 'BillingService', 'JAVA', 1);
INSERT INTO INSTANCES VALUES (201, 101, 'order-1:8080', 'host-a', 'JAVA', '6.2'), (202, 101, 'order-2:8080', 'host-b', 'JAVA', '6.2'),
 (203, 102, 'checkout-1:9090', 'host-c', 'OTEL', '1.0'), (204, 103, 'billing-1:8080', 'host-d', 'JAVA', '5.9');
-- User 1 sees applications 101 and 102 and their instances; application 103 belongs to user 2.
INSERT INTO MONITORS VALUES (101, 'APPLICATION', 1), (102, 'APPLICATION', 1), (103, 'APPLICATION', 2),
 (201, 'INSTANCE', 1), (202, 'INSTANCE', 1), (203, 'INSTANCE', 1), (204, 'INSTANCE', 2);
INSERT INTO LLM_CALLS VALUES
 (1, ${NOW} - 50 * 60000, 'chat-api', 'openai', 'gpt-4o', 1200, 300, 900, FALSE),
 (2, ${NOW} - 40 * 60000, 'chat-api', 'openai', 'gpt-4o', 800, 200, 700, TRUE),
 (3, ${NOW} - 20 * 60000, 'summarizer', 'anthropic', 'claude-3', 2000, 500, 1500, FALSE),
 (4, ${NOW} - 5 * 60000, 'chat-api', 'anthropic', 'claude-3', 1000, 250, 1100, FALSE),
 (5, ${NOW} - 3 * 60 * 60000, 'chat-api', 'openai', 'gpt-4o', 5000, 1000, 2000, FALSE);
INSERT INTO TRANSACTIONS VALUES (301, 101, '/orders', 'HTTP'), (302, 101, '/orders/submit', 'HTTP'), (303, 101, '/health', 'HTTP'),
 (304, 101, 'OrderCleanupJob', 'BGT'), (305, 102, '/checkout', 'HTTP'), (306, 103, 'InvoiceJob', 'BGT');
INSERT INTO KEY_TRANSACTIONS VALUES (401, 101, 302);
-- Requests of application 101 (the metric tables hold one application's rows): web transactions
-- 301-303 on instances 201 and 202, ten within the last hour and one three hours old; background
-- job 304; key transaction group 401 (transaction 302).
INSERT INTO WT_APDEX_DATA VALUES
 (${NOW} - 50 * 60000, 201, 301, 40, 0), (${NOW} - 50 * 60000, 201, 301, 120, 0), (${NOW} - 40 * 60000, 201, 301, 290, 1),
 (${NOW} - 40 * 60000, 201, 302, 200, 0), (${NOW} - 30 * 60000, 201, 302, 800, 1), (${NOW} - 30 * 60000, 201, 303, 10, 0),
 (${NOW} - 20 * 60000, 202, 301, 60, 0), (${NOW} - 20 * 60000, 202, 301, 90, 1), (${NOW} - 10 * 60000, 202, 302, 1400, 1),
 (${NOW} - 10 * 60000, 202, 303, 30, 0), (${NOW} - 3 * 60 * 60000, 201, 301, 100, 0);
INSERT INTO BGT_TIME_DATA VALUES (${NOW} - 45 * 60000, 201, 304, 5000, 0), (${NOW} - 15 * 60000, 201, 304, 7000, 1);
INSERT INTO WT_GROUP_APDEX_DATA VALUES (${NOW} - 40 * 60000, 201, 401, 200, 0), (${NOW} - 30 * 60000, 201, 401, 800, 1),
 (${NOW} - 10 * 60000, 202, 401, 1400, 1);
INSERT INTO ERRORS_RAW VALUES (${NOW} - 40 * 60000, 201, 301, 500, 'java.sql.SQLException'),
 (${NOW} - 30 * 60000, 201, 302, 503, 'java.net.SocketTimeoutException'), (${NOW} - 20 * 60000, 202, 301, 404, NULL),
 (${NOW} - 10 * 60000, 202, 302, 500, NULL), (${NOW} - 15 * 60000, 201, 304, NULL, 'java.lang.OutOfMemoryError');
INSERT INTO ERRORS_GROUP_RAW VALUES (${NOW} - 30 * 60000, 201, 401, 503, 'java.net.SocketTimeoutException'), (${NOW} - 10 * 60000, 202, 401, 500, NULL);
