/*
 * Names the database objects that whole-database dumps and reloads work with. Four nested holders
 * give sequence names, DBTableWithColumnInfo describes one table and which of its columns to
 * carry, and DBSequenceWithTableInfo ties a sequence to the id columns it feeds. ALL_DB_TABLES has
 * 55 entries: the schema version table, the history action and revision tables, 26 current-item
 * tables, then the 26 matching history tables in the same order as their current tables.
 * ALL_DB_SEQUENCES has five entries built from the name constants, so a sequence name is spelled
 * in one place only.
 */
package com.daltetra.gh.core.storage.sql;

import com.daltetra.gh.core.storage.sql.model.QActions;
import com.daltetra.gh.core.storage.sql.model.QActionsHistory;
import com.daltetra.gh.core.storage.sql.model.QArtifactGovernanceSettings;
import com.daltetra.gh.core.storage.sql.model.QArtifactGovernanceSettingsHistory;
import com.daltetra.gh.core.storage.sql.model.QArtifactRoleAssignments;
import com.daltetra.gh.core.storage.sql.model.QArtifactRoleAssignmentsHistory;
import com.daltetra.gh.core.storage.sql.model.QArtifactSubscriptions;
import com.daltetra.gh.core.storage.sql.model.QArtifactSubscriptionsHistory;
import com.daltetra.gh.core.storage.sql.model.QArtifacts;
import com.daltetra.gh.core.storage.sql.model.QArtifactsHistory;
import com.daltetra.gh.core.storage.sql.model.QBlueprintPermissions;
import com.daltetra.gh.core.storage.sql.model.QBlueprintPermissionsHistory;
import com.daltetra.gh.core.storage.sql.model.QBlueprintRoleAssignments;
import com.daltetra.gh.core.storage.sql.model.QBlueprintRoleAssignmentsHistory;
import com.daltetra.gh.core.storage.sql.model.QBlueprintVersionMigrationPaths;
import com.daltetra.gh.core.storage.sql.model.QBlueprintVersionMigrationPathsHistory;
import com.daltetra.gh.core.storage.sql.model.QBlueprintVersionTraces;
import com.daltetra.gh.core.storage.sql.model.QBlueprintVersionTracesHistory;
import com.daltetra.gh.core.storage.sql.model.QBlueprintVersions;
import com.daltetra.gh.core.storage.sql.model.QBlueprintVersionsHistory;
import com.daltetra.gh.core.storage.sql.model.QBlueprints;
import com.daltetra.gh.core.storage.sql.model.QBlueprintsHistory;
import com.daltetra.gh.core.storage.sql.model.QCustomPages;
import com.daltetra.gh.core.storage.sql.model.QCustomPagesHistory;
import com.daltetra.gh.core.storage.sql.model.QGlobalApiKeyMappings;
import com.daltetra.gh.core.storage.sql.model.QGlobalApiKeyMappingsHistory;
import com.daltetra.gh.core.storage.sql.model.QGovernConfiguration;
import com.daltetra.gh.core.storage.sql.model.QGovernConfigurationHistory;
import com.daltetra.gh.core.storage.sql.model.QGovernSchemaVersion;
import com.daltetra.gh.core.storage.sql.model.QGroupMappings;
import com.daltetra.gh.core.storage.sql.model.QGroupMappingsHistory;
import com.daltetra.gh.core.storage.sql.model.QHistoryActions;
import com.daltetra.gh.core.storage.sql.model.QReferenceRelationships;
import com.daltetra.gh.core.storage.sql.model.QReferenceRelationshipsHistory;
import com.daltetra.gh.core.storage.sql.model.QRoles;
import com.daltetra.gh.core.storage.sql.model.QRolesHistory;
import com.daltetra.gh.core.storage.sql.model.QSignoffConfigurations;
import com.daltetra.gh.core.storage.sql.model.QSignoffConfigurationsHistory;
import com.daltetra.gh.core.storage.sql.model.QSignoffs;
import com.daltetra.gh.core.storage.sql.model.QSignoffsHistory;
import com.daltetra.gh.core.storage.sql.model.QTimeSeries;
import com.daltetra.gh.core.storage.sql.model.QTimeSeriesHeads;
import com.daltetra.gh.core.storage.sql.model.QTimeSeriesHeadsHistory;
import com.daltetra.gh.core.storage.sql.model.QTimeSeriesHistory;
import com.daltetra.gh.core.storage.sql.model.QTimeSeriesRelationships;
import com.daltetra.gh.core.storage.sql.model.QTimeSeriesRelationshipsHistory;
import com.daltetra.gh.core.storage.sql.model.QUploadedFileRelationships;
import com.daltetra.gh.core.storage.sql.model.QUploadedFileRelationshipsHistory;
import com.daltetra.gh.core.storage.sql.model.QUploadedFiles;
import com.daltetra.gh.core.storage.sql.model.QUploadedFilesHistory;
import com.daltetra.gh.core.storage.sql.model.QUserConfiguration;
import com.daltetra.gh.core.storage.sql.model.QUserConfigurationHistory;
import com.daltetra.gh.core.storage.sql.model.QUserMappings;
import com.daltetra.gh.core.storage.sql.model.QUserMappingsHistory;
import com.daltetra.gh.core.storage.sql.model.Q_historyRevisions;
import com.querydsl.core.types.Path;
import com.querydsl.sql.RelationalPath;

