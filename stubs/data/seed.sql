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
-- Vulnerability data: libraries, CVEs and the libraries they affect, detection details, and which
-- application instance used which library when (CLOSE_TIME -1 while still in use).
INSERT INTO AVM_DEPENDENCIES VALUES (501, 'logcore', 'example', '2.14.1'), (502, 'jsonbind', 'example', '2.9.8'),
 (503, 'webmvc', 'example', '5.3.17'), (504, 'textutil', 'example', '1.9'), (505, 'cachelib', 'example', '31.1');
INSERT INTO AVM_CVES VALUES
 ('CVE-2024-1001', 10.0, 'critical', '3.1', 'Improper Input Validation', 'Crafted log messages can run remote code.', 'Upgrade logcore to 2.17.1 or later.', ${NOW} - 20 * 86400000),
 ('CVE-2024-1002', 7.5, 'high', '3.1', 'Deserialization of Untrusted Data', 'Polymorphic typing lets crafted JSON create unexpected objects.', 'Upgrade jsonbind to 2.9.10 or later.', ${NOW} - 24 * 86400000),
 ('CVE-2024-1003', 8.1, 'high', '3.1', NULL, 'Crafted requests can bypass input binding checks.', NULL, ${NOW} - 20 * 86400000),
 ('CVE-2024-1004', 5.3, 'medium', '3.1', 'Uncontrolled Resource Consumption', 'Large request bodies can exhaust memory.', 'Upgrade webmvc to 5.3.20 or later.', ${NOW} - 15 * 86400000),
 ('CVE-2024-1005', 3.7, 'low', '2.0', 'Information Exposure', 'Lookup errors reveal configuration values in logs.', 'Upgrade logcore to 2.17.1 or later.', ${NOW} - 24 * 86400000),
 ('CVE-2024-1006', 9.8, 'critical', '3.1', 'Code Injection', 'String interpolation can evaluate crafted expressions.', 'Upgrade textutil to 1.10.0 or later.', ${NOW} - 10 * 86400000);
INSERT INTO AVM_CVE_DEPENDENCIES VALUES ('CVE-2024-1001', 501), ('CVE-2024-1005', 501), ('CVE-2024-1002', 502), ('CVE-2024-1003', 502),
 ('CVE-2024-1003', 503), ('CVE-2024-1004', 503), ('CVE-2024-1006', 504);
INSERT INTO AVM_DETECTIONS VALUES
 ('library', '501', ${NOW} - 10 * 86400000, ${NOW} - 3600000, 10, 'open'), ('library', '502', ${NOW} - 10 * 86400000, ${NOW} - 3600000, 10, 'open'),
 ('library', '503', ${NOW} - 5 * 86400000, ${NOW} - 3600000, 5, 'open'), ('library', '504', ${NOW} - 5 * 86400000, ${NOW} - 1800000, 5, 'close'),
 ('cve', 'CVE-2024-1001', ${NOW} - 10 * 86400000, ${NOW} - 3600000, 10, 'open'), ('cve', 'CVE-2024-1002', ${NOW} - 10 * 86400000, ${NOW} - 3600000, 10, 'open'),
 ('cve', 'CVE-2024-1003', ${NOW} - 10 * 86400000, ${NOW} - 3600000, 10, 'open'), ('cve', 'CVE-2024-1004', ${NOW} - 5 * 86400000, ${NOW} - 3600000, 5, 'open'),
 ('cve', 'CVE-2024-1005', ${NOW} - 10 * 86400000, ${NOW} - 2 * 3600000, 10, 'close'), ('cve', 'CVE-2024-1006', ${NOW} - 5 * 86400000, ${NOW} - 3600000, 5, 'open'),
 ('application', '101', ${NOW} - 10 * 86400000, ${NOW} - 3600000, 10, 'open'), ('application', '102', ${NOW} - 20 * 86400000, ${NOW} - 1800000, 20, 'open');
INSERT INTO AVM_DEPENDENCY_USAGE VALUES (101, 201, 501, ${NOW} - 10 * 86400000, -1), (101, 202, 501, ${NOW} - 10 * 86400000, ${NOW} - 2 * 3600000),
 (101, 201, 502, ${NOW} - 10 * 86400000, -1), (101, 201, 505, ${NOW} - 10 * 86400000, -1), (102, 203, 503, ${NOW} - 5 * 86400000, -1),
 (102, 203, 504, ${NOW} - 5 * 86400000, ${NOW} - 1800000), (102, 203, 502, ${NOW} - 22 * 86400000, ${NOW} - 15 * 86400000);
