/*
 * Describes the signoffs table to Querydsl SQL: artifact, step, blueprint and version ids as text,
 * plus one Types.OTHER payload column, all not null. Rows are keyed by artifact id and step id, so
 * each artifact holds at most one signoff per step. The blueprint and version ids are ordinary
 * columns outside that key. signoff_artifact_id also mirrors a foreign key onto artifact_id of the
 * artifacts table, and every constructor finishes with addMetadata to attach column details.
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
 * QSignoffs is a Querydsl query type for QSignoffs
 */
public class QSignoffs extends com.querydsl.sql.RelationalPathBase<QSignoffs> {

    private static final long serialVersionUID = -29084698;

    /**
     * Shared default instance aliased signoffs; another variable name gives a second alias for
     * joins.
     */
    public static final QSignoffs signoffs = new QSignoffs("signoffs");

    public final StringPath signoffArtifactId = createString("signoffArtifactId");

    public final StringPath signoffBlueprintId = createString("signoffBlueprintId");

    public final SimplePath<Object> signoffJson = createSimple("signoffJson", Object.class);

    public final StringPath signoffStepId = createString("signoffStepId");

    public final StringPath signoffVersionId = createString("signoffVersionId");

    /**
     * Key order is artifact then step, matching column positions 1 and 2.
     */
    public final com.querydsl.sql.PrimaryKey<QSignoffs> signoffsPkey = createPrimaryKey(signoffArtifactId, signoffStepId);

    /**
     * Single-column form: only the target column artifact_id is named, and the target table comes
     * from the QArtifacts type parameter.
     */
    public final com.querydsl.sql.ForeignKey<QArtifacts> signoffsSignoffArtifactIdFkey = createForeignKey(signoffArtifactId, "artifact_id");

    public QSignoffs(String variable) {
        super(QSignoffs.class, PathMetadataFactory.forVariable(variable), "public", "signoffs");
        addMetadata();
    }

    public QSignoffs(String variable, String schema, String table) {
        super(QSignoffs.class, PathMetadataFactory.forVariable(variable), schema, table);
        addMetadata();
    }

    public QSignoffs(String variable, String schema) {
        super(QSignoffs.class, PathMetadataFactory.forVariable(variable), schema, "signoffs");
        addMetadata();
    }

    public QSignoffs(Path<? extends QSignoffs> path) {
        super(path.getType(), path.getMetadata(), "public", "signoffs");
        addMetadata();
    }

    public QSignoffs(PathMetadata metadata) {
        super(QSignoffs.class, metadata, "public", "signoffs");
        addMetadata();
    }

    public void addMetadata() {
        addMetadata(signoffArtifactId, ColumnMetadata.named("signoff_artifact_id").withIndex(1).ofType(Types.VARCHAR).withSize(2147483647).notNull());
        addMetadata(signoffBlueprintId, ColumnMetadata.named("signoff_blueprint_id").withIndex(3).ofType(Types.VARCHAR).withSize(2147483647).notNull());
        addMetadata(signoffJson, ColumnMetadata.named("signoff_json").withIndex(5).ofType(Types.OTHER).withSize(Integer.MAX_VALUE).notNull());
        // The step id sits at position 2, so the table order is artifact, step, blueprint,
        // version, JSON, even though the fields are declared alphabetically.
        addMetadata(signoffStepId, ColumnMetadata.named("signoff_step_id").withIndex(2).ofType(Types.VARCHAR).withSize(2147483647).notNull());
        addMetadata(signoffVersionId, ColumnMetadata.named("signoff_version_id").withIndex(4).ofType(Types.VARCHAR).withSize(2147483647).notNull());
    }

}
