/*
 * Stores artifacts as JSON rows in a PostgreSQL database through Querydsl and a JDBC template,
 * implementing the SQL hooks of a generic item-based base class: existence check, row lock,
 * create, history revision, save, delete, get and list. Writes target the artifacts table and its
 * history table, while reads come from the partial enriched artifacts relation, whose rows the
 * shared row mapper turns into PartialEnrichedArtifact objects. Beyond the hooks, it walks an
 * artifact's ancestry with a recursive query, sets one field on every artifact chosen by the
 * search DAO, and maps artifact ids to blueprint ids. Database access errors in those three
 * methods are logged and rethrown as DataStoreIOException.
 */
package com.daltetra.gh.core.storage.sql.artifacts;

import static com.daltetra.gh.core.storage.sql.model.QArtifacts.artifacts;
import static com.daltetra.gh.core.storage.sql.model.QArtifactsHistory.artifactsHistory;
import static com.daltetra.gh.core.storage.sql.model.QBlueprintVersionTraces.blueprintVersionTraces;
import static com.daltetra.gh.core.storage.sql.model.QBlueprintVersions.blueprintVersions;
import static com.daltetra.gh.core.storage.sql.model.QBlueprints.blueprints;
import static com.daltetra.gh.core.storage.sql.model.QPartialEnrichedArtifacts.partialEnrichedArtifacts;
import static com.querydsl.sql.SQLExpressions.unionAll;

import com.daltetra.dip.exceptions.DataStoreIOException;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.gh.core.models.EntityType;
import com.daltetra.gh.core.models.artifacts.Artifact;
import com.daltetra.gh.core.models.history.HistoryRevision;
import com.daltetra.gh.core.models.history.RevisionType;
import com.daltetra.gh.core.models.search.ArtifactFilter;
import com.daltetra.gh.core.models.search.ArtifactSearchSourceConfig;
import com.daltetra.gh.core.storage.artifacts.IArtifactDAO;
import com.daltetra.gh.core.storage.search.IArtifactSearchDAO;
import com.daltetra.gh.core.storage.sql.AbstractItemBasedDAO;
import com.daltetra.gh.core.storage.sql.search.PartialEnrichedArtifact;
import com.daltetra.gh.core.storage.sql.utils.QueryBuilderUtils;
import com.querydsl.core.Tuple;
import com.querydsl.core.types.dsl.Expressions;
import com.querydsl.core.types.dsl.NumberTemplate;
import com.querydsl.core.types.dsl.PathBuilder;
import com.querydsl.core.types.dsl.StringTemplate;
import com.querydsl.sql.ColumnMetadata;
import com.querydsl.sql.SQLQuery;
import com.querydsl.sql.SQLQueryFactory;
import com.querydsl.sql.dml.SQLDeleteClause;
import com.querydsl.sql.dml.SQLInsertClause;
import com.querydsl.sql.dml.SQLUpdateClause;

import java.io.IOException;
import java.util.AbstractMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.SingleColumnRowMapper;
import org.springframework.stereotype.Repository;

/**
 * Ids are Strings, stored items are Artifact and reads return PartialEnrichedArtifact; each
 * protected sql* override runs exactly one query and returns its result or affected row count.
 */
@Repository
public class ArtifactDAO extends AbstractItemBasedDAO<String, Artifact, PartialEnrichedArtifact> implements IArtifactDAO {
    private static final DKULogger logger = DKULogger.getLogger("gh.storage.artifacts");

    @Autowired
    private PartialEnrichedArtifactRowMapper partialEnrichedArtifactRowMapper;

    /**
     * Used only by batchUpdateArtifactsField, to pick which artifacts it rewrites.
     */
    @Autowired
    private IArtifactSearchDAO artifactSearchDAO;

    @Override
    public EntityType getEntityType() {
        return EntityType.ARTIFACT;
    }
    
    @Override
    protected String getId(Artifact item) {
        return item.id;
    }
    
    @Override
    protected boolean sqlExists(String id) {
        // Selects a constant 1 for each matching row, so existence is simply whether any row comes
        // back.
        SQLQuery<Integer> query = sqlQueryFactory.select(Expressions.constant(1)).from(artifacts).where(artifacts.artifactId.eq(id));
        // Only the emptiness of the result is checked, so reading the constant as a String has no
        // effect on the answer.
        return !querydslJdbcTemplate.query(query, new SingleColumnRowMapper<>(String.class)).isEmpty();
    }

