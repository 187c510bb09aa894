-- Views and functions over the revision history.

-- Every revision that touches an artifact, with the artifact it touches. foreign_entity is 0 when
-- the change is on the artifact or on something it owns (sign-offs, its relationships, mappings,
-- role assignments, governance settings), 1 when it comes from another artifact referencing it.
CREATE VIEW all_action_changes AS
SELECT _revision_action_id, _revision_timestamp, artifact_id, 0 AS foreign_entity FROM artifacts_history
UNION ALL SELECT _revision_action_id, _revision_timestamp, signoff_artifact_id, 0 FROM signoffs_history
UNION ALL SELECT _revision_action_id, _revision_timestamp, reference_relationship_artifact_id_from, 0 FROM reference_relationships_history
UNION ALL SELECT _revision_action_id, _revision_timestamp, reference_relationship_artifact_id_to, 1 FROM reference_relationships_history
UNION ALL SELECT _revision_action_id, _revision_timestamp, uploaded_file_relationship_artifact_id, 0 FROM uploaded_file_relationships_history
UNION ALL SELECT _revision_action_id, _revision_timestamp, time_series_relationship_artifact_id, 0 FROM time_series_relationships_history
UNION ALL SELECT _revision_action_id, _revision_timestamp, user_mapping_artifact_id, 0 FROM user_mappings_history
UNION ALL SELECT _revision_action_id, _revision_timestamp, group_mapping_artifact_id, 0 FROM group_mappings_history
UNION ALL SELECT _revision_action_id, _revision_timestamp, global_api_key_mapping_artifact_id, 0 FROM global_api_key_mappings_history
UNION ALL SELECT _revision_action_id, _revision_timestamp, artifact_role_assignments_artifact_id, 0 FROM artifact_role_assignments_history
UNION ALL SELECT _revision_action_id, _revision_timestamp, artifact_governance_settings_artifact_id, 0 FROM artifact_governance_settings_history;

-- One row per (action, artifact), newest action first.
CREATE VIEW partial_artifact_global_timeline AS
SELECT ha.history_action_id,
       ha.history_action_timestamp,
       ha.history_action_user,
       max(c._revision_timestamp) AS max_revision_timestamp,
       min(c._revision_timestamp) AS min_revision_timestamp,
       c.artifact_id,
       min(c.foreign_entity) AS foreign_entity,
       ha.history_action_json
FROM all_action_changes c
JOIN history_actions ha ON ha.history_action_id = c._revision_action_id
GROUP BY ha.history_action_id, c.artifact_id
ORDER BY ha.history_action_id DESC, c.artifact_id;

-- State of artifacts (and of their blueprint, version, trace, sign-offs, relationships and
-- mappings) rebuilt from the history: for each entity the last revision within the bounds counts,
-- unless it is a DELETE. Bounds: revisions at or before max_ts and/or of actions up to max_action
-- (NULL = no bound); artifact_ids NULL = all artifacts.
CREATE FUNCTION artifacts_state(max_ts TIMESTAMPTZ, max_action BIGINT, artifact_ids TEXT[])
RETURNS TABLE (
    artifact_id TEXT,
    artifact_blueprint_id TEXT,
    artifact_version_id TEXT,
    artifact_json_without_relationships JSONB,
    artifact_json_with_relationships JSONB,
    signoffs JSONB,
    user_mapping_user_login TEXT,
    group_mapping_group_name TEXT,
    global_api_key_mapping_api_key_id TEXT,
    blueprint_json JSONB,
    blueprint_version_json JSONB,
    blueprint_version_trace_json JSONB
) LANGUAGE sql STABLE AS $$
WITH
a AS (SELECT * FROM (
    SELECT DISTINCT ON (h.artifact_id) h.artifact_id, h.artifact_blueprint_id, h.artifact_version_id, h.artifact_json, h._revision_json
    FROM artifacts_history h
    WHERE (artifact_ids IS NULL OR h.artifact_id = ANY (artifact_ids))
      AND (max_ts IS NULL OR h._revision_timestamp <= max_ts) AND (max_action IS NULL OR h._revision_action_id <= max_action)
    ORDER BY h.artifact_id, h._revision_id DESC) x WHERE x._revision_json->>'operation' <> 'DELETE'),
