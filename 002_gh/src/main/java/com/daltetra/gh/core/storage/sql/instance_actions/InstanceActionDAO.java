/*
 * Adapts the generic item-based SQL DAO to instance actions. Each override hands the inherited
 * code one fixed piece: the entity type, the row mapper, how to read an action's id, and the
 * Querydsl paths of the actions table and its history table.
 */
package com.daltetra.gh.core.storage.sql.instance_actions;

import com.daltetra.gh.core.models.EntityType;
import com.daltetra.gh.core.models.actions.InstanceAction;
import com.daltetra.gh.core.storage.instance_actions.IInstanceActionDAO;
import com.daltetra.gh.core.storage.sql.AbstractItemBasedDAO;
import com.daltetra.gh.core.storage.sql.model.QActions;
import com.daltetra.gh.core.storage.sql.model.QActionsHistory;
import com.querydsl.core.types.Predicate;
import com.querydsl.core.types.dsl.SimplePath;
import com.querydsl.sql.RelationalPathBase;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.RowMapper;

public class InstanceActionDAO extends AbstractItemBasedDAO<String, InstanceAction, InstanceAction> implements IInstanceActionDAO {
    /**
     * Spring-injected mapper returned by getRowMapper; the stored and read types are both
     * InstanceAction, so this one mapper covers reads.
     */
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

    // ITEM TABLE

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
        // An action is located by equality on its string action id, the same value getId reads
        // from the item.
        return QActions.actions.actionId.eq(id);
    }

    // HISTORY TABLE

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
}
