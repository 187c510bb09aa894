/*
 * Describes the all_action_changes relation for Querydsl SQL queries. The shared static instance,
 * or any constructed one, exposes four typed column paths. Every constructor calls addMetadata, so
 * each path is tied to its SQL column name, position and JDBC type before use.
 */
package com.daltetra.gh.core.storage.sql.model;

import com.querydsl.core.types.Path;
import com.querydsl.core.types.PathMetadata;
import com.querydsl.core.types.PathMetadataFactory;
import com.querydsl.core.types.dsl.DateTimePath;
import com.querydsl.core.types.dsl.NumberPath;
import com.querydsl.core.types.dsl.StringPath;
import com.querydsl.sql.ColumnMetadata;
import com.querydsl.sql.RelationalPathBase;

import java.sql.Types;
import java.time.OffsetDateTime;

/**
 * QAllActionChanges is a Querydsl query type for QAllActionChanges
 */
public class QAllActionChanges extends RelationalPathBase<QAllActionChanges> {

    private static final long serialVersionUID = -2055717295;

    /**
     * Ready-made instance whose alias is also all_action_changes, in the public schema.
     */
    public static final QAllActionChanges allActionChanges = new QAllActionChanges(
            "all_action_changes");

    public final NumberPath<Long> _revisionActionId = createNumber(
            "_revisionActionId", Long.class);

    public final DateTimePath<OffsetDateTime> _revisionTimestamp = createDateTime(
            "_revisionTimestamp", OffsetDateTime.class);

    public final StringPath artifactId = createString("artifactId");

    public final NumberPath<Integer> foreignEntity = createNumber(
            "foreignEntity", Integer.class);

    /**
     * Uses the given alias with the default public schema and table name; the other constructors
     * differ only in which of variable, schema and table they take from the caller.
     */
    public QAllActionChanges(String variable) {
        super(QAllActionChanges.class, PathMetadataFactory.forVariable(variable), "public",
                "all_action_changes");
        addMetadata();
    }

    public QAllActionChanges(String variable, String schema, String table) {
        super(QAllActionChanges.class, PathMetadataFactory.forVariable(variable), schema, table);
        addMetadata();
    }

    public QAllActionChanges(String variable, String schema) {
        super(QAllActionChanges.class, PathMetadataFactory.forVariable(variable), schema,
                "all_action_changes");
        addMetadata();
    }

    /**
     * Reuses the type and metadata of an existing path, such as an alias, while keeping the public
     * schema and table.
     */
    public QAllActionChanges(Path<? extends QAllActionChanges> path) {
        super(path.getType(), path.getMetadata(), "public", "all_action_changes");
        addMetadata();
    }

    public QAllActionChanges(PathMetadata metadata) {
        super(QAllActionChanges.class, metadata, "public", "all_action_changes");
        addMetadata();
    }

    public void addMetadata() {
        // Column positions come from withIndex, not from call order: the timestamp is column 1 and
        // the action id column 2, although the id is registered first.
        addMetadata(
                _revisionActionId,
                ColumnMetadata.named("_revision_action_id").withIndex(2).ofType(Types.BIGINT)
                        .withSize(19));
        addMetadata(_revisionTimestamp, ColumnMetadata.named("_revision_timestamp").withIndex(1)
                .ofType(Types.TIMESTAMP).withSize(35).withDigits(6));
        addMetadata(artifactId, ColumnMetadata.named("artifact_id").withIndex(3).ofType(Types.VARCHAR)
                .withSize(2147483647));
        addMetadata(foreignEntity, ColumnMetadata.named("foreign_entity").withIndex(4).ofType(Types.INTEGER)
                .withSize(10));
    }

}