    @Override
    protected void sqlLock(String id) {
        // The joins pull in the artifact's blueprint, blueprint version and version traces rows,
        // so the lock covers all of them; if any inner join finds no row, nothing is locked.
        SQLQuery<?> query = sqlQueryFactory.select(Expressions.constant(1))
                        .from(artifacts)
                        .innerJoin(blueprints)
                        .on(blueprints.blueprintId.eq(artifacts.artifactBlueprintId))
                        .innerJoin(blueprintVersions).on(blueprintVersions.blueprintVersionBlueprintId
                                        .eq(artifacts.artifactBlueprintId)
                                        .and(blueprintVersions.blueprintVersionVersionId
                                                        .eq(artifacts.artifactVersionId)))
                        .innerJoin(blueprintVersionTraces)
                        .on(blueprintVersionTraces.blueprintVersionTraceBlueprintId
                                        .eq(blueprintVersions.blueprintVersionBlueprintId)
                                        .and(blueprintVersionTraces.blueprintVersionTraceVersionId
                                                        .eq(blueprintVersions.blueprintVersionVersionId
                                                                        )))
                        .where(artifacts.artifactId.eq(id))
                        .forUpdate();

        // The rows are discarded: the query runs only for its FOR UPDATE lock, which in PostgreSQL
        // lasts until the surrounding transaction ends.
        querydslJdbcTemplate.queryForList(query);
    }


    @Override
    protected int sqlCreate(Artifact item) {
        // Only the JSON column is written; the id and blueprint columns that other queries filter
        // on are not supplied here.
        SQLInsertClause insert = sqlQueryFactory.insert(artifacts)
                .columns(artifacts.artifactJson)
                .values(QueryBuilderUtils.toJsonbAsExpression(item));

        return querydslJdbcTemplate.update(insert);
    }

    
    @Override
    protected int sqlCreateRevision(String id, HistoryRevision revision) {
        // Scalar subquery that copies whatever JSON the artifacts row holds when the insert runs,
        // so the history row snapshots the current state; if no row has this id the subquery gives
        // NULL.
        SQLQuery<Object> selectData = sqlQueryFactory.select(artifacts.artifactJson)
                .from(artifacts)
                .where(artifacts.artifactId.eq(id));
                
        // Each call adds a new history row pairing the revision metadata with the artifact
        // snapshot; nothing is overwritten.
        SQLInsertClause insert = sqlQueryFactory.insert(artifactsHistory)
                .set(artifactsHistory._revisionJson, QueryBuilderUtils.toJsonb(revision))
                .set(artifactsHistory.artifactJson, (Object) selectData);
        
        return querydslJdbcTemplate.update(insert);
    }

    
    @Override
    protected int sqlSave(Artifact item) {
        // Replaces the whole JSON document of the row whose id matches item.id; returns 0 when no
        // such row exists.
        SQLUpdateClause update = sqlQueryFactory.update(artifacts).set(artifacts.artifactJson, QueryBuilderUtils.toJsonb(item))
                .where(artifacts.artifactId.eq(item.id));
        return querydslJdbcTemplate.update(update);
    }
    
    @Override
    protected int sqlDelete(String id) {
        // Returns the number of rows removed, 0 when the id is unknown.
        SQLDeleteClause query = sqlQueryFactory.delete(artifacts).where(artifacts.artifactId.eq(id));
        
        return querydslJdbcTemplate.update(query);
    }
    
    @Override
    protected PartialEnrichedArtifact sqlGet(String id) {
        // Reads from the enriched relation rather than the artifacts table; limit(1) keeps at most
        // one row even if that relation yields several for one id.
        SQLQuery<?> query = buildSelectFromEnrichedArtifactQuery(sqlQueryFactory)
            .where(partialEnrichedArtifacts.artifactId.eq(id))
            .limit(1);

        return querydslJdbcTemplate.queryForObject(query, partialEnrichedArtifactRowMapper);
    }

    @Override
    protected Stream<PartialEnrichedArtifact> sqlListStream() {
        // Same column list as sqlGet but with no filter, so every enriched artifact row is
        // streamed.
        return querydslJdbcTemplate.queryForStream(buildSelectFromEnrichedArtifactQuery(sqlQueryFactory), partialEnrichedArtifactRowMapper);
    }

