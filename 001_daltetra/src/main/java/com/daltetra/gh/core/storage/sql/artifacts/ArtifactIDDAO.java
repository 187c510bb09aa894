/*
 * Hands out new artifact ids by drawing the next value of the artifacts_seq database sequence and
 * returning it as a decimal string, e.g. 1042 becomes "1042"; database access errors are logged
 * and rethrown as DataStoreIOException.
 */
package com.daltetra.gh.core.storage.sql.artifacts;

import com.daltetra.dip.exceptions.DataStoreIOException;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.gh.core.storage.artifacts.IArtifactIDDAO;
import com.daltetra.gh.core.storage.sql.AbstractPostgreSQLClient;
import com.querydsl.sql.SQLExpressions;
import com.querydsl.sql.SQLQuery;

import java.io.IOException;

import org.springframework.dao.DataAccessException;
import org.springframework.stereotype.Repository;

@Repository
public class ArtifactIDDAO extends AbstractPostgreSQLClient implements IArtifactIDDAO {
    private static DKULogger logger = DKULogger.getLogger("gh.storage.artifact-id");
    
    @Override
    public String newId() throws IOException{
        try {
            // Each call consumes one sequence value; in PostgreSQL nextval is not undone by a
            // rollback, so ids can have gaps.
            SQLQuery<Long> sqlQuery = sqlQueryFactory.select(SQLExpressions.nextval("artifacts_seq"));
            long seq = querydslJdbcTemplate.queryForObject(sqlQuery, Long.class);
            return Long.toString(seq);
        } catch (DataAccessException e) {
            logger.error("Cannot reach Daltetra Govern database", e);
            throw new DataStoreIOException("Cannot reach Daltetra Govern database", e);
        }    
    }
}
