/*
 * Describes the signoff_configurations_history table to Querydsl SQL. It holds the same four
 * configuration columns as signoff_configurations plus four revision columns, all not null. Unlike
 * the live table, rows are keyed by _revision_id alone, so one blueprint, version and step triple
 * may repeat once per revision. No foreign key is declared here. Each constructor picks schema,
 * table and alias, then calls addMetadata to bind every path to its snake_case column, position,
 * JDBC type and not-null flag.
 */
package com.daltetra.gh.core.storage.sql.model;

import com.querydsl.core.types.Path;
import com.querydsl.core.types.PathMetadata;
import com.querydsl.core.types.PathMetadataFactory;
import com.querydsl.core.types.dsl.DateTimePath;
import com.querydsl.core.types.dsl.NumberPath;
import com.querydsl.core.types.dsl.SimplePath;
import com.querydsl.core.types.dsl.StringPath;
import com.querydsl.sql.ColumnMetadata;

import java.sql.Types;

/**
 * QSignoffConfigurationsHistory is a Querydsl query type for QSignoffConfigurationsHistory
 */
public class QSignoffConfigurationsHistory extends com.querydsl.sql.RelationalPathBase<QSignoffConfigurationsHistory> {

    private static final long serialVersionUID = 329650026;

    /**
     * Shared default instance aliased signoff_configurations_history; other variable names give
     * extra aliases for the same table.
     */
    public static final QSignoffConfigurationsHistory signoffConfigurationsHistory = new QSignoffConfigurationsHistory("signoff_configurations_history");

    public final NumberPath<Long> _revisionActionId = createNumber("_revisionActionId", Long.class);

    /**
     * The only key column. For example, two rows may carry the same blueprint, version and step
     * ids as long as their _revision_id values differ, say 1 and 2.
     */
    public final NumberPath<Long> _revisionId = createNumber("_revisionId", Long.class);

    /**
     * Object-typed because the column is Types.OTHER, so its content is passed through as the
     * driver returns it.
     */
    public final SimplePath<Object> _revisionJson = createSimple("_revisionJson", Object.class);

    public final DateTimePath<java.time.OffsetDateTime> _revisionTimestamp = createDateTime("_revisionTimestamp", java.time.OffsetDateTime.class);

    public final StringPath signoffConfigurationBlueprintId = createString("signoffConfigurationBlueprintId");

    public final SimplePath<Object> signoffConfigurationJson = createSimple("signoffConfigurationJson", Object.class);

    public final StringPath signoffConfigurationStepId = createString("signoffConfigurationStepId");

    public final StringPath signoffConfigurationVersionId = createString("signoffConfigurationVersionId");

    public final com.querydsl.sql.PrimaryKey<QSignoffConfigurationsHistory> signoffConfigurationsHistoryPkey = createPrimaryKey(_revisionId);

    public QSignoffConfigurationsHistory(String variable) {
        super(QSignoffConfigurationsHistory.class, PathMetadataFactory.forVariable(variable), "public", "signoff_configurations_history");
        addMetadata();
    }

    /**
     * Lets a caller point the same column mapping at another schema and table; addMetadata still
     * applies the same column names and positions there.
     */
    public QSignoffConfigurationsHistory(String variable, String schema, String table) {
        super(QSignoffConfigurationsHistory.class, PathMetadataFactory.forVariable(variable), schema, table);
        addMetadata();
    }

    public QSignoffConfigurationsHistory(String variable, String schema) {
        super(QSignoffConfigurationsHistory.class, PathMetadataFactory.forVariable(variable), schema, "signoff_configurations_history");
        addMetadata();
    }

    public QSignoffConfigurationsHistory(Path<? extends QSignoffConfigurationsHistory> path) {
        super(path.getType(), path.getMetadata(), "public", "signoff_configurations_history");
        addMetadata();
    }

    public QSignoffConfigurationsHistory(PathMetadata metadata) {
        super(QSignoffConfigurationsHistory.class, metadata, "public", "signoff_configurations_history");
        addMetadata();
    }

    public void addMetadata() {
        // Revision columns take positions 1 to 3. The configuration columns follow at 4 to 7 in
        // the order blueprint, version, step, JSON, and the timestamp is last at 8. Because the
        // fields are declared alphabetically, only withIndex states the table order.
        addMetadata(_revisionActionId, ColumnMetadata.named("_revision_action_id").withIndex(2).ofType(Types.BIGINT).withSize(19).notNull());
        addMetadata(_revisionId, ColumnMetadata.named("_revision_id").withIndex(1).ofType(Types.BIGINT).withSize(19).notNull());
        addMetadata(_revisionJson, ColumnMetadata.named("_revision_json").withIndex(3).ofType(Types.OTHER).withSize(Integer.MAX_VALUE).notNull());
        // Stores 6 fractional-second digits and is read through the OffsetDateTime path declared
        // above.
        addMetadata(_revisionTimestamp, ColumnMetadata.named("_revision_timestamp").withIndex(8).ofType(Types.TIMESTAMP).withSize(35).withDigits(6).notNull());
        addMetadata(signoffConfigurationBlueprintId, ColumnMetadata.named("signoff_configuration_blueprint_id").withIndex(4).ofType(Types.VARCHAR).withSize(2147483647).notNull());
        addMetadata(signoffConfigurationJson, ColumnMetadata.named("signoff_configuration_json").withIndex(7).ofType(Types.OTHER).withSize(Integer.MAX_VALUE).notNull());
        addMetadata(signoffConfigurationStepId, ColumnMetadata.named("signoff_configuration_step_id").withIndex(6).ofType(Types.VARCHAR).withSize(2147483647).notNull());
        addMetadata(signoffConfigurationVersionId, ColumnMetadata.named("signoff_configuration_version_id").withIndex(5).ofType(Types.VARCHAR).withSize(2147483647).notNull());
    }

}
