/*
 * Describes the artifact_role_assignments table to Querydsl: a varchar artifact id used as the
 * primary key and a non-null JSON column. Unlike the governance settings type, it declares no
 * foreign key to the artifacts table. The static instance uses the table name as its alias and
 * targets the public schema. Every constructor ends with addMetadata, so column names and
 * positions are known to queries and row mappers that resolve them by path.
 */
package com.daltetra.gh.core.storage.sql.model;

import com.querydsl.core.types.Path;
import com.querydsl.core.types.PathMetadata;
import com.querydsl.core.types.dsl.StringPath;
import com.querydsl.sql.ColumnMetadata;

import java.sql.Types;

import static com.querydsl.core.types.PathMetadataFactory.forVariable;

/**
 * QArtifactRoleAssignments is a Querydsl query type for QArtifactRoleAssignments
 */
public class QArtifactRoleAssignments extends com.querydsl.sql.RelationalPathBase<QArtifactRoleAssignments> {

    private static final long serialVersionUID = -1819628967;

    public static final QArtifactRoleAssignments artifactRoleAssignments = new QArtifactRoleAssignments("artifact_role_assignments");

    public final StringPath artifactRoleAssignmentsArtifactId = createString("artifactRoleAssignmentsArtifactId");

    public final com.querydsl.core.types.dsl.SimplePath<Object> artifactRoleAssignmentsJson = createSimple("artifactRoleAssignmentsJson", Object.class);

    /**
     * The artifact id alone is the key, so each artifact has at most one role-assignment row.
     */
    public final com.querydsl.sql.PrimaryKey<QArtifactRoleAssignments> artifactRoleAssignmentsPkey = createPrimaryKey(artifactRoleAssignmentsArtifactId);

    public QArtifactRoleAssignments(String variable) {
        super(QArtifactRoleAssignments.class, forVariable(variable), "public", "artifact_role_assignments");
        addMetadata();
    }

    public QArtifactRoleAssignments(String variable, String schema, String table) {
        super(QArtifactRoleAssignments.class, forVariable(variable), schema, table);
        addMetadata();
    }

    public QArtifactRoleAssignments(String variable, String schema) {
        super(QArtifactRoleAssignments.class, forVariable(variable), schema, "artifact_role_assignments");
        addMetadata();
    }

    public QArtifactRoleAssignments(Path<? extends QArtifactRoleAssignments> path) {
        super(path.getType(), path.getMetadata(), "public", "artifact_role_assignments");
        addMetadata();
    }

    public QArtifactRoleAssignments(PathMetadata metadata) {
        super(QArtifactRoleAssignments.class, metadata, "public", "artifact_role_assignments");
        addMetadata();
    }

    public void addMetadata() {
        // Column positions 1 and 2 must match the table; the unbounded size 2147483647 and
        // Types.OTHER for the JSON column follow the same convention as the other table types.
        addMetadata(artifactRoleAssignmentsArtifactId, ColumnMetadata.named("artifact_role_assignments_artifact_id").withIndex(1).ofType(Types.VARCHAR).withSize(2147483647).notNull());
        addMetadata(artifactRoleAssignmentsJson, ColumnMetadata.named("artifact_role_assignments_json").withIndex(2).ofType(Types.OTHER).withSize(2147483647).notNull());
    }

}
