-- New system blueprint for knowledge banks (its default version is upserted from system/ by
-- MigrationV13500), recorded in history under one migration action.
DO $$
DECLARE
    action_id BIGINT := nextval('history_actions_seq');
    ts BIGINT := (extract(epoch FROM clock_timestamp()) * 1000)::BIGINT;
    t RECORD;
BEGIN
    INSERT INTO history_actions (history_action_json)
        VALUES (jsonb_build_object('id', action_id, 'type', 'INTERNAL_MIGRATION', 'timestamp', ts, 'user', NULL));
    FOR t IN SELECT * FROM (VALUES
            ('blueprints', 'blueprint_json', 'BLUEPRINT', $j${"name": "Knowledge bank", "icon": "knowledge", "color": "#6c8ebf", "backgroundColor": "#ffffff", "id": "bp.system.daltetra_retrievable_knowledge"}$j$::JSONB),
            ('blueprint_permissions', 'blueprint_permissions_json', 'BLUEPRINT_PERMISSIONS', $j${"everyonePermissions": {"artifactPermissionsItem": {"read": true, "write": false, "delete": false, "create": false, "admin": false}, "fieldPermissionsItems": {}, "fieldsDefaultRead": true, "fieldsDefaultWrite": false}, "rolePermissions": {"ro.owner": {"artifactPermissionsItem": {"read": true, "write": true, "delete": true, "create": true, "admin": true}, "fieldPermissionsItems": {}, "fieldsDefaultRead": true, "fieldsDefaultWrite": true}, "ro.reviewer": {"artifactPermissionsItem": {"read": true, "write": true, "delete": false, "create": false, "admin": false}, "fieldPermissionsItems": {}, "fieldsDefaultRead": true, "fieldsDefaultWrite": true}, "ro.contributor": {"artifactPermissionsItem": {"read": true, "write": true, "delete": false, "create": true, "admin": false}, "fieldPermissionsItems": {}, "fieldsDefaultRead": true, "fieldsDefaultWrite": true}}, "blueprintId": "bp.system.daltetra_retrievable_knowledge"}$j$::JSONB),
            ('blueprint_role_assignments', 'blueprint_role_assignments_json', 'BLUEPRINT_ROLE_ASSIGNMENTS', $j${"roleAssignmentsRules": {}, "inheritBlueprintIds": ["bp.system.daltetra_project"], "inheritArtifactFieldIds": ["daltetra_project"], "blueprintId": "bp.system.daltetra_retrievable_knowledge"}$j$::JSONB)
        ) AS v(tbl, col, entity_type, doc)
    LOOP
        EXECUTE format('INSERT INTO %I (%I) VALUES ($1)', t.tbl, t.col) USING t.doc;
        EXECUTE format('INSERT INTO %I (_revision_json, %I) VALUES (jsonb_build_object(''id'', nextval(''history_revisions_seq''), '
                       '''actionId'', $1, ''user'', NULL, ''timestamp'', $2, ''operation'', ''ADD'', ''entityType'', $3), $4)',
                       t.tbl || '_history', t.col)
        USING action_id, ts, t.entity_type, t.doc;
    END LOOP;
END
$$;