import javax.annotation.Nullable;

/**
 * Everything here is reached statically; the nested classes only group names and descriptors, and
 * the two arrays are the lists that dump and reload code walk.
 */
public class Constants {
    /**
     * Definitions of Artifacts constants for sequences and so on.
     */
    public static class Artifact {
        /**
         * Per ALL_DB_SEQUENCES it feeds artifactId in both the artifacts table and the artifacts
         * history table; the string has to equal the sequence name in the database schema.
         */
        public static final String SEQUENCE = "artifacts_seq";
    }
    
    /**
     * Definitions of Uploaded Files constants for sequences and so on.
     */
    public static class UploadedFiles {
        /**
         * Feeds uploadedFileId in the uploaded files table and its history table; the uploaded
         * file relationship tables have no sequence entry.
         */
        public static final String SEQUENCE = "uploaded_files_seq";
    }

    /**
     * Definitions of Time Series constants for sequences and so on.
     */
    public static class TimeSeries {
        /**
         * ALL_DB_SEQUENCES ties this name to the time series heads id column and its history, not
         * to the time series table, which has no sequence entry.
         */
        public static final String SEQUENCE = "time_series_seq";
    }

	/**
	 * Definitions of History constants for sequences and so on.
	 */
	public static class History {
		/**
		 * Feeds historyActionId of the history actions table; that table has no history table of
		 * its own, so only its own ids bound the sequence after a reload.
		 */
		public static final String ACTIONS_SEQUENCE = "history_actions_seq";
		/**
		 * Feeds _revisionId of the history revisions table; since revisions of every history table
		 * live there, the per-entity history tables need no revision sequence of their own.
		 */
		public static final String REVISIONS_SEQUENCE = "history_revisions_seq";
	}

    /**
     * A table of the database, with the columns a dump holds: the JSON column of the item (null
     * when the table has none), for history tables the revision JSON column, and the data column
     * of tables that keep one beside the JSON (uploaded files). Other columns are derived from these.
     */
    public static class DBTableWithColumnInfo {
        /**
         * The QueryDSL table, whose name isHistoryTable tests and from which a dump reads rows.
         */
        public final RelationalPath<?> table;
        /**
         * Null only for the history revisions entry in ALL_DB_TABLES; for the schema version entry
         * it holds the version column, and for every other entry the item JSON column.
         */
        @Nullable
        public final Path<?> jsonColumn;
        /**
         * Set for the history revisions table and the 26 history tables; null for the schema
         * version table, the history actions table and the 26 current tables. History tables thus
         * carry both an item column and a revision column.
         */
        @Nullable
        public final Path<?> revisionJsonColumn;
        /**
         * Set only on the uploaded files entry and the uploaded files history entry, which keep
         * file data beside the JSON; the other 53 entries leave it null.
         */
        @Nullable
        public final Path<?> dataColumn;

