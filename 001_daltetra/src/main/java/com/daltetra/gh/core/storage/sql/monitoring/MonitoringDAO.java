/*
 * Reports database figures for monitoring: an exact row count for each table in a fixed list,
 * keyed by table name, and the PostgreSQL server's version string. Both methods build and run
 * their queries through the sqlQueryFactory and querydslJdbcTemplate inherited from
 * AbstractPostgreSQLClient. Any Spring DataAccessException raised while querying is logged and
 * rethrown as a DataStoreIOException carrying the same message. Callers therefore see one checked
 * exception type, whether the database is unreachable or a single query fails. Neither method
 * keeps state between calls, so they can be called in any order.
 */
package com.daltetra.gh.core.storage.sql.monitoring;

import com.daltetra.dip.exceptions.DataStoreIOException;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.gh.core.services.utils.GHMandatoryTransaction;
import com.daltetra.gh.core.storage.monitoring.IMonitoringDAO;
import com.daltetra.gh.core.storage.sql.AbstractPostgreSQLClient;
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
import com.daltetra.gh.core.storage.sql.model.QTimeSeriesHistory;
import com.daltetra.gh.core.storage.sql.model.QTimeSeriesRelationships;
import com.daltetra.gh.core.storage.sql.model.QTimeSeriesRelationshipsHistory;
import com.daltetra.gh.core.storage.sql.model.QUploadedFileRelationships;
import com.daltetra.gh.core.storage.sql.model.QUploadedFileRelationshipsHistory;
import com.daltetra.gh.core.storage.sql.model.QUploadedFiles;
import com.daltetra.gh.core.storage.sql.model.QUploadedFilesHistory;
import com.daltetra.gh.core.storage.sql.model.QUserMappings;
import com.daltetra.gh.core.storage.sql.model.QUserMappingsHistory;
import com.daltetra.gh.core.storage.sql.model.Q_historyRevisions;
import com.querydsl.core.types.dsl.Wildcard;
import com.querydsl.sql.RelationalPath;
import com.querydsl.sql.SQLQuery;

import java.util.HashMap;
import java.util.Map;

import org.springframework.dao.DataAccessException;
import org.springframework.stereotype.Repository;

/**
 * Registered as a Spring repository so Spring can inject it wherever an IMonitoringDAO is needed.
 */
@Repository
public class MonitoringDAO extends AbstractPostgreSQLClient implements IMonitoringDAO {

    /**
     * One shared logger, used only to record failures before they are rethrown.
     */
    private static final DKULogger logger = DKULogger.getLogger("gh.storage.monitoring");

