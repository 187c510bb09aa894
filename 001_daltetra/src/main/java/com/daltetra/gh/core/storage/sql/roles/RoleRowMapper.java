/*
 * Turns a result row into a Role by reading the roleJson column by its metadata name and parsing
 * the JSON. Any query it maps must therefore select that column, as RoleDAO's reads do.
 */
package com.daltetra.gh.core.storage.sql.roles;

import com.daltetra.dip.utils.JSON;
import com.daltetra.gh.core.models.roles.Role;
import com.daltetra.gh.core.storage.sql.model.QRoles;
import com.querydsl.sql.ColumnMetadata;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.jdbc.core.RowMapper;
import org.springframework.stereotype.Service;

@Service
public class RoleRowMapper implements RowMapper<Role> {

    @Override
    public Role mapRow(ResultSet rs, int rowNum) throws SQLException {
        Role role = JSON.parse(rs.getString(ColumnMetadata.getName(QRoles.roles.roleJson)), Role.class);
        return role;
    }

}
