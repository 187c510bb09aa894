-- Saved model versions get one system version per kind. Prediction and clustering versions start
-- as copies of the default version (the LLM kinds come from system/), each with an ACTIVE trace,
-- recorded in history under one migration action.
DO $$
DECLARE
    action_id BIGINT := nextval('history_actions_seq');
    ts BIGINT := (extract(epoch FROM clock_timestamp()) * 1000)::BIGINT;
    v RECORD;
    bpv JSONB;
    trace JSONB;
BEGIN
    INSERT INTO history_actions (history_action_json)
        VALUES (jsonb_build_object('id', action_id, 'type', 'INTERNAL_MIGRATION', 'timestamp', ts, 'user', NULL));
    FOR v IN SELECT * FROM (VALUES ('bv.system.prediction', 'Prediction model'), ('bv.system.clustering', 'Clustering model')) AS x(version_id, name)
    LOOP
        SELECT jsonb_set(jsonb_set(blueprint_version_json, '{id,versionId}', to_jsonb(v.version_id)), '{name}', to_jsonb(v.name))
          INTO bpv
          FROM blueprint_versions
         WHERE blueprint_version_blueprint_id = 'bp.system.daltetra_saved_model_version'
           AND blueprint_version_version_id = 'bv.system.default';
        IF bpv IS NULL OR EXISTS (SELECT 1 FROM blueprint_versions
                                   WHERE blueprint_version_blueprint_id = 'bp.system.daltetra_saved_model_version'
                                     AND blueprint_version_version_id = v.version_id) THEN
            CONTINUE;
        END IF;
        trace := jsonb_build_object('blueprintVersionId', bpv->'id', 'status', 'ACTIVE', 'originVersionId', NULL);
        INSERT INTO blueprint_versions (blueprint_version_json) VALUES (bpv);
        INSERT INTO blueprint_versions_history (_revision_json, blueprint_version_json)
            VALUES (jsonb_build_object('id', nextval('history_revisions_seq'), 'actionId', action_id, 'user', NULL,
                                       'timestamp', ts, 'operation', 'ADD', 'entityType', 'BLUEPRINT_VERSION'), bpv);
        INSERT INTO blueprint_version_traces (blueprint_version_trace_json) VALUES (trace);
        INSERT INTO blueprint_version_traces_history (_revision_json, blueprint_version_trace_json)
            VALUES (jsonb_build_object('id', nextval('history_revisions_seq'), 'actionId', action_id, 'user', NULL,
                                       'timestamp', ts, 'operation', 'ADD', 'entityType', 'BLUEPRINT_VERSION_TRACE'), trace);
    END LOOP;
END
$$;
