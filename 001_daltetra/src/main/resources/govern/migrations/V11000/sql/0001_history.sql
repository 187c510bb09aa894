-- Revision history: every change is a history action holding revisions; each entity table gets a
-- "<table>_history" twin inheriting the revision columns from _history_revisions and keeping a
-- full copy of the entity json at that revision. Columns are generated from the json documents.

CREATE SEQUENCE history_actions_seq;
CREATE SEQUENCE history_revisions_seq;

CREATE TABLE history_actions (
    history_action_id BIGINT GENERATED ALWAYS AS ((history_action_json->>'id')::BIGINT) STORED PRIMARY KEY,
    history_action_timestamp TIMESTAMPTZ GENERATED ALWAYS AS (to_timestamp((history_action_json->>'timestamp')::DOUBLE PRECISION / 1000)) STORED NOT NULL,
    history_action_user TEXT GENERATED ALWAYS AS (history_action_json->>'user') STORED,
    history_action_json JSONB NOT NULL
);

CREATE TABLE _history_revisions (
    _revision_id BIGINT GENERATED ALWAYS AS ((_revision_json->>'id')::BIGINT) STORED,
    _revision_action_id BIGINT GENERATED ALWAYS AS ((_revision_json->>'actionId')::BIGINT) STORED NOT NULL REFERENCES history_actions (history_action_id) DEFERRABLE,
    _revision_json JSONB NOT NULL,
    _revision_timestamp TIMESTAMPTZ GENERATED ALWAYS AS (to_timestamp((_revision_json->>'timestamp')::DOUBLE PRECISION / 1000)) STORED NOT NULL
);

-- The history twins: same key columns as the entity table (generated the same way), no keys of
-- their own except the revision id.
CREATE TABLE blueprints_history (
    blueprint_id TEXT GENERATED ALWAYS AS (blueprint_json->>'id') STORED NOT NULL,
    blueprint_json JSONB NOT NULL,
    PRIMARY KEY (_revision_id)
) INHERITS (_history_revisions);

CREATE TABLE blueprint_versions_history (
    blueprint_version_blueprint_id TEXT GENERATED ALWAYS AS (blueprint_version_json->'id'->>'blueprintId') STORED NOT NULL,
    blueprint_version_version_id TEXT GENERATED ALWAYS AS (blueprint_version_json->'id'->>'versionId') STORED NOT NULL,
    blueprint_version_json JSONB NOT NULL,
    PRIMARY KEY (_revision_id)
) INHERITS (_history_revisions);

CREATE TABLE blueprint_version_traces_history (
    blueprint_version_trace_blueprint_id TEXT GENERATED ALWAYS AS (blueprint_version_trace_json->'blueprintVersionId'->>'blueprintId') STORED NOT NULL,
    blueprint_version_trace_version_id TEXT GENERATED ALWAYS AS (blueprint_version_trace_json->'blueprintVersionId'->>'versionId') STORED NOT NULL,
    blueprint_version_trace_origin_version_id TEXT GENERATED ALWAYS AS (blueprint_version_trace_json->>'originVersionId') STORED,
    blueprint_version_trace_json JSONB NOT NULL,
    PRIMARY KEY (_revision_id)
) INHERITS (_history_revisions);

CREATE TABLE blueprint_permissions_history (
    blueprint_permissions_blueprint_id TEXT GENERATED ALWAYS AS (blueprint_permissions_json->>'blueprintId') STORED NOT NULL,
    blueprint_permissions_json JSONB NOT NULL,
    PRIMARY KEY (_revision_id)
) INHERITS (_history_revisions);

CREATE TABLE blueprint_role_assignments_history (
    blueprint_role_assignments_blueprint_id TEXT GENERATED ALWAYS AS (blueprint_role_assignments_json->>'blueprintId') STORED NOT NULL,
    blueprint_role_assignments_json JSONB NOT NULL,
    PRIMARY KEY (_revision_id)
) INHERITS (_history_revisions);

CREATE TABLE blueprint_version_migration_paths_history (
    blueprint_version_migration_id TEXT GENERATED ALWAYS AS (blueprint_version_migration_json->>'id') STORED,
    blueprint_version_migration_blueprint_id_from TEXT GENERATED ALWAYS AS (blueprint_version_migration_json->'blueprintVersionIdFrom'->>'blueprintId') STORED NOT NULL,
    blueprint_version_migration_version_id_from TEXT GENERATED ALWAYS AS (blueprint_version_migration_json->'blueprintVersionIdFrom'->>'versionId') STORED NOT NULL,
    blueprint_version_migration_blueprint_id_to TEXT GENERATED ALWAYS AS (blueprint_version_migration_json->'blueprintVersionIdTo'->>'blueprintId') STORED NOT NULL,
    blueprint_version_migration_version_id_to TEXT GENERATED ALWAYS AS (blueprint_version_migration_json->'blueprintVersionIdTo'->>'versionId') STORED NOT NULL,
    blueprint_version_migration_json JSONB NOT NULL,
    PRIMARY KEY (_revision_id)
) INHERITS (_history_revisions);

