/*
 * Maps the single-column govern_schema_version table for QueryDSL SQL. The constructors set the
 * schema and table, defaulting to "public" and the table name, then call addMetadata to register
 * the one BIGINT column. No primary key is declared, so this model does not itself limit the table
 * to a single row.
 */
package com.daltetra.gh.core.storage.sql.model;

import com.querydsl.core.types.Path;
import com.querydsl.core.types.PathMetadata;
import com.querydsl.core.types.PathMetadataFactory;
import com.querydsl.core.types.dsl.NumberPath;
import com.querydsl.sql.ColumnMetadata;
import com.querydsl.sql.RelationalPathBase;

import java.sql.Types;

public class QGovernSchemaVersion extends RelationalPathBase<QGovernSchemaVersion> {
    private static final long serialVersionUID = 20733887L;

    public static final QGovernSchemaVersion governSchemaVersion = new QGovernSchemaVersion("govern_schema_version");

    /**
     * Non-null BIGINT of size 19, the number of digits in Long.MAX_VALUE (9223372036854775807).
     */
    public final NumberPath<Long> version = createNumber("version", Long.class);

    public QGovernSchemaVersion(String variable) {
        super(QGovernSchemaVersion.class, PathMetadataFactory.forVariable(variable), "public", "govern_schema_version");
        addMetadata();
    }

    public QGovernSchemaVersion(String variable, String schema, String table) {
        // The caller supplies both schema and table, so the same column model can be applied to a
        // table with another name.
        super(QGovernSchemaVersion.class, PathMetadataFactory.forVariable(variable), schema, table);
        addMetadata();
    }

    public QGovernSchemaVersion(String variable, String schema) {
        super(QGovernSchemaVersion.class, PathMetadataFactory.forVariable(variable), schema, "govern_schema_version");
        addMetadata();
    }

    public QGovernSchemaVersion(Path<? extends QGovernSchemaVersion> path) {
        super(path.getType(), path.getMetadata(), "public", "govern_schema_version");
        addMetadata();
    }

    public QGovernSchemaVersion(PathMetadata metadata) {
        super(QGovernSchemaVersion.class, metadata, "public", "govern_schema_version");
        addMetadata();
    }

    public void addMetadata() {
        // Position 1 is the table's only column.
        addMetadata(version, ColumnMetadata.named("version").withIndex(1).ofType(Types.BIGINT).withSize(19).notNull());
    }

}
