/*
 * Turns one result row into a trace by parsing the trace JSON column. The column is looked up by
 * its metadata name, so any query using this mapper must project that column under that name.
 */
package com.daltetra.gh.core.storage.sql.blueprints;

import static com.daltetra.gh.core.storage.sql.model.QBlueprintVersionTraces.blueprintVersionTraces;
import static com.querydsl.sql.ColumnMetadata.getName;

import com.daltetra.dip.utils.JSON;
import com.daltetra.gh.core.models.blueprints.BlueprintVersionTrace;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.jdbc.core.RowMapper;
import org.springframework.stereotype.Service;

@Service
public class BlueprintVersionTraceRowMapper implements RowMapper<BlueprintVersionTrace> {

    @Override
    public BlueprintVersionTrace mapRow(ResultSet rs, int rowNum) throws SQLException {
        BlueprintVersionTrace blueprintVersionTrace = JSON.parse(rs.getString(getName(blueprintVersionTraces.blueprintVersionTraceJson)), BlueprintVersionTrace.class);
        return blueprintVersionTrace;
    }

}
