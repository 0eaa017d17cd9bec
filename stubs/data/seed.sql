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
 (202, 'OpenJDK 64-Bit Server VM', '17.0.9', 'Eclipse Adoptium', ${NOW} - 40 * 60000);
INSERT INTO APP_ENVIRONMENT VALUES
 (201, '{"Java Version":"17.0.9","Agent Version":"6.2.0","Java Arguments":["-Xmx1g","-Dapp.name=orders"],"Classpath":"lib/orders.jar:lib/json-simple.jar","Boot Classpath":"lib/boot.jar"}'),
 (202, '{"Java Version":"17.0.9","Agent Version":"6.2.0","Java Arguments":["-Xmx512m"],"Classpath":"lib/orders.jar"}'),
 (203, '{"OS Name":"Linux","Agent Version":"1.0","Java Arguments":["-Xms256m"],"Classpath":"checkout.jar"}');
INSERT INTO AGENT_CONFIG VALUES (201, TRUE), (202, TRUE);
