/*
 * Maps a result row back into a Subscription by parsing the text of its JSON column.
 */
package com.daltetra.gh.core.storage.sql.subscriptions;

import static com.daltetra.gh.core.storage.sql.model.QArtifactSubscriptions.artifactSubscriptions;

import com.daltetra.dip.utils.JSON;
import com.daltetra.gh.core.models.subscriptions.Subscription;
import com.querydsl.sql.ColumnMetadata;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.jdbc.core.RowMapper;

public class SubscriptionRowMapper implements RowMapper<Subscription> {

    /**
     * The name comes from QueryDSL metadata for the JSON column, and the row is read by that name
     * rather than by position, so the select list may hold other columns as well.
     */
    private final String SUBSCRIPTION_JSON_COLUMN_NAME = ColumnMetadata.getName(artifactSubscriptions.artifactSubscriptionJson);

    @Override
    public Subscription mapRow(ResultSet rs, int rowNum) throws SQLException {
        return JSON.parse(rs.getString(SUBSCRIPTION_JSON_COLUMN_NAME), Subscription.class);
    }
}
