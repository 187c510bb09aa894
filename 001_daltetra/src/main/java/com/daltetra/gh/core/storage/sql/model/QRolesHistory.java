/*
 * Describes the roles_history table to Querydsl SQL, so queries can select, filter and insert its
 * six columns through typed paths rather than raw column names. Each constructor hands the schema,
 * table and alias to RelationalPathBase and then calls addMetadata. That call binds every path to
 * its real column name, ordinal position, JDBC type and not-null flag. Rows are keyed by
 * _revision_id alone, so one role id may appear in many rows, one per revision.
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
 * QRolesHistory is a Querydsl query type for QRolesHistory
 */
public class QRolesHistory extends com.querydsl.sql.RelationalPathBase<QRolesHistory> {

    private static final long serialVersionUID = -1909694372;

    /**
     * Shared default instance whose alias is roles_history; a second instance built with another
     * variable name lets one query use the table twice, as in a self-join.
     */
    public static final QRolesHistory rolesHistory = new QRolesHistory("roles_history");

    public final NumberPath<Long> _revisionActionId = createNumber("_revisionActionId", Long.class);

    public final NumberPath<Long> _revisionId = createNumber("_revisionId", Long.class);

    /**
     * Typed as Object because addMetadata declares the column as Types.OTHER, the JDBC code for a
     * database-specific type, so values pass through as the driver supplies them.
     */
    public final SimplePath<Object> _revisionJson = createSimple("_revisionJson", Object.class);

    public final DateTimePath<java.time.OffsetDateTime> _revisionTimestamp = createDateTime("_revisionTimestamp", java.time.OffsetDateTime.class);

    public final StringPath roleId = createString("roleId");

    public final SimplePath<Object> roleJson = createSimple("roleJson", Object.class);

    public final com.querydsl.sql.PrimaryKey<QRolesHistory> rolesHistoryPkey = createPrimaryKey(_revisionId);

    public QRolesHistory(String variable) {
        // Field initializers have already run once super returns, so addMetadata sees every path
        // set. Without this call no path would carry its snake_case column name such as
        // _revision_id.
        super(QRolesHistory.class, PathMetadataFactory.forVariable(variable), "public", "roles_history");
        addMetadata();
    }

    public QRolesHistory(String variable, String schema, String table) {
        super(QRolesHistory.class, PathMetadataFactory.forVariable(variable), schema, table);
        addMetadata();
    }

    public QRolesHistory(String variable, String schema) {
        super(QRolesHistory.class, PathMetadataFactory.forVariable(variable), schema, "roles_history");
        addMetadata();
    }

    public QRolesHistory(Path<? extends QRolesHistory> path) {
        super(path.getType(), path.getMetadata(), "public", "roles_history");
        addMetadata();
    }

    public QRolesHistory(PathMetadata metadata) {
        super(QRolesHistory.class, metadata, "public", "roles_history");
        addMetadata();
    }

    public void addMetadata() {
        // Size 19 is the decimal digit count of a signed 64-bit value. withIndex records the
        // column's position in the table, so the order of these calls, which is alphabetical by
        // field, does not need to match the table order.
        addMetadata(_revisionActionId, ColumnMetadata.named("_revision_action_id").withIndex(2).ofType(Types.BIGINT).withSize(19).notNull());
        addMetadata(_revisionId, ColumnMetadata.named("_revision_id").withIndex(1).ofType(Types.BIGINT).withSize(19).notNull());
        addMetadata(_revisionJson, ColumnMetadata.named("_revision_json").withIndex(3).ofType(Types.OTHER).withSize(Integer.MAX_VALUE).notNull());
        // The timestamp is the sixth and last column, and stores 6 fractional-second digits.
        addMetadata(_revisionTimestamp, ColumnMetadata.named("_revision_timestamp").withIndex(6).ofType(Types.TIMESTAMP).withSize(35).withDigits(6).notNull());
        addMetadata(roleId, ColumnMetadata.named("role_id").withIndex(4).ofType(Types.VARCHAR).withSize(2147483647).notNull());
        addMetadata(roleJson, ColumnMetadata.named("role_json").withIndex(5).ofType(Types.OTHER).withSize(Integer.MAX_VALUE).notNull());
    }

}
