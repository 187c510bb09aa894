/*
 * Maps partial_enriched_artifacts in schema public for Querydsl SQL. Its eleven columns tie an
 * artifact id, blueprint id and version id to five Types.OTHER payloads and to a group name, user
 * login and API key id. No key is declared and every column is nullable. Constructors choose the
 * alias, schema and table, and each calls addMetadata so the paths map to columns.
 */
package com.daltetra.gh.core.storage.sql.model;

import com.querydsl.core.types.Path;
import com.querydsl.core.types.PathMetadata;
import com.querydsl.core.types.PathMetadataFactory;
import com.querydsl.core.types.dsl.SimplePath;
import com.querydsl.core.types.dsl.StringPath;
import com.querydsl.sql.ColumnMetadata;

import java.sql.Types;

/**
 * QPartialEnrichedArtifacts is a Querydsl query type for
 * QPartialEnrichedArtifacts
 */
public class QPartialEnrichedArtifacts extends com.querydsl.sql.RelationalPathBase<QPartialEnrichedArtifacts> {

    private static final long serialVersionUID = 1941047073;

    /**
     * Default instance whose variable doubles as the SQL alias.
     */
    public static final QPartialEnrichedArtifacts partialEnrichedArtifacts = new QPartialEnrichedArtifacts("partial_enriched_artifacts");

    public final StringPath artifactBlueprintId = createString("artifactBlueprintId");

    public final StringPath artifactId = createString("artifactId");

    /**
     * This path and the next cover two OTHER columns at positions 4 and 5. Both are typed as
     * Object, so the caller picks which form to read and converts it.
     */
    public final SimplePath<Object> artifactJsonWithoutRelationships = createSimple("artifactJsonWithoutRelationships", Object.class);

    public final SimplePath<Object> artifactJsonWithRelationships = createSimple("artifactJsonWithRelationships", Object.class);

    public final SimplePath<Object> artifactRoleAssignmentsJson = createSimple("artifactRoleAssignmentsJson", Object.class);

    public final StringPath artifactVersionId = createString("artifactVersionId");

    public final SimplePath<Object> blueprintVersionJson = createSimple("blueprintVersionJson", Object.class);

    public final StringPath globalApiKeyMappingApiKeyId = createString("globalApiKeyMappingApiKeyId");

    public final StringPath groupMappingGroupName = createString("groupMappingGroupName");

    /**
     * Also Types.OTHER (column 6) though its name lacks json, so it is read as a plain Object like
     * the payload columns.
     */
    public final SimplePath<Object> signoffs = createSimple("signoffs", Object.class);

    public final StringPath userMappingUserLogin = createString("userMappingUserLogin");

    public QPartialEnrichedArtifacts(String variable) {
        super(QPartialEnrichedArtifacts.class, PathMetadataFactory.forVariable(variable), "public", "partial_enriched_artifacts");
        addMetadata();
    }

    public QPartialEnrichedArtifacts(String variable, String schema, String table) {
        super(QPartialEnrichedArtifacts.class, PathMetadataFactory.forVariable(variable), schema, table);
        addMetadata();
    }

    public QPartialEnrichedArtifacts(String variable, String schema) {
        super(QPartialEnrichedArtifacts.class, PathMetadataFactory.forVariable(variable), schema, "partial_enriched_artifacts");
        addMetadata();
    }

    public QPartialEnrichedArtifacts(Path<? extends QPartialEnrichedArtifacts> path) {
        super(path.getType(), path.getMetadata(), "public", "partial_enriched_artifacts");
        addMetadata();
    }

    /**
     * Built from ready-made metadata, such as a path created elsewhere. Schema and table default
     * to public and partial_enriched_artifacts.
     */
    public QPartialEnrichedArtifacts(PathMetadata metadata) {
        super(QPartialEnrichedArtifacts.class, metadata, "public", "partial_enriched_artifacts");
        addMetadata();
    }

    /**
     * Paths are bound in field order, but positions run 1 to 11 in table order: artifact_id 1,
     * blueprint id 2, version id 3, the two artifact payloads 4 and 5, signoffs 6, blueprint
     * version 7, user login 8, group name 9, API key id 10, role assignments 11. No notNull
     * appears, so every column may hold null.
     */
    public void addMetadata() {
        addMetadata(artifactBlueprintId, ColumnMetadata.named("artifact_blueprint_id").withIndex(2).ofType(Types.VARCHAR).withSize(2147483647));
        addMetadata(artifactId, ColumnMetadata.named("artifact_id").withIndex(1).ofType(Types.VARCHAR).withSize(2147483647));
        addMetadata(artifactJsonWithoutRelationships, ColumnMetadata.named("artifact_json_without_relationships").withIndex(4).ofType(Types.OTHER).withSize(2147483647));
        addMetadata(artifactJsonWithRelationships, ColumnMetadata.named("artifact_json_with_relationships").withIndex(5).ofType(Types.OTHER).withSize(2147483647));
        addMetadata(artifactRoleAssignmentsJson, ColumnMetadata.named("artifact_role_assignments_json").withIndex(11).ofType(Types.OTHER).withSize(2147483647));
        addMetadata(artifactVersionId, ColumnMetadata.named("artifact_version_id").withIndex(3).ofType(Types.VARCHAR).withSize(2147483647));
        addMetadata(blueprintVersionJson, ColumnMetadata.named("blueprint_version_json").withIndex(7).ofType(Types.OTHER).withSize(2147483647));
        addMetadata(globalApiKeyMappingApiKeyId, ColumnMetadata.named("global_api_key_mapping_api_key_id").withIndex(10).ofType(Types.VARCHAR).withSize(2147483647));
        addMetadata(groupMappingGroupName, ColumnMetadata.named("group_mapping_group_name").withIndex(9).ofType(Types.VARCHAR).withSize(2147483647));
        addMetadata(signoffs, ColumnMetadata.named("signoffs").withIndex(6).ofType(Types.OTHER).withSize(2147483647));
        addMetadata(userMappingUserLogin, ColumnMetadata.named("user_mapping_user_login").withIndex(8).ofType(Types.VARCHAR).withSize(2147483647));
    }

}
