-- Base schema. Every entity is stored as one jsonb document; the key columns are generated from
-- it, so writers only insert the json column.
-- govern_configuration keeps a plain id column here because MigrationV10000 writes the id itself;
-- V11000 turns it into a generated column.
-- Foreign keys are DEFERRABLE so that a reload (__reload-db) can defer them and load tables in any order.

CREATE TABLE govern_schema_version (
    version BIGINT NOT NULL
);

CREATE SEQUENCE artifacts_seq;
CREATE SEQUENCE uploaded_files_seq;
CREATE SEQUENCE time_series_seq;

CREATE TABLE blueprints (
    blueprint_id TEXT GENERATED ALWAYS AS (blueprint_json->>'id') STORED PRIMARY KEY,
    blueprint_json JSONB NOT NULL
);

CREATE TABLE blueprint_versions (
    blueprint_version_blueprint_id TEXT GENERATED ALWAYS AS (blueprint_version_json->'id'->>'blueprintId') STORED NOT NULL REFERENCES blueprints (blueprint_id) DEFERRABLE,
    blueprint_version_version_id TEXT GENERATED ALWAYS AS (blueprint_version_json->'id'->>'versionId') STORED NOT NULL,
    blueprint_version_json JSONB NOT NULL,
    PRIMARY KEY (blueprint_version_blueprint_id, blueprint_version_version_id)
);

CREATE TABLE blueprint_version_traces (
    blueprint_version_trace_blueprint_id TEXT GENERATED ALWAYS AS (blueprint_version_trace_json->'blueprintVersionId'->>'blueprintId') STORED NOT NULL,
    blueprint_version_trace_version_id TEXT GENERATED ALWAYS AS (blueprint_version_trace_json->'blueprintVersionId'->>'versionId') STORED NOT NULL,
    blueprint_version_trace_origin_version_id TEXT GENERATED ALWAYS AS (blueprint_version_trace_json->>'originVersionId') STORED,
    blueprint_version_trace_json JSONB NOT NULL,
    PRIMARY KEY (blueprint_version_trace_blueprint_id, blueprint_version_trace_version_id),
    FOREIGN KEY (blueprint_version_trace_blueprint_id, blueprint_version_trace_version_id)
        REFERENCES blueprint_versions (blueprint_version_blueprint_id, blueprint_version_version_id) DEFERRABLE,
    FOREIGN KEY (blueprint_version_trace_blueprint_id, blueprint_version_trace_origin_version_id)
        REFERENCES blueprint_versions (blueprint_version_blueprint_id, blueprint_version_version_id) DEFERRABLE
);

CREATE TABLE blueprint_permissions (
    blueprint_permissions_blueprint_id TEXT GENERATED ALWAYS AS (blueprint_permissions_json->>'blueprintId') STORED PRIMARY KEY REFERENCES blueprints (blueprint_id) DEFERRABLE,
    blueprint_permissions_json JSONB NOT NULL
);

CREATE TABLE blueprint_role_assignments (
    blueprint_role_assignments_blueprint_id TEXT GENERATED ALWAYS AS (blueprint_role_assignments_json->>'blueprintId') STORED PRIMARY KEY REFERENCES blueprints (blueprint_id) DEFERRABLE,
    blueprint_role_assignments_json JSONB NOT NULL
);

