/*
 * Builds one InstanceAction from an actions row by parsing the action_json column with the JSON
 * helper; the column name is read from QActions metadata, so renaming it there also updates this
 * mapper.
 */
package com.daltetra.gh.core.storage.sql.instance_actions;

import com.daltetra.dip.utils.JSON;
import com.daltetra.gh.core.models.actions.InstanceAction;
import com.daltetra.gh.core.storage.sql.model.QActions;
import com.querydsl.sql.ColumnMetadata;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.jdbc.core.RowMapper;
import org.springframework.stereotype.Service;

@Service
public class InstanceActionRowMapper implements RowMapper<InstanceAction> {
    @Override
    public InstanceAction mapRow(ResultSet rs, int rowNum) throws SQLException {
        return JSON.parse(rs.getString(ColumnMetadata.getName(QActions.actions.actionJson)), InstanceAction.class);
    }
}
