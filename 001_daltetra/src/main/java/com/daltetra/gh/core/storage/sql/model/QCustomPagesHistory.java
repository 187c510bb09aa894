/*
 * Describes the custom_pages_history table to QueryDSL SQL, so queries can use typed column paths
 * instead of raw column strings. Each constructor passes the base class a query variable plus a
 * schema and table name, then calls addMetadata. addMetadata binds every path field to its SQL
 * column name, ordinal position, JDBC type, size and nullability. The shared static instance is
 * the usual entry point; a second instance with another variable name is needed when the table
 * appears twice in one query, as in a self-join. Rows are keyed only by _revisionId, so one custom
 * page id may occur in many rows.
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
import com.querydsl.sql.PrimaryKey;
import com.querydsl.sql.RelationalPathBase;

import java.sql.Types;
import java.time.OffsetDateTime;

public class QCustomPagesHistory extends RelationalPathBase<QCustomPagesHistory> {
    private static final long serialVersionUID = -325808186L;

    /**
     * The one-argument constructor gives this instance the table name as its query alias and the
     * default "public" schema.
     */
    public static final QCustomPagesHistory customPagesHistory = new QCustomPagesHistory("custom_pages_history");

    public final NumberPath<Long> _revisionActionId = createNumber("_revisionActionId", Long.class);
    public final NumberPath<Long> _revisionId = createNumber("_revisionId", Long.class);
    /**
     * Typed only as Object and mapped to Types.OTHER in addMetadata, so callers get no
     * compile-time type for the value.
     */
    public final SimplePath<Object> _revisionJson = createSimple("_revisionJson", Object.class);
    public final DateTimePath<OffsetDateTime> _revisionTimestamp = createDateTime("_revisionTimestamp", OffsetDateTime.class);
    public final StringPath customPageId = createString("customPageId");
    /**
     * addMetadata gives this column no notNull, so reads can return null, and unboxing the result
     * to int would then throw.
     */
    public final NumberPath<Integer> customPageIndex = createNumber("customPageIndex", Integer.class);
    public final SimplePath<Object> customPageJson = createSimple("customPageJson", Object.class);
    public final PrimaryKey<QCustomPagesHistory> customPagesHistoryPkey = createPrimaryKey(_revisionId);

    public QCustomPagesHistory(String variable) {
        // Java runs field initializers before the rest of this constructor body, so every path
        // above already exists when addMetadata registers it.
        super(QCustomPagesHistory.class, PathMetadataFactory.forVariable(variable), "public", "custom_pages_history");
        addMetadata();
    }

    public QCustomPagesHistory(String variable, String schema, String table) {
        super(QCustomPagesHistory.class, PathMetadataFactory.forVariable(variable), schema, table);
        addMetadata();
    }

    public QCustomPagesHistory(String variable, String schema) {
        super(QCustomPagesHistory.class, PathMetadataFactory.forVariable(variable), schema, "custom_pages_history");
        addMetadata();
    }

    public QCustomPagesHistory(Path<? extends QCustomPagesHistory> path) {
        // The type comes from the given path rather than this class, so a path of a subclass keeps
        // its own class.
        super(path.getType(), path.getMetadata(), "public", "custom_pages_history");
        addMetadata();
    }

    public QCustomPagesHistory(PathMetadata metadata) {
        super(QCustomPagesHistory.class, metadata, "public", "custom_pages_history");
        addMetadata();
    }

    public void addMetadata() {
        // withIndex is the column's ordinal position in the table, not the order of these calls:
        // _revision_id is 1, _revision_action_id is 2, and _revision_timestamp comes last at 7.
        addMetadata(_revisionActionId, ColumnMetadata.named("_revision_action_id").withIndex(2).ofType(Types.BIGINT).withSize(19).notNull());
        addMetadata(_revisionId, ColumnMetadata.named("_revision_id").withIndex(1).ofType(Types.BIGINT).withSize(19).notNull());
        addMetadata(_revisionJson, ColumnMetadata.named("_revision_json").withIndex(3).ofType(Types.OTHER).withSize(2147483647).notNull());
        // withDigits(6) keeps six fractional-second digits, that is microsecond precision.
        addMetadata(_revisionTimestamp, ColumnMetadata.named("_revision_timestamp").withIndex(7).ofType(Types.TIMESTAMP).withSize(35).withDigits(6).notNull());
        addMetadata(customPageId, ColumnMetadata.named("custom_page_id").withIndex(4).ofType(Types.VARCHAR).withSize(2147483647).notNull());
        addMetadata(customPageIndex, ColumnMetadata.named("custom_page_index").withIndex(5).ofType(Types.INTEGER).withSize(10));
        addMetadata(customPageJson, ColumnMetadata.named("custom_page_json").withIndex(6).ofType(Types.OTHER).withSize(2147483647).notNull());
    }

}
