/*
 * Maps user_mappings_history, which holds the same three user mapping columns as user_mappings
 * plus four revision columns, for Querydsl SQL queries. Unlike the live table, the primary key is
 * _revisionId alone, so any number of rows may share one artifact id and user login pair, and no
 * foreign key to the artifact table is declared here. addMetadata, called from every constructor,
 * places the revision id, action id and revision JSON at positions 1 to 3, the mapping columns at
 * 4 to 6 and the timestamp at 7.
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
import com.querydsl.sql.RelationalPathBase;

import java.sql.Types;

/**
 * QUserMappingsHistory is a Querydsl query type for QUserMappingsHistory
 */
public class QUserMappingsHistory extends RelationalPathBase<QUserMappingsHistory> {

    private static final long serialVersionUID = -2116529345;

    /**
     * Default shared instance; its alias equals the table name, which matters when the same table
     * appears twice in one query.
     */
    public static final QUserMappingsHistory userMappingsHistory = new QUserMappingsHistory("user_mappings_history");

    /**
     * Action id is a required BIGINT, but this class declares no foreign key on it, whereas
     * Q_historyRevisions declares one to QHistoryActions.
     */
    public final NumberPath<Long> _revisionActionId = createNumber("_revisionActionId", Long.class);

    public final NumberPath<Long> _revisionId = createNumber("_revisionId", Long.class);

    public final SimplePath<Object> _revisionJson = createSimple("_revisionJson", Object.class);

    public final DateTimePath<java.time.OffsetDateTime> _revisionTimestamp = createDateTime("_revisionTimestamp", java.time.OffsetDateTime.class);

    public final StringPath userMappingArtifactId = createString("userMappingArtifactId");

    public final SimplePath<Object> userMappingJson = createSimple("userMappingJson", Object.class);

    public final StringPath userMappingUserLogin = createString("userMappingUserLogin");

    /**
     * Keyed only by _revisionId; for example, two revisions of the same artifact and login pair
     * differ in this table only by their revision ids.
     */
    public final com.querydsl.sql.PrimaryKey<QUserMappingsHistory> userMappingsHistoryPkey = createPrimaryKey(_revisionId);

    public QUserMappingsHistory(String variable) {
        super(QUserMappingsHistory.class, PathMetadataFactory.forVariable(variable), "public", "user_mappings_history");
        addMetadata();
    }

    public QUserMappingsHistory(String variable, String schema, String table) {
        super(QUserMappingsHistory.class, PathMetadataFactory.forVariable(variable), schema, table);
        addMetadata();
    }

    public QUserMappingsHistory(String variable, String schema) {
        super(QUserMappingsHistory.class, PathMetadataFactory.forVariable(variable), schema, "user_mappings_history");
        addMetadata();
    }

    public QUserMappingsHistory(Path<? extends QUserMappingsHistory> path) {
        super(path.getType(), path.getMetadata(), "public", "user_mappings_history");
        addMetadata();
    }

    public QUserMappingsHistory(PathMetadata metadata) {
        super(QUserMappingsHistory.class, metadata, "public", "user_mappings_history");
        addMetadata();
    }

    /**
     * The timestamp keeps 6 fractional digits, that is microsecond precision, within a declared
     * size of 35; every column here is notNull.
     */
    public void addMetadata() {
        addMetadata(_revisionActionId, ColumnMetadata.named("_revision_action_id").withIndex(2).ofType(Types.BIGINT).withSize(19).notNull());
        addMetadata(_revisionId, ColumnMetadata.named("_revision_id").withIndex(1).ofType(Types.BIGINT).withSize(19).notNull());
        addMetadata(_revisionJson, ColumnMetadata.named("_revision_json").withIndex(3).ofType(Types.OTHER).withSize(2147483647).notNull());
        addMetadata(_revisionTimestamp, ColumnMetadata.named("_revision_timestamp").withIndex(7).ofType(Types.TIMESTAMP).withSize(35).withDigits(6).notNull());
        addMetadata(userMappingArtifactId, ColumnMetadata.named("user_mapping_artifact_id").withIndex(4).ofType(Types.VARCHAR).withSize(2147483647).notNull());
        addMetadata(userMappingJson, ColumnMetadata.named("user_mapping_json").withIndex(6).ofType(Types.OTHER).withSize(2147483647).notNull());
        addMetadata(userMappingUserLogin, ColumnMetadata.named("user_mapping_user_login").withIndex(5).ofType(Types.VARCHAR).withSize(2147483647).notNull());
    }

}