bp AS (SELECT * FROM (
    SELECT DISTINCT ON (h.blueprint_id) h.blueprint_id, h.blueprint_json, h._revision_json
    FROM blueprints_history h
    WHERE (max_ts IS NULL OR h._revision_timestamp <= max_ts) AND (max_action IS NULL OR h._revision_action_id <= max_action)
    ORDER BY h.blueprint_id, h._revision_id DESC) x WHERE x._revision_json->>'operation' <> 'DELETE'),
bpv AS (SELECT * FROM (
    SELECT DISTINCT ON (h.blueprint_version_blueprint_id, h.blueprint_version_version_id)
           h.blueprint_version_blueprint_id, h.blueprint_version_version_id, h.blueprint_version_json, h._revision_json
    FROM blueprint_versions_history h
    WHERE (max_ts IS NULL OR h._revision_timestamp <= max_ts) AND (max_action IS NULL OR h._revision_action_id <= max_action)
    ORDER BY h.blueprint_version_blueprint_id, h.blueprint_version_version_id, h._revision_id DESC) x
    WHERE x._revision_json->>'operation' <> 'DELETE'),
tr AS (SELECT * FROM (
    SELECT DISTINCT ON (h.blueprint_version_trace_blueprint_id, h.blueprint_version_trace_version_id)
           h.blueprint_version_trace_blueprint_id, h.blueprint_version_trace_version_id, h.blueprint_version_trace_json, h._revision_json
    FROM blueprint_version_traces_history h
    WHERE (max_ts IS NULL OR h._revision_timestamp <= max_ts) AND (max_action IS NULL OR h._revision_action_id <= max_action)
    ORDER BY h.blueprint_version_trace_blueprint_id, h.blueprint_version_trace_version_id, h._revision_id DESC) x
    WHERE x._revision_json->>'operation' <> 'DELETE'),
so AS (SELECT * FROM (
    SELECT DISTINCT ON (h.signoff_artifact_id, h.signoff_step_id) h.signoff_artifact_id, h.signoff_step_id, h.signoff_json, h._revision_json
    FROM signoffs_history h JOIN a ON a.artifact_id = h.signoff_artifact_id
    WHERE (max_ts IS NULL OR h._revision_timestamp <= max_ts) AND (max_action IS NULL OR h._revision_action_id <= max_action)
    ORDER BY h.signoff_artifact_id, h.signoff_step_id, h._revision_id DESC) x WHERE x._revision_json->>'operation' <> 'DELETE'),
refs AS (SELECT * FROM (
    SELECT DISTINCT ON (h.reference_relationship_artifact_id_from, h.reference_relationship_json_data)
           h.reference_relationship_artifact_id_from AS owner_id, h.reference_relationship_json AS rel, h._revision_json
    FROM reference_relationships_history h JOIN a ON a.artifact_id = h.reference_relationship_artifact_id_from
    WHERE (max_ts IS NULL OR h._revision_timestamp <= max_ts) AND (max_action IS NULL OR h._revision_action_id <= max_action)
    ORDER BY h.reference_relationship_artifact_id_from, h.reference_relationship_json_data, h._revision_id DESC) x
    WHERE x._revision_json->>'operation' <> 'DELETE'),
files AS (SELECT * FROM (
    SELECT DISTINCT ON (h.uploaded_file_relationship_artifact_id, h.uploaded_file_relationship_json_data)
           h.uploaded_file_relationship_artifact_id AS owner_id, h.uploaded_file_relationship_json AS rel, h._revision_json
    FROM uploaded_file_relationships_history h JOIN a ON a.artifact_id = h.uploaded_file_relationship_artifact_id
    WHERE (max_ts IS NULL OR h._revision_timestamp <= max_ts) AND (max_action IS NULL OR h._revision_action_id <= max_action)
    ORDER BY h.uploaded_file_relationship_artifact_id, h.uploaded_file_relationship_json_data, h._revision_id DESC) x
    WHERE x._revision_json->>'operation' <> 'DELETE'),
