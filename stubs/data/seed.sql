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
-- Trace views and flow maps: applications that call or are called by OrderService (ids in base 36
-- in the path metrics: 101 "2t", 102 "2u", 103 "2v", 191 "5b", 192 "5c", 193 "5d"), and the
-- current monitor status of the applications.
INSERT INTO APPLICATIONS VALUES (191, 'InventoryApi', 'PYTHON', 1), (192, 'ShippingWorker', 'NODEJS', 1), (193, 'AuditService', 'JAVA', 1);
INSERT INTO INSTANCES VALUES (291, 191, 'inventory-1:5000', 'host-e', 'PYTHON', '3.1'), (292, 192, 'shipping-1:3000', 'host-f', 'NODEJS', '4.0'),
 (293, 193, 'audit-1:8080', 'host-g', 'JAVA', '6.2');
INSERT INTO APP_MONITOR_STATUS VALUES (101, 0), (102, 0), (103, 0), (191, 0), (192, 5), (193, 0);