CREATE TABLE blueprint_version_migration_paths (
    blueprint_version_migration_path_id TEXT GENERATED ALWAYS AS (blueprint_version_migration_json->>'id') STORED PRIMARY KEY,
    blueprint_version_migration_blueprint_id_from TEXT GENERATED ALWAYS AS (blueprint_version_migration_json->'blueprintVersionIdFrom'->>'blueprintId') STORED NOT NULL,
    blueprint_version_migration_version_id_from TEXT GENERATED ALWAYS AS (blueprint_version_migration_json->'blueprintVersionIdFrom'->>'versionId') STORED NOT NULL,
    blueprint_version_migration_blueprint_id_to TEXT GENERATED ALWAYS AS (blueprint_version_migration_json->'blueprintVersionIdTo'->>'blueprintId') STORED NOT NULL,
    blueprint_version_migration_version_id_to TEXT GENERATED ALWAYS AS (blueprint_version_migration_json->'blueprintVersionIdTo'->>'versionId') STORED NOT NULL,
    blueprint_version_migration_json JSONB NOT NULL,
    FOREIGN KEY (blueprint_version_migration_blueprint_id_from, blueprint_version_migration_version_id_from)
        REFERENCES blueprint_versions (blueprint_version_blueprint_id, blueprint_version_version_id) DEFERRABLE,
    FOREIGN KEY (blueprint_version_migration_blueprint_id_to, blueprint_version_migration_version_id_to)
        REFERENCES blueprint_versions (blueprint_version_blueprint_id, blueprint_version_version_id) DEFERRABLE
);

-- Sign-off configurations as stored before 12.2 (one row per blueprint version); V12200 moves
-- them to signoff_configurations and drops this table.
CREATE TABLE blueprint_version_signoff_configurations (
    blueprint_version_signoff_configurations_blueprint_id TEXT GENERATED ALWAYS AS (blueprint_version_signoff_configurations_json->'blueprintVersionId'->>'blueprintId') STORED NOT NULL,
    blueprint_version_signoff_configurations_version_id TEXT GENERATED ALWAYS AS (blueprint_version_signoff_configurations_json->'blueprintVersionId'->>'versionId') STORED NOT NULL,
    blueprint_version_signoff_configurations_json JSONB NOT NULL,
    PRIMARY KEY (blueprint_version_signoff_configurations_blueprint_id, blueprint_version_signoff_configurations_version_id)
);

CREATE TABLE signoff_configurations (
    signoff_configuration_blueprint_id TEXT GENERATED ALWAYS AS (signoff_configuration_json->'id'->'blueprintVersionId'->>'blueprintId') STORED NOT NULL,
    signoff_configuration_version_id TEXT GENERATED ALWAYS AS (signoff_configuration_json->'id'->'blueprintVersionId'->>'versionId') STORED NOT NULL,
    signoff_configuration_step_id TEXT GENERATED ALWAYS AS (signoff_configuration_json->'id'->>'stepId') STORED NOT NULL,
    signoff_configuration_json JSONB NOT NULL,
    PRIMARY KEY (signoff_configuration_blueprint_id, signoff_configuration_version_id, signoff_configuration_step_id),
    FOREIGN KEY (signoff_configuration_blueprint_id, signoff_configuration_version_id)
        REFERENCES blueprint_versions (blueprint_version_blueprint_id, blueprint_version_version_id) DEFERRABLE
);

CREATE TABLE roles (
    role_id TEXT GENERATED ALWAYS AS (role_json->>'id') STORED PRIMARY KEY,
    role_json JSONB NOT NULL
);

CREATE TABLE govern_configuration (
    configuration_item_json JSONB NOT NULL,
    configuration_item_id TEXT PRIMARY KEY
);

CREATE TABLE custom_pages (
    custom_page_id TEXT GENERATED ALWAYS AS (custom_page_json->>'id') STORED PRIMARY KEY,
    custom_page_json JSONB NOT NULL
);

CREATE TABLE actions (
    action_id TEXT GENERATED ALWAYS AS (action_json->>'id') STORED PRIMARY KEY,
    action_json JSONB NOT NULL
);

CREATE TABLE user_configuration (
    user_configuration_id TEXT GENERATED ALWAYS AS (user_configuration_json->>'userIdentifier') STORED PRIMARY KEY,
    user_configuration_json JSONB NOT NULL
);

