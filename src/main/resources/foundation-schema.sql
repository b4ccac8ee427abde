-- Tables of the foundation classes: those that their SQL reads and writes, and the discovery
-- tables. Tenant -1 holds the global (system) rows.
CREATE TABLE profiles (
	id BIGINT AUTO_INCREMENT PRIMARY KEY,
	tenantId BIGINT NOT NULL,
	five9ProfileId BIGINT,
	name VARCHAR(255) NOT NULL
);

CREATE TABLE dispositions (
	id BIGINT NOT NULL,
	tenantId BIGINT NOT NULL,
	disposition VARCHAR(255) NOT NULL,
	deletionTime BIGINT DEFAULT 0 NOT NULL,
	PRIMARY KEY (id, tenantId)
);

CREATE TABLE redaction_rules (
	tenantId BIGINT NOT NULL,
	ruleId BIGINT NOT NULL,
	maskingChar VARCHAR(8) NOT NULL,
	regEx VARCHAR(1024) NOT NULL,
	ruleName VARCHAR(255) NOT NULL,
	PRIMARY KEY (tenantId, ruleId)
);

CREATE TABLE profiles_x_redaction_rules (
	tenantId BIGINT NOT NULL,
	profileId BIGINT NOT NULL,
	ruleId BIGINT NOT NULL,
	is_system INT DEFAULT 0 NOT NULL,
	PRIMARY KEY (tenantId, profileId, ruleId)
);

CREATE TABLE oauth_client_profiles (
	id BIGINT NOT NULL PRIMARY KEY,
	client_id VARCHAR(255) NOT NULL,
	token_url VARCHAR(1024) NOT NULL
);

CREATE TABLE oauth_client_credentials (
	client_profile_id BIGINT NOT NULL,
	version INT NOT NULL,
	strategy VARCHAR(64) NOT NULL,
	vault_id BIGINT NOT NULL,
	PRIMARY KEY (client_profile_id, version)
);

CREATE TABLE oauth_tokens (
	tenant_id BIGINT NOT NULL,
	id BIGINT NOT NULL,
	client_profile_id BIGINT NOT NULL,
	access_token_expires TIMESTAMP NULL,
	access_token_vault_id BIGINT,
	refresh_token_vault_id BIGINT,
	username VARCHAR(255),
	PRIMARY KEY (tenant_id, id)
);

-- authentication_method is an AuthType name: BASIC or BEARER.
CREATE TABLE cloud_environments (
	id BIGINT NOT NULL PRIMARY KEY,
	version VARCHAR(64) NOT NULL,
	service_base_url VARCHAR(1024),
	auth_base_url VARCHAR(1024),
	authentication_method VARCHAR(16),
	client_id VARCHAR(255),
	client_secret VARCHAR(255)
);

CREATE TABLE domain_cloud_environments (
	domain_id BIGINT NOT NULL PRIMARY KEY,
	environment_id BIGINT NOT NULL
);

CREATE TABLE cluster_endpoints (
	domain_id BIGINT NOT NULL,
	service_key VARCHAR(16) NOT NULL,
	base_url VARCHAR(1024) NOT NULL,
	PRIMARY KEY (domain_id, service_key)
);
