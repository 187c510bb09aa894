/*
 * Maps the uploaded_file_relationships table for Querydsl SQL: each row ties an uploaded file id
 * to an artifact id and carries a JSON value. The constructors pass a schema and a table to
 * RelationalPathBase and then call addMetadata to attach the column names, positions, JDBC types
 * and not-null flags to the path fields. The uploaded file id is both the primary key and a
 * foreign key to uploaded_files, and QUploadedFiles declares the matching inverse key. The
 * artifact id refers to artifact_id in the table that QArtifacts maps.
 */
package com.daltetra.gh.core.storage.sql.model;

import com.querydsl.core.types.Path;
import com.querydsl.core.types.PathMetadata;
import com.querydsl.core.types.PathMetadataFactory;
import com.querydsl.core.types.dsl.SimplePath;
import com.querydsl.core.types.dsl.StringPath;
import com.querydsl.sql.ColumnMetadata;
import com.querydsl.sql.ForeignKey;
import com.querydsl.sql.PrimaryKey;
import com.querydsl.sql.RelationalPathBase;

import java.sql.Types;

/**
 * QUploadedFileRelationships is a Querydsl query type for QUploadedFileRelationships
 */
public class QUploadedFileRelationships extends RelationalPathBase<QUploadedFileRelationships> {

    private static final long serialVersionUID = 1972136314;

    /**
     * Shared instance aliased by the table name; build another instance with a new variable for a
     * second reference in the same query.
     */
    public static final QUploadedFileRelationships uploadedFileRelationships = new QUploadedFileRelationships("uploaded_file_relationships");

    public final StringPath uploadedFileRelationshipArtifactId = createString("uploadedFileRelationshipArtifactId");

    public final SimplePath<Object> uploadedFileRelationshipJson = createSimple("uploadedFileRelationshipJson", Object.class);

    public final StringPath uploadedFileRelationshipUploadedFileId = createString("uploadedFileRelationshipUploadedFileId");

    /**
     * As declared, the key is the uploaded file id alone, so each uploaded file has at most one
     * relationship row.
     */
    public final PrimaryKey<QUploadedFileRelationships> uploadedFileRelationshipsPkey = createPrimaryKey(uploadedFileRelationshipUploadedFileId);

    /**
     * Leads from the artifact-id column to artifact_id in QArtifacts, so a join can use this key
     * instead of both column paths.
     */
    public final ForeignKey<QArtifacts> uploadedFileRelationshipsUploadedFileRelationshipArFkey = createForeignKey(uploadedFileRelationshipArtifactId, "artifact_id");

    /**
     * Uses the same column as the primary key and references uploaded_file_id. QUploadedFiles
     * holds the reverse side as an inverse foreign key.
     */
    public final ForeignKey<QUploadedFiles> uploadedFileRelationshipsUploadedFileRelationshipUpFkey = createForeignKey(uploadedFileRelationshipUploadedFileId, "uploaded_file_id");

    public QUploadedFileRelationships(String variable) {
        super(QUploadedFileRelationships.class, PathMetadataFactory.forVariable(variable), "public", "uploaded_file_relationships");
        addMetadata();
    }

    public QUploadedFileRelationships(String variable, String schema, String table) {
        super(QUploadedFileRelationships.class, PathMetadataFactory.forVariable(variable), schema, table);
        addMetadata();
    }

    public QUploadedFileRelationships(String variable, String schema) {
        super(QUploadedFileRelationships.class, PathMetadataFactory.forVariable(variable), schema, "uploaded_file_relationships");
        addMetadata();
    }

    public QUploadedFileRelationships(Path<? extends QUploadedFileRelationships> path) {
        // Takes the type and metadata from the given path, but the schema is always public and the
        // table uploaded_file_relationships.
        super(path.getType(), path.getMetadata(), "public", "uploaded_file_relationships");
        addMetadata();
    }

    public QUploadedFileRelationships(PathMetadata metadata) {
        super(QUploadedFileRelationships.class, metadata, "public", "uploaded_file_relationships");
        addMetadata();
    }

    /**
     * All three columns are notNull. The artifact id is at position 1, the uploaded file id at 2
     * and the JSON at 3, and text and JSON are sized Integer.MAX_VALUE.
     */
    public void addMetadata() {
        addMetadata(uploadedFileRelationshipArtifactId, ColumnMetadata.named("uploaded_file_relationship_artifact_id").withIndex(1).ofType(Types.VARCHAR).withSize(2147483647).notNull());
        addMetadata(uploadedFileRelationshipJson, ColumnMetadata.named("uploaded_file_relationship_json").withIndex(3).ofType(Types.OTHER).withSize(2147483647).notNull());
        addMetadata(uploadedFileRelationshipUploadedFileId, ColumnMetadata.named("uploaded_file_relationship_uploaded_file_id").withIndex(2).ofType(Types.VARCHAR).withSize(2147483647).notNull());
    }

}
