/*
 * Describes the signoff_configurations table to Querydsl SQL: three text id columns and one
 * Types.OTHER payload column, all not null. A row is identified by its blueprint id, version id
 * and step id together, so a blueprint version holds at most one configuration per step. The first
 * two of those columns also form a foreign key onto the blueprint versions table, which queries
 * can use to join the two. Constructors fix schema, table and alias, defaulting to public and
 * signoff_configurations, and each one ends with addMetadata so every path carries its column
 * name.
 */
package com.daltetra.gh.core.storage.sql.model;

import com.querydsl.core.types.Path;
import com.querydsl.core.types.PathMetadata;
import com.querydsl.core.types.PathMetadataFactory;
import com.querydsl.core.types.dsl.SimplePath;
import com.querydsl.core.types.dsl.StringPath;
import com.querydsl.sql.ColumnMetadata;

import java.sql.Types;
import java.util.Arrays;

/**
 * QSignoffConfigurations is a Querydsl query type for QSignoffConfigurations
 */
public class QSignoffConfigurations extends com.querydsl.sql.RelationalPathBase<QSignoffConfigurations> {

    private static final long serialVersionUID = -1383451190;

    /**
     * Shared default instance aliased signoff_configurations; build another with a different
     * variable to reference the table twice in one query.
     */
    public static final QSignoffConfigurations signoffConfigurations = new QSignoffConfigurations("signoff_configurations");

    public final StringPath signoffConfigurationBlueprintId = createString("signoffConfigurationBlueprintId");

    public final SimplePath<Object> signoffConfigurationJson = createSimple("signoffConfigurationJson", Object.class);

    public final StringPath signoffConfigurationStepId = createString("signoffConfigurationStepId");

    public final StringPath signoffConfigurationVersionId = createString("signoffConfigurationVersionId");

    /**
     * Key order is blueprint, version, step, which matches the column positions 1, 2 and 3 set in
     * addMetadata.
     */
    public final com.querydsl.sql.PrimaryKey<QSignoffConfigurations> signoffConfigurationsPkey = createPrimaryKey(signoffConfigurationBlueprintId, signoffConfigurationVersionId, signoffConfigurationStepId);

    /**
     * The two lists pair up by position: the blueprint id maps to blueprint_version_blueprint_id
     * and the version id to blueprint_version_version_id. Reordering only one list would pair the
     * wrong columns in a join.
     */
    public final com.querydsl.sql.ForeignKey<QBlueprintVersions> signoffConfigurationsSignoffConfigurationBlueprintIdFkey = createForeignKey(Arrays.asList(signoffConfigurationBlueprintId, signoffConfigurationVersionId), Arrays.asList("blueprint_version_blueprint_id", "blueprint_version_version_id"));

    public QSignoffConfigurations(String variable) {
        super(QSignoffConfigurations.class, PathMetadataFactory.forVariable(variable), "public", "signoff_configurations");
        addMetadata();
    }

    public QSignoffConfigurations(String variable, String schema, String table) {
        super(QSignoffConfigurations.class, PathMetadataFactory.forVariable(variable), schema, table);
        addMetadata();
    }

    public QSignoffConfigurations(String variable, String schema) {
        super(QSignoffConfigurations.class, PathMetadataFactory.forVariable(variable), schema, "signoff_configurations");
        addMetadata();
    }

    /**
     * Takes its class from the given path instead of this class, but still fixes schema public and
     * the default table name.
     */
    public QSignoffConfigurations(Path<? extends QSignoffConfigurations> path) {
        super(path.getType(), path.getMetadata(), "public", "signoff_configurations");
        addMetadata();
    }

    public QSignoffConfigurations(PathMetadata metadata) {
        super(QSignoffConfigurations.class, metadata, "public", "signoff_configurations");
        addMetadata();
    }

    public void addMetadata() {
        addMetadata(signoffConfigurationBlueprintId, ColumnMetadata.named("signoff_configuration_blueprint_id").withIndex(1).ofType(Types.VARCHAR).withSize(2147483647).notNull());
        // Position 4 puts the JSON column after the three id columns. Integer.MAX_VALUE and the
        // 2147483647 used for the text columns are the same number, so no column records a length
        // limit.
        addMetadata(signoffConfigurationJson, ColumnMetadata.named("signoff_configuration_json").withIndex(4).ofType(Types.OTHER).withSize(Integer.MAX_VALUE).notNull());
        addMetadata(signoffConfigurationStepId, ColumnMetadata.named("signoff_configuration_step_id").withIndex(3).ofType(Types.VARCHAR).withSize(2147483647).notNull());
        addMetadata(signoffConfigurationVersionId, ColumnMetadata.named("signoff_configuration_version_id").withIndex(2).ofType(Types.VARCHAR).withSize(2147483647).notNull());
    }

}
