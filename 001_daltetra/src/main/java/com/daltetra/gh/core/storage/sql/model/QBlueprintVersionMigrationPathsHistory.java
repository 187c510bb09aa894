/*
 * Describes blueprint_version_migration_paths_history to Querydsl SQL: four revision columns (id,
 * action id, JSON, timestamp) followed by copies of a migration path's blueprint and version ids
 * and JSON. The primary key is the revision id alone, so one migration can have many history rows.
 * No foreign keys are declared here, unlike QBlueprintVersionMigrationPaths, so history rows carry
 * no reference to blueprint versions in this metadata. Each constructor sets alias, schema and
 * table, then calls addMetadata so every path knows its column name, position, type and
 * nullability.
 */
package com.daltetra.gh.core.storage.sql.model;

import com.querydsl.core.types.Path;
import com.querydsl.core.types.PathMetadata;
import com.querydsl.core.types.PathMetadataFactory;
import com.querydsl.core.types.dsl.DateTimePath;
import com.querydsl.core.types.dsl.NumberPath;
import com.querydsl.core.types.dsl.SimplePath;
import com.querydsl.core.types.dsl.StringPath;
import com.querydsl.sql.ColumnMetadata;

import java.sql.Types;

/**
 * QBlueprintVersionMigrationPathsHistory is a Querydsl query type for the blueprint_version_migration_paths_history table
 */
public class QBlueprintVersionMigrationPathsHistory extends com.querydsl.sql.RelationalPathBase<QBlueprintVersionMigrationPathsHistory> {

    private static final long serialVersionUID = -410522806;

    /**
     * Shared instance aliased by the table name; a second alias is needed to compare two revisions
     * of the same migration in one query.
     */
    public static final QBlueprintVersionMigrationPathsHistory blueprintVersionMigrationPathsHistory = new QBlueprintVersionMigrationPathsHistory("blueprint_version_migration_paths_history");

    /**
     * The createNumber string is the Java property name; the column name _revision_action_id comes
     * from addMetadata.
     */
    public final NumberPath<Long> _revisionActionId = createNumber("_revisionActionId", Long.class);

    public final NumberPath<Long> _revisionId = createNumber("_revisionId", Long.class);

    /**
     * JSON columns are SimplePath of Object with Types.OTHER, so Querydsl offers them only generic
     * operations.
     */
    public final SimplePath<Object> _revisionJson = createSimple("_revisionJson", Object.class);

    public final DateTimePath<java.time.OffsetDateTime> _revisionTimestamp = createDateTime("_revisionTimestamp", java.time.OffsetDateTime.class);

    public final StringPath blueprintVersionMigrationBlueprintIdFrom = createString("blueprintVersionMigrationBlueprintIdFrom");

    public final StringPath blueprintVersionMigrationBlueprintIdTo = createString("blueprintVersionMigrationBlueprintIdTo");

    /**
     * This column is named blueprint_version_migration_id, while the live table's id column is
     * blueprint_version_migration_path_id; queries across both must join on those two names.
     */
    public final StringPath blueprintVersionMigrationId = createString("blueprintVersionMigrationId");

    public final SimplePath<Object> blueprintVersionMigrationJson = createSimple("blueprintVersionMigrationJson", Object.class);

    public final StringPath blueprintVersionMigrationVersionIdFrom = createString("blueprintVersionMigrationVersionIdFrom");

    public final StringPath blueprintVersionMigrationVersionIdTo = createString("blueprintVersionMigrationVersionIdTo");

    /**
     * Keyed by _revisionId alone; the migration id is neither unique nor required here.
     */
    public final com.querydsl.sql.PrimaryKey<QBlueprintVersionMigrationPathsHistory> blueprintVersionMigrationPathsHistoryPkey = createPrimaryKey(_revisionId);

    /**
     * The variable becomes the SQL alias; schema public and this table name are fixed.
     */
    public QBlueprintVersionMigrationPathsHistory(String variable) {
        super(QBlueprintVersionMigrationPathsHistory.class, PathMetadataFactory.forVariable(variable), "public", "blueprint_version_migration_paths_history");
        addMetadata();
    }

    /**
     * Overrides both schema and table names while keeping the column layout.
     */
    public QBlueprintVersionMigrationPathsHistory(String variable, String schema, String table) {
        super(QBlueprintVersionMigrationPathsHistory.class, PathMetadataFactory.forVariable(variable), schema, table);
        addMetadata();
    }

    public QBlueprintVersionMigrationPathsHistory(String variable, String schema) {
        super(QBlueprintVersionMigrationPathsHistory.class, PathMetadataFactory.forVariable(variable), schema, "blueprint_version_migration_paths_history");
        addMetadata();
    }

    /**
     * Copies type and metadata from an existing path and still registers the column metadata.
     */
    public QBlueprintVersionMigrationPathsHistory(Path<? extends QBlueprintVersionMigrationPathsHistory> path) {
        super(path.getType(), path.getMetadata(), "public", "blueprint_version_migration_paths_history");
        addMetadata();
    }

    public QBlueprintVersionMigrationPathsHistory(PathMetadata metadata) {
        super(QBlueprintVersionMigrationPathsHistory.class, metadata, "public", "blueprint_version_migration_paths_history");
        addMetadata();
    }

    /**
     * Positions run revision id 1, action id 2, revision JSON 3, migration id 4, then from
     * blueprint 5, from version 6, to blueprint 7, to version 8, migration JSON 9 and timestamp
     * 10.
     */
    public void addMetadata() {
        // Size 19 is the digit count of the largest BIGINT value.
        addMetadata(_revisionActionId, ColumnMetadata.named("_revision_action_id").withIndex(2).ofType(Types.BIGINT).withSize(19).notNull());
        addMetadata(_revisionId, ColumnMetadata.named("_revision_id").withIndex(1).ofType(Types.BIGINT).withSize(19).notNull());
        addMetadata(_revisionJson, ColumnMetadata.named("_revision_json").withIndex(3).ofType(Types.OTHER).withSize(2147483647).notNull());
        // withDigits(6) records microsecond precision for the revision timestamp.
        addMetadata(_revisionTimestamp, ColumnMetadata.named("_revision_timestamp").withIndex(10).ofType(Types.TIMESTAMP).withSize(35).withDigits(6).notNull());
        addMetadata(blueprintVersionMigrationBlueprintIdFrom, ColumnMetadata.named("blueprint_version_migration_blueprint_id_from").withIndex(5).ofType(Types.VARCHAR).withSize(2147483647).notNull());
        addMetadata(blueprintVersionMigrationBlueprintIdTo, ColumnMetadata.named("blueprint_version_migration_blueprint_id_to").withIndex(7).ofType(Types.VARCHAR).withSize(2147483647).notNull());
        // The only column here without notNull, so reads of it must allow null.
        addMetadata(blueprintVersionMigrationId, ColumnMetadata.named("blueprint_version_migration_id").withIndex(4).ofType(Types.VARCHAR).withSize(2147483647));
        addMetadata(blueprintVersionMigrationJson, ColumnMetadata.named("blueprint_version_migration_json").withIndex(9).ofType(Types.OTHER).withSize(2147483647).notNull());
        addMetadata(blueprintVersionMigrationVersionIdFrom, ColumnMetadata.named("blueprint_version_migration_version_id_from").withIndex(6).ofType(Types.VARCHAR).withSize(2147483647).notNull());
        addMetadata(blueprintVersionMigrationVersionIdTo, ColumnMetadata.named("blueprint_version_migration_version_id_to").withIndex(8).ofType(Types.VARCHAR).withSize(2147483647).notNull());
    }

}
