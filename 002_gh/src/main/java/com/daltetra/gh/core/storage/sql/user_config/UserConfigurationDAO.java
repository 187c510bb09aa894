/*
 * Stores user configurations as JSON in a SQL table, with a matching history table, by supplying
 * the template-based DAO parent with its tables, JSON columns, id condition and row mapper. A
 * configuration's id is its userIdentifier, and lookups match it against the userConfigurationId
 * column. The one query of its own selects, and locks for update, the configurations whose JSON
 * yields a value under the "pages" key for a given page id.
 */
package com.daltetra.gh.core.storage.sql.user_config;

import com.daltetra.dip.exceptions.DataStoreIOException;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.gh.core.models.EntityType;
import com.daltetra.gh.core.models.user_config.UserConfiguration;
import com.daltetra.gh.core.storage.sql.AbstractTemplateItemBasedDAO;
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

public class UserConfigurationDAO extends AbstractTemplateItemBasedDAO<String, UserConfiguration> implements IUserConfigurationDAO {

    private static final DKULogger logger = DKULogger.getLogger("gh.storage.user-config");
    
    /**
     * Injected by Spring and used both for the base class through getRowMapper and directly in
     * getAndLockConfigWithPageId.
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
    
    @Override
    protected String getId(UserConfiguration item) {
        // The id handed to the base class is the user identifier, so it is the value
        // getIdCondition compares against the userConfigurationId column.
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
        // History rows store the revision JSON in this column beside the configuration snapshot
        // from getHistoryJsonColumnPath.
        return QUserConfigurationHistory.userConfigurationHistory._revisionJson;
    }

    @Override
    protected SimplePath<Object> getHistoryJsonColumnPath() {
        return QUserConfigurationHistory.userConfigurationHistory.userConfigurationJson;
    }
    
    @Override
    public List<UserConfiguration> getAndLockConfigWithPageId(String pageId) throws IOException {
        
        // Builds a JSON expression over the configuration column, the "pages" key and the given
        // page id, which the next line tests for existence.
        SimpleTemplate<Object> fieldExpr = QueryBuilderUtils.jsonObjectDefaultSQLNull(QUserConfiguration.userConfiguration.userConfigurationJson, "pages", pageId);
        // jsonPathExists with "strict $" keeps a row only when that expression yields a JSON
        // value, so configurations without this page are filtered out.
        BooleanExpression booleanExpression = QueryBuilderUtils.jsonPathExists(fieldExpr, "strict $");
        // forUpdate row-locks every matching configuration until the surrounding transaction ends,
        // so callers can change them without another transaction changing them in between.
        SQLQuery<?> query = buildBaseSelectQuery().where(booleanExpression).forUpdate();
        
        try {
            return querydslJdbcTemplate.query(query, userConfigurationRowMapper);
        } catch (DataAccessException e) {
            logger.error("Cannot reach Daltetra Govern database", e);
            throw new DataStoreIOException("Cannot reach Daltetra Govern database", e);
        }
    }
}
