/*
 * Describes the blueprint_versions table for Querydsl SQL queries: one path per column, a
 * two-column primary key, one outgoing foreign key to blueprints, and six inverse keys through
 * which four other tables refer back to this one. Every constructor passes path metadata, schema
 * and table to RelationalPathBase and then calls addMetadata, which binds each path to a column
 * name, position and JDBC type. The static instance is the default alias; create another instance
 * with a different variable name when one query needs this table twice.
 */
package com.daltetra.gh.core.storage.sql.model;

import static com.querydsl.core.types.PathMetadataFactory.forVariable;

import com.querydsl.core.types.dsl.StringPath;
import com.querydsl.sql.ColumnMetadata;

import java.sql.Types;

public class QBlueprintVersions extends com.querydsl.sql.RelationalPathBase<QBlueprintVersions> {

    private static final long serialVersionUID = 755186729;

    /**
     * Shared default alias whose variable name equals the table name, built through the
     * constructor that fixes schema public.
     */
    public static final QBlueprintVersions blueprintVersions = new QBlueprintVersions("blueprint_versions");

    /**
     * The path name is only a Java-side label; the SQL column, here
     * blueprint_version_blueprint_id, comes from addMetadata.
     */
    public final StringPath blueprintVersionBlueprintId = createString("blueprintVersionBlueprintId");

    /**
     * Column of JDBC type OTHER exposed as an untyped Object path, so values carry no compile-time
     * type.
     */
    public final com.querydsl.core.types.dsl.SimplePath<Object> blueprintVersionJson = createSimple("blueprintVersionJson", Object.class);

    public final StringPath blueprintVersionVersionId = createString("blueprintVersionVersionId");

    /**
     * The key is the pair (blueprint id, version id): one blueprint may have many versions, but
     * each version id appears once per blueprint.
     */
    public final com.querydsl.sql.PrimaryKey<QBlueprintVersions> blueprintVersionsPkey = createPrimaryKey(blueprintVersionBlueprintId, blueprintVersionVersionId);

    /**
     * Only the blueprint id column takes part, referring to blueprint_id of the blueprints table.
     */
    public final com.querydsl.sql.ForeignKey<QBlueprints> blueprintVersionsBlueprintVersionBlueprintIdFkey = createForeignKey(blueprintVersionBlueprintId, "blueprint_id");

    /**
     * Both lists pair by position, blueprint id with artifact_blueprint_id and version id with
     * artifact_version_id, so reordering one list alone mismatches the join columns.
     */
    public final com.querydsl.sql.ForeignKey<QArtifacts> _artifactsArtifactBlueprintIdArtifactVersionIdFkey = createInvForeignKey(java.util.Arrays.asList(blueprintVersionBlueprintId, blueprintVersionVersionId), java.util.Arrays.asList("artifact_blueprint_id", "artifact_version_id"));

    /**
     * Migration paths refer here twice, through their _to columns in this key and their _from
     * columns in the next, so a join must pick the key for the direction it wants.
     */
    public final com.querydsl.sql.ForeignKey<QBlueprintVersionMigrationPaths> _blueprintVersionMigration_blueprintVersionMigrationFkey1 = createInvForeignKey(java.util.Arrays.asList(blueprintVersionBlueprintId, blueprintVersionVersionId), java.util.Arrays.asList("blueprint_version_migration_blueprint_id_to", "blueprint_version_migration_version_id_to"));

    public final com.querydsl.sql.ForeignKey<QBlueprintVersionMigrationPaths> _blueprintVersionMigrationPBlueprintVersionMigrationFkey = createInvForeignKey(java.util.Arrays.asList(blueprintVersionBlueprintId, blueprintVersionVersionId), java.util.Arrays.asList("blueprint_version_migration_blueprint_id_from", "blueprint_version_migration_version_id_from"));

    /**
     * Traces also refer here twice: this key uses the origin version column, the next one the
     * plain version column, both sharing the same blueprint id column.
     */
    public final com.querydsl.sql.ForeignKey<QBlueprintVersionTraces> _blueprintVersionTracesBlueprintVersionTracBlueprinFkey1 = createInvForeignKey(java.util.Arrays.asList(blueprintVersionBlueprintId, blueprintVersionVersionId), java.util.Arrays.asList("blueprint_version_trace_blueprint_id", "blueprint_version_trace_origin_version_id"));

    public final com.querydsl.sql.ForeignKey<QBlueprintVersionTraces> _blueprintVersionTracesBlueprintVersionTracBlueprintFkey = createInvForeignKey(java.util.Arrays.asList(blueprintVersionBlueprintId, blueprintVersionVersionId), java.util.Arrays.asList("blueprint_version_trace_blueprint_id", "blueprint_version_trace_version_id"));

    public final com.querydsl.sql.ForeignKey<QSignoffConfigurations> _signoffConfigurationsSignoffConfigurationBlueprintIdFkey = createInvForeignKey(java.util.Arrays.asList(blueprintVersionBlueprintId, blueprintVersionVersionId), java.util.Arrays.asList("signoff_configuration_blueprint_id", "signoff_configuration_version_id"));

    /**
     * Instance fields are initialised before this body runs, so addMetadata sees every path
     * already created.
     */
    public QBlueprintVersions(String variable) {
        super(QBlueprintVersions.class, forVariable(variable), "public", "blueprint_versions");
        addMetadata();
    }

    /**
     * Lets the caller pick schema and table name; the column metadata attached stays the same.
     */
    public QBlueprintVersions(String variable, String schema, String table) {
        super(QBlueprintVersions.class, forVariable(variable), schema, table);
        addMetadata();
    }

    public QBlueprintVersions(String variable, String schema) {
        super(QBlueprintVersions.class, forVariable(variable), schema, "blueprint_versions");
        addMetadata();
    }

    /**
     * Type and metadata come from the given path, so the new instance reuses its variable name,
     * while schema and table fall back to public and blueprint_versions.
     */
    public QBlueprintVersions(com.querydsl.core.types.Path<? extends QBlueprintVersions> path) {
        super(path.getType(), path.getMetadata(), "public", "blueprint_versions");
        addMetadata();
    }

    public QBlueprintVersions(com.querydsl.core.types.PathMetadata metadata) {
        super(QBlueprintVersions.class, metadata, "public", "blueprint_versions");
        addMetadata();
    }

    /**
     * withIndex sets the column position, not the call order: blueprint_version_json is registered
     * second but is column 3, after the two id columns.
     */
    public void addMetadata() {
        addMetadata(blueprintVersionBlueprintId, ColumnMetadata.named("blueprint_version_blueprint_id").withIndex(1).ofType(Types.VARCHAR).withSize(2147483647).notNull());
        addMetadata(blueprintVersionJson, ColumnMetadata.named("blueprint_version_json").withIndex(3).ofType(Types.OTHER).withSize(2147483647).notNull());
        addMetadata(blueprintVersionVersionId, ColumnMetadata.named("blueprint_version_version_id").withIndex(2).ofType(Types.VARCHAR).withSize(2147483647).notNull());
    }

}