    /**
     * Runs one count query per listed table, in array order, and collects the results. Every count
     * must succeed for a map to be returned; a failure on any table drops the counts already
     * gathered and ends in a DataStoreIOException.
     */
    @Override
    @GHMandatoryTransaction
    public Map<String, Long> getTableCounts() throws DataStoreIOException {
        try {
            // A HashMap has no fixed order, so consumers must look counts up by table name rather
            // than rely on the array's order.
            Map<String, Long> counts = new HashMap<>();

            // Only the tables listed here are reported. A newly added table stays invisible to
            // monitoring until its path is added to this array.
            RelationalPath<?>[] relationalPaths = new RelationalPath[] {
                    Q_historyRevisions.HistoryRevisions,
                    QArtifactRoleAssignments.artifactRoleAssignments,
                    QArtifactRoleAssignmentsHistory.artifactRoleAssignmentsHistory,
                    QArtifacts.artifacts,
                    QArtifactsHistory.artifactsHistory,
                    QArtifactSubscriptions.artifactSubscriptions,
                    QArtifactSubscriptionsHistory.artifactSubscriptionsHistory,
                    QBlueprintPermissions.blueprintPermissions,
                    QBlueprintPermissionsHistory.blueprintPermissionsHistory,
                    QBlueprintRoleAssignments.blueprintRoleAssignments,
                    QBlueprintRoleAssignmentsHistory.blueprintRoleAssignmentsHistory,
                    QBlueprints.blueprints,
                    QBlueprintsHistory.blueprintsHistory,
                    QBlueprintVersionMigrationPaths.blueprintVersionMigrationPaths,
                    QBlueprintVersionMigrationPathsHistory.blueprintVersionMigrationPathsHistory,
                    QBlueprintVersions.blueprintVersions,
                    QBlueprintVersionsHistory.blueprintVersionsHistory,
                    QBlueprintVersionTraces.blueprintVersionTraces,
                    QBlueprintVersionTracesHistory.blueprintVersionTracesHistory,
                    QCustomPages.customPages,
                    QCustomPagesHistory.customPagesHistory,
                    QGlobalApiKeyMappings.globalApiKeyMappings,
                    QGlobalApiKeyMappingsHistory.globalApiKeyMappingsHistory,
                    QGovernConfiguration.governConfiguration,
                    QGovernConfigurationHistory.governConfigurationHistory,
                    QGovernSchemaVersion.governSchemaVersion,
                    QGroupMappings.groupMappings,
                    QGroupMappingsHistory.groupMappingsHistory,
                    QHistoryActions.historyActions,
                    QReferenceRelationships.referenceRelationships,
                    QReferenceRelationshipsHistory.referenceRelationshipsHistory,
                    QRoles.roles,
                    QRolesHistory.rolesHistory,
                    QSignoffConfigurations.signoffConfigurations,
                    QSignoffConfigurationsHistory.signoffConfigurationsHistory,
                    QSignoffs.signoffs,
                    QSignoffsHistory.signoffsHistory,
                    QTimeSeries.timeSeries,
                    QTimeSeriesHistory.timeSeriesHistory,
                    QTimeSeriesRelationships.timeSeriesRelationships,
                    QTimeSeriesRelationshipsHistory.timeSeriesRelationshipsHistory,
                    QUploadedFileRelationships.uploadedFileRelationships,
                    QUploadedFileRelationshipsHistory.uploadedFileRelationshipsHistory,
                    QUploadedFiles.uploadedFiles,
                    QUploadedFilesHistory.uploadedFilesHistory,
                    QUserMappings.userMappings,
                    QUserMappingsHistory.userMappingsHistory
            };

            // The tables are counted one after another, so the method makes one database round
            // trip per table.
            for (RelationalPath<?> relationalPath : relationalPaths) {
                // Builds SELECT count(*) AS count FROM the table, with no WHERE clause. Every row
                // is counted exactly instead of reading a planner estimate, so the cost grows with
                // table size.
                SQLQuery<Long> sqlQuery = sqlQueryFactory
                        .select(Wildcard.count.as("count"))
                        .from(relationalPath);

                // Each count query returns a single row, and its count column is read as a Long.
                Long count = querydslJdbcTemplate.queryForObject(sqlQuery, Long.class);
                // Keys the map by the bare table name from the path. If two paths reported the
                // same name, the later count would replace the earlier one.
                counts.put(relationalPath.getTableName(), count);
            }

            // On success the map holds one entry per distinct table name in the array.
            return counts;

        } catch (DataAccessException e) {
            // Logged here so the underlying cause is recorded even if a caller handles the checked
            // exception quietly.
            logger.error("Cannot reach Daltetra Govern database", e);
            // Wraps the Spring exception so callers depend only on DataStoreIOException, with the
            // original kept as the cause.
            throw new DataStoreIOException("Cannot reach Daltetra Govern database", e);
        }
    }

    /**
     * Returns the text of PostgreSQL's version() function, which describes the server release and
     * build, as a single string.
     */
    @Override
    @GHMandatoryTransaction
    public String getPostgresVersion() throws DataStoreIOException {
        try {
            // A plain SQL string is used because version() is a server function with no table, so
            // no Querydsl path exists for it.
            return querydslJdbcTemplate.queryForObject("SELECT version();", String.class);
        } catch (DataAccessException e) {
            // Uses the same logging and wrapping as getTableCounts, so both methods fail the same
            // way.
            logger.error("Cannot reach Daltetra Govern database", e);
            throw new DataStoreIOException("Cannot reach Daltetra Govern database", e);
        }
    }

}