CREATE TABLE blueprint_version_signoff_configurations_history (
    blueprint_version_signoff_configurations_blueprint_id TEXT GENERATED ALWAYS AS (blueprint_version_signoff_configurations_json->'blueprintVersionId'->>'blueprintId') STORED,
    blueprint_version_signoff_configurations_version_id TEXT GENERATED ALWAYS AS (blueprint_version_signoff_configurations_json->'blueprintVersionId'->>'versionId') STORED,
    blueprint_version_signoff_configurations_json JSONB NOT NULL,
    PRIMARY KEY (_revision_id)
) INHERITS (_history_revisions);

CREATE TABLE signoff_configurations_history (
    signoff_configuration_blueprint_id TEXT GENERATED ALWAYS AS (signoff_configuration_json->'id'->'blueprintVersionId'->>'blueprintId') STORED NOT NULL,
    signoff_configuration_version_id TEXT GENERATED ALWAYS AS (signoff_configuration_json->'id'->'blueprintVersionId'->>'versionId') STORED NOT NULL,
    signoff_configuration_step_id TEXT GENERATED ALWAYS AS (signoff_configuration_json->'id'->>'stepId') STORED NOT NULL,
    signoff_configuration_json JSONB NOT NULL,
    PRIMARY KEY (_revision_id)
) INHERITS (_history_revisions);

CREATE TABLE roles_history (
    role_id TEXT GENERATED ALWAYS AS (role_json->>'id') STORED NOT NULL,
    role_json JSONB NOT NULL,
    PRIMARY KEY (_revision_id)
) INHERITS (_history_revisions);

-- From now on the configuration item id is generated from the item type, as for every other table.
ALTER TABLE govern_configuration DROP COLUMN configuration_item_id;
ALTER TABLE govern_configuration ADD COLUMN configuration_item_id TEXT GENERATED ALWAYS AS (configuration_item_json->>'type') STORED PRIMARY KEY;

CREATE TABLE govern_configuration_history (
    configuration_item_id TEXT GENERATED ALWAYS AS (configuration_item_json->>'type') STORED NOT NULL,
    configuration_item_json JSONB NOT NULL,
    PRIMARY KEY (_revision_id)
) INHERITS (_history_revisions);

CREATE TABLE custom_pages_history (
    custom_page_id TEXT GENERATED ALWAYS AS (custom_page_json->>'id') STORED NOT NULL,
    custom_page_index INTEGER,
    custom_page_json JSONB NOT NULL,
    PRIMARY KEY (_revision_id)
) INHERITS (_history_revisions);

CREATE TABLE actions_history (
    action_id TEXT GENERATED ALWAYS AS (action_json->>'id') STORED NOT NULL,
    action_json JSONB NOT NULL,
    PRIMARY KEY (_revision_id)
) INHERITS (_history_revisions);

CREATE TABLE user_configuration_history (
    user_configuration_id TEXT GENERATED ALWAYS AS (user_configuration_json->>'userIdentifier') STORED NOT NULL,
    user_configuration_json JSONB NOT NULL,
    PRIMARY KEY (_revision_id)
) INHERITS (_history_revisions);

CREATE TABLE artifacts_history (
    artifact_id TEXT GENERATED ALWAYS AS (artifact_json->>'id') STORED NOT NULL,
    artifact_blueprint_id TEXT GENERATED ALWAYS AS (artifact_json->'blueprintVersionId'->>'blueprintId') STORED NOT NULL,
    artifact_version_id TEXT GENERATED ALWAYS AS (artifact_json->'blueprintVersionId'->>'versionId') STORED NOT NULL,
    artifact_json JSONB NOT NULL,
    PRIMARY KEY (_revision_id)
) INHERITS (_history_revisions);
CREATE INDEX artifacts_history_artifact_idx ON artifacts_history (artifact_id);

CREATE TABLE artifact_role_assignments_history (
    artifact_role_assignments_artifact_id TEXT GENERATED ALWAYS AS (artifact_role_assignments_json->>'artifactId') STORED NOT NULL,
    artifact_role_assignments_json JSONB NOT NULL,
    PRIMARY KEY (_revision_id)
) INHERITS (_history_revisions);

