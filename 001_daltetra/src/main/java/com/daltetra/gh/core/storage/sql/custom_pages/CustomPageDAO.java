/*
 * Persists custom pages as JSON documents keyed by a custom page id column, filling in the SQL
 * hooks of the shared item-based DAO base class. Reads select only the JSON column via
 * buildSelectQuery and decode it with the injected row mapper, while writes serialize the whole
 * page. Revisions copy the page's currently stored JSON into a history table together with the
 * revision's JSON.
 */
package com.daltetra.gh.core.storage.sql.custom_pages;

import com.daltetra.gh.core.models.EntityType;
import com.daltetra.gh.core.models.custom_pages.CustomPage;
import com.daltetra.gh.core.models.history.HistoryRevision;
import com.daltetra.gh.core.storage.custom_pages.ICustomPageDAO;
import com.daltetra.gh.core.storage.sql.AbstractItemBasedDAO;
import com.daltetra.gh.core.storage.sql.model.QCustomPages;
import com.daltetra.gh.core.storage.sql.model.QCustomPagesHistory;
import com.daltetra.gh.core.storage.sql.utils.QueryBuilderUtils;
import com.querydsl.core.types.dsl.Expressions;
import com.querydsl.sql.SQLQuery;
import com.querydsl.sql.dml.SQLDeleteClause;
import com.querydsl.sql.dml.SQLInsertClause;
import com.querydsl.sql.dml.SQLUpdateClause;

import java.util.stream.Stream;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.SingleColumnRowMapper;

public class CustomPageDAO extends AbstractItemBasedDAO<String, CustomPage, CustomPage> implements ICustomPageDAO {

  @Autowired
  private CustomPageRowMapper customPageRowMapper;

  @Override
  protected EntityType getEntityType() {
    return EntityType.CUSTOM_PAGE;
  }

  @Override
  protected String getId(CustomPage item) {
    return item.id;
  }

  @Override
  protected boolean sqlExists(String id) {
    // A non-empty result means at least one row has this id; the selected constant only marks a
    // row.
    SQLQuery<Integer> query = sqlQueryFactory
        .select(Expressions.constant(1))
        .from(QCustomPages.customPages)
        .where(QCustomPages.customPages.customPageId.eq(id));
    return !querydslJdbcTemplate.query(query, new SingleColumnRowMapper<>(String.class)).isEmpty();
  }

  @Override
  protected void sqlLock(String id) {
    // Locks the matching row with FOR UPDATE for the rest of the current transaction; the rows
    // read are thrown away.
    SQLQuery<Integer> query = sqlQueryFactory
        .select(Expressions.constant(1))
        .from(QCustomPages.customPages)
        .where(QCustomPages.customPages.customPageId.eq(id))
        .forUpdate();
    querydslJdbcTemplate.queryForList(query);
  }

  @Override
  protected int sqlCreate(CustomPage item) {
    // No id column is set here; only the serialized page is inserted.
    SQLInsertClause query = sqlQueryFactory
        .insert(QCustomPages.customPages)
        .columns(QCustomPages.customPages.customPageJson)
        .values(QueryBuilderUtils.toJsonbAsExpression(item));
    return querydslJdbcTemplate.update(query);
  }

  @Override
  protected int sqlCreateRevision(String id, HistoryRevision revision) {
    // The history JSON is a subquery on the live row, so the snapshot is the state stored at the
    // moment this insert runs, before or after any save in the same transaction depending on call
    // order.
    SQLQuery selectData = buildSelectQuery()
        .where(QCustomPages.customPages.customPageId.eq(id));
    SQLInsertClause insert = sqlQueryFactory.insert(QCustomPagesHistory.customPagesHistory)
        .set(QCustomPagesHistory.customPagesHistory._revisionJson, QueryBuilderUtils.toJsonb(revision))
        .set(QCustomPagesHistory.customPagesHistory.customPageJson, (Object) selectData);
    return querydslJdbcTemplate.update(insert);
  }

  @Override
  protected int sqlSave(CustomPage item) {
    // Matches on the public id field, the same value getId returns; a count of 0 means no stored
    // page had that id.
    SQLUpdateClause query = sqlQueryFactory
        .update(QCustomPages.customPages)
        .set(QCustomPages.customPages.customPageJson, QueryBuilderUtils.toJsonb(item))
        .where(QCustomPages.customPages.customPageId.eq(item.id));
    return querydslJdbcTemplate.update(query);
  }

  @Override
  protected int sqlDelete(String id) {
    // Returns the number of deleted rows, 0 for an unknown id.
    SQLDeleteClause query = sqlQueryFactory.delete(QCustomPages.customPages)
        .where(QCustomPages.customPages.customPageId.eq(id));
    return querydslJdbcTemplate.update(query);
  }

  @Override
  protected CustomPage sqlGet(String id) {
    SQLQuery<?> query = buildSelectQuery()
        .where(QCustomPages.customPages.customPageId.eq(id));
    return querydslJdbcTemplate.queryForObject(query, customPageRowMapper);
  }

  @Override
  protected Stream<CustomPage> sqlListStream() {
    SQLQuery<?> query = buildSelectQuery();
    return querydslJdbcTemplate.queryForStream(query, customPageRowMapper);
  }

  private SQLQuery<Object> buildSelectQuery() {
    return sqlQueryFactory.select(
        QCustomPages.customPages.customPageJson)
        .from(QCustomPages.customPages);
  }
}
