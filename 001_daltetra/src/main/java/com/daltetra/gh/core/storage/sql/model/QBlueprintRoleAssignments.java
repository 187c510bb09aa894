/*
 * Describes the blueprint_role_assignments table to Querydsl SQL. Each row pairs a blueprint id
 * with an OTHER-typed JSON column, and at most one row exists per blueprint because the id is the
 * primary key. That id also references the blueprint_id column of QBlueprints, which allows joins
 * to the blueprints table. Each constructor calls addMetadata.
 */
package com.daltetra.gh.core.storage.sql.model;

import com.querydsl.core.types.Path;
import com.querydsl.core.types.PathMetadata;
import com.querydsl.core.types.PathMetadataFactory;
import com.querydsl.core.types.dsl.SimplePath;
import com.querydsl.core.types.dsl.StringPath;
import com.querydsl.sql.ColumnMetadata;

/**
 * QBlueprintRoleAssignments is a Querydsl query type for QBlueprintRoleAssignments
 */
@SuppressWarnings("all")
public class QBlueprintRoleAssignments extends com.querydsl.sql.RelationalPathBase<QBlueprintRoleAssignments> {

    private static final long serialVersionUID = -98616414L;

    public static final QBlueprintRoleAssignments blueprintRoleAssignments = new QBlueprintRoleAssignments("blueprint_role_assignments");

    public final StringPath blueprintRoleAssignmentsBlueprintId = createString("blueprintRoleAssignmentsBlueprintId");

    public final SimplePath<Object> blueprintRoleAssignmentsJson = createSimple("blueprintRoleAssignmentsJson", Object.class);

    /**
     * Keyed by blueprint id alone, so a second insert for the same blueprint breaks the key.
     */
    public final com.querydsl.sql.PrimaryKey<QBlueprintRoleAssignments> blueprintRoleAssignmentsPkey = createPrimaryKey(blueprintRoleAssignmentsBlueprintId);

    /**
     * Points the id column at QBlueprints.blueprint_id, so a role assignment can only refer to an
     * existing blueprint row.
     */
    public final com.querydsl.sql.ForeignKey<QBlueprints> blueprintRoleAssignmentsBlueprintRoleAssignmentsBluFkey = createForeignKey(blueprintRoleAssignmentsBlueprintId, "blueprint_id");

    public QBlueprintRoleAssignments(String variable) {
        super(QBlueprintRoleAssignments.class, PathMetadataFactory.forVariable(variable), "public", "blueprint_role_assignments");
        addMetadata();
    }

    /**
     * Schema and table are taken from the caller, so the same columns can be mapped onto another
     * table.
     */
    public QBlueprintRoleAssignments(String variable, String schema, String table) {
        super(QBlueprintRoleAssignments.class, PathMetadataFactory.forVariable(variable), schema, table);
        addMetadata();
    }

    public QBlueprintRoleAssignments(String variable, String schema) {
        super(QBlueprintRoleAssignments.class, PathMetadataFactory.forVariable(variable), schema, "blueprint_role_assignments");
        addMetadata();
    }

    public QBlueprintRoleAssignments(Path<? extends QBlueprintRoleAssignments> path) {
        super(path.getType(), path.getMetadata(), "public", "blueprint_role_assignments");
        addMetadata();
    }

    public QBlueprintRoleAssignments(PathMetadata metadata) {
        super(QBlueprintRoleAssignments.class, metadata, "public", "blueprint_role_assignments");
        addMetadata();
    }

    /**
     * The id is VARCHAR (12) with size Integer.MAX_VALUE, meaning no length limit, and the JSON
     * column is JDBC OTHER (1111). Both are notNull, at positions 1 and 2.
     */
    public void addMetadata() {
        addMetadata(blueprintRoleAssignmentsBlueprintId, ColumnMetadata.named("blueprint_role_assignments_blueprint_id").withIndex(1).ofType(12).withSize(2147483647).notNull());
        addMetadata(blueprintRoleAssignmentsJson, ColumnMetadata.named("blueprint_role_assignments_json").withIndex(2).ofType(1111).withSize(2147483647).notNull());
    }

}