CREATE TABLE artifact_governance_settings_history (
    artifact_governance_settings_artifact_id TEXT GENERATED ALWAYS AS (artifact_governance_settings_json->>'artifactId') STORED NOT NULL,
    artifact_governance_settings_json JSONB NOT NULL,
    PRIMARY KEY (_revision_id)
) INHERITS (_history_revisions);

CREATE TABLE artifact_subscriptions_history (
    artifact_subscription_artifact_id TEXT GENERATED ALWAYS AS (artifact_subscription_json->'subscriptionId'->>'artifactId') STORED NOT NULL,
    artifact_subscription_user_login TEXT GENERATED ALWAYS AS (artifact_subscription_json->'subscriptionId'->>'userLogin') STORED NOT NULL,
    artifact_subscription_json JSONB NOT NULL,
    PRIMARY KEY (_revision_id)
) INHERITS (_history_revisions);

CREATE TABLE artifact_signoffs_history (
    artifact_signoffs_artifact_id TEXT GENERATED ALWAYS AS (artifact_signoffs_json->>'artifactId') STORED NOT NULL,
    artifact_signoffs_json JSONB NOT NULL,
    PRIMARY KEY (_revision_id)
) INHERITS (_history_revisions);

CREATE TABLE signoffs_history (
    signoff_artifact_id TEXT GENERATED ALWAYS AS (signoff_json->'signoffId'->>'artifactId') STORED NOT NULL,
    signoff_step_id TEXT GENERATED ALWAYS AS (signoff_json->'signoffId'->>'stepId') STORED NOT NULL,
    signoff_json JSONB NOT NULL,
    PRIMARY KEY (_revision_id)
) INHERITS (_history_revisions);
CREATE INDEX signoffs_history_artifact_idx ON signoffs_history (signoff_artifact_id);

CREATE TABLE reference_relationships_history (
    reference_relationship_artifact_id_from TEXT GENERATED ALWAYS AS (reference_relationship_json->>'artifactIdFrom') STORED NOT NULL,
    reference_relationship_artifact_id_to TEXT GENERATED ALWAYS AS (reference_relationship_json->>'artifactIdTo') STORED NOT NULL,
    reference_relationship_json_data JSONB GENERATED ALWAYS AS (reference_relationship_json->'relationshipData') STORED,
    reference_relationship_json JSONB NOT NULL,
    PRIMARY KEY (_revision_id)
) INHERITS (_history_revisions);
CREATE INDEX reference_relationships_history_from_idx ON reference_relationships_history (reference_relationship_artifact_id_from);
CREATE INDEX reference_relationships_history_to_idx ON reference_relationships_history (reference_relationship_artifact_id_to);

CREATE TABLE uploaded_files_history (
    uploaded_file_id TEXT GENERATED ALWAYS AS (uploaded_file_json->>'id') STORED NOT NULL,
    uploaded_file_json JSONB NOT NULL,
    uploaded_file_data BYTEA,
    PRIMARY KEY (_revision_id)
) INHERITS (_history_revisions);

CREATE TABLE uploaded_file_relationships_history (
    uploaded_file_relationship_artifact_id TEXT GENERATED ALWAYS AS (uploaded_file_relationship_json->>'artifactId') STORED NOT NULL,
    uploaded_file_relationship_uploaded_file_id TEXT GENERATED ALWAYS AS (uploaded_file_relationship_json->>'uploadedFileId') STORED NOT NULL,
    uploaded_file_relationship_json_data JSONB GENERATED ALWAYS AS (uploaded_file_relationship_json->'relationshipData') STORED,
    uploaded_file_relationship_json JSONB NOT NULL,
    PRIMARY KEY (_revision_id)
) INHERITS (_history_revisions);

CREATE TABLE time_series_history (
    time_series_id TEXT GENERATED ALWAYS AS (time_series_json->>'timeSeriesId') STORED NOT NULL,
    time_series_json JSONB,
    time_series_timestamp TIMESTAMPTZ GENERATED ALWAYS AS (to_timestamp((time_series_json->>'timestamp')::DOUBLE PRECISION / 1000)) STORED NOT NULL,
    PRIMARY KEY (_revision_id)
) INHERITS (_history_revisions);

CREATE TABLE time_series_heads_history (
    time_series_head_id TEXT GENERATED ALWAYS AS (time_series_head_json->>'id') STORED NOT NULL,
    time_series_head_json JSONB NOT NULL,
    PRIMARY KEY (_revision_id)
) INHERITS (_history_revisions);

