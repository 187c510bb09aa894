/*
 * Describes artifact_governance_settings_history to Querydsl. Each row is one revision, keyed by
 * _revisionId, holding a revision action id, a revision JSON document and a timestamp, plus the
 * artifact id and settings JSON columns of artifact_governance_settings. Because the primary key
 * is the revision id and not the artifact id, one artifact can have many history rows.
 * Constructors and addMetadata follow the live table's pattern: the default schema is public, and
 * each constructor runs addMetadata.
 */
package com.daltetra.gh.core.storage.sql.model;

import com.querydsl.core.types.Path;
import com.querydsl.core.types.PathMetadata;
import com.querydsl.core.types.dsl.DateTimePath;
import com.querydsl.core.types.dsl.NumberPath;
import com.querydsl.core.types.dsl.StringPath;
import com.querydsl.sql.ColumnMetadata;

import java.sql.Types;

import static com.querydsl.core.types.PathMetadataFactory.forVariable;

/**
 * QArtifactGovernanceSettingsHistory is a Querydsl query type for QArtifactGovernanceSettingsHistory
 */
public class QArtifactGovernanceSettingsHistory extends com.querydsl.sql.RelationalPathBase<QArtifactGovernanceSettingsHistory> {

    private static final long serialVersionUID = -1511892264;

    public static final QArtifactGovernanceSettingsHistory artifactGovernanceSettingsHistory = new QArtifactGovernanceSettingsHistory("artifact_governance_settings_history");

    public final NumberPath<Long> _revisionActionId = createNumber("_revisionActionId", Long.class);

    public final NumberPath<Long> _revisionId = createNumber("_revisionId", Long.class);

    public final com.querydsl.core.types.dsl.SimplePath<Object> _revisionJson = createSimple("_revisionJson", Object.class);

    public final DateTimePath<java.time.OffsetDateTime> _revisionTimestamp = createDateTime("_revisionTimestamp", java.time.OffsetDateTime.class);

    public final StringPath artifactGovernanceSettingsArtifactId = createString("artifactGovernanceSettingsArtifactId");

    public final com.querydsl.core.types.dsl.SimplePath<Object> artifactGovernanceSettingsJson = createSimple("artifactGovernanceSettingsJson", Object.class);

    /**
     * No foreign key is declared here, unlike the live table's type, so history rows are not tied
     * to an existing artifact at the Querydsl level.
     */
    public final com.querydsl.sql.PrimaryKey<QArtifactGovernanceSettingsHistory> artifactGovernanceSettingsHistoryPkey = createPrimaryKey(_revisionId);

    public QArtifactGovernanceSettingsHistory(String variable) {
        super(QArtifactGovernanceSettingsHistory.class, forVariable(variable), "public", "artifact_governance_settings_history");
        addMetadata();
    }

    public QArtifactGovernanceSettingsHistory(String variable, String schema, String table) {
        super(QArtifactGovernanceSettingsHistory.class, forVariable(variable), schema, table);
        addMetadata();
    }

    public QArtifactGovernanceSettingsHistory(String variable, String schema) {
        super(QArtifactGovernanceSettingsHistory.class, forVariable(variable), schema, "artifact_governance_settings_history");
        addMetadata();
    }

    public QArtifactGovernanceSettingsHistory(Path<? extends QArtifactGovernanceSettingsHistory> path) {
        super(path.getType(), path.getMetadata(), "public", "artifact_governance_settings_history");
        addMetadata();
    }

    public QArtifactGovernanceSettingsHistory(PathMetadata metadata) {
        super(QArtifactGovernanceSettingsHistory.class, metadata, "public", "artifact_governance_settings_history");
        addMetadata();
    }

    public void addMetadata() {
        // Registration order differs from position: withIndex gives _revision_id position 1 and
        // _revision_action_id position 2, so rely on the index, not on the order of these calls.
        addMetadata(_revisionActionId, ColumnMetadata.named("_revision_action_id").withIndex(2).ofType(Types.BIGINT).withSize(19).notNull());
        addMetadata(_revisionId, ColumnMetadata.named("_revision_id").withIndex(1).ofType(Types.BIGINT).withSize(19).notNull());
        addMetadata(_revisionJson, ColumnMetadata.named("_revision_json").withIndex(3).ofType(Types.OTHER).withSize(2147483647).notNull());
        // Six fractional digits give microsecond precision, and the path maps the column to
        // OffsetDateTime.
        addMetadata(_revisionTimestamp, ColumnMetadata.named("_revision_timestamp").withIndex(4).ofType(Types.TIMESTAMP).withSize(35).withDigits(6).notNull());
        // These two columns repeat the live table's names and types, so a snapshot keeps the same
        // shape as the row it copies.
        addMetadata(artifactGovernanceSettingsArtifactId, ColumnMetadata.named("artifact_governance_settings_artifact_id").withIndex(5).ofType(Types.VARCHAR).withSize(2147483647).notNull());
        addMetadata(artifactGovernanceSettingsJson, ColumnMetadata.named("artifact_governance_settings_json").withIndex(6).ofType(Types.OTHER).withSize(2147483647).notNull());
    }

}
