/*
 * Describes blueprint_versions_steps_indices for Querydsl SQL: paths for blueprint id, version id,
 * step id and a numeric step index. Constructors pass path metadata, schema and table to
 * RelationalPathBase and then call addMetadata. No primary or foreign key is declared and no
 * column carries notNull, so the metadata admits null in every column.
 */
package com.daltetra.gh.core.storage.sql.model;

import static com.querydsl.core.types.PathMetadataFactory.forVariable;

import com.querydsl.core.types.dsl.NumberPath;
import com.querydsl.core.types.dsl.StringPath;
import com.querydsl.sql.ColumnMetadata;

import java.sql.Types;

public class QBlueprintVersionsStepsIndices extends com.querydsl.sql.RelationalPathBase<QBlueprintVersionsStepsIndices> {

    private static final long serialVersionUID = 1600037193;

    /**
     * Default alias named after the table, in schema public.
     */
    public static final QBlueprintVersionsStepsIndices blueprintVersionsStepsIndices = new QBlueprintVersionsStepsIndices("blueprint_versions_steps_indices");

    public final StringPath blueprintVersionBlueprintId = createString("blueprintVersionBlueprintId");

    public final StringPath blueprintVersionVersionId = createString("blueprintVersionVersionId");

    /**
     * Step id and step index are separate columns; nothing here ties one to the other beyond
     * sharing a row.
     */
    public final StringPath stepId = createString("stepId");

    /**
     * Long-valued path over a BIGINT column, so indices are read as Long, not int.
     */
    public final NumberPath<Long> stepIndex = createNumber("stepIndex", Long.class);

    public QBlueprintVersionsStepsIndices(String variable) {
        super(QBlueprintVersionsStepsIndices.class, forVariable(variable), "public", "blueprint_versions_steps_indices");
        addMetadata();
    }

    /**
     * Caller-chosen schema and table; the four column bindings stay fixed.
     */
    public QBlueprintVersionsStepsIndices(String variable, String schema, String table) {
        super(QBlueprintVersionsStepsIndices.class, forVariable(variable), schema, table);
        addMetadata();
    }

    public QBlueprintVersionsStepsIndices(String variable, String schema) {
        super(QBlueprintVersionsStepsIndices.class, forVariable(variable), schema, "blueprint_versions_steps_indices");
        addMetadata();
    }

    public QBlueprintVersionsStepsIndices(com.querydsl.core.types.Path<? extends QBlueprintVersionsStepsIndices> path) {
        super(path.getType(), path.getMetadata(), "public", "blueprint_versions_steps_indices");
        addMetadata();
    }

    public QBlueprintVersionsStepsIndices(com.querydsl.core.types.PathMetadata metadata) {
        super(QBlueprintVersionsStepsIndices.class, metadata, "public", "blueprint_versions_steps_indices");
        addMetadata();
    }

    /**
     * Columns are numbered 1 to 4 in declaration order, and none of these calls ends in notNull.
     */
    public void addMetadata() {
        addMetadata(blueprintVersionBlueprintId, ColumnMetadata.named("blueprint_version_blueprint_id").withIndex(1).ofType(Types.VARCHAR).withSize(2147483647));
        addMetadata(blueprintVersionVersionId, ColumnMetadata.named("blueprint_version_version_id").withIndex(2).ofType(Types.VARCHAR).withSize(2147483647));
        addMetadata(stepId, ColumnMetadata.named("step_id").withIndex(3).ofType(Types.VARCHAR).withSize(2147483647));
        addMetadata(stepIndex, ColumnMetadata.named("step_index").withIndex(4).ofType(Types.BIGINT).withSize(19));
    }

}