    @Override
    public List<PartialEnrichedArtifact> getEnrichedArtifactAndAncestry(String artifactId) throws DataStoreIOException {
        // Names of the recursive CTE and of its two extra columns: the parent artifact id and the
        // path of ids visited so far.
        PathBuilder<Object> recursiveAlias = new PathBuilder<>(Object.class, "RECURSIVE_ALIAS");
        PathBuilder<String> parentArtifactAlias = new PathBuilder<>(String.class, "PARENT_ARTIFACT");
        PathBuilder<Object> pathAlias = new PathBuilder<>(Object.class, "PATH");

        // Looks up, in the artifact's fields object, the key named by the blueprint version's
        // hierarchicalParentFieldId, as text; e.g. version JSON
        // {"hierarchicalParentFieldId":"parent"} and fields {"parent":"42"} give "42", and a
        // missing key gives NULL.
        StringTemplate parentArtifactTemplate = Expressions.stringTemplate("{0}->'fields'->>({1})",
                partialEnrichedArtifacts.artifactJsonWithRelationships,
                Expressions.stringTemplate("{0}->>'hierarchicalParentFieldId'",
                        blueprintVersions.blueprintVersionJson
                )
        );

        // Path length is the number of ids on the path: 1 for the starting artifact, 2 for its
        // parent, and so on.
        NumberTemplate<Long> lengthTemplate = Expressions.numberTemplate(Long.class, "cardinality({0})", recursiveAlias.get(pathAlias));

        // Each artifact is joined to the blueprint version it uses, which supplies the parent
        // field id; both branches clone this because Querydsl queries are mutable builders.
        final SQLQuery<?> baseQuery = sqlQueryFactory.query().from(partialEnrichedArtifacts)
                .innerJoin(blueprintVersions)
                    .on(blueprintVersions.blueprintVersionBlueprintId.eq(partialEnrichedArtifacts.artifactBlueprintId)
                            .and(blueprintVersions.blueprintVersionVersionId.eq(partialEnrichedArtifacts.artifactVersionId)));

        // Seed row: the requested artifact itself, with a path holding only its own id.
        final SQLQuery<Tuple> initQuery = baseQuery.clone()
                .select(partialEnrichedArtifacts.artifactId,
                        partialEnrichedArtifacts.artifactBlueprintId,
                        partialEnrichedArtifacts.artifactVersionId,
                        partialEnrichedArtifacts.artifactJsonWithRelationships,
                        partialEnrichedArtifacts.signoffs,
                        partialEnrichedArtifacts.userMappingUserLogin,
                        partialEnrichedArtifacts.groupMappingGroupName,
                        partialEnrichedArtifacts.globalApiKeyMappingApiKeyId,
                        partialEnrichedArtifacts.artifactRoleAssignmentsJson,
                        blueprintVersions.blueprintVersionJson,
                        parentArtifactTemplate.as(parentArtifactAlias),
                        Expressions.template(Object.class, "ARRAY[{0}]", partialEnrichedArtifacts.artifactId).as(pathAlias))
                .where(partialEnrichedArtifacts.artifactId.eq(artifactId))
                .limit(1);

        // Adds the artifact whose id equals the previous row's parent id and appends it to the
        // path; e.g. A→B→C yields paths [A], [A,B], [A,B,C], stopping when C's parent is NULL.
        final SQLQuery<Tuple> recursiveQuery = baseQuery.clone()
                .select(partialEnrichedArtifacts.artifactId,
                        partialEnrichedArtifacts.artifactBlueprintId,
                        partialEnrichedArtifacts.artifactVersionId,
                        partialEnrichedArtifacts.artifactJsonWithRelationships,
                        partialEnrichedArtifacts.signoffs,
                        partialEnrichedArtifacts.userMappingUserLogin,
                        partialEnrichedArtifacts.groupMappingGroupName,
                        partialEnrichedArtifacts.globalApiKeyMappingApiKeyId,
                        partialEnrichedArtifacts.artifactRoleAssignmentsJson,
                        blueprintVersions.blueprintVersionJson,
                        parentArtifactTemplate.as(parentArtifactAlias),
                        Expressions.template(Object.class, "{0} || {1}",
                                recursiveAlias.get(pathAlias),
                                partialEnrichedArtifacts.artifactId
                        ).as(pathAlias)
                )
                .join(recursiveAlias)
                .on(recursiveAlias.get(parentArtifactAlias).eq(partialEnrichedArtifacts.artifactId))
                .where(partialEnrichedArtifacts.artifactId.eq(Expressions.stringTemplate("ANY({0})", recursiveAlias.get(pathAlias))).not(),
                        recursiveAlias.get(parentArtifactAlias).isNotNull())
                .limit(1);

        // The CTE column list must follow the same order as the select lists of both branches,
        // since UNION ALL matches columns by position.
        final SQLQuery<Tuple> fullQuery = sqlQueryFactory.query().withRecursive(recursiveAlias,
                    partialEnrichedArtifacts.artifactId,
                    partialEnrichedArtifacts.artifactBlueprintId,
                    partialEnrichedArtifacts.artifactVersionId,
                    partialEnrichedArtifacts.artifactJsonWithRelationships,
                    partialEnrichedArtifacts.signoffs,
                    partialEnrichedArtifacts.userMappingUserLogin,
                    partialEnrichedArtifacts.groupMappingGroupName,
                    partialEnrichedArtifacts.globalApiKeyMappingApiKeyId,
                    partialEnrichedArtifacts.artifactRoleAssignmentsJson,
                    blueprintVersions.blueprintVersionJson,
                    parentArtifactAlias,
                    pathAlias
                ).as(
                        unionAll(
                                initQuery,
                                recursiveQuery
                        ))
                .from(recursiveAlias)
                .orderBy(lengthTemplate.asc())
                .select(recursiveAlias.get(partialEnrichedArtifacts.artifactJsonWithRelationships),
                        recursiveAlias.get(partialEnrichedArtifacts.signoffs),
                        recursiveAlias.get(partialEnrichedArtifacts.userMappingUserLogin),
                        recursiveAlias.get(partialEnrichedArtifacts.groupMappingGroupName),
                        recursiveAlias.get(partialEnrichedArtifacts.globalApiKeyMappingApiKeyId),
                        recursiveAlias.get(partialEnrichedArtifacts.artifactRoleAssignmentsJson)
                );
        try {
            return querydslJdbcTemplate.query(fullQuery, partialEnrichedArtifactRowMapper);
        } catch (DataAccessException e) {
            logger.error("Cannot reach Daltetra Govern database", e);
            throw new DataStoreIOException("Cannot reach Daltetra Govern database", e);
        }
    }

