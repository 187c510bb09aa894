/*
 * Stores user configurations through the shared item-based DAO base class. The overrides hand that
 * class its tables and columns: the item table, its JSON column and id predicate, and the history
 * table with its revision and JSON columns. They also supply the row mapper and how to read an
 * item's id. Its one query of its own selects the rows whose JSON has an entry under pages for a
 * given page id and locks them. Spring data-access failures there are logged and rethrown as
 * DataStoreIOException.
 */
package com.daltetra.gh.core.storage.sql.user_config;

import com.daltetra.dip.exceptions.DataStoreIOException;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.gh.core.models.EntityType;
import com.daltetra.gh.core.models.user_config.UserConfiguration;
import com.daltetra.gh.core.storage.sql.AbstractItemBasedDAO;
import com.daltetra.gh.core.storage.sql.model.QUserConfiguration;
import com.daltetra.gh.core.storage.sql.model.QUserConfigurationHistory;
import com.daltetra.gh.core.storage.sql.utils.QueryBuilderUtils;
import com.daltetra.gh.core.storage.user_config.IUserConfigurationDAO;
import com.querydsl.core.types.Predicate;
import com.querydsl.core.types.dsl.BooleanExpression;
import com.querydsl.core.types.dsl.SimplePath;
import com.querydsl.core.types.dsl.SimpleTemplate;
import com.querydsl.sql.RelationalPathBase;
import com.querydsl.sql.SQLQuery;

import java.io.IOException;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.RowMapper;

public class UserConfigurationDAO extends AbstractItemBasedDAO<String, UserConfiguration, UserConfiguration> implements IUserConfigurationDAO {
    private static final DKULogger logger = DKULogger.getLogger("gh.storage.user_config");

    /**
     * The same injected mapper is returned by getRowMapper and used directly in the locking query,
     * so both paths turn rows into UserConfiguration the same way.
     */
    @Autowired
    private UserConfigurationRowMapper userConfigurationRowMapper;

    @Override
    protected EntityType getEntityType() {
        return EntityType.USER_CONFIGURATION;
    }

    @Override
    protected RowMapper<UserConfiguration> getRowMapper() {
        return userConfigurationRowMapper;
    }

    /**
     * The id read from an item here is the value getIdCondition compares with the
     * userConfigurationId column, so the two must agree for an id lookup to find a stored item.
     */
    @Override
    protected String getId(UserConfiguration item) {
        return item.userIdentifier;
    }

    @Override
    protected RelationalPathBase<?> getItemTablePath() {
        return QUserConfiguration.userConfiguration;
    }

    @Override
    protected SimplePath<Object> getItemTableJsonColumnPath() {
        return QUserConfiguration.userConfiguration.userConfigurationJson;
    }

    @Override
    protected Predicate getIdCondition(String id) {
        return QUserConfiguration.userConfiguration.userConfigurationId.eq(id);
    }

    @Override
    protected RelationalPathBase<?> getHistoryTablePath() {
        return QUserConfigurationHistory.userConfigurationHistory;
    }

    @Override
    protected SimplePath<Object> getHistoryRevisionColumnPath() {
        return QUserConfigurationHistory.userConfigurationHistory._revisionJson;
    }

    @Override
    protected SimplePath<Object> getHistoryJsonColumnPath() {
        return QUserConfigurationHistory.userConfigurationHistory.userConfigurationJson;
    }

    /**
     * Lists the user configurations that have an entry for the given page and locks them for update.
     * @param pageId the page id
     * @return the matching user configurations
     * @throws IOException if the database cannot be reached
     */
    @Override
    public List<UserConfiguration> getAndLockConfigWithPageId(String pageId) throws IOException {
        // For pageId "p1" this renders json #> '{"pages","p1"}', which yields the stored value or
        // SQL NULL when either key is absent; the page id passes through quoteJsonPath first.
        SimpleTemplate<Object> fieldExpr = QueryBuilderUtils.jsonObjectDefaultSQLNull(QUserConfiguration.userConfiguration.userConfigurationJson,
            "pages", pageId);
        // the page entry is SQL null when missing; jsonb_path_exists excludes those rows.
        BooleanExpression booleanExpression = QueryBuilderUtils.jsonPathExists(fieldExpr, "strict $");

        // FOR UPDATE keeps the matched rows locked until the enclosing transaction ends, so the
        // lock only lasts beyond this statement when the caller runs inside one.
        SQLQuery<?> query = buildBaseSelectQuery().where(booleanExpression).forUpdate();

        try {
            // Only Spring's DataAccessException is translated; it is logged and rethrown with its
            // cause kept.
            return querydslJdbcTemplate.query(query, userConfigurationRowMapper);
        } catch (DataAccessException e) {
            logger.error("Cannot reach Daltetra Govern database", e);
            throw new DataStoreIOException("Cannot reach Daltetra Govern database", e);
        }

    }
}
