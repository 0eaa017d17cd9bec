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
-- Auto-profiler: user 1 has its default profile 601 applying the default rule 501 and rule 502;
-- rule 503 is disabled; rule 504 and profile 602 belong to user 2. Rule 502's processes report as application OrderService.
INSERT INTO AUTO_PROFILER_RULES VALUES
 (501, 1, 'Default Rule', 'Profiles every Java process', 1, '[{"field":"runtime","operator":"equals","value":"java"}]', TRUE, FALSE, TRUE, TRUE, NULL),
 (502, 1, 'Order JVMs', 'Order service pods', 2, '[{"field":"namespace","operator":"equals","value":"orders"},{"field":"process_name","operator":"contains","value":"order"}]', TRUE, TRUE, TRUE, FALSE, 'OrderService'),
 (503, 1, 'Batch jobs', 'Nightly batch processes', 1, '[{"field":"process_name","operator":"contains","value":"batch"}]', FALSE, FALSE, FALSE, FALSE, NULL),
 (504, 2, 'Billing', 'Billing processes', 1, '[{"field":"namespace","operator":"equals","value":"billing"}]', TRUE, FALSE, TRUE, FALSE, 'BillingService');
INSERT INTO AUTO_PROFILER_PROFILES VALUES (601, 1, 'Default Profile', TRUE), (602, 2, 'Default Profile', TRUE);
INSERT INTO AUTO_PROFILER_PROFILE_RULES VALUES (601, 501), (601, 502), (602, 504);
-- Discovered processes: 701-705 in Kubernetes clusters prod-east and staging, 706-707 on a plain server; 708 is user 2's.
INSERT INTO AUTO_PROFILER_PROCESSES VALUES
 (701, 1, 801, 'java order-api.jar', 201, 'prod-east', 'orders', 'order-api', 'Deployment', 'order-api-5d8f-x1'),
 (702, 1, 801, 'java order-api.jar', 202, 'prod-east', 'orders', 'order-api', 'Deployment', 'order-api-5d8f-x2'),
 (703, 1, 802, 'java order-worker.jar', NULL, 'prod-east', 'orders', 'order-worker', 'StatefulSet', 'order-worker-0'),
 (704, 1, 802, 'node checkout.js', 203, 'prod-east', 'checkout', 'checkout-web', 'Deployment', 'checkout-web-7c4-q9'),
 (705, 1, 803, 'java order-api.jar', NULL, 'staging', 'orders', 'order-api', 'Deployment', 'order-api-66b-z7'),
 (706, 1, 804, 'java reports.jar', NULL, NULL, NULL, NULL, NULL, NULL),
 (707, 1, 804, 'python etl.py', NULL, NULL, NULL, NULL, NULL, NULL),
 (708, 2, 805, 'java billing.jar', 204, 'billing-cluster', 'billing', 'billing', 'Deployment', 'billing-0');