        /**
         * Used by 53 of the 55 entries, every one except the two uploaded files ones; it leaves
         * dataColumn null.
         */
        public DBTableWithColumnInfo(RelationalPath<?> table, @Nullable Path<?> jsonColumn, @Nullable Path<?> revisionJsonColumn) {
            // Delegates so that both constructors end in the one that assigns the fields.
            this(table, jsonColumn, revisionJsonColumn, null);
        }

        /**
         * Stores the arguments as given with no checks, so a null table only fails later, for
         * example at getTableName in isHistoryTable.
         */
        public DBTableWithColumnInfo(RelationalPath<?> table, @Nullable Path<?> jsonColumn, @Nullable Path<?> revisionJsonColumn, @Nullable Path<?> dataColumn) {
            this.table = table;
            this.jsonColumn = jsonColumn;
            this.revisionJsonColumn = revisionJsonColumn;
            this.dataColumn = dataColumn;
        }

        /**
         * History tables (revisions and the actions they belong to) can be left out of a dump.
         */
        public boolean isHistoryTable() {
            // The name comes from QueryDSL table metadata and is compared case-sensitively below.
            String name = table.getTableName();
            // True for any name ending in _history, and for the revisions and actions tables
            // matched by exact name; e.g. a name such as a_history gives true, while the schema
            // version table gives true only if its name has that suffix.
            return name.endsWith("_history") || name.equals(Q_historyRevisions.HistoryRevisions.getTableName())
                    || name.equals(QHistoryActions.historyActions.getTableName());
        }
    }

    /**
     * A database sequence and the id column(s) whose values it hands out; after a reload the
     * sequence is moved past the largest id found in the table and its history table.
     */
    public record DBSequenceWithTableInfo(String name, RelationalPath<?> table, Path<?> idColumn,
                                          @Nullable RelationalPath<?> historyTable, @Nullable Path<?> historyIdColumn) {
    }

