/*
 * Describes blueprint_version_migration_paths to Querydsl SQL: six non-null columns keyed by a
 * single string path id. Two composite foreign keys tie a from pair and a to pair of (blueprint
 * id, version id) to the blueprint_version_blueprint_id and blueprint_version_version_id columns
 * of QBlueprintVersions, so each row links two blueprint versions. Constructors set alias, schema
 * and table, then call addMetadata to bind each path to its column name, position and JDBC type.
 * The shared static instance serves single-table queries.
 */
package com.daltetra.gh.core.storage.sql.model;

import com.querydsl.core.types.Path;
import com.querydsl.core.types.PathMetadata;
import com.querydsl.core.types.PathMetadataFactory;
import com.querydsl.core.types.dsl.SimplePath;
import com.querydsl.core.types.dsl.StringPath;
import com.querydsl.sql.ColumnMetadata;

import java.sql.Types;
import java.util.Arrays;

/**
 * QBlueprintVersionMigrationPaths is a Querydsl query type for the blueprint_version_migration_paths table
 */
public class QBlueprintVersionMigrationPaths extends com.querydsl.sql.RelationalPathBase<QBlueprintVersionMigrationPaths> {

    private static final long serialVersionUID = 890631658;

    /**
     * Shared instance aliased by the table name; build another with a different variable when the
     * table appears twice in one query.
     */
    public static final QBlueprintVersionMigrationPaths blueprintVersionMigrationPaths = new QBlueprintVersionMigrationPaths("blueprint_version_migration_paths");

    public final StringPath blueprintVersionMigrationBlueprintIdFrom = createString("blueprintVersionMigrationBlueprintIdFrom");

    public final StringPath blueprintVersionMigrationBlueprintIdTo = createString("blueprintVersionMigrationBlueprintIdTo");

    /**
     * The migration payload column is typed as SimplePath of Object with Types.OTHER, so only
     * generic comparisons and projections apply to it.
     */
    public final SimplePath<Object> blueprintVersionMigrationJson = createSimple("blueprintVersionMigrationJson", Object.class);

    public final StringPath blueprintVersionMigrationPathId = createString("blueprintVersionMigrationPathId");

    public final StringPath blueprintVersionMigrationVersionIdFrom = createString("blueprintVersionMigrationVersionIdFrom");

    public final StringPath blueprintVersionMigrationVersionIdTo = createString("blueprintVersionMigrationVersionIdTo");

    /**
     * The key is the path id alone; the blueprint and version id pairs are ordinary non-null
     * columns, not part of the key.
     */
    public final com.querydsl.sql.PrimaryKey<QBlueprintVersionMigrationPaths> blueprintVersionMigrationPathsPkey = createPrimaryKey(blueprintVersionMigrationPathId);

    /**
     * The two lists pair by position: blueprint_id_to matches blueprint_version_blueprint_id and
     * version_id_to matches blueprint_version_version_id. Reordering one list without the other
     * would pair the wrong columns. This key covers the to side.
     */
    public final com.querydsl.sql.ForeignKey<QBlueprintVersions> blueprintVersionMigration_blueprintVersionMigrationFkey1 = createForeignKey(Arrays.asList(blueprintVersionMigrationBlueprintIdTo, blueprintVersionMigrationVersionIdTo), Arrays.asList("blueprint_version_blueprint_id", "blueprint_version_version_id"));

    /**
     * Same pairing for the from side; the field names do not say from or to, so go by the column
     * lists.
     */
    public final com.querydsl.sql.ForeignKey<QBlueprintVersions> blueprintVersionMigrationPBlueprintVersionMigrationFkey = createForeignKey(Arrays.asList(blueprintVersionMigrationBlueprintIdFrom, blueprintVersionMigrationVersionIdFrom), Arrays.asList("blueprint_version_blueprint_id", "blueprint_version_version_id"));

    /**
     * The variable becomes the SQL alias; schema public and this table name are fixed.
     */
    public QBlueprintVersionMigrationPaths(String variable) {
        super(QBlueprintVersionMigrationPaths.class, PathMetadataFactory.forVariable(variable), "public", "blueprint_version_migration_paths");
        addMetadata();
    }

    /**
     * Overrides both schema and table, for when the same column layout lives under other names.
     */
    public QBlueprintVersionMigrationPaths(String variable, String schema, String table) {
        super(QBlueprintVersionMigrationPaths.class, PathMetadataFactory.forVariable(variable), schema, table);
        addMetadata();
    }

    public QBlueprintVersionMigrationPaths(String variable, String schema) {
        super(QBlueprintVersionMigrationPaths.class, PathMetadataFactory.forVariable(variable), schema, "blueprint_version_migration_paths");
        addMetadata();
    }

    /**
     * Reuses the type and metadata of an existing path while still registering column metadata.
     */
    public QBlueprintVersionMigrationPaths(Path<? extends QBlueprintVersionMigrationPaths> path) {
        super(path.getType(), path.getMetadata(), "public", "blueprint_version_migration_paths");
        addMetadata();
    }

    public QBlueprintVersionMigrationPaths(PathMetadata metadata) {
        super(QBlueprintVersionMigrationPaths.class, metadata, "public", "blueprint_version_migration_paths");
        addMetadata();
    }

    /**
     * Positions follow the table layout: path id 1, from blueprint 2, from version 3, to blueprint
     * 4, to version 5, JSON 6. Each column is marked notNull, so none of these paths should be
     * bound to null on insert.
     */
    public void addMetadata() {
        addMetadata(blueprintVersionMigrationBlueprintIdFrom, ColumnMetadata.named("blueprint_version_migration_blueprint_id_from").withIndex(2).ofType(Types.VARCHAR).withSize(2147483647).notNull());
        addMetadata(blueprintVersionMigrationBlueprintIdTo, ColumnMetadata.named("blueprint_version_migration_blueprint_id_to").withIndex(4).ofType(Types.VARCHAR).withSize(2147483647).notNull());
        addMetadata(blueprintVersionMigrationJson, ColumnMetadata.named("blueprint_version_migration_json").withIndex(6).ofType(Types.OTHER).withSize(2147483647).notNull());
        addMetadata(blueprintVersionMigrationPathId, ColumnMetadata.named("blueprint_version_migration_path_id").withIndex(1).ofType(Types.VARCHAR).withSize(2147483647).notNull());
        addMetadata(blueprintVersionMigrationVersionIdFrom, ColumnMetadata.named("blueprint_version_migration_version_id_from").withIndex(3).ofType(Types.VARCHAR).withSize(2147483647).notNull());
        addMetadata(blueprintVersionMigrationVersionIdTo, ColumnMetadata.named("blueprint_version_migration_version_id_to").withIndex(5).ofType(Types.VARCHAR).withSize(2147483647).notNull());
    }

}