INSERT INTO MONITOR_STATUS VALUES (101, 0), (102, 1);
-- Span ingestion: agent keys, instance 202 suspended, agent configuration of 101 and 102, request attributes of 101.
INSERT INTO AGENT_KEYS VALUES ('agent-201', 201), ('agent-202', 202), ('agent-203', 203);
INSERT INTO MONITOR_STATUS VALUES (201, 0), (202, 1), (203, 0);
INSERT INTO AGENT_CONFIGS VALUES
 (101, '{"http.errors.ignore": "404", "transaction.grouping": "/api/user/.*=users\n/api/cart/.*=cart", "transaction.skip.listening": "*.css,*.js",
  "transaction.skip.patterns": "/health*,/admin/*", "bgtransaction.tracking.enabled": false, "transaction.url.obfuscation": "[0-9]{6,}",
  "http.request.headers": "accept,x-tenant", "http.response.headers": "content-type", "custom.params": "*", "http.request.params": "*",
  "http.params.mask": "password", "cputime.tracking.enabled": true, "memalloc.tracking.enabled": true, "network.tracking.enabled": false}',
  '{"transaction.trace.enabled": true, "transaction.trace.span.threshold": 5}'),
 (102, '{"http.errors.ignore": "", "transaction.grouping": "", "transaction.skip.listening": "*.css", "transaction.skip.patterns": "",
  "bgtransaction.tracking.enabled": true}', '{"transaction.trace.enabled": false}');
INSERT INTO REQUEST_ATTRIBUTES VALUES (501, 101, 'tenant', 'header', 'x-tenant'), (502, 101, 'plan', 'custom_param', 'plan');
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
-- JVM metrics of instances 201 and 202 (application 101), polled 40 and 10 minutes ago; instance 203
-- (OTEL application 102) last sent JVM metrics two days ago.
INSERT INTO JVM_METRIC_DATA VALUES
 (201, ${NOW} - 40 * 60000, 20, 200, 100, 5, 8000, 0, 40, 20, 50, 10, 100, 80, 3600000),
 (201, ${NOW} - 10 * 60000, 40, 300, 100, 15, 8100, 10, 50, 24, 55, 12, 300, 240, 5400000),
 (202, ${NOW} - 40 * 60000, 10, 100, 300, 2, 7000, 0, 30, 15, 35, 5, 50, 40, 600000),
 (202, ${NOW} - 10 * 60000, 10, 100, 300, 2, 7000, 0, 30, 15, 35, 5, 50, 40, 2400000),
 (203, ${NOW} - 2 * 86400000, 5, 50, 50, 1, 3000, 0, 10, 5, 12, 2, 10, 8, 86400000);
-- Pools (MB): Eden 1, Survivor 2 and Tenured 3 are heap; Codecache 4 and Metaspace 6 (no maximum) are not.
INSERT INTO JVM_MEMORY_METRIC_DATA VALUES
 (201, ${NOW} - 40 * 60000, 1, TRUE, 50, 100, 200), (201, ${NOW} - 40 * 60000, 2, TRUE, 10, 20, 40), (201, ${NOW} - 40 * 60000, 3, TRUE, 100, 300, 1024),
 (201, ${NOW} - 40 * 60000, 4, FALSE, 10, 12, 240), (201, ${NOW} - 40 * 60000, 6, FALSE, 40, 45, NULL),
 (201, ${NOW} - 10 * 60000, 1, TRUE, 80, 100, 200), (201, ${NOW} - 10 * 60000, 2, TRUE, 12, 20, 40), (201, ${NOW} - 10 * 60000, 3, TRUE, 150, 300, 1024),
 (201, ${NOW} - 10 * 60000, 4, FALSE, 11, 12, 240), (201, ${NOW} - 10 * 60000, 6, FALSE, 42, 45, NULL),
 (202, ${NOW} - 40 * 60000, 1, TRUE, 40, 100, 200), (202, ${NOW} - 40 * 60000, 2, TRUE, 5, 20, 40), (202, ${NOW} - 40 * 60000, 3, TRUE, 60, 200, 1024),
 (202, ${NOW} - 40 * 60000, 4, FALSE, 8, 10, 240), (202, ${NOW} - 40 * 60000, 6, FALSE, 30, 35, NULL),
 (202, ${NOW} - 10 * 60000, 1, TRUE, 40, 100, 200), (202, ${NOW} - 10 * 60000, 2, TRUE, 5, 20, 40), (202, ${NOW} - 10 * 60000, 3, TRUE, 60, 200, 1024),
 (202, ${NOW} - 10 * 60000, 4, FALSE, 8, 10, 240), (202, ${NOW} - 10 * 60000, 6, FALSE, 30, 35, NULL);
