-- Tables of the stand-ins under stubs/: tenant info of the database access library, and the
-- secrets and data keys of the vault library.
CREATE TABLE tenant_info (
	tenant_id BIGINT NOT NULL PRIMARY KEY,
	domain_id BIGINT NOT NULL
);

CREATE TABLE vault_data_keys (
	scope VARCHAR(64) NOT NULL,
	key_version INT NOT NULL,
	master_key_name VARCHAR(255),
	key_bytes VARBINARY(32) NOT NULL,
	PRIMARY KEY (scope, key_version)
);

CREATE TABLE vault_secrets (
	scope VARCHAR(64) NOT NULL,
	vault_id BIGINT NOT NULL,
	key_version INT NOT NULL,
	iv VARBINARY(12) NOT NULL,
	ciphertext BLOB NOT NULL,
	PRIMARY KEY (scope, vault_id)
);
