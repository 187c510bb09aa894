-- Views and functions over the current state.

-- Position (from 1) of every workflow step in its blueprint version.
CREATE VIEW blueprint_versions_steps_indices AS
SELECT bv.blueprint_version_blueprint_id,
       bv.blueprint_version_version_id,
       step.value->>'id' AS step_id,
       step.ordinality AS step_index
FROM blueprint_versions bv,
     jsonb_array_elements(CASE WHEN jsonb_typeof(bv.blueprint_version_json->'workflowDefinition'->'stepDefinitions') = 'array'
                               THEN bv.blueprint_version_json->'workflowDefinition'->'stepDefinitions'
                               ELSE '[]'::JSONB END) WITH ORDINALITY AS step(value, ordinality);

-- Puts back into an artifact the values kept in relationship rows (they are left out of the stored
-- artifact): reference, uploaded-file and time-series field values (a plain value, or a list
-- ordered by index) and the attachments lists. Each argument is a jsonb array of relationships.
CREATE FUNCTION artifact_json_with_relationships(artifact JSONB, refs JSONB, files JSONB, series JSONB)
RETURNS JSONB LANGUAGE sql IMMUTABLE AS $$
WITH rels AS (
    SELECT r->>'artifactIdTo' AS target, r->'relationshipData' AS d, 'references' AS attachment_list
    FROM jsonb_array_elements(COALESCE(refs, '[]'::JSONB)) r
    UNION ALL
    SELECT r->>'uploadedFileId', r->'relationshipData', 'files'
    FROM jsonb_array_elements(COALESCE(files, '[]'::JSONB)) r
    UNION ALL
    SELECT r->>'timeSeriesId', r->'relationshipData', NULL
    FROM jsonb_array_elements(COALESCE(series, '[]'::JSONB)) r
), field_values AS (
    SELECT d->>'fieldId' AS field_id,
           CASE WHEN bool_or(d->'details'->>'type' = 'list')
                THEN jsonb_agg(to_jsonb(target) ORDER BY (d->'details'->>'index')::INT)
                ELSE to_jsonb(min(target)) END AS value
    FROM rels WHERE d->>'type' = 'field'
    GROUP BY d->>'fieldId'
), attachment_values AS (
    SELECT attachment_list, jsonb_agg(to_jsonb(target) ORDER BY (d->>'index')::INT) AS value
    FROM rels WHERE d->>'type' = 'attachment' AND attachment_list IS NOT NULL
    GROUP BY attachment_list
)
SELECT CASE WHEN artifact IS NULL THEN NULL ELSE
    jsonb_set(
        jsonb_set(artifact, '{fields}',
                  COALESCE(artifact->'fields', '{}'::JSONB)
                  || COALESCE((SELECT jsonb_object_agg(field_id, value) FROM field_values), '{}'::JSONB)),
        '{attachments}',
        COALESCE(artifact->'attachments', '{}'::JSONB)
        || COALESCE((SELECT jsonb_object_agg(attachment_list, value) FROM attachment_values), '{}'::JSONB))
END
$$;

-- Adds to an artifact the values of its computed back-reference fields (computationType
-- BACKREFERENCE in its blueprint version): the ids, in id order, of the artifacts whose reference
-- field named in the definition's "references" (blueprint id and field id) points at it.
CREATE FUNCTION artifact_json_with_backreferences(artifact JSONB, target_artifact_id TEXT, blueprint_version JSONB)
RETURNS JSONB LANGUAGE sql STABLE AS $$
SELECT CASE WHEN artifact IS NULL THEN NULL ELSE
    jsonb_set(artifact, '{fields}', COALESCE(artifact->'fields', '{}'::JSONB) || COALESCE((
        SELECT jsonb_object_agg(fd.key, (
            SELECT COALESCE(jsonb_agg(to_jsonb(src.artifact_id) ORDER BY src.artifact_id), '[]'::JSONB)
            FROM reference_relationships r
            JOIN artifacts src ON src.artifact_id = r.reference_relationship_artifact_id_from
            WHERE r.reference_relationship_artifact_id_to = target_artifact_id
              AND EXISTS (SELECT 1 FROM jsonb_array_elements(COALESCE(fd.value->'references', '[]'::JSONB)) ref
                          WHERE ref->>'blueprintId' = src.artifact_blueprint_id
                            AND ref->>'fieldId' = r.reference_relationship_json->'relationshipData'->>'fieldId')))
        FROM jsonb_each(COALESCE(blueprint_version->'fieldDefinitions', '{}'::JSONB)) fd
        WHERE fd.value->>'computationType' = 'BACKREFERENCE'), '{}'::JSONB))
END
$$;

