/*
 * Allocates history action and revision ids from PostgreSQL sequences, inserts history action rows
 * as JSON, and counts stored actions by their JSON "type". Every method carries the
 * mandatory-transaction annotation, so an id is drawn and the action written within the caller's
 * transaction. Ids come only from the sequences; the insert writes nothing but the JSON document.
 */
package com.daltetra.gh.core.storage.sql.history;

import com.daltetra.dip.exceptions.DataStoreIOException;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.gh.core.models.history.ActionType;
import com.daltetra.gh.core.models.history.HistoryAction;
import com.daltetra.gh.core.services.utils.GHMandatoryTransaction;
import com.daltetra.gh.core.storage.history.IRevisionDAO;
import com.daltetra.gh.core.storage.sql.AbstractPostgreSQLClient;
import com.daltetra.gh.core.storage.sql.model.QHistoryActions;
import com.daltetra.gh.core.storage.sql.utils.QueryBuilderUtils;
import com.querydsl.core.Tuple;
import com.querydsl.core.types.dsl.Wildcard;
import com.querydsl.sql.SQLExpressions;
import com.querydsl.sql.SQLQuery;

import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.EnumUtils;
import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;
import org.springframework.dao.DataAccessException;
import org.springframework.stereotype.Repository;

@Repository
public class RevisionDAO extends AbstractPostgreSQLClient implements IRevisionDAO {

    private final static DKULogger logger = DKULogger.getLogger("gh.storage.revisions");

    /**
     * Each call consumes one sequence value. PostgreSQL does not return nextval values on
     * rollback, so ids can have gaps.
     */
    @Override
    @GHMandatoryTransaction
    public long newActionId() throws DataStoreIOException {
        return newId("history_actions_seq");
    }

    @Override
    @GHMandatoryTransaction
    public long newRevisionId() throws DataStoreIOException {
        return newId("history_revisions_seq");
    }

    /**
     * Only the JSON column is listed, so every other column of the row takes its database default.
     * Any affected-row count other than exactly one is reported as a failure, naming the action id
     * held in the object.
     */
    @Override
    @GHMandatoryTransaction
    public void createHistoryAction(
        final HistoryAction historyAction
    ) throws DataStoreIOException {
        final var query = sqlQueryFactory
            .insert(QHistoryActions.historyActions)
            .columns(
                QHistoryActions.historyActions.historyActionJson
            )
            .values(
                QueryBuilderUtils.toJsonbAsExpression(historyAction)
            );

        if (querydslJdbcTemplate.update(query) != 1) {
            throw new DataStoreIOException(
                "Cannot create history action " + historyAction.id
            );
        }
    }

    /**
     * Stored type strings that match no ActionType constant, including a NULL type, are dropped
     * before the map is built. For example, rows ("X", 5) and ("unknown", 2), where only "X" is a
     * constant name, give {X=5}. Grouping by type makes each key unique, so toMap never meets a
     * duplicate.
     */
    @Override
    @GHMandatoryTransaction
    public Map<ActionType, Long> getActionCounts() throws DataStoreIOException {
        try {
            final SQLQuery<Tuple> sqlQuery = sqlQueryFactory
                .select(
                    QueryBuilderUtils.jsonString(QHistoryActions.historyActions.historyActionJson, "type").as("type"),
                    Wildcard.count.as("count")
                )
                .from(QHistoryActions.historyActions)
                .groupBy(QueryBuilderUtils.jsonString(QHistoryActions.historyActions.historyActionJson, "type"));

            return querydslJdbcTemplate
                .query(sqlQuery, (rs, rowNum) -> ImmutablePair.of(
                    rs.getString("type"),
                    rs.getLong("count")
                ))
                .stream()
                .filter(p -> EnumUtils.isValidEnum(ActionType.class, p.getLeft()))
                .collect(Collectors.toMap(
                    p -> ActionType.valueOf(p.getLeft()),
                    Pair::getValue
                ));
        } catch (DataAccessException e) {
            logger.error("Cannot reach Daltetra Govern database", e);
            throw new DataStoreIOException("Cannot reach Daltetra Govern database", e);
        }
    }

    /**
     * Runs SELECT nextval on the named sequence and returns the single value; database failures
     * are logged and wrapped in DataStoreIOException.
     */
    private long newId(final String sequenceName) throws DataStoreIOException {
        try {
            final SQLQuery<Long> sqlQuery = sqlQueryFactory.select(SQLExpressions.nextval(sequenceName));
            return querydslJdbcTemplate.queryForObject(sqlQuery, Long.class);
        } catch (DataAccessException e) {
            logger.error("Cannot reach Daltetra Govern database", e);
            throw new DataStoreIOException("Cannot reach Daltetra Govern database", e);
        }
    }
}