series AS (SELECT * FROM (
    SELECT DISTINCT ON (h.time_series_relationship_artifact_id, h.time_series_relationship_json_data)
           h.time_series_relationship_artifact_id AS owner_id, h.time_series_relationship_json AS rel, h._revision_json
    FROM time_series_relationships_history h JOIN a ON a.artifact_id = h.time_series_relationship_artifact_id
    WHERE (max_ts IS NULL OR h._revision_timestamp <= max_ts) AND (max_action IS NULL OR h._revision_action_id <= max_action)
    ORDER BY h.time_series_relationship_artifact_id, h.time_series_relationship_json_data, h._revision_id DESC) x
    WHERE x._revision_json->>'operation' <> 'DELETE'),
um AS (SELECT * FROM (
    SELECT DISTINCT ON (h.user_mapping_artifact_id, h.user_mapping_user_login) h.user_mapping_artifact_id AS owner_id, h.user_mapping_user_login AS val, h._revision_json
    FROM user_mappings_history h JOIN a ON a.artifact_id = h.user_mapping_artifact_id
    WHERE (max_ts IS NULL OR h._revision_timestamp <= max_ts) AND (max_action IS NULL OR h._revision_action_id <= max_action)
    ORDER BY h.user_mapping_artifact_id, h.user_mapping_user_login, h._revision_id DESC) x WHERE x._revision_json->>'operation' <> 'DELETE'),
gm AS (SELECT * FROM (
    SELECT DISTINCT ON (h.group_mapping_artifact_id, h.group_mapping_group_name) h.group_mapping_artifact_id AS owner_id, h.group_mapping_group_name AS val, h._revision_json
    FROM group_mappings_history h JOIN a ON a.artifact_id = h.group_mapping_artifact_id
    WHERE (max_ts IS NULL OR h._revision_timestamp <= max_ts) AND (max_action IS NULL OR h._revision_action_id <= max_action)
    ORDER BY h.group_mapping_artifact_id, h.group_mapping_group_name, h._revision_id DESC) x WHERE x._revision_json->>'operation' <> 'DELETE'),
km AS (SELECT * FROM (
    SELECT DISTINCT ON (h.global_api_key_mapping_artifact_id, h.global_api_key_mapping_api_key_id) h.global_api_key_mapping_artifact_id AS owner_id, h.global_api_key_mapping_api_key_id AS val, h._revision_json
    FROM global_api_key_mappings_history h JOIN a ON a.artifact_id = h.global_api_key_mapping_artifact_id
    WHERE (max_ts IS NULL OR h._revision_timestamp <= max_ts) AND (max_action IS NULL OR h._revision_action_id <= max_action)
    ORDER BY h.global_api_key_mapping_artifact_id, h.global_api_key_mapping_api_key_id, h._revision_id DESC) x WHERE x._revision_json->>'operation' <> 'DELETE')
SELECT a.artifact_id,
       a.artifact_blueprint_id,
       a.artifact_version_id,
       a.artifact_json,
       artifact_json_with_relationships(a.artifact_json,
           (SELECT jsonb_agg(refs.rel) FROM refs WHERE refs.owner_id = a.artifact_id),
           (SELECT jsonb_agg(files.rel) FROM files WHERE files.owner_id = a.artifact_id),
           (SELECT jsonb_agg(series.rel) FROM series WHERE series.owner_id = a.artifact_id)),
       COALESCE((SELECT jsonb_agg(so.signoff_json ORDER BY so.signoff_step_id) FROM so WHERE so.signoff_artifact_id = a.artifact_id), '[]'::JSONB),
       (SELECT min(um.val) FROM um WHERE um.owner_id = a.artifact_id),
       (SELECT min(gm.val) FROM gm WHERE gm.owner_id = a.artifact_id),
       (SELECT min(km.val) FROM km WHERE km.owner_id = a.artifact_id),
       bp.blueprint_json,
       bpv.blueprint_version_json,
       tr.blueprint_version_trace_json