    /**
     * Every table a dump holds, in reload order: the action log first, then current items, then
     * their history.
     */
    public static final DBTableWithColumnInfo[] ALL_DB_TABLES = {
            new DBTableWithColumnInfo(QGovernSchemaVersion.governSchemaVersion, QGovernSchemaVersion.governSchemaVersion.version, null),
            new DBTableWithColumnInfo(QHistoryActions.historyActions, QHistoryActions.historyActions.historyActionJson, null),
            new DBTableWithColumnInfo(Q_historyRevisions.HistoryRevisions, null, Q_historyRevisions.HistoryRevisions._revisionJson),
            new DBTableWithColumnInfo(QActions.actions, QActions.actions.actionJson, null),
            new DBTableWithColumnInfo(QArtifactGovernanceSettings.artifactGovernanceSettings, QArtifactGovernanceSettings.artifactGovernanceSettings.artifactGovernanceSettingsJson, null),
            new DBTableWithColumnInfo(QArtifactRoleAssignments.artifactRoleAssignments, QArtifactRoleAssignments.artifactRoleAssignments.artifactRoleAssignmentsJson, null),
            new DBTableWithColumnInfo(QArtifactSubscriptions.artifactSubscriptions, QArtifactSubscriptions.artifactSubscriptions.artifactSubscriptionJson, null),
            new DBTableWithColumnInfo(QArtifacts.artifacts, QArtifacts.artifacts.artifactJson, null),
            new DBTableWithColumnInfo(QBlueprintPermissions.blueprintPermissions, QBlueprintPermissions.blueprintPermissions.blueprintPermissionsJson, null),
            new DBTableWithColumnInfo(QBlueprintRoleAssignments.blueprintRoleAssignments, QBlueprintRoleAssignments.blueprintRoleAssignments.blueprintRoleAssignmentsJson, null),
            new DBTableWithColumnInfo(QBlueprintVersionMigrationPaths.blueprintVersionMigrationPaths, QBlueprintVersionMigrationPaths.blueprintVersionMigrationPaths.blueprintVersionMigrationJson, null),
            new DBTableWithColumnInfo(QBlueprintVersionTraces.blueprintVersionTraces, QBlueprintVersionTraces.blueprintVersionTraces.blueprintVersionTraceJson, null),
            new DBTableWithColumnInfo(QBlueprintVersions.blueprintVersions, QBlueprintVersions.blueprintVersions.blueprintVersionJson, null),
            new DBTableWithColumnInfo(QBlueprints.blueprints, QBlueprints.blueprints.blueprintJson, null),
            new DBTableWithColumnInfo(QCustomPages.customPages, QCustomPages.customPages.customPageJson, null),
            new DBTableWithColumnInfo(QGlobalApiKeyMappings.globalApiKeyMappings, QGlobalApiKeyMappings.globalApiKeyMappings.globalApiKeyMappingJson, null),
            new DBTableWithColumnInfo(QGovernConfiguration.governConfiguration, QGovernConfiguration.governConfiguration.configurationItemJson, null),
            new DBTableWithColumnInfo(QGroupMappings.groupMappings, QGroupMappings.groupMappings.groupMappingJson, null),
            new DBTableWithColumnInfo(QReferenceRelationships.referenceRelationships, QReferenceRelationships.referenceRelationships.referenceRelationshipJson, null),
            new DBTableWithColumnInfo(QRoles.roles, QRoles.roles.roleJson, null),
            new DBTableWithColumnInfo(QSignoffConfigurations.signoffConfigurations, QSignoffConfigurations.signoffConfigurations.signoffConfigurationJson, null),
            new DBTableWithColumnInfo(QSignoffs.signoffs, QSignoffs.signoffs.signoffJson, null),
            new DBTableWithColumnInfo(QTimeSeries.timeSeries, QTimeSeries.timeSeries.timeSeriesJson, null),
            new DBTableWithColumnInfo(QTimeSeriesHeads.timeSeriesHeads, QTimeSeriesHeads.timeSeriesHeads.timeSeriesHeadJson, null),
            new DBTableWithColumnInfo(QTimeSeriesRelationships.timeSeriesRelationships, QTimeSeriesRelationships.timeSeriesRelationships.timeSeriesRelationshipJson, null),
            new DBTableWithColumnInfo(QUploadedFileRelationships.uploadedFileRelationships, QUploadedFileRelationships.uploadedFileRelationships.uploadedFileRelationshipJson, null),
            new DBTableWithColumnInfo(QUploadedFiles.uploadedFiles, QUploadedFiles.uploadedFiles.uploadedFileJson, null, QUploadedFiles.uploadedFiles.uploadedFileData),
            new DBTableWithColumnInfo(QUserConfiguration.userConfiguration, QUserConfiguration.userConfiguration.userConfigurationJson, null),
            new DBTableWithColumnInfo(QUserMappings.userMappings, QUserMappings.userMappings.userMappingJson, null),
            new DBTableWithColumnInfo(QActionsHistory.actionsHistory, QActionsHistory.actionsHistory.actionJson, QActionsHistory.actionsHistory._revisionJson),
            new DBTableWithColumnInfo(QArtifactGovernanceSettingsHistory.artifactGovernanceSettingsHistory, QArtifactGovernanceSettingsHistory.artifactGovernanceSettingsHistory.artifactGovernanceSettingsJson, QArtifactGovernanceSettingsHistory.artifactGovernanceSettingsHistory._revisionJson),
            new DBTableWithColumnInfo(QArtifactRoleAssignmentsHistory.artifactRoleAssignmentsHistory, QArtifactRoleAssignmentsHistory.artifactRoleAssignmentsHistory.artifactRoleAssignmentsJson, QArtifactRoleAssignmentsHistory.artifactRoleAssignmentsHistory._revisionJson),
            new DBTableWithColumnInfo(QArtifactSubscriptionsHistory.artifactSubscriptionsHistory, QArtifactSubscriptionsHistory.artifactSubscriptionsHistory.artifactSubscriptionJson, QArtifactSubscriptionsHistory.artifactSubscriptionsHistory._revisionJson),
            new DBTableWithColumnInfo(QArtifactsHistory.artifactsHistory, QArtifactsHistory.artifactsHistory.artifactJson, QArtifactsHistory.artifactsHistory._revisionJson),
            new DBTableWithColumnInfo(QBlueprintPermissionsHistory.blueprintPermissionsHistory, QBlueprintPermissionsHistory.blueprintPermissionsHistory.blueprintPermissionsJson, QBlueprintPermissionsHistory.blueprintPermissionsHistory._revisionJson),
            new DBTableWithColumnInfo(QBlueprintRoleAssignmentsHistory.blueprintRoleAssignmentsHistory, QBlueprintRoleAssignmentsHistory.blueprintRoleAssignmentsHistory.blueprintRoleAssignmentsJson, QBlueprintRoleAssignmentsHistory.blueprintRoleAssignmentsHistory._revisionJson),
            new DBTableWithColumnInfo(QBlueprintVersionMigrationPathsHistory.blueprintVersionMigrationPathsHistory, QBlueprintVersionMigrationPathsHistory.blueprintVersionMigrationPathsHistory.blueprintVersionMigrationJson, QBlueprintVersionMigrationPathsHistory.blueprintVersionMigrationPathsHistory._revisionJson),
            new DBTableWithColumnInfo(QBlueprintVersionTracesHistory.blueprintVersionTracesHistory, QBlueprintVersionTracesHistory.blueprintVersionTracesHistory.blueprintVersionTraceJson, QBlueprintVersionTracesHistory.blueprintVersionTracesHistory._revisionJson),
            new DBTableWithColumnInfo(QBlueprintVersionsHistory.blueprintVersionsHistory, QBlueprintVersionsHistory.blueprintVersionsHistory.blueprintVersionJson, QBlueprintVersionsHistory.blueprintVersionsHistory._revisionJson),
            new DBTableWithColumnInfo(QBlueprintsHistory.blueprintsHistory, QBlueprintsHistory.blueprintsHistory.blueprintJson, QBlueprintsHistory.blueprintsHistory._revisionJson),
            new DBTableWithColumnInfo(QCustomPagesHistory.customPagesHistory, QCustomPagesHistory.customPagesHistory.customPageJson, QCustomPagesHistory.customPagesHistory._revisionJson),
            new DBTableWithColumnInfo(QGlobalApiKeyMappingsHistory.globalApiKeyMappingsHistory, QGlobalApiKeyMappingsHistory.globalApiKeyMappingsHistory.globalApiKeyMappingJson, QGlobalApiKeyMappingsHistory.globalApiKeyMappingsHistory._revisionJson),
            new DBTableWithColumnInfo(QGovernConfigurationHistory.governConfigurationHistory, QGovernConfigurationHistory.governConfigurationHistory.configurationItemJson, QGovernConfigurationHistory.governConfigurationHistory._revisionJson),
            new DBTableWithColumnInfo(QGroupMappingsHistory.groupMappingsHistory, QGroupMappingsHistory.groupMappingsHistory.groupMappingJson, QGroupMappingsHistory.groupMappingsHistory._revisionJson),
            new DBTableWithColumnInfo(QReferenceRelationshipsHistory.referenceRelationshipsHistory, QReferenceRelationshipsHistory.referenceRelationshipsHistory.referenceRelationshipJson, QReferenceRelationshipsHistory.referenceRelationshipsHistory._revisionJson),
            new DBTableWithColumnInfo(QRolesHistory.rolesHistory, QRolesHistory.rolesHistory.roleJson, QRolesHistory.rolesHistory._revisionJson),
            new DBTableWithColumnInfo(QSignoffConfigurationsHistory.signoffConfigurationsHistory, QSignoffConfigurationsHistory.signoffConfigurationsHistory.signoffConfigurationJson, QSignoffConfigurationsHistory.signoffConfigurationsHistory._revisionJson),
            new DBTableWithColumnInfo(QSignoffsHistory.signoffsHistory, QSignoffsHistory.signoffsHistory.signoffJson, QSignoffsHistory.signoffsHistory._revisionJson),
            new DBTableWithColumnInfo(QTimeSeriesHistory.timeSeriesHistory, QTimeSeriesHistory.timeSeriesHistory.timeSeriesJson, QTimeSeriesHistory.timeSeriesHistory._revisionJson),
            new DBTableWithColumnInfo(QTimeSeriesHeadsHistory.timeSeriesHeadsHistory, QTimeSeriesHeadsHistory.timeSeriesHeadsHistory.timeSeriesHeadJson, QTimeSeriesHeadsHistory.timeSeriesHeadsHistory._revisionJson),
            new DBTableWithColumnInfo(QTimeSeriesRelationshipsHistory.timeSeriesRelationshipsHistory, QTimeSeriesRelationshipsHistory.timeSeriesRelationshipsHistory.timeSeriesRelationshipJson, QTimeSeriesRelationshipsHistory.timeSeriesRelationshipsHistory._revisionJson),
            new DBTableWithColumnInfo(QUploadedFileRelationshipsHistory.uploadedFileRelationshipsHistory, QUploadedFileRelationshipsHistory.uploadedFileRelationshipsHistory.uploadedFileRelationshipJson, QUploadedFileRelationshipsHistory.uploadedFileRelationshipsHistory._revisionJson),
            new DBTableWithColumnInfo(QUploadedFilesHistory.uploadedFilesHistory, QUploadedFilesHistory.uploadedFilesHistory.uploadedFileJson, QUploadedFilesHistory.uploadedFilesHistory._revisionJson, QUploadedFilesHistory.uploadedFilesHistory.uploadedFileData),
            new DBTableWithColumnInfo(QUserConfigurationHistory.userConfigurationHistory, QUserConfigurationHistory.userConfigurationHistory.userConfigurationJson, QUserConfigurationHistory.userConfigurationHistory._revisionJson),
            new DBTableWithColumnInfo(QUserMappingsHistory.userMappingsHistory, QUserMappingsHistory.userMappingsHistory.userMappingJson, QUserMappingsHistory.userMappingsHistory._revisionJson)
    };

