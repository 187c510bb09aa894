/*
 * Stores roles for the item-based DAO framework as one JSON document per row of the roles table,
 * filling in the SQL hooks that AbstractItemBasedDAO declares. Writes turn the whole Role into
 * jsonb. Every read selects only the roleJson column through buildSelectQuery, so RoleRowMapper
 * can parse it back. Rows are found by the roleId column, which this class never writes, since
 * inserts set roleJson alone. Revisions are copied by the database from the live row into the
 * history table, not taken from the Java object.
 */
package com.daltetra.gh.core.storage.sql.roles;

import com.daltetra.gh.core.models.EntityType;
import com.daltetra.gh.core.models.history.HistoryRevision;
import com.daltetra.gh.core.models.roles.Role;
import com.daltetra.gh.core.storage.roles.IRoleDAO;
import com.daltetra.gh.core.storage.sql.AbstractItemBasedDAO;
import com.daltetra.gh.core.storage.sql.model.QRoles;
import com.daltetra.gh.core.storage.sql.model.QRolesHistory;
import com.daltetra.gh.core.storage.sql.utils.QueryBuilderUtils;
import com.querydsl.core.types.dsl.Expressions;
import com.querydsl.sql.SQLQuery;
import com.querydsl.sql.dml.SQLDeleteClause;
import com.querydsl.sql.dml.SQLInsertClause;
import com.querydsl.sql.dml.SQLUpdateClause;

import java.util.stream.Stream;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.SingleColumnRowMapper;
import org.springframework.stereotype.Repository;

@Repository
public class RoleDAO extends AbstractItemBasedDAO<String, Role, Role> implements IRoleDAO {

    @Autowired
    private RoleRowMapper roleRowMapper;

    @Override
    protected EntityType getEntityType() {
        return EntityType.ROLE;
    }

    @Override
    protected String getId(Role item) {
        return item.id;
    }

    @Override
    protected boolean sqlExists(String id) {
        SQLQuery<Integer> query = sqlQueryFactory
                .select(Expressions.constant(1))
                .from(QRoles.roles)
                .where(QRoles.roles.roleId.eq(id));
        return !querydslJdbcTemplate.query(query, new SingleColumnRowMapper<>(String.class)).isEmpty();
    }

    @Override
    protected void sqlLock(String id) {
        SQLQuery<Integer> query = sqlQueryFactory
                .select(Expressions.constant(1))
                .from(QRoles.roles)
                .where(QRoles.roles.roleId.eq(id))
                .forUpdate();
        querydslJdbcTemplate.queryForList(query);
    }

    @Override
    protected int sqlCreate(Role item) {
        SQLInsertClause query = sqlQueryFactory.insert(QRoles.roles)
                .columns(QRoles.roles.roleJson)
                .values(QueryBuilderUtils.toJsonbAsExpression(item));
        return querydslJdbcTemplate.update(query);
    }

    @Override
    protected int sqlCreateRevision(String id, HistoryRevision revision) {
        SQLQuery<Object> selectData = buildSelectQuery()
                .where(QRoles.roles.roleId.eq(id));

        SQLInsertClause insert = sqlQueryFactory
                .insert(QRolesHistory.rolesHistory)
                .set(QRolesHistory.rolesHistory._revisionJson, QueryBuilderUtils.toJsonb(revision))
                .set(QRolesHistory.rolesHistory.roleJson, (Object) selectData);

        return querydslJdbcTemplate.update(insert);
    }

    @Override
    protected int sqlSave(Role item) {
        SQLUpdateClause query = sqlQueryFactory.update(QRoles.roles)
                .set(QRoles.roles.roleJson, QueryBuilderUtils.toJsonb(item))
                .where(QRoles.roles.roleId.eq(item.id));
        return querydslJdbcTemplate.update(query);
    }

    @Override
    protected int sqlDelete(String id) {
        SQLDeleteClause query = sqlQueryFactory.delete(QRoles.roles)
                .where(QRoles.roles.roleId.eq(id));
        return querydslJdbcTemplate.update(query);
    }

    @Override
    protected Role sqlGet(String id) {
        SQLQuery<Object> query = buildSelectQuery().where(QRoles.roles.roleId.eq(id));
        return querydslJdbcTemplate.queryForObject(query, roleRowMapper);
    }

    @Override
    protected Stream<Role> sqlListStream() {
        return querydslJdbcTemplate.queryForStream(buildSelectQuery(), roleRowMapper);
    }

    /**
     * The one projection shared by every read, which keeps all reads on the roleJson column that
     * RoleRowMapper expects.
     */
    private SQLQuery<Object> buildSelectQuery() {
        return sqlQueryFactory
                .select(QRoles.roles.roleJson)
                .from(QRoles.roles);
    }

}