FROM a
JOIN bp ON bp.blueprint_id = a.artifact_blueprint_id
JOIN bpv ON bpv.blueprint_version_blueprint_id = a.artifact_blueprint_id AND bpv.blueprint_version_version_id = a.artifact_version_id
JOIN tr ON tr.blueprint_version_trace_blueprint_id = a.artifact_blueprint_id AND tr.blueprint_version_trace_version_id = a.artifact_version_id
$$;

-- Artifacts as they were at a time given in epoch milliseconds (as text).
CREATE FUNCTION artifacts_at_timestamp(timestamp_ms TEXT, artifact_ids TEXT[])
RETURNS TABLE (
    artifact_id TEXT,
    artifact_blueprint_id TEXT,
    artifact_version_id TEXT,
    artifact_json_without_relationships JSONB,
    artifact_json_with_relationships JSONB,
    signoffs JSONB,
    user_mapping_user_login TEXT,
    group_mapping_group_name TEXT,
    global_api_key_mapping_api_key_id TEXT,
    blueprint_json JSONB,
    blueprint_version_json JSONB,
    blueprint_version_trace_json JSONB
) LANGUAGE sql STABLE AS $$
SELECT * FROM artifacts_state(to_timestamp(timestamp_ms::DOUBLE PRECISION / 1000), NULL, artifact_ids)
$$;

-- For one action, each artifact it touched with its state just after the action and just before.
CREATE FUNCTION artifacts_timeline_at_action(action_id BIGINT, artifact_ids TEXT[])
RETURNS TABLE (
    history_action_id BIGINT,
    history_action_timestamp TIMESTAMPTZ,
    history_action_user TEXT,
    _revision_timestamp TIMESTAMPTZ,
    artifact_id TEXT,
    foreign_entity INTEGER,
    history_action_json JSONB,
    after_blueprint_json JSONB,
    after_blueprint_version_json JSONB,
    after_blueprint_version_trace_json JSONB,
    after_artifact_json_with_relationships JSONB,
    after_signoffs JSONB,
    after_user_mapping_user_login TEXT,
    after_group_mapping_group_name TEXT,
    after_global_api_key_mapping_api_key_id TEXT,
    before_blueprint_json JSONB,
    before_blueprint_version_json JSONB,
    before_blueprint_version_trace_json JSONB,
    before_artifact_json_with_relationships JSONB,
    before_signoffs JSONB,
    before_user_mapping_user_login TEXT,
    before_group_mapping_group_name TEXT,
    before_global_api_key_mapping_api_key_id TEXT
) LANGUAGE sql STABLE AS $$
WITH touched AS (
    SELECT t.* FROM partial_artifact_global_timeline t
    WHERE t.history_action_id = action_id AND (artifact_ids IS NULL OR t.artifact_id = ANY (artifact_ids))
), ids AS (SELECT array_agg(touched.artifact_id) AS list FROM touched)
SELECT t.history_action_id, t.history_action_timestamp, t.history_action_user, t.max_revision_timestamp,
       t.artifact_id, t.foreign_entity, t.history_action_json,
       af.blueprint_json, af.blueprint_version_json, af.blueprint_version_trace_json, af.artifact_json_with_relationships,
       af.signoffs, af.user_mapping_user_login, af.group_mapping_group_name, af.global_api_key_mapping_api_key_id,
       bf.blueprint_json, bf.blueprint_version_json, bf.blueprint_version_trace_json, bf.artifact_json_with_relationships,
       bf.signoffs, bf.user_mapping_user_login, bf.group_mapping_group_name, bf.global_api_key_mapping_api_key_id
FROM touched t
LEFT JOIN artifacts_state(NULL, action_id, (SELECT list FROM ids)) af ON af.artifact_id = t.artifact_id
LEFT JOIN artifacts_state(NULL, action_id - 1, (SELECT list FROM ids)) bf ON bf.artifact_id = t.artifact_id
ORDER BY t.artifact_id
$$;