    /**
     * Three entries pair a current table with its history table: artifacts, uploaded files and
     * time series heads; the two history sequences have no history table. Checking the history
     * table too moves the sequence past ids that appear only there: if the largest artifactId is
     * 40 in artifacts but 57 in artifacts history, the sequence moves past 57, so a new artifact
     * cannot take an id already recorded in history.
     */
    public static final DBSequenceWithTableInfo[] ALL_DB_SEQUENCES = {
            new DBSequenceWithTableInfo(Artifact.SEQUENCE, QArtifacts.artifacts, QArtifacts.artifacts.artifactId,
                    QArtifactsHistory.artifactsHistory, QArtifactsHistory.artifactsHistory.artifactId),
            new DBSequenceWithTableInfo(UploadedFiles.SEQUENCE, QUploadedFiles.uploadedFiles, QUploadedFiles.uploadedFiles.uploadedFileId,
                    QUploadedFilesHistory.uploadedFilesHistory, QUploadedFilesHistory.uploadedFilesHistory.uploadedFileId),
            new DBSequenceWithTableInfo(TimeSeries.SEQUENCE, QTimeSeriesHeads.timeSeriesHeads, QTimeSeriesHeads.timeSeriesHeads.timeSeriesHeadId,
                    QTimeSeriesHeadsHistory.timeSeriesHeadsHistory, QTimeSeriesHeadsHistory.timeSeriesHeadsHistory.timeSeriesHeadId),
            new DBSequenceWithTableInfo(History.ACTIONS_SEQUENCE, QHistoryActions.historyActions, QHistoryActions.historyActions.historyActionId, null, null),
            // the revisions of every history table are rows of this parent table
            new DBSequenceWithTableInfo(History.REVISIONS_SEQUENCE, Q_historyRevisions.HistoryRevisions, Q_historyRevisions.HistoryRevisions._revisionId, null, null)
    };
}
