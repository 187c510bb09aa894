/*
 * Describes the artifact_role_assignments_history table to Querydsl SQL so that queries can refer
 * to its six columns through typed path fields. Each constructor passes an alias, a schema and a
 * table name to RelationalPathBase and then calls addMetadata. addMetadata binds each path field
 * to its SQL column name, position, JDBC type code and size. The field names are camelCase and
 * differ from the column names, so that binding is what connects the two.
 */
package com.daltetra.gh.core.storage.sql.model;

import com.querydsl.core.types.Path;
import com.querydsl.core.types.PathMetadata;
import com.querydsl.core.types.PathMetadataFactory;
import com.querydsl.core.types.dsl.DateTimePath;
import com.querydsl.core.types.dsl.NumberPath;
import com.querydsl.core.types.dsl.StringPath;
import com.querydsl.sql.ColumnMetadata;

import java.sql.Types;

/**
 * QArtifactRoleAssignmentsHistory is a Querydsl query type for QArtifactRoleAssignmentsHistory
 */
@SuppressWarnings("deprecation")
public class QArtifactRoleAssignmentsHistory extends com.querydsl.sql.RelationalPathBase<QArtifactRoleAssignmentsHistory> {

    private static final long serialVersionUID = 2093165563;

    /**
     * Shared default instance whose alias is the table name. A query that uses this table twice,
     * such as a self-join, needs a second instance built with a different variable.
     */
    public static final QArtifactRoleAssignmentsHistory artifactRoleAssignmentsHistory = new QArtifactRoleAssignmentsHistory("artifact_role_assignments_history");

    /**
     * The names given to createNumber and the other factories are Java-side property names; the
     * SQL column names come only from ColumnMetadata.named in addMetadata.
     */
    public final NumberPath<Long> _revisionActionId = createNumber("_revisionActionId", Long.class);

    public final NumberPath<Long> _revisionId = createNumber("_revisionId", Long.class);

    public final com.querydsl.core.types.dsl.SimplePath<Object> _revisionJson = createSimple("_revisionJson", Object.class);

    public final DateTimePath<java.time.OffsetDateTime> _revisionTimestamp = createDateTime("_revisionTimestamp", java.time.OffsetDateTime.class);

    public final StringPath artifactRoleAssignmentsArtifactId = createString("artifactRoleAssignmentsArtifactId");

    public final com.querydsl.core.types.dsl.SimplePath<Object> artifactRoleAssignmentsJson = createSimple("artifactRoleAssignmentsJson", Object.class);

    /**
     * The primary key is the revision id alone, so the artifact id column is not part of this key.
     */
    public final com.querydsl.sql.PrimaryKey<QArtifactRoleAssignmentsHistory> artifactRoleAssignmentsHistoryPkey = createPrimaryKey(_revisionId);

    public QArtifactRoleAssignmentsHistory(String variable) {
        super(QArtifactRoleAssignmentsHistory.class, PathMetadataFactory.forVariable(variable), "public", "artifact_role_assignments_history");
        addMetadata();
    }

    /**
     * Points the same columns at a caller-chosen schema and table; both names are used exactly as
     * given.
     */
    public QArtifactRoleAssignmentsHistory(String variable, String schema, String table) {
        super(QArtifactRoleAssignmentsHistory.class, PathMetadataFactory.forVariable(variable), schema, table);
        addMetadata();
    }

    public QArtifactRoleAssignmentsHistory(String variable, String schema) {
        super(QArtifactRoleAssignmentsHistory.class, PathMetadataFactory.forVariable(variable), schema, "artifact_role_assignments_history");
        addMetadata();
    }

    /**
     * Takes the type and metadata from an existing path, such as an alias, but keeps the public
     * schema and the fixed table name.
     */
    public QArtifactRoleAssignmentsHistory(Path<? extends QArtifactRoleAssignmentsHistory> path) {
        super(path.getType(), path.getMetadata(), "public", "artifact_role_assignments_history");
        addMetadata();
    }

    public QArtifactRoleAssignmentsHistory(PathMetadata metadata) {
        super(QArtifactRoleAssignmentsHistory.class, metadata, "public", "artifact_role_assignments_history");
        addMetadata();
    }

    /**
     * withIndex sets each column's position in the table, and that position does not follow the
     * order of the calls here. The raw ofType numbers are JDBC type codes, and 2147483647 is
     * Integer.MAX_VALUE, used as the size of the string and Object-typed columns. Every column is
     * marked notNull.
     */
    public void addMetadata() {
        addMetadata(_revisionActionId, ColumnMetadata.named("_revision_action_id").withIndex(2).ofType(-5).withSize(19).notNull());
        addMetadata(_revisionId, ColumnMetadata.named("_revision_id").withIndex(1).ofType(-5).withSize(19).notNull());
        addMetadata(_revisionJson, ColumnMetadata.named("_revision_json").withIndex(3).ofType(1111).withSize(2147483647).notNull());
        // The timestamp column has size 35 and 6 fractional digits; the path declared above reads
        // it as an OffsetDateTime.
        addMetadata(_revisionTimestamp, ColumnMetadata.named("_revision_timestamp").withIndex(4).ofType(Types.TIMESTAMP).withSize(35).withDigits(6).notNull());
        addMetadata(artifactRoleAssignmentsArtifactId, ColumnMetadata.named("artifact_role_assignments_artifact_id").withIndex(5).ofType(Types.VARCHAR).withSize(2147483647).notNull());
        addMetadata(artifactRoleAssignmentsJson, ColumnMetadata.named("artifact_role_assignments_json").withIndex(6).ofType(1111).withSize(2147483647).notNull());
    }

}