CREATE TABLE time_series_relationships_history (
    time_series_relationship_artifact_id TEXT GENERATED ALWAYS AS (time_series_relationship_json->>'artifactId') STORED NOT NULL,
    time_series_relationship_time_series_id TEXT GENERATED ALWAYS AS (time_series_relationship_json->>'timeSeriesId') STORED,
    time_series_relationship_json_data JSONB GENERATED ALWAYS AS (time_series_relationship_json->'relationshipData') STORED,
    time_series_relationship_json JSONB NOT NULL,
    PRIMARY KEY (_revision_id)
) INHERITS (_history_revisions);

CREATE TABLE user_mappings_history (
    user_mapping_artifact_id TEXT GENERATED ALWAYS AS (user_mapping_json->>'artifactId') STORED NOT NULL,
    user_mapping_user_login TEXT GENERATED ALWAYS AS (user_mapping_json->>'userLogin') STORED NOT NULL,
    user_mapping_json JSONB NOT NULL,
    PRIMARY KEY (_revision_id)
) INHERITS (_history_revisions);

CREATE TABLE group_mappings_history (
    group_mapping_artifact_id TEXT GENERATED ALWAYS AS (group_mapping_json->>'artifactId') STORED NOT NULL,
    group_mapping_group_name TEXT GENERATED ALWAYS AS (group_mapping_json->>'groupName') STORED NOT NULL,
    group_mapping_json JSONB NOT NULL,
    PRIMARY KEY (_revision_id)
) INHERITS (_history_revisions);

CREATE TABLE global_api_key_mappings_history (
    global_api_key_mapping_artifact_id TEXT GENERATED ALWAYS AS (global_api_key_mapping_json->>'artifactId') STORED NOT NULL,
    global_api_key_mapping_api_key_id TEXT GENERATED ALWAYS AS (global_api_key_mapping_json->>'apiKeyId') STORED NOT NULL,
    global_api_key_mapping_json JSONB NOT NULL,
    PRIMARY KEY (_revision_id)
) INHERITS (_history_revisions);

-- Rows written before history existed get one ADD revision each, under a single migration action
-- stamped with the migration time (tmp_mig_time is filled by MigrationV11000 before this file).
DO $$
DECLARE
    action_id BIGINT := nextval('history_actions_seq');
    mig_ts BIGINT := (SELECT mig_time FROM tmp_mig_time LIMIT 1);
    t RECORD;
BEGIN
    INSERT INTO history_actions (history_action_json)
        VALUES (jsonb_build_object('id', action_id, 'type', 'INTERNAL_MIGRATION', 'timestamp', mig_ts, 'user', NULL));
    FOR t IN SELECT * FROM (VALUES
            ('blueprints', 'blueprint_json', 'BLUEPRINT'),
            ('blueprint_versions', 'blueprint_version_json', 'BLUEPRINT_VERSION'),
            ('blueprint_version_traces', 'blueprint_version_trace_json', 'BLUEPRINT_VERSION_TRACE'),
            ('blueprint_permissions', 'blueprint_permissions_json', 'BLUEPRINT_PERMISSIONS'),
            ('blueprint_role_assignments', 'blueprint_role_assignments_json', 'BLUEPRINT_ROLE_ASSIGNMENTS'),
            ('blueprint_version_signoff_configurations', 'blueprint_version_signoff_configurations_json', 'BLUEPRINT_VERSION_SIGNOFF_CONFIGURATIONS'),
            ('roles', 'role_json', 'ROLE'),
            ('govern_configuration', 'configuration_item_json', 'GOVERN_CONFIGURATION'),
            ('custom_pages', 'custom_page_json', 'CUSTOM_PAGE'),
            ('artifacts', 'artifact_json', 'ARTIFACT'),
            ('artifact_signoffs', 'artifact_signoffs_json', 'SIGNOFF'),
            ('reference_relationships', 'reference_relationship_json', 'REFERENCE_RELATIONSHIP'),
            ('user_mappings', 'user_mapping_json', 'USER_MAPPING'),
            ('group_mappings', 'group_mapping_json', 'GROUP_MAPPING'),
            ('global_api_key_mappings', 'global_api_key_mapping_json', 'GLOBAL_API_KEY_MAPPING')
        ) AS v(tbl, col, entity_type)
    LOOP
        EXECUTE format(
            'INSERT INTO %I (_revision_json, %I) '
            'SELECT jsonb_build_object(''id'', nextval(''history_revisions_seq''), ''actionId'', $1, ''user'', NULL, '
            '''timestamp'', $2, ''operation'', ''ADD'', ''entityType'', $3), %I FROM %I',
            t.tbl || '_history', t.col, t.col, t.tbl)
        USING action_id, mig_ts, t.entity_type;
    END LOOP;
END
$$;
