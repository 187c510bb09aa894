/*
 * Generic storage for relationships kept as one JSONB column per row in a relationship table, with
 * every bulk write also recorded as one history revision per relationship. Subclasses name the
 * tables, key columns, JSON column, row mapper, entity type and revision insert. The methods here
 * build QueryDSL statements from them, run them through the JDBC template, and log and rethrow any
 * DataAccessException as DataStoreIOException. Reads select only the JSON column and map it with
 * the subclass row mapper. A null or empty list makes each of the three write methods return
 * without touching the database.
 */
package com.daltetra.gh.core.storage.sql;

import com.daltetra.dip.exceptions.DataStoreIOException;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.gh.core.models.EntityType;
import com.daltetra.gh.core.models.history.HistoryRevision;
import com.daltetra.gh.core.models.history.RevisionType;
import com.daltetra.gh.core.models.relationships.Relationship;
import com.daltetra.gh.core.services.history.IHistoryDataService;
import com.daltetra.gh.core.storage.IRelationshipDAO;
import com.daltetra.gh.core.storage.sql.utils.QueryBuilderUtils;
import com.google.common.collect.Lists;
import com.querydsl.core.types.dsl.Expressions;
import com.querydsl.core.types.dsl.SimplePath;
import com.querydsl.core.types.dsl.StringExpression;
import com.querydsl.sql.RelationalPath;
import com.querydsl.sql.SQLQuery;
import com.querydsl.sql.dml.SQLDeleteClause;
import com.querydsl.sql.dml.SQLInsertClause;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.RowMapper;

