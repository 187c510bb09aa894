/*
 * Tells the shared base DAO where instance actions live in SQL: a current table, keyed by
 * action_id and holding each action as JSON, plus a history table of revisions. Each override
 * answers one question the base class asks, covering entity type, row mapper, id, table, JSON
 * columns and id predicate. listIds queries the id column directly. The row mapper is
 * field-injected by Spring, so the hooks work only on a container-managed instance.
 */
package com.daltetra.gh.core.storage.sql.instance_actions;

import com.daltetra.dip.exceptions.DataStoreIOException;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.gh.core.models.EntityType;
import com.daltetra.gh.core.models.actions.InstanceAction;
import com.daltetra.gh.core.storage.instance_actions.IInstanceActionDAO;
import com.daltetra.gh.core.storage.sql.AbstractTemplateItemBasedDAO;
import com.daltetra.gh.core.storage.sql.model.QActions;
import com.daltetra.gh.core.storage.sql.model.QActionsHistory;
import com.querydsl.core.types.Predicate;
import com.querydsl.core.types.dsl.SimplePath;
import com.querydsl.sql.RelationalPathBase;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.RowMapper;

public class InstanceActionDAO extends AbstractTemplateItemBasedDAO<String, InstanceAction>
        implements IInstanceActionDAO {
    private static final DKULogger logger = DKULogger.getLogger("gh.storage.instance_action");

    @Autowired
    private InstanceActionRowMapper instanceActionRowMapper;

    @Override
    protected EntityType getEntityType() {
        return EntityType.ACTION;
    }

    @Override
    protected RowMapper<InstanceAction> getRowMapper() {
        return instanceActionRowMapper;
    }

    @Override
    protected String getId(InstanceAction item) {
        return item.id;
    }

    @Override
    protected RelationalPathBase<?> getItemTablePath() {
        return QActions.actions;
    }

    @Override
    protected SimplePath<Object> getItemTableJsonColumnPath() {
        return QActions.actions.actionJson;
    }

    @Override
    protected Predicate getIdCondition(String id) {
        return QActions.actions.actionId.eq(id);
    }

    @Override
    protected RelationalPathBase<?> getHistoryTablePath() {
        return QActionsHistory.actionsHistory;
    }

    @Override
    protected SimplePath<Object> getHistoryRevisionColumnPath() {
        return QActionsHistory.actionsHistory._revisionJson;
    }

    @Override
    protected SimplePath<Object> getHistoryJsonColumnPath() {
        return QActionsHistory.actionsHistory.actionJson;
    }

    @Override
    public List<String> listIds() throws DataStoreIOException {
        try {
            // Selects only action_id from the current table, with no filter or ordering, so
            // history rows are excluded and order is whatever the database returns; String.class
            // maps each single-column row to a String.
            return querydslJdbcTemplate.queryForList(sqlQueryFactory.select(QActions.actions.actionId)
                            .from(this.getItemTablePath()),
                    String.class);
        } catch (DataAccessException e) {
            // Spring's unchecked DataAccessException is logged, then wrapped in the checked
            // DataStoreIOException so callers handle a single storage error type.
            logger.error("Cannot reach Daltetra Govern database", e);
            throw new DataStoreIOException("Cannot reach Daltetra Govern database", e);
        }
    }
}