-- One row per artifact with everything needed to build an enriched artifact.
CREATE VIEW partial_enriched_artifacts AS
SELECT a.artifact_id,
       a.artifact_blueprint_id,
       a.artifact_version_id,
       a.artifact_json AS artifact_json_without_relationships,
       artifact_json_with_backreferences(artifact_json_with_relationships(a.artifact_json,
           (SELECT jsonb_agg(r.reference_relationship_json) FROM reference_relationships r
             WHERE r.reference_relationship_artifact_id_from = a.artifact_id),
           (SELECT jsonb_agg(u.uploaded_file_relationship_json) FROM uploaded_file_relationships u
             WHERE u.uploaded_file_relationship_artifact_id = a.artifact_id),
           (SELECT jsonb_agg(t.time_series_relationship_json) FROM time_series_relationships t
             WHERE t.time_series_relationship_artifact_id = a.artifact_id)),
           a.artifact_id, bv.blueprint_version_json) AS artifact_json_with_relationships,
       COALESCE((SELECT jsonb_agg(s.signoff_json ORDER BY s.signoff_step_id) FROM signoffs s
                  WHERE s.signoff_artifact_id = a.artifact_id), '[]'::JSONB) AS signoffs,
       bv.blueprint_version_json,
       (SELECT m.user_mapping_user_login FROM user_mappings m
         WHERE m.user_mapping_artifact_id = a.artifact_id ORDER BY 1 LIMIT 1) AS user_mapping_user_login,
       (SELECT m.group_mapping_group_name FROM group_mappings m
         WHERE m.group_mapping_artifact_id = a.artifact_id ORDER BY 1 LIMIT 1) AS group_mapping_group_name,
       (SELECT m.global_api_key_mapping_api_key_id FROM global_api_key_mappings m
         WHERE m.global_api_key_mapping_artifact_id = a.artifact_id ORDER BY 1 LIMIT 1) AS global_api_key_mapping_api_key_id,
       ra.artifact_role_assignments_json
FROM artifacts a
JOIN blueprint_versions bv
  ON bv.blueprint_version_blueprint_id = a.artifact_blueprint_id
 AND bv.blueprint_version_version_id = a.artifact_version_id
LEFT JOIN artifact_role_assignments ra ON ra.artifact_role_assignments_artifact_id = a.artifact_id;

-- Sign-offs of an enriched-artifact row whose status compares (operator ' ==' or ' !=') to the
-- given status, keeping only those of workflow steps visible on the artifact (a step absent from
-- the artifact workflow counts as visible). Returns a jsonb array.
CREATE FUNCTION signoffs_with_visibility(source partial_enriched_artifacts, signoff_status TEXT, operator TEXT)
RETURNS JSONB LANGUAGE sql STABLE AS $$
SELECT COALESCE(jsonb_agg(s.value), '[]'::JSONB)
FROM jsonb_array_elements(COALESCE(source.signoffs, '[]'::JSONB)) s
WHERE (CASE WHEN btrim(operator) = '!=' THEN s.value->>'status' IS DISTINCT FROM signoff_status
            ELSE s.value->>'status' = signoff_status END)
  AND COALESCE((source.artifact_json_without_relationships->'workflow'->'steps'
                ->(s.value->'signoffId'->>'stepId')->>'visible')::BOOLEAN, TRUE)
$$;

-- Items a governed project hands down to automatic governance: the DSS items (bundles, saved
-- models, saved model versions, retrievable knowledge) of the same node and project key; a
-- governed saved model hands down its versions.
CREATE FUNCTION artifacts_children_to_autogovern(parent_artifact_id TEXT)
RETURNS TABLE (artifact_id TEXT) LANGUAGE sql STABLE AS $$
SELECT child.artifact_id
FROM artifacts parent
JOIN artifacts child
  ON child.artifact_json->'fields'->>'node_id' = parent.artifact_json->'fields'->>'node_id'
 AND child.artifact_json->'fields'->>'project_key' = parent.artifact_json->'fields'->>'project_key'
WHERE parent.artifact_id = parent_artifact_id
  AND parent.artifact_blueprint_id = 'bp.system.daltetra_project'
  AND child.artifact_blueprint_id IN ('bp.system.daltetra_bundle', 'bp.system.daltetra_saved_model',
                                      'bp.system.daltetra_saved_model_version', 'bp.system.daltetra_retrievable_knowledge')
UNION
SELECT child.artifact_id
FROM reference_relationships r
JOIN artifacts child ON child.artifact_id = r.reference_relationship_artifact_id_from
WHERE r.reference_relationship_artifact_id_to = parent_artifact_id
  AND r.reference_relationship_json->'relationshipData'->>'fieldId' = 'daltetra_saved_model'
  AND child.artifact_blueprint_id = 'bp.system.daltetra_saved_model_version'
$$;

-- A JSONB value as a non-empty array: a non-empty array is kept as it is, any other value becomes a
-- one-element array, and an empty array, a JSON null or no value gives [null] (so that expanding
-- it with jsonb_array_elements still yields one row).
CREATE FUNCTION jsonb_element_to_jsonb_array_or_array_containing_null(element JSONB)
RETURNS JSONB LANGUAGE sql IMMUTABLE AS $$
SELECT CASE
    WHEN element IS NULL OR jsonb_typeof(element) = 'null' THEN '[null]'::JSONB
    WHEN jsonb_typeof(element) = 'array' THEN
        CASE WHEN jsonb_array_length(element) = 0 THEN '[null]'::JSONB ELSE element END
    ELSE jsonb_build_array(element)
END
$$;