public abstract class AbstractSQLRelationshipDAO<T extends Relationship>
    extends AbstractPostgreSQLClient implements IRelationshipDAO<T> {
	
	@Autowired
	protected IHistoryDataService historyDataService;
	
	/**
	 * The table of relationship rows; every query, insert and delete in this class targets it.
	 */
	abstract protected RelationalPath<?> getRelationshipTable();
	
	/**
	 * Used only by the lock query, joined where getEntityKey equals getRelationshipEntityKey.
	 */
	abstract protected RelationalPath<?> getEntityTable();

	abstract protected StringExpression getEntityKey();

	abstract protected StringExpression getRelationshipEntityKey();

	abstract protected StringExpression getArtifactIdKey();

	abstract protected SimplePath<Object> getRelationshipJson();
	
	abstract protected RowMapper<T> getRowMapper();
	
	abstract protected EntityType getEntityType();
	
	abstract protected void sqlCreateRevision(T relationship, HistoryRevision revision) throws DataStoreIOException;

	abstract protected DKULogger getLogger();
	
	@Override
	public void lockRelationshipsForArtifactId(String artifactId) throws IOException {
	    // Selects a constant over the joined rows with FOR UPDATE, so PostgreSQL locks the rows
	    // matching the artifact until the transaction ends; the returned list itself is discarded.
	    SQLQuery<Integer> query = sqlQueryFactory.select(Expressions.constant(1)).from(getRelationshipTable())
	            .innerJoin(getEntityTable())
	            .on(getEntityKey().eq(getRelationshipEntityKey()))
	            .where(getArtifactIdKey().eq(artifactId)).forUpdate();
	    try {
	    	querydslJdbcTemplate.queryForList(query);
		} catch (DataAccessException e) {
			getLogger().error(LOG_MSG, e);
			throw new DataStoreIOException(LOG_MSG, e);
		}
	}
	
    @Override
    public List<T> getRelationshipsForArtifactId(String artifactId) throws IOException {
        // Filters the relationship table alone on the artifact key; unlike the lock, no join with
        // the entity table is made.
        SQLQuery<?> query = sqlQueryFactory.select(getRelationshipJson())
            .from(getRelationshipTable())
            .where(getArtifactIdKey().eq(artifactId));
        try {
			return querydslJdbcTemplate.query(query, getRowMapper());
		} catch (DataAccessException e) {
			getLogger().error(LOG_MSG, e);
			throw new DataStoreIOException(LOG_MSG, e);
		}
	}

	@Override
	public void createRelationships(List<T> relationships) throws IOException {
		if (CollectionUtils.isEmpty(relationships)) {
			return;
		}
		try {
			SQLInsertClause insert = sqlQueryFactory.insert(getRelationshipTable());

			// Adds one batch row per relationship, storing the whole relationship serialised to
			// JSONB in the JSON column.
			relationships.forEach(r -> insert.set(getRelationshipJson(), QueryBuilderUtils.toJsonb(r)).addBatch());

			querydslJdbcTemplate.batchUpdate(insert);
			
			// Revisions follow the insert, so if the batch fails no ADD revisions are written.
			createRevision(relationships, RevisionType.ADD);
		} catch (DataAccessException e) {
			getLogger().error(LOG_MSG, e);
			throw new DataStoreIOException(LOG_MSG, e);
		}
	}

	@Override
	public void saveRelationships(List<T> relationships) throws IOException {
		if (CollectionUtils.isEmpty(relationships)) {
			return;
		}
		try {
			SQLDeleteClause delete = sqlQueryFactory.delete(getRelationshipTable());

			// Each delete matches the artifact id and only the relationshipData field inside the
			// stored JSON, so the row replaced is the one with the same data even when its other
			// fields differ.
			relationships.forEach(r -> delete.where(getArtifactIdKey().eq(r.getArtifactId())
					.and(QueryBuilderUtils.jsonObject(getRelationshipJson(), "relationshipData")
							.eq(QueryBuilderUtils.toJsonbAsExpression(r.relationshipData)))).addBatch());

			SQLInsertClause insert = sqlQueryFactory.insert(getRelationshipTable());

			relationships.forEach(r -> insert.set(getRelationshipJson(), QueryBuilderUtils.toJsonb(r)).addBatch());

			// The delete must run first: the new rows share artifact id and relationshipData with
			// the delete conditions, so reversing the order would remove the rows just inserted.
			querydslJdbcTemplate.batchUpdate(delete);
			querydslJdbcTemplate.batchUpdate(insert);
			
			createRevision(relationships, RevisionType.UPDATE);
		} catch (DataAccessException e) {
			getLogger().error(LOG_MSG, e);
			throw new DataStoreIOException(LOG_MSG, e);
		}
	}

	@Override
	public void deleteRelationships(List<T> relationships) throws IOException {
		if (CollectionUtils.isEmpty(relationships)) {
			return;
		}
		try {
			// Revisions here are written before the rows go, whereas create and save write them
			// after their statements.
			createRevision(relationships, RevisionType.DELETE);
			
            SQLDeleteClause delete = sqlQueryFactory.delete(getRelationshipTable());

            // Unlike save, a row is removed only when its whole JSON equals the serialised
            // relationship, so a relationship differing in any field matches no row and the stored
            // one is left in place.
            relationships.forEach(r -> delete.where(getArtifactIdKey().eq(r.getArtifactId())
                    .and(getRelationshipJson().eq(QueryBuilderUtils.toJsonbAsExpression(r)))).addBatch());

            querydslJdbcTemplate.batchUpdate(delete);
        } catch (DataAccessException e) {
            getLogger().error(LOG_MSG, e);
            throw new DataStoreIOException(LOG_MSG, e);
        }
    }

	@Override
	public Set<T> getRelationships(Set<String> relationshipEntityIds) throws IOException {
		// A null set throws NullPointerException at size(); an empty set runs no query and returns
		// an empty set.
		Set<T> result = new HashSet<>(relationshipEntityIds.size());
		// Ids are split into chunks of PARTITION_CHUNK_SIZE so each IN list stays bounded; with a
		// chunk size of N, N+1 ids give two queries of N and 1 ids. Results merge in a HashSet, so
		// relationships that are equal under their equals appear once.
		for (List<String> currentRelationshipEntityIds : Lists.partition(new ArrayList<>(relationshipEntityIds), QueryBuilderUtils.PARTITION_CHUNK_SIZE)) {
		    SQLQuery<?> query = sqlQueryFactory.select(getRelationshipJson())
				.from(getRelationshipTable())
				.where(getRelationshipEntityKey().in(currentRelationshipEntityIds));
		    try {
		        result.addAll(querydslJdbcTemplate.query(query, getRowMapper()));
			} catch (DataAccessException e) {
				getLogger().error(LOG_MSG, e);
				throw new DataStoreIOException(LOG_MSG, e);
			}
		}
		return result;
	}
	
    /**
     * One revision per relationship: for k relationships, k revisions are requested from the
     * history service and k revision rows are inserted by the subclass, in list order.
     */
    private void createRevision(List<T> relationships, RevisionType revisionType) throws IOException {
		for (T relationship : relationships) {
			HistoryRevision revision = historyDataService.createRevision(revisionType, getEntityType());
			sqlCreateRevision(relationship, revision);
		}
    }
}
