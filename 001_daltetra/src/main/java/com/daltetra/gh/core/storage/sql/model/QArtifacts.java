/*
 * Maps the artifacts table to Querydsl SQL. It has an artifact id key, a blueprint id and version
 * id pair, and an Object-typed payload column. Besides its own keys, it declares inverse foreign
 * keys that name columns in other tables referencing artifact_id, so joins can be built from
 * either side. As in the sibling types, each constructor sets the alias, schema and table and then
 * calls addMetadata to bind fields to columns.
 */
package com.daltetra.gh.core.storage.sql.model;

import com.querydsl.core.types.Path;
import com.querydsl.core.types.PathMetadata;
import com.querydsl.core.types.PathMetadataFactory;
import com.querydsl.core.types.dsl.StringPath;
import com.querydsl.sql.ColumnMetadata;

import java.sql.Types;
import java.util.Arrays;

/**
 * QArtifacts is a Querydsl query type for QArtifacts
 */
@SuppressWarnings("deprecation")
public class QArtifacts extends com.querydsl.sql.RelationalPathBase<QArtifacts> {

    private static final long serialVersionUID = -1425755716;

    /**
     * Default instance with the table name as alias. Self-joins need a second instance with
     * another variable.
     */
    public static final QArtifacts artifacts = new QArtifacts("artifacts");

    public final StringPath artifactBlueprintId = createString("artifactBlueprintId");

    public final StringPath artifactId = createString("artifactId");

    public final com.querydsl.core.types.dsl.SimplePath<Object> artifactJson = createSimple("artifactJson", Object.class);

    public final StringPath artifactVersionId = createString("artifactVersionId");

    public final com.querydsl.sql.PrimaryKey<QArtifacts> artifactsPkey = createPrimaryKey(artifactId);

    /**
     * Composite foreign key: the blueprint id and version id columns match
     * blueprint_version_blueprint_id and blueprint_version_version_id in QBlueprintVersions. The
     * two lists are paired by position, so they must keep the same order.
     */
    public final com.querydsl.sql.ForeignKey<QBlueprintVersions> artifactsArtifactBlueprintIdArtifactVersionIdFkey = createForeignKey(Arrays.asList(artifactBlueprintId, artifactVersionId), Arrays.asList("blueprint_version_blueprint_id", "blueprint_version_version_id"));

    /**
     * Inverse keys each name the column in another table that holds an artifact id, here
     * artifact_governance_settings_artifact_id in QArtifactGovernanceSettings. They describe
     * references into this table rather than constraints on its own columns.
     */
    public final com.querydsl.sql.ForeignKey<QArtifactGovernanceSettings> _artifactGovernanceSettings_arIdFkey = createInvForeignKey(artifactId, "artifact_governance_settings_artifact_id");

    public final com.querydsl.sql.ForeignKey<QArtifactSubscriptions> _artifactSubscriptionsArtifactSubscriptionArtifactIdFkey = createInvForeignKey(artifactId, "artifact_subscription_artifact_id");

    public final com.querydsl.sql.ForeignKey<QGlobalApiKeyMappings> _globalApiKeyMappingsGlobalApiKeyMappingArtifactIFkey = createInvForeignKey(artifactId, "global_api_key_mapping_artifact_id");

    public final com.querydsl.sql.ForeignKey<QGroupMappings> _groupMappingsGroupMappingArtifactIdFkey = createInvForeignKey(artifactId, "group_mapping_artifact_id");

    /**
     * QReferenceRelationships references artifacts twice, through its to column here and its from
     * column below. Each relationship row can therefore point at two artifacts, and each direction
     * gets its own key.
     */
    public final com.querydsl.sql.ForeignKey<QReferenceRelationships> _referenceRelationshipsReferenceRelationshipArtifact_fkey1 = createInvForeignKey(artifactId, "reference_relationship_artifact_id_to");

    public final com.querydsl.sql.ForeignKey<QReferenceRelationships> _referenceRelationshipsReferenceRelationshipArtifactIFkey = createInvForeignKey(artifactId, "reference_relationship_artifact_id_from");

    public final com.querydsl.sql.ForeignKey<QSignoffs> _signoffsSignoffArtifactIdFkey = createInvForeignKey(artifactId, "signoff_artifact_id");

    public final com.querydsl.sql.ForeignKey<QTimeSeriesRelationships> _timeSeriesRelationshipsTimeSeriesRelationshipArtifaFkey = createInvForeignKey(artifactId, "time_series_relationship_artifact_id");

    public final com.querydsl.sql.ForeignKey<QUploadedFileRelationships> _uploadedFileRelationshipsUploadedFileRelationshipArFkey = createInvForeignKey(artifactId, "uploaded_file_relationship_artifact_id");

    public final com.querydsl.sql.ForeignKey<QUserMappings> _userMappingsUserMappingArtifactIdFkey = createInvForeignKey(artifactId, "user_mapping_artifact_id");

    public QArtifacts(String variable) {
        super(QArtifacts.class, PathMetadataFactory.forVariable(variable), "public", "artifacts");
        addMetadata();
    }

    /**
     * Applies the same columns and keys to a caller-chosen schema and table name.
     */
    public QArtifacts(String variable, String schema, String table) {
        super(QArtifacts.class, PathMetadataFactory.forVariable(variable), schema, table);
        addMetadata();
    }

    public QArtifacts(String variable, String schema) {
        super(QArtifacts.class, PathMetadataFactory.forVariable(variable), schema, "artifacts");
        addMetadata();
    }

    /**
     * Copies type and metadata from an existing path but keeps the public schema and the fixed
     * table name.
     */
    public QArtifacts(Path<? extends QArtifacts> path) {
        super(path.getType(), path.getMetadata(), "public", "artifacts");
        addMetadata();
    }

    public QArtifacts(PathMetadata metadata) {
        super(QArtifacts.class, metadata, "public", "artifacts");
        addMetadata();
    }

    /**
     * The table's column order is id, blueprint id, version id, then payload. This differs from
     * the alphabetical order of the fields and of these calls, and only withIndex sets the
     * positions. All four columns are notNull.
     */
    public void addMetadata() {
        addMetadata(artifactBlueprintId, ColumnMetadata.named("artifact_blueprint_id").withIndex(2).ofType(Types.VARCHAR).withSize(2147483647).notNull());
        addMetadata(artifactId, ColumnMetadata.named("artifact_id").withIndex(1).ofType(Types.VARCHAR).withSize(2147483647).notNull());
        addMetadata(artifactJson, ColumnMetadata.named("artifact_json").withIndex(4).ofType(1111).withSize(2147483647).notNull());
        addMetadata(artifactVersionId, ColumnMetadata.named("artifact_version_id").withIndex(3).ofType(Types.VARCHAR).withSize(2147483647).notNull());
    }

}