    @Override
    public List<String> batchUpdateArtifactsField(List<ArtifactFilter> filters, String fieldId, Object value) throws IOException {
        // The matching ids come from the artifact search; the field is then set in one UPDATE and
        // an UPDATE revision is written per artifact, as save does.
        List<String> artifactIds;
        // The stream is fully collected and closed before any write, so the search and the update
        // do not overlap.
        try (Stream<PartialEnrichedArtifact> matching = artifactSearchDAO.searchStream(ArtifactSearchSourceConfig.AllArtifactSearchSource.build(), filters, null, null)) {
            artifactIds = matching.map(partialEnrichedArtifact -> partialEnrichedArtifact.artifact.id).collect(Collectors.toList());
        }
        // No matches means no UPDATE and no revisions; the empty list is returned.
        if (artifactIds.isEmpty()) {
            return artifactIds;
        }
        try {
            // Every matching row gets the same value written under fields.fieldId of its JSON, in
            // one statement.
            SQLUpdateClause update = sqlQueryFactory.update(artifacts)
                    .set(List.of(artifacts.artifactJson), List.of(QueryBuilderUtils.jsonSetField(value, artifacts.artifactJson, "fields", fieldId)))
                    .where(artifacts.artifactId.in(artifactIds));
            querydslJdbcTemplate.update(update);
            // Revisions are created after the UPDATE, so anything they read from the row already
            // carries the new value.
            for (String artifactId : artifactIds) {
                createRevision(artifactId, RevisionType.UPDATE);
            }
        } catch (DataAccessException e) {
            logger.error("Cannot update field " + fieldId + " of artifacts", e);
            throw new DataStoreIOException("Cannot update field " + fieldId + " of artifacts", e);
        }
        return artifactIds;
    }

    @Override
    public Map<String, String> getBlueprintsFromArtifactIds(Set<String> artifactIds) throws IOException {
        // Null or empty input returns a new mutable empty map without querying.
        if (CollectionUtils.isEmpty(artifactIds)) {
            return new HashMap<>();
        }
        try {
            // The inner join drops artifacts whose blueprint version row is missing, so unknown or
            // unmatched ids are simply absent from the result.
            SQLQuery<?> query = sqlQueryFactory.select(blueprintVersions.blueprintVersionBlueprintId,
                    artifacts.artifactId)
                    .from(artifacts)
                    .innerJoin(blueprintVersions)
                    .on(blueprintVersions.blueprintVersionVersionId.eq(artifacts.artifactVersionId)
                            .and(blueprintVersions.blueprintVersionBlueprintId.eq(artifacts.artifactBlueprintId)))
                    .where(artifacts.artifactId.in(artifactIds));


            // Keys are artifact ids and values blueprint ids; Collectors.toMap throws
            // IllegalStateException if one artifact id appears in two rows.
            return querydslJdbcTemplate.query(query, (rs, rowNum) -> new AbstractMap.SimpleEntry<>(
                    rs.getString(ColumnMetadata.getName(artifacts.artifactId)),
                    rs.getString(ColumnMetadata.getName(blueprintVersions.blueprintVersionBlueprintId)))
            ).stream().collect(Collectors.toMap(AbstractMap.SimpleEntry::getKey, AbstractMap.SimpleEntry::getValue));
        } catch (DataAccessException e) {
            logger.error("Cannot reach Daltetra Govern database", e);
            throw new DataStoreIOException("Cannot reach Daltetra Govern database", e);
        }
    }

    /**
     * Uses the row mapper's own column list, so get and list always select exactly what the mapper
     * reads.
     */
    private static SQLQuery<?> buildSelectFromEnrichedArtifactQuery(SQLQueryFactory sqlQueryFactory) {
        return sqlQueryFactory.select(PartialEnrichedArtifactRowMapper.COLUMNS).from(partialEnrichedArtifacts);
    }
}
