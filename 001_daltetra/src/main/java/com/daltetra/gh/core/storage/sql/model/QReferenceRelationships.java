/*
 * Maps reference_relationships in schema public for Querydsl SQL: each row links a from-artifact
 * id to a to-artifact id and carries a JSON value. Both id columns are declared as foreign keys to
 * artifact_id of the QArtifacts table, so joins to the artifact at either end can be built from
 * these keys. Constructors choose the alias, schema and table, and each calls addMetadata to bind
 * the paths to columns.
 */
package com.daltetra.gh.core.storage.sql.model;

import com.querydsl.core.types.Path;
import com.querydsl.core.types.PathMetadata;
import com.querydsl.core.types.PathMetadataFactory;
import com.querydsl.core.types.dsl.SimplePath;
import com.querydsl.core.types.dsl.StringPath;
import com.querydsl.sql.ColumnMetadata;

import java.sql.Types;

/**
 * QReferenceRelationships is a Querydsl query type for QReferenceRelationships
 */
public class QReferenceRelationships extends com.querydsl.sql.RelationalPathBase<QReferenceRelationships> {

    private static final long serialVersionUID = 557167285;

    /**
     * Default instance whose variable is the table name and SQL alias. A second instance is needed
     * to join the table to itself.
     */
    public static final QReferenceRelationships referenceRelationships = new QReferenceRelationships("reference_relationships");

    public final StringPath referenceRelationshipArtifactIdFrom = createString("referenceRelationshipArtifactIdFrom");

    public final StringPath referenceRelationshipArtifactIdTo = createString("referenceRelationshipArtifactIdTo");

    public final SimplePath<Object> referenceRelationshipJson = createSimple("referenceRelationshipJson", Object.class);

    /**
     * This key is on referenceRelationshipArtifactIdTo, and the field below is on the from column,
     * so choose the key by its column, not by its field name.
     */
    public final com.querydsl.sql.ForeignKey<QArtifacts> referenceRelationshipsReferenceRelationshipArtifact_fkey1 = createForeignKey(referenceRelationshipArtifactIdTo, "artifact_id");

    public final com.querydsl.sql.ForeignKey<QArtifacts> referenceRelationshipsReferenceRelationshipArtifactIFkey = createForeignKey(referenceRelationshipArtifactIdFrom, "artifact_id");

    public QReferenceRelationships(String variable) {
        super(QReferenceRelationships.class, PathMetadataFactory.forVariable(variable), "public", "reference_relationships");
        addMetadata();
    }

    public QReferenceRelationships(String variable, String schema, String table) {
        super(QReferenceRelationships.class, PathMetadataFactory.forVariable(variable), schema, table);
        addMetadata();
    }

    public QReferenceRelationships(String variable, String schema) {
        super(QReferenceRelationships.class, PathMetadataFactory.forVariable(variable), schema, "reference_relationships");
        addMetadata();
    }

    public QReferenceRelationships(Path<? extends QReferenceRelationships> path) {
        super(path.getType(), path.getMetadata(), "public", "reference_relationships");
        addMetadata();
    }

    public QReferenceRelationships(PathMetadata metadata) {
        super(QReferenceRelationships.class, metadata, "public", "reference_relationships");
        addMetadata();
    }

    /**
     * All three columns are notNull, so an insert must supply both artifact ids and the JSON
     * value. Positions are from 1, to 2 and JSON 3.
     */
    public void addMetadata() {
        addMetadata(referenceRelationshipArtifactIdFrom, ColumnMetadata.named("reference_relationship_artifact_id_from").withIndex(1).ofType(Types.VARCHAR).withSize(2147483647).notNull());
        addMetadata(referenceRelationshipArtifactIdTo, ColumnMetadata.named("reference_relationship_artifact_id_to").withIndex(2).ofType(Types.VARCHAR).withSize(2147483647).notNull());
        addMetadata(referenceRelationshipJson, ColumnMetadata.named("reference_relationship_json").withIndex(3).ofType(Types.OTHER).withSize(2147483647).notNull());
    }

}
