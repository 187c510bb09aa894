/*
 * Describes the blueprint_role_assignments_history table to Querydsl SQL, so queries can name its
 * columns through typed paths instead of raw strings. Each constructor fixes the alias, schema and
 * table name and then calls addMetadata, which binds every property path to its SQL column name,
 * position, JDBC type and nullability. The primary key is the revision id alone, so one blueprint
 * id can appear in many history rows.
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
 * QBlueprintRoleAssignmentsHistory is a Querydsl query type for the blueprint_role_assignments_history table
 */
public class QBlueprintRoleAssignmentsHistory extends com.querydsl.sql.RelationalPathBase<QBlueprintRoleAssignmentsHistory> {

    private static final long serialVersionUID = 1901020818;

    /**
     * Shared instance whose alias is the table name itself; a self-join needs a second instance
     * built with another variable, because two uses of one alias would clash in SQL.
     */
    public static final QBlueprintRoleAssignmentsHistory blueprintRoleAssignmentsHistory = new QBlueprintRoleAssignmentsHistory("blueprint_role_assignments_history");

    /**
     * The string given to createNumber is only the Java property name of the path; the snake_case
     * column name is attached later in addMetadata.
     */
    public final NumberPath<Long> _revisionActionId = createNumber("_revisionActionId", Long.class);

    public final NumberPath<Long> _revisionId = createNumber("_revisionId", Long.class);

    /**
     * JSON-bearing columns are typed as SimplePath of Object and recorded as Types.OTHER, so
     * Querydsl offers only generic operations on them.
     */
    public final SimplePath<Object> _revisionJson = createSimple("_revisionJson", Object.class);

    public final DateTimePath<java.time.OffsetDateTime> _revisionTimestamp = createDateTime("_revisionTimestamp", java.time.OffsetDateTime.class);

    public final StringPath blueprintRoleAssignmentsBlueprintId = createString("blueprintRoleAssignmentsBlueprintId");

    public final SimplePath<Object> blueprintRoleAssignmentsJson = createSimple("blueprintRoleAssignmentsJson", Object.class);

    public final com.querydsl.sql.PrimaryKey<QBlueprintRoleAssignmentsHistory> blueprintRoleAssignmentsHistoryPkey = createPrimaryKey(_revisionId);

    /**
     * The variable becomes the SQL alias; the schema defaults to public and the table to
     * blueprint_role_assignments_history.
     */
    public QBlueprintRoleAssignmentsHistory(String variable) {
        super(QBlueprintRoleAssignmentsHistory.class, PathMetadataFactory.forVariable(variable), "public", "blueprint_role_assignments_history");
        addMetadata();
    }

    public QBlueprintRoleAssignmentsHistory(String variable, String schema, String table) {
        super(QBlueprintRoleAssignmentsHistory.class, PathMetadataFactory.forVariable(variable), schema, table);
        addMetadata();
    }

    public QBlueprintRoleAssignmentsHistory(String variable, String schema) {
        super(QBlueprintRoleAssignmentsHistory.class, PathMetadataFactory.forVariable(variable), schema, "blueprint_role_assignments_history");
        addMetadata();
    }

    /**
     * Takes type and metadata from an existing path but still registers its own column metadata,
     * so columns resolve the same way as in the other constructors.
     */
    public QBlueprintRoleAssignmentsHistory(Path<? extends QBlueprintRoleAssignmentsHistory> path) {
        super(path.getType(), path.getMetadata(), "public", "blueprint_role_assignments_history");
        addMetadata();
    }

    public QBlueprintRoleAssignmentsHistory(PathMetadata metadata) {
        super(QBlueprintRoleAssignmentsHistory.class, metadata, "public", "blueprint_role_assignments_history");
        addMetadata();
    }

    /**
     * withIndex is the column's position in the table, not the field order: _revision_id is 1 and
     * _revision_timestamp is 6, the last column.
     */
    public void addMetadata() {
        // Size 19 is the digit count of the largest BIGINT, 9223372036854775807.
        addMetadata(_revisionActionId, ColumnMetadata.named("_revision_action_id").withIndex(2).ofType(Types.BIGINT).withSize(19).notNull());
        addMetadata(_revisionId, ColumnMetadata.named("_revision_id").withIndex(1).ofType(Types.BIGINT).withSize(19).notNull());
        // 2147483647 is Integer.MAX_VALUE, the size recorded for the unbounded JSON and text
        // columns in this type.
        addMetadata(_revisionJson, ColumnMetadata.named("_revision_json").withIndex(3).ofType(Types.OTHER).withSize(2147483647).notNull());
        // withDigits(6) records six fractional-second digits, that is microsecond precision, on a
        // non-null timestamp.
        addMetadata(_revisionTimestamp, ColumnMetadata.named("_revision_timestamp").withIndex(6).ofType(Types.TIMESTAMP).withSize(35).withDigits(6).notNull());
        addMetadata(blueprintRoleAssignmentsBlueprintId, ColumnMetadata.named("blueprint_role_assignments_blueprint_id").withIndex(4).ofType(Types.VARCHAR).withSize(2147483647).notNull());
        addMetadata(blueprintRoleAssignmentsJson, ColumnMetadata.named("blueprint_role_assignments_json").withIndex(5).ofType(Types.OTHER).withSize(2147483647).notNull());
    }

}