INSERT INTO JVM_GC_DATA VALUES
 (201, ${NOW} - 40 * 60000, 'G1 Young Generation', 4, 40, 100, 1000), (201, ${NOW} - 40 * 60000, 'G1 Old Generation', 0, 0, 1, 200),
 (201, ${NOW} - 10 * 60000, 'G1 Young Generation', 6, 60, 106, 1060), (201, ${NOW} - 10 * 60000, 'G1 Old Generation', 1, 150, 2, 350),
 (202, ${NOW} - 40 * 60000, 'G1 Young Generation', 2, 20, 50, 500), (202, ${NOW} - 40 * 60000, 'G1 Old Generation', 0, 0, 0, 0),
 (202, ${NOW} - 10 * 60000, 'G1 Young Generation', 2, 20, 52, 520), (202, ${NOW} - 10 * 60000, 'G1 Old Generation', 0, 0, 0, 0);
-- Two threads of instance 201 dead-locked on each other at the last poll, and their stored stack traces.
INSERT INTO JVM_DLT_DATA VALUES
 (201, ${NOW} - 10 * 60000, 5001, 'order-worker-1', 'BLOCKED', 'java.lang.Object@1a2b3c', 'order-worker-2'),
 (201, ${NOW} - 10 * 60000, 5002, 'order-worker-2', 'BLOCKED', 'java.lang.Object@4d5e6f', 'order-worker-1');
INSERT INTO JVM_STACK_TRACES VALUES
 (201, ${NOW} - 10 * 60000, 5001, 'at com.example.orders.Inventory.reserve(Inventory.java:42)
- waiting to lock <0x1a2b3c> (a java.lang.Object)
at com.example.orders.OrderService.submit(OrderService.java:88)'),
 (201, ${NOW} - 10 * 60000, 5002, 'at com.example.orders.Payment.charge(Payment.java:17)
- waiting to lock <0x4d5e6f> (a java.lang.Object)
at com.example.orders.OrderService.pay(OrderService.java:95)');
INSERT INTO JVM_INFO VALUES (201, 'OpenJDK 64-Bit Server VM', '17.0.9', 'Eclipse Adoptium', ${NOW} - 90 * 60000),
 (202, 'OpenJDK 64-Bit Server VM', '17.0.9', 'Eclipse Adoptium', ${NOW} - 40 * 60000),
 (204, 'OpenJDK 64-Bit Server VM', '11.0.21', 'Eclipse Adoptium', ${NOW} - 20 * 60000);
INSERT INTO APP_ENVIRONMENT VALUES
 (201, '{"Java Version":"17.0.9","Agent Version":"6.2.0","Java Arguments":["-Xmx1g","-Dapp.name=orders"],"Classpath":"lib/orders.jar:lib/json-simple.jar","Boot Classpath":"lib/boot.jar"}'),
 (202, '{"Java Version":"17.0.9","Agent Version":"6.2.0","Java Arguments":["-Xmx512m"],"Classpath":"lib/orders.jar"}'),
 (203, '{"OS Name":"Linux","Agent Version":"1.0","Java Arguments":["-Xms256m"],"Classpath":"checkout.jar"}');
INSERT INTO INSTANCE_AGENT_CONFIG VALUES (201, TRUE), (202, TRUE);
-- Trace views and flow maps: applications that call or are called by OrderService (ids in base 36
-- in the path metrics: 101 "2t", 102 "2u", 103 "2v", 191 "5b", 192 "5c", 193 "5d"), and the
-- current monitor status of the applications.
INSERT INTO APPLICATIONS VALUES (191, 'InventoryApi', 'PYTHON', 1), (192, 'ShippingWorker', 'NODEJS', 1), (193, 'AuditService', 'JAVA', 1);
INSERT INTO INSTANCES VALUES (291, 191, 'inventory-1:5000', 'host-e', 'PYTHON', '3.1'), (292, 192, 'shipping-1:3000', 'host-f', 'NODEJS', '4.0'),
 (293, 193, 'audit-1:8080', 'host-g', 'JAVA', '6.2');
INSERT INTO MONITOR_STATUS VALUES (191, 0), (192, 5), (193, 0);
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