CREATE TABLE artifacts (
    artifact_id TEXT GENERATED ALWAYS AS (artifact_json->>'id') STORED PRIMARY KEY,
    artifact_blueprint_id TEXT GENERATED ALWAYS AS (artifact_json->'blueprintVersionId'->>'blueprintId') STORED NOT NULL,
    artifact_version_id TEXT GENERATED ALWAYS AS (artifact_json->'blueprintVersionId'->>'versionId') STORED NOT NULL,
    artifact_json JSONB NOT NULL,
    FOREIGN KEY (artifact_blueprint_id, artifact_version_id)
        REFERENCES blueprint_versions (blueprint_version_blueprint_id, blueprint_version_version_id) DEFERRABLE
);
CREATE INDEX artifacts_blueprint_version_idx ON artifacts (artifact_blueprint_id, artifact_version_id);

CREATE TABLE artifact_role_assignments (
    artifact_role_assignments_artifact_id TEXT GENERATED ALWAYS AS (artifact_role_assignments_json->>'artifactId') STORED PRIMARY KEY,
    artifact_role_assignments_json JSONB NOT NULL
);

CREATE TABLE artifact_governance_settings (
    artifact_governance_settings_artifact_id TEXT GENERATED ALWAYS AS (artifact_governance_settings_json->>'artifactId') STORED PRIMARY KEY REFERENCES artifacts (artifact_id) DEFERRABLE,
    artifact_governance_settings_json JSONB NOT NULL
);

CREATE TABLE artifact_subscriptions (
    artifact_subscription_artifact_id TEXT GENERATED ALWAYS AS (artifact_subscription_json->'subscriptionId'->>'artifactId') STORED NOT NULL REFERENCES artifacts (artifact_id) DEFERRABLE,
    artifact_subscription_user_login TEXT GENERATED ALWAYS AS (artifact_subscription_json->'subscriptionId'->>'userLogin') STORED NOT NULL,
    artifact_subscription_json JSONB NOT NULL,
    PRIMARY KEY (artifact_subscription_artifact_id, artifact_subscription_user_login)
);

-- Sign-offs as stored before 12.2 (one row per artifact); V12200 moves them to signoffs and drops
-- this table.
CREATE TABLE artifact_signoffs (
    artifact_signoffs_artifact_id TEXT GENERATED ALWAYS AS (artifact_signoffs_json->>'artifactId') STORED PRIMARY KEY REFERENCES artifacts (artifact_id) DEFERRABLE,
    artifact_signoffs_json JSONB NOT NULL
);

CREATE TABLE signoffs (
    signoff_artifact_id TEXT GENERATED ALWAYS AS (signoff_json->'signoffId'->>'artifactId') STORED NOT NULL REFERENCES artifacts (artifact_id) DEFERRABLE,
    signoff_step_id TEXT GENERATED ALWAYS AS (signoff_json->'signoffId'->>'stepId') STORED NOT NULL,
    signoff_blueprint_id TEXT GENERATED ALWAYS AS (signoff_json->'configuration'->'id'->'blueprintVersionId'->>'blueprintId') STORED,
    signoff_version_id TEXT GENERATED ALWAYS AS (signoff_json->'configuration'->'id'->'blueprintVersionId'->>'versionId') STORED,
    signoff_json JSONB NOT NULL,
    PRIMARY KEY (signoff_artifact_id, signoff_step_id)
);

CREATE TABLE reference_relationships (
    reference_relationship_artifact_id_from TEXT GENERATED ALWAYS AS (reference_relationship_json->>'artifactIdFrom') STORED NOT NULL REFERENCES artifacts (artifact_id) DEFERRABLE,
    reference_relationship_artifact_id_to TEXT GENERATED ALWAYS AS (reference_relationship_json->>'artifactIdTo') STORED NOT NULL REFERENCES artifacts (artifact_id) DEFERRABLE,
    reference_relationship_json JSONB NOT NULL
);
CREATE INDEX reference_relationships_from_idx ON reference_relationships (reference_relationship_artifact_id_from);
CREATE INDEX reference_relationships_to_idx ON reference_relationships (reference_relationship_artifact_id_to);

