/*
 * Stores one auto-governance configuration per artifact as a JSON document and supplies the SQL
 * hooks the item-based base DAO calls for exists, lock, create, save, delete, get, list and
 * revision. Every single-item statement filters on the artifact id column through buildWhereCond,
 * and an item's id is its artifactId field. Revisions copy the stored JSON into the history table
 * within one INSERT ... SELECT statement. Two more queries list configurations for a set of
 * artifact ids or find those whose model-version, model or bundle sub-configuration names a given
 * blueprint version, turning Spring data-access failures into DataStoreIOException.
 */
package com.daltetra.gh.core.storage.sql.auto_govern;

import static com.daltetra.gh.core.storage.sql.model.QArtifactGovernanceSettings.artifactGovernanceSettings;
import static com.daltetra.gh.core.storage.sql.model.QArtifactGovernanceSettingsHistory.artifactGovernanceSettingsHistory;
import static com.daltetra.gh.core.storage.sql.utils.QueryBuilderUtils.jsonObject;
import static com.daltetra.gh.core.storage.sql.utils.QueryBuilderUtils.jsonString;
import static com.daltetra.gh.core.storage.sql.utils.QueryBuilderUtils.toJsonb;
import static com.daltetra.gh.core.storage.sql.utils.QueryBuilderUtils.toJsonbAsExpression;

import com.daltetra.dip.exceptions.DataStoreIOException;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.gh.core.models.EntityType;
import com.daltetra.gh.core.models.blueprints.BlueprintVersionId;
import com.daltetra.gh.core.models.governance.ArtifactAutoGovernanceConfiguration;
import com.daltetra.gh.core.models.history.HistoryRevision;
import com.daltetra.gh.core.storage.auto_govern.IArtifactGovernanceSettingsDAO;
import com.daltetra.gh.core.storage.sql.AbstractItemBasedDAO;
import com.querydsl.core.types.dsl.BooleanExpression;
import com.querydsl.core.types.dsl.Expressions;
import com.querydsl.core.types.dsl.SimpleTemplate;
import com.querydsl.sql.SQLQuery;
import com.querydsl.sql.dml.SQLDeleteClause;
import com.querydsl.sql.dml.SQLInsertClause;
import com.querydsl.sql.dml.SQLUpdateClause;

import java.io.IOException;
import java.util.Collection;
import java.util.List;
import java.util.stream.Stream;

import javax.annotation.Nonnull;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.SingleColumnRowMapper;
import org.springframework.stereotype.Repository;

@Repository
public class ArtifactGovernanceSettingsDAO extends AbstractItemBasedDAO<String, ArtifactAutoGovernanceConfiguration, ArtifactAutoGovernanceConfiguration> implements IArtifactGovernanceSettingsDAO {
    private static final DKULogger logger = DKULogger.getLogger("gh.storage.artifact-governance-settings");

    @Autowired
    private ArtifactGovernanceSettingsRowMapper artifactGovernanceSettingsRowMapper;

    @Override
    protected EntityType getEntityType() {
        return EntityType.AUTO_GOVERN_CONFIGURATION;
    }

    @Override
    protected boolean sqlExists(final String id) {
        // Selecting a constant means no JSON is transferred; only whether a row exists matters.
        SQLQuery<Integer> query = sqlQueryFactory.select(Expressions.constant(1))
                .from(artifactGovernanceSettings)
                .where(buildWhereCond(id));

        // True when at least one row matches the id; the mapped values are never looked at.
        return !querydslJdbcTemplate.query(query, new SingleColumnRowMapper<>(String.class)).isEmpty();
    }

    @Override
    protected void sqlLock(String id) {
        SQLQuery<?> query = sqlQueryFactory.select(Expressions.constant(1))
                                    .from(artifactGovernanceSettings)
                                    .where(buildWhereCond(id))
                                    // Holds a write lock until the transaction is committed / rolled back
                                    .forUpdate();
        // The result is discarded because the query only runs to take row locks; when no row
        // matches the id, there is nothing to lock.
        querydslJdbcTemplate.queryForList(query);
    }

    @Override
    protected int sqlCreate(ArtifactAutoGovernanceConfiguration item) {
        // Only the JSON document is written by this insert, and the returned value is the number
        // of rows inserted.
        SQLInsertClause insert = sqlQueryFactory.insert(artifactGovernanceSettings)
                .columns(artifactGovernanceSettings.artifactGovernanceSettingsJson)
                .values(toJsonbAsExpression(item));

        return querydslJdbcTemplate.update(insert);
    }

    @Override
    protected int sqlSave(ArtifactAutoGovernanceConfiguration item) {
        SQLUpdateClause query = sqlQueryFactory.update(artifactGovernanceSettings)
                .set(artifactGovernanceSettings.artifactGovernanceSettingsJson, toJsonb(item))
                .where(buildWhereCond(item));

        // Returns the number of rows updated, which is 0 when no stored row has the item's
        // artifactId.
        return querydslJdbcTemplate.update(query);
    }

    @Override
    protected int sqlDelete(final String id) {
        SQLDeleteClause query = sqlQueryFactory.delete(artifactGovernanceSettings)
                .where(buildWhereCond(id));

        // Returns the number of rows deleted, 0 when the id is absent.
        return querydslJdbcTemplate.update(query);
    }

