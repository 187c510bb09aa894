/*
 * Describes the artifact_governance_settings table to Querydsl: a varchar artifact id that is the
 * primary key and references the artifact_id column of the QArtifacts table, plus a non-null JSON
 * column. The static instance targets the public schema under the table's own name, while the
 * other constructors take a different alias, schema or table. Every constructor calls addMetadata,
 * which attaches column names, positions and SQL types to the path fields. Because of that,
 * metadata lookups such as ColumnMetadata.getName work on any instance.
 */
package com.daltetra.gh.core.storage.sql.model;

import com.querydsl.core.types.Path;
import com.querydsl.core.types.PathMetadata;
import com.querydsl.core.types.dsl.StringPath;
import com.querydsl.sql.ColumnMetadata;

import java.sql.Types;

import static com.querydsl.core.types.PathMetadataFactory.forVariable;

/**
 * QArtifactGovernanceSettings is a Querydsl query type for QArtifactGovernanceSettings
 */
public class QArtifactGovernanceSettings extends com.querydsl.sql.RelationalPathBase<QArtifactGovernanceSettings> {

    private static final long serialVersionUID = 1505741340;

    public static final QArtifactGovernanceSettings artifactGovernanceSettings = new QArtifactGovernanceSettings("artifact_governance_settings");

    public final StringPath artifactGovernanceSettingsArtifactId = createString("artifactGovernanceSettingsArtifactId");

    public final com.querydsl.core.types.dsl.SimplePath<Object> artifactGovernanceSettingsJson = createSimple("artifactGovernanceSettingsJson", Object.class);

    public final com.querydsl.sql.PrimaryKey<QArtifactGovernanceSettings> artifactGovernanceSettingsPkey = createPrimaryKey(artifactGovernanceSettingsArtifactId);

    public final com.querydsl.sql.ForeignKey<QArtifacts> artifactGovernanceSettings_arIdFkey = createForeignKey(artifactGovernanceSettingsArtifactId, "artifact_id");

    public QArtifactGovernanceSettings(String variable) {
        super(QArtifactGovernanceSettings.class, forVariable(variable), "public", "artifact_governance_settings");
        addMetadata();
    }

    public QArtifactGovernanceSettings(String variable, String schema, String table) {
        super(QArtifactGovernanceSettings.class, forVariable(variable), schema, table);
        addMetadata();
    }

    public QArtifactGovernanceSettings(String variable, String schema) {
        super(QArtifactGovernanceSettings.class, forVariable(variable), schema, "artifact_governance_settings");
        addMetadata();
    }

    public QArtifactGovernanceSettings(Path<? extends QArtifactGovernanceSettings> path) {
        super(path.getType(), path.getMetadata(), "public", "artifact_governance_settings");
        addMetadata();
    }

    public QArtifactGovernanceSettings(PathMetadata metadata) {
        super(QArtifactGovernanceSettings.class, metadata, "public", "artifact_governance_settings");
        addMetadata();
    }

    public void addMetadata() {
        // Size 2147483647 is Integer.MAX_VALUE, meaning no declared length limit; withIndex gives
        // the column's position in the table.
        addMetadata(artifactGovernanceSettingsArtifactId, ColumnMetadata.named("artifact_governance_settings_artifact_id").withIndex(1).ofType(Types.VARCHAR).withSize(2147483647).notNull());
        // Types.OTHER means JDBC has no standard type for this column, so the path carries plain
        // Objects; notNull marks that every row must hold a document.
        addMetadata(artifactGovernanceSettingsJson, ColumnMetadata.named("artifact_governance_settings_json").withIndex(2).ofType(Types.OTHER).withSize(2147483647).notNull());
    }

}
