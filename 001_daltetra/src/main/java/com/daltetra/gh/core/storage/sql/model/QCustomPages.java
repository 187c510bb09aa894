/*
 * Describes the custom_pages table for Querydsl SQL: a string id as primary key and a second
 * column of JDBC type OTHER exposed as an untyped Object path. Constructors pass path metadata,
 * schema and table to RelationalPathBase, then call addMetadata to bind both paths to their
 * columns.
 */
package com.daltetra.gh.core.storage.sql.model;

import static com.querydsl.core.types.PathMetadataFactory.forVariable;

import com.querydsl.core.types.dsl.StringPath;
import com.querydsl.sql.ColumnMetadata;

import java.sql.Types;

public class QCustomPages extends com.querydsl.sql.RelationalPathBase<QCustomPages> {

    private static final long serialVersionUID = -718592786;

    /**
     * Default alias named after the table, in schema public.
     */
    public static final QCustomPages customPages = new QCustomPages("custom_pages");

    public final StringPath customPageId = createString("customPageId");

    public final com.querydsl.core.types.dsl.SimplePath<Object> customPageJson = createSimple("customPageJson", Object.class);

    /**
     * Single-column key, so each page id appears at most once; no foreign keys link this table to
     * others.
     */
    public final com.querydsl.sql.PrimaryKey<QCustomPages> customPagesPkey = createPrimaryKey(customPageId);

    public QCustomPages(String variable) {
        super(QCustomPages.class, forVariable(variable), "public", "custom_pages");
        addMetadata();
    }

    public QCustomPages(String variable, String schema, String table) {
        super(QCustomPages.class, forVariable(variable), schema, table);
        addMetadata();
    }

    public QCustomPages(String variable, String schema) {
        super(QCustomPages.class, forVariable(variable), schema, "custom_pages");
        addMetadata();
    }

    public QCustomPages(com.querydsl.core.types.Path<? extends QCustomPages> path) {
        super(path.getType(), path.getMetadata(), "public", "custom_pages");
        addMetadata();
    }

    public QCustomPages(com.querydsl.core.types.PathMetadata metadata) {
        super(QCustomPages.class, metadata, "public", "custom_pages");
        addMetadata();
    }

    /**
     * Both columns are notNull, id at position 1 and payload at 2.
     */
    public void addMetadata() {
        addMetadata(customPageId, ColumnMetadata.named("custom_page_id").withIndex(1).ofType(Types.VARCHAR).withSize(2147483647).notNull());
        addMetadata(customPageJson, ColumnMetadata.named("custom_page_json").withIndex(2).ofType(Types.OTHER).withSize(2147483647).notNull());
    }

}