CREATE TABLE uploaded_files (
    uploaded_file_id TEXT GENERATED ALWAYS AS (uploaded_file_json->>'id') STORED PRIMARY KEY,
    uploaded_file_json JSONB NOT NULL,
    uploaded_file_data BYTEA
);

CREATE TABLE uploaded_file_relationships (
    uploaded_file_relationship_artifact_id TEXT GENERATED ALWAYS AS (uploaded_file_relationship_json->>'artifactId') STORED NOT NULL REFERENCES artifacts (artifact_id) DEFERRABLE,
    uploaded_file_relationship_uploaded_file_id TEXT GENERATED ALWAYS AS (uploaded_file_relationship_json->>'uploadedFileId') STORED PRIMARY KEY REFERENCES uploaded_files (uploaded_file_id) DEFERRABLE,
    uploaded_file_relationship_json JSONB NOT NULL
);
CREATE INDEX uploaded_file_relationships_artifact_idx ON uploaded_file_relationships (uploaded_file_relationship_artifact_id);

CREATE TABLE time_series (
    time_series_id TEXT GENERATED ALWAYS AS (time_series_json->>'timeSeriesId') STORED NOT NULL,
    time_series_json JSONB NOT NULL,
    time_series_timestamp TIMESTAMPTZ GENERATED ALWAYS AS (to_timestamp((time_series_json->>'timestamp')::DOUBLE PRECISION / 1000)) STORED NOT NULL,
    PRIMARY KEY (time_series_id, time_series_timestamp)
);

CREATE TABLE time_series_heads (
    time_series_head_id TEXT GENERATED ALWAYS AS (time_series_head_json->>'id') STORED PRIMARY KEY,
    time_series_head_json JSONB NOT NULL
);

CREATE TABLE time_series_relationships (
    time_series_relationship_artifact_id TEXT GENERATED ALWAYS AS (time_series_relationship_json->>'artifactId') STORED NOT NULL REFERENCES artifacts (artifact_id) DEFERRABLE,
    time_series_relationship_time_series_id TEXT GENERATED ALWAYS AS (time_series_relationship_json->>'timeSeriesId') STORED PRIMARY KEY,
    time_series_relationship_json JSONB NOT NULL
);
CREATE INDEX time_series_relationships_artifact_idx ON time_series_relationships (time_series_relationship_artifact_id);

CREATE TABLE user_mappings (
    user_mapping_artifact_id TEXT GENERATED ALWAYS AS (user_mapping_json->>'artifactId') STORED NOT NULL REFERENCES artifacts (artifact_id) DEFERRABLE,
    user_mapping_user_login TEXT GENERATED ALWAYS AS (user_mapping_json->>'userLogin') STORED NOT NULL,
    user_mapping_json JSONB NOT NULL,
    PRIMARY KEY (user_mapping_artifact_id, user_mapping_user_login)
);

CREATE TABLE group_mappings (
    group_mapping_artifact_id TEXT GENERATED ALWAYS AS (group_mapping_json->>'artifactId') STORED NOT NULL REFERENCES artifacts (artifact_id) DEFERRABLE,
    group_mapping_group_name TEXT GENERATED ALWAYS AS (group_mapping_json->>'groupName') STORED NOT NULL,
    group_mapping_json JSONB NOT NULL,
    PRIMARY KEY (group_mapping_artifact_id, group_mapping_group_name)
);

CREATE TABLE global_api_key_mappings (
    global_api_key_mapping_artifact_id TEXT GENERATED ALWAYS AS (global_api_key_mapping_json->>'artifactId') STORED NOT NULL REFERENCES artifacts (artifact_id) DEFERRABLE,
    global_api_key_mapping_api_key_id TEXT GENERATED ALWAYS AS (global_api_key_mapping_json->>'apiKeyId') STORED NOT NULL,
    global_api_key_mapping_json JSONB NOT NULL,
    PRIMARY KEY (global_api_key_mapping_artifact_id, global_api_key_mapping_api_key_id)
);
