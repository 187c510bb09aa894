/*
 * Maps the uploaded_files table for Querydsl SQL: each row holds a text id, a JSON value and the
 * raw file bytes. The constructors hand a schema and a table to RelationalPathBase and then run
 * addMetadata, which attaches the column names, positions, JDBC types and nullability to the path
 * fields. The id is the primary key. It is also the target of the key in
 * uploaded_file_relationships, which is declared here as an inverse foreign key so that joins can
 * start from this side.
 */
package com.daltetra.gh.core.storage.sql.model;

import com.querydsl.core.types.Path;
import com.querydsl.core.types.PathMetadata;
import com.querydsl.core.types.PathMetadataFactory;
import com.querydsl.core.types.dsl.SimplePath;
import com.querydsl.core.types.dsl.StringPath;
import com.querydsl.sql.ColumnMetadata;
import com.querydsl.sql.PrimaryKey;
import com.querydsl.sql.RelationalPathBase;

import java.sql.Types;

/**
 * QUploadedFiles is a Querydsl query type for QUploadedFiles
 */
public class QUploadedFiles extends RelationalPathBase<QUploadedFiles> {

    private static final long serialVersionUID = -1785905326;

    /**
     * Shared instance aliased by the table name; self-joins need a second instance.
     */
    public static final QUploadedFiles uploadedFiles = new QUploadedFiles("uploaded_files");

    /**
     * The file content as byte[], mapped to JDBC BINARY with no notNull, so a row can exist
     * without data. Selecting this path reads the whole content.
     */
    public final SimplePath<byte[]> uploadedFileData = createSimple("uploadedFileData", byte[].class);

    public final StringPath uploadedFileId = createString("uploadedFileId");

    public final SimplePath<Object> uploadedFileJson = createSimple("uploadedFileJson", Object.class);

    public final PrimaryKey<QUploadedFiles> uploadedFilesPkey = createPrimaryKey(uploadedFileId);

    /**
     * The inverse side of the key declared in QUploadedFileRelationships: it pairs
     * uploaded_file_id here with uploaded_file_relationship_uploaded_file_id there.
     */
    public final com.querydsl.sql.ForeignKey<QUploadedFileRelationships> _uploadedFileRelationshipsUploadedFileRelationshipUpFkey = createInvForeignKey(uploadedFileId, "uploaded_file_relationship_uploaded_file_id");

    public QUploadedFiles(String variable) {
        super(QUploadedFiles.class, PathMetadataFactory.forVariable(variable), "public", "uploaded_files");
        addMetadata();
    }

    public QUploadedFiles(String variable, String schema, String table) {
        super(QUploadedFiles.class, PathMetadataFactory.forVariable(variable), schema, table);
        addMetadata();
    }

    public QUploadedFiles(String variable, String schema) {
        super(QUploadedFiles.class, PathMetadataFactory.forVariable(variable), schema, "uploaded_files");
        addMetadata();
    }

    public QUploadedFiles(Path<? extends QUploadedFiles> path) {
        super(path.getType(), path.getMetadata(), "public", "uploaded_files");
        addMetadata();
    }

    public QUploadedFiles(PathMetadata metadata) {
        super(QUploadedFiles.class, metadata, "public", "uploaded_files");
        addMetadata();
    }

    /**
     * uploaded_file_data, at position 3, is the only nullable column here. The id is at 1 and the
     * JSON at 2.
     */
    public void addMetadata() {
        addMetadata(uploadedFileData, ColumnMetadata.named("uploaded_file_data").withIndex(3).ofType(Types.BINARY).withSize(2147483647));
        addMetadata(uploadedFileId, ColumnMetadata.named("uploaded_file_id").withIndex(1).ofType(Types.VARCHAR).withSize(2147483647).notNull());
        addMetadata(uploadedFileJson, ColumnMetadata.named("uploaded_file_json").withIndex(2).ofType(Types.OTHER).withSize(2147483647).notNull());
    }

}
