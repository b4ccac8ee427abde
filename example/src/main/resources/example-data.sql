-- Tenant 1 on domain 100, its profile "Support" behind campaign 1001, with its own rule and a
-- global (system) rule, and where its recommendation service runs.
INSERT INTO tenant_info (tenant_id, domain_id) VALUES (1, 100);
INSERT INTO profiles (id, tenantId, five9ProfileId, name) VALUES (1, 1, 1001, 'Support');
INSERT INTO redaction_rules (tenantId, ruleId, maskingChar, regEx, ruleName) VALUES (-1, 10, '*', '\d{4}-\d{4}-\d{4}-\d{4}', 'card number');
INSERT INTO redaction_rules (tenantId, ruleId, maskingChar, regEx, ruleName) VALUES (1, 11, '#', '[\w.]+@[\w.]+', 'e-mail');
INSERT INTO profiles_x_redaction_rules (tenantId, profileId, ruleId, is_system) VALUES (1, 1, 10, 1);
INSERT INTO profiles_x_redaction_rules (tenantId, profileId, ruleId, is_system) VALUES (1, 1, 11, 0);
INSERT INTO cluster_endpoints (domain_id, service_key, base_url) VALUES (100, 'SRS', 'http://srs.cluster-a.example/');