    /**
     * Copies the currently stored settings JSON into the history table along with the revision
     */
    @Override protected int sqlCreateRevision(final String id, final HistoryRevision revision) {
        // The JSON is read from the table inside the same statement, so the revision records what
        // is stored at that moment rather than an in-memory item; whether it holds the old or new
        // state depends on whether it runs before or after sqlSave.
        SQLQuery<Object> selectData = sqlQueryFactory
                .select(artifactGovernanceSettings.artifactGovernanceSettingsJson)
                .from(artifactGovernanceSettings)
                .where(buildWhereCond(id));

        SQLInsertClause insert = sqlQueryFactory.insert(artifactGovernanceSettingsHistory)
                .set(artifactGovernanceSettingsHistory._revisionJson, toJsonb(revision))
                .set(artifactGovernanceSettingsHistory.artifactGovernanceSettingsJson, (Object) selectData);

        return querydslJdbcTemplate.update(insert);
    }

    @Override protected ArtifactAutoGovernanceConfiguration sqlGet(final String id) {
        SQLQuery<Object> query = buildSelectQuery().where(buildWhereCond(id));

        return querydslJdbcTemplate.queryForObject(query, artifactGovernanceSettingsRowMapper);
    }

    @Override protected Stream<ArtifactAutoGovernanceConfiguration> sqlListStream() {
        // Streams every stored configuration with no filter.
        return querydslJdbcTemplate.queryForStream(buildSelectQuery(), artifactGovernanceSettingsRowMapper);
    }

    @Override protected String getId(ArtifactAutoGovernanceConfiguration item) {
        // The artifact id is the key for every lookup, update and delete in this DAO.
        return item.artifactId;
    }

    /**
     * Selects only the JSON column, which is the single column the row mapper reads.
     */
    private SQLQuery<Object> buildSelectQuery() {
        return sqlQueryFactory
                .select(artifactGovernanceSettings.artifactGovernanceSettingsJson)
                .from(artifactGovernanceSettings);
    }

    /**
     * Lets save filter by the item itself, using its artifactId.
     */
    private static BooleanExpression buildWhereCond(ArtifactAutoGovernanceConfiguration item) {
        return buildWhereCond(item.artifactId);
    }

    private static BooleanExpression buildWhereCond(String id) {
        return artifactGovernanceSettings.artifactGovernanceSettingsArtifactId.eq(id);
    }

    @Nonnull
    @Override public List<ArtifactAutoGovernanceConfiguration> listByArtifactIds(Collection<String> artifactIds) throws IOException {
        // Only rows whose artifact id is in the given collection are returned; ids with no stored
        // configuration simply produce no row.
        SQLQuery<Object> query = buildSelectQuery()
                .where(artifactGovernanceSettings.artifactGovernanceSettingsArtifactId.in(artifactIds));

        try {
            return querydslJdbcTemplate.query(query, artifactGovernanceSettingsRowMapper);
        } catch (DataAccessException e) {
            logger.error("Cannot reach Daltetra Govern database", e);
            throw new DataStoreIOException("Cannot reach Daltetra Govern database", e);
        }
    }

    @Nonnull
    @Override public Stream<ArtifactAutoGovernanceConfiguration> listFromUsedBPV(BlueprintVersionId blueprintVersionId) throws IOException {
        // A row matches if any one of the three sub-configurations names the blueprint version,
        // e.g. modelsConfig.blueprintVersionId = {blueprintId "bp1", versionId "v2"} with an
        // argument of bp1/v2 selects it even if the other two differ.
        SQLQuery<Object> query = buildSelectQuery()
                .where(
                        matchingBlueprintVersion(
                                // Extract the blueprintVersionId object from the JSON data
                                jsonObject(artifactGovernanceSettings.artifactGovernanceSettingsJson, "modelVersionsConfig", "blueprintVersionId"),
                                blueprintVersionId
                        ).or(matchingBlueprintVersion(
                                jsonObject(artifactGovernanceSettings.artifactGovernanceSettingsJson, "modelsConfig", "blueprintVersionId"),
                                blueprintVersionId
                        )).or(matchingBlueprintVersion(
                                jsonObject(artifactGovernanceSettings.artifactGovernanceSettingsJson, "bundlesConfig", "blueprintVersionId"),
                                blueprintVersionId
                        ))
                );

        try {
            // This catch only covers errors raised while the stream is being opened, because the
            // caller reads the rows later.
            return querydslJdbcTemplate.queryForStream(query, artifactGovernanceSettingsRowMapper);
        } catch (DataAccessException e) {
            logger.error("Cannot reach Daltetra Govern database", e);
            throw new DataStoreIOException("Cannot reach Daltetra Govern database", e);
        }
    }

    /**
     * Matches a blueprint version id stored as JSON against the given blueprint version id
     */
    public static BooleanExpression matchingBlueprintVersion(SimpleTemplate<Object> blueprintVersionIdFromDB, BlueprintVersionId blueprintVersionIdToMatchWith) {
        // Both the blueprintId and versionId fields must equal the argument's; a field missing in
        // the JSON compares as SQL NULL, which never satisfies eq, so that branch does not match.
        return jsonString(blueprintVersionIdFromDB, "blueprintId").eq(blueprintVersionIdToMatchWith.blueprintId)
                .and(jsonString(blueprintVersionIdFromDB, "versionId").eq(blueprintVersionIdToMatchWith.versionId));
    }
}
