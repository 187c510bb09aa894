/*
 * Stores govern configurations as JSON documents in one table, keyed by a configuration item id
 * column, and supplies the SQL steps for the shared item-based DAO base class through its
 * protected hooks. Every read goes through buildSelectQuery, which fetches only the JSON column
 * and hands it to the injected row mapper. Writes serialize the whole item to JSON. Revisions copy
 * the row's currently stored JSON into a history table next to the revision's own JSON.
 */
package com.daltetra.gh.core.storage.sql.configuration;

import com.daltetra.gh.core.models.EntityType;
import com.daltetra.gh.core.models.configuration.GovernConfiguration;
import com.daltetra.gh.core.models.history.HistoryRevision;
import com.daltetra.gh.core.storage.configuration.IGovernConfigurationDAO;
import com.daltetra.gh.core.storage.sql.AbstractItemBasedDAO;
import com.daltetra.gh.core.storage.sql.model.QGovernConfiguration;
import com.daltetra.gh.core.storage.sql.model.QGovernConfigurationHistory;
import com.daltetra.gh.core.storage.sql.utils.QueryBuilderUtils;
import com.querydsl.core.types.dsl.Expressions;
import com.querydsl.sql.SQLQuery;
import com.querydsl.sql.dml.SQLDeleteClause;
import com.querydsl.sql.dml.SQLInsertClause;
import com.querydsl.sql.dml.SQLUpdateClause;

import java.util.stream.Stream;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.SingleColumnRowMapper;

public class GovernConfigurationDAO extends AbstractItemBasedDAO<String, GovernConfiguration, GovernConfiguration>  implements IGovernConfigurationDAO {
  /**
   * Turns the selected JSON column back into a GovernConfiguration for sqlGet and sqlListStream.
   */
  @Autowired
  private GovernConfigurationRowMapper governConfigurationRowMapper;

  @Override
  protected EntityType getEntityType() {
    return EntityType.GOVERN_CONFIGURATION;
  }

  @Override
  protected String getId(GovernConfiguration item) {
    return item.getId();
  }

  @Override
  protected boolean sqlExists(String id) {
    // Selects a constant 1 for each matching row, so the result list is empty exactly when no row
    // has this id; the constant's value itself is never read.
    SQLQuery<Integer> query = sqlQueryFactory
        .select(Expressions.constant(1))
        .from(QGovernConfiguration.governConfiguration)
        .where(QGovernConfiguration.governConfiguration.configurationItemId.eq(id));
    return !querydslJdbcTemplate.query(query, new SingleColumnRowMapper<>(String.class)).isEmpty();
  }

  @Override
  protected void sqlLock(String id) {
    // FOR UPDATE locks the matching row until the surrounding transaction ends; the returned rows
    // are discarded, and when no row matches nothing is locked.
    SQLQuery<Integer> query = sqlQueryFactory
        .select(Expressions.constant(1))
        .from(QGovernConfiguration.governConfiguration)
        .where(QGovernConfiguration.governConfiguration.configurationItemId.eq(id))
        .forUpdate();
    querydslJdbcTemplate.queryForList(query);
  }

  @Override
  protected int sqlCreate(GovernConfiguration item) {
    // Only the JSON column is written and no id value is passed; the returned count is the number
    // of inserted rows.
    SQLInsertClause query = sqlQueryFactory
        .insert(QGovernConfiguration.governConfiguration)
        .columns(QGovernConfiguration.governConfiguration.configurationItemJson)
        .values(QueryBuilderUtils.toJsonbAsExpression(item));
    return querydslJdbcTemplate.update(query);
  }

  @Override
  protected int sqlCreateRevision(String id, HistoryRevision revision) {
    // The history row's JSON comes from a subquery on the live row, so it captures whatever is
    // stored when this statement runs: calling it before or after sqlSave decides whether the old
    // or the new state is recorded, and a missing id leaves the subquery empty.
    SQLQuery selectData = buildSelectQuery()
        .where(QGovernConfiguration.governConfiguration.configurationItemId.eq(id));
    SQLInsertClause insert = sqlQueryFactory.insert(QGovernConfigurationHistory.governConfigurationHistory)
        .set(QGovernConfigurationHistory.governConfigurationHistory._revisionJson, QueryBuilderUtils.toJsonb(revision))
        .set(QGovernConfigurationHistory.governConfigurationHistory.configurationItemJson, (Object) selectData);
    return querydslJdbcTemplate.update(insert);
  }

  @Override
  protected int sqlSave(GovernConfiguration item) {
    // Replaces the whole stored JSON; the returned count is 0 when no row has the item's id.
    SQLUpdateClause query = sqlQueryFactory
        .update(QGovernConfiguration.governConfiguration)
        .set(QGovernConfiguration.governConfiguration.configurationItemJson, QueryBuilderUtils.toJsonb(item))
        .where(QGovernConfiguration.governConfiguration.configurationItemId.eq(getId(item)));
    return querydslJdbcTemplate.update(query);
  }

  @Override
  protected int sqlDelete(String id) {
    SQLDeleteClause query = sqlQueryFactory.delete(QGovernConfiguration.governConfiguration)
        .where(QGovernConfiguration.governConfiguration.configurationItemId.eq(id));
    return querydslJdbcTemplate.update(query);
  }

  @Override
  protected GovernConfiguration sqlGet(String id) {
    SQLQuery<?> query = buildSelectQuery()
        .where(QGovernConfiguration.governConfiguration.configurationItemId.eq(id));
    return querydslJdbcTemplate.queryForObject(query, governConfigurationRowMapper);
  }

  @Override
  protected Stream<GovernConfiguration> sqlListStream() {
    return querydslJdbcTemplate.queryForStream(buildSelectQuery(), governConfigurationRowMapper);
  }

  private SQLQuery<Object> buildSelectQuery() {
    return sqlQueryFactory.select(
        QGovernConfiguration.governConfiguration.configurationItemJson)
        .from(QGovernConfiguration.governConfiguration);
  }
}
