/*
 * Lets Querydsl treat the set-returning SQL function artifacts_timeline_at_action like a table, so
 * a query can select typed columns from a call to it. asFunctionExpression builds the call text
 * from an action id and an optional list of artifact ids. A query uses that expression as its
 * source and reads the result through the path fields of artifactsTimelineAtAction. The output
 * pairs a block of after_* columns with a matching block of before_* columns around the action
 * columns. None of the columns is marked notNull, so callers must allow a null in any of them.
 */
package com.daltetra.gh.core.storage.sql.model;

import com.querydsl.core.types.Expression;
import com.querydsl.core.types.PathMetadataFactory;
import com.querydsl.core.types.dsl.DateTimePath;
import com.querydsl.core.types.dsl.Expressions;
import com.querydsl.core.types.dsl.NumberPath;
import com.querydsl.core.types.dsl.SimplePath;
import com.querydsl.core.types.dsl.StringPath;
import com.querydsl.sql.ColumnMetadata;

import java.util.List;

import javax.annotation.Nullable;

/**
 * QArtifactsTimelineAtAction is a Querydsl query type for QArtifactsTimelineAtAction
 */
@SuppressWarnings("all")
public class QArtifactsTimelineAtAction extends com.querydsl.sql.RelationalPathBase<QArtifactsTimelineAtAction> {

    /**
     * The same name is passed to the superclass as the table name and is written into the call
     * template in asFunctionExpression, so the relation name and the function name always stay in
     * step.
     */
    private static final String functionName = "artifacts_timeline_at_action";
    private static final long serialVersionUID = -519627310L;

    /**
     * Shared instance whose alias equals the function name; queries that select its fields refer
     * to the function's result under this alias.
     */
    public static final QArtifactsTimelineAtAction artifactsTimelineAtAction = new QArtifactsTimelineAtAction("artifacts_timeline_at_action");

    /**
     * Positions 1 to 3 describe the action itself: its id, its time and its user.
     */
    public final NumberPath<Long> historyActionId = createNumber("historyActionId", Long.class);

    public final DateTimePath<java.time.OffsetDateTime> historyActionTimestamp = createDateTime("historyActionTimestamp", java.time.OffsetDateTime.class);

    public final StringPath historyActionUser = createString("historyActionUser");

    public final DateTimePath<java.time.OffsetDateTime> _revisionTimestamp = createDateTime("_revisionTimestamp", java.time.OffsetDateTime.class);

    public final StringPath artifactId = createString("artifactId");

    /**
     * JDBC INTEGER (code 4) with a size of 10, unlike the BIGINT id columns.
     */
    public final NumberPath<Integer> foreignEntity = createNumber("foreignEntity", Integer.class);

    public final SimplePath<Object> historyActionJson = createSimple("historyActionJson", Object.class);

    /**
     * The after_* fields sit at positions 8 to 15 and mirror the before_* fields at positions 16
     * to 23 one for one. A change to the function's output must move both blocks together.
     */
    public final SimplePath<Object> afterBlueprintJson = createSimple("afterBlueprintJson", Object.class);

    public final SimplePath<Object> afterBlueprintVersionJson = createSimple("afterBlueprintVersionJson", Object.class);

    public final SimplePath<Object> afterBlueprintVersionTraceJson = createSimple("afterBlueprintVersionTraceJson", Object.class);

    public final SimplePath<Object> afterArtifactJsonWithRelationships = createSimple("afterArtifactJsonWithRelationships", Object.class);

    public final SimplePath<Object> afterSignoffs = createSimple("afterSignoffs", Object.class);

    /**
     * The three mapping columns are plain VARCHAR strings, while the blueprint, artifact and
     * signoff columns are JDBC OTHER and come back as Object.
     */
    public final StringPath afterUserMappingUserLogin = createString("afterUserMappingUserLogin");

    public final StringPath afterGroupMappingGroupName = createString("afterGroupMappingGroupName");

    public final StringPath afterGlobalApiKeyMappingApiKeyId = createString("afterGlobalApiKeyMappingApiKeyId");

    public final SimplePath<Object> beforeBlueprintJson = createSimple("beforeBlueprintJson", Object.class);

    public final SimplePath<Object> beforeBlueprintVersionJson = createSimple("beforeBlueprintVersionJson", Object.class);

    public final SimplePath<Object> beforeBlueprintVersionTraceJson = createSimple("beforeBlueprintVersionTraceJson", Object.class);

    public final SimplePath<Object> beforeArtifactJsonWithRelationships = createSimple("beforeArtifactJsonWithRelationships", Object.class);

    public final SimplePath<Object> beforeSignoffs = createSimple("beforeSignoffs", Object.class);

    public final StringPath beforeUserMappingUserLogin = createString("beforeUserMappingUserLogin");

    public final StringPath beforeGroupMappingGroupName = createString("beforeGroupMappingGroupName");

    public final StringPath beforeGlobalApiKeyMappingApiKeyId = createString("beforeGlobalApiKeyMappingApiKeyId");

    /**
     * This is the only constructor, and no primary or foreign key is declared, because a function
     * result has no table keys. The schema is fixed to public.
     */
    public QArtifactsTimelineAtAction(String variable) {
        super(QArtifactsTimelineAtAction.class, PathMetadataFactory.forVariable(variable), "public", functionName);
        addMetadata();
    }

    /**
     * Positions run 1 to 23 with no gaps. The names and indexes here must match the function's
     * output columns exactly, or reads will take the wrong column.
     */
    public void addMetadata() {
        addMetadata(_revisionTimestamp, ColumnMetadata.named("_revision_timestamp").withIndex(4).ofType(93).withSize(35).withDigits(6));
        addMetadata(afterArtifactJsonWithRelationships, ColumnMetadata.named("after_artifact_json_with_relationships").withIndex(11).ofType(1111).withSize(2147483647));
        addMetadata(afterBlueprintJson, ColumnMetadata.named("after_blueprint_json").withIndex(8).ofType(1111).withSize(2147483647));
        addMetadata(afterBlueprintVersionJson, ColumnMetadata.named("after_blueprint_version_json").withIndex(9).ofType(1111).withSize(2147483647));
        addMetadata(afterBlueprintVersionTraceJson, ColumnMetadata.named("after_blueprint_version_trace_json").withIndex(10).ofType(1111).withSize(2147483647));
        addMetadata(afterGlobalApiKeyMappingApiKeyId, ColumnMetadata.named("after_global_api_key_mapping_api_key_id").withIndex(15).ofType(12).withSize(2147483647));
        addMetadata(afterGroupMappingGroupName, ColumnMetadata.named("after_group_mapping_group_name").withIndex(14).ofType(12).withSize(2147483647));
        addMetadata(afterSignoffs, ColumnMetadata.named("after_signoffs").withIndex(12).ofType(1111).withSize(2147483647));
        addMetadata(afterUserMappingUserLogin, ColumnMetadata.named("after_user_mapping_user_login").withIndex(13).ofType(12).withSize(2147483647));
        addMetadata(artifactId, ColumnMetadata.named("artifact_id").withIndex(5).ofType(12).withSize(2147483647));
        addMetadata(beforeArtifactJsonWithRelationships, ColumnMetadata.named("before_artifact_json_with_relationships").withIndex(19).ofType(1111).withSize(2147483647));
        addMetadata(beforeBlueprintJson, ColumnMetadata.named("before_blueprint_json").withIndex(16).ofType(1111).withSize(2147483647));
        addMetadata(beforeBlueprintVersionJson, ColumnMetadata.named("before_blueprint_version_json").withIndex(17).ofType(1111).withSize(2147483647));
        addMetadata(beforeBlueprintVersionTraceJson, ColumnMetadata.named("before_blueprint_version_trace_json").withIndex(18).ofType(1111).withSize(2147483647));
        addMetadata(beforeGlobalApiKeyMappingApiKeyId, ColumnMetadata.named("before_global_api_key_mapping_api_key_id").withIndex(23).ofType(12).withSize(2147483647));
        addMetadata(beforeGroupMappingGroupName, ColumnMetadata.named("before_group_mapping_group_name").withIndex(22).ofType(12).withSize(2147483647));
        addMetadata(beforeSignoffs, ColumnMetadata.named("before_signoffs").withIndex(20).ofType(1111).withSize(2147483647));
        addMetadata(beforeUserMappingUserLogin, ColumnMetadata.named("before_user_mapping_user_login").withIndex(21).ofType(12).withSize(2147483647));
        addMetadata(foreignEntity, ColumnMetadata.named("foreign_entity").withIndex(6).ofType(4).withSize(10));
        addMetadata(historyActionId, ColumnMetadata.named("history_action_id").withIndex(1).ofType(-5).withSize(19));
        addMetadata(historyActionJson, ColumnMetadata.named("history_action_json").withIndex(7).ofType(1111).withSize(2147483647));
        addMetadata(historyActionTimestamp, ColumnMetadata.named("history_action_timestamp").withIndex(2).ofType(93).withSize(35).withDigits(6));
        addMetadata(historyActionUser, ColumnMetadata.named("history_action_user").withIndex(3).ofType(12).withSize(2147483647));
    }

    /**
     * A null artifactIds puts a literal SQL NULL in the second argument. Any non-null list takes
     * the other branch, including an empty one. For example, an actionId of 42 with the list
     * ["a","b"] gives artifacts_timeline_at_action({0}, STRING_TO_ARRAY({1}, ',')), with 42 and
     * the string "a,b" passed as constants. PostgreSQL then splits that string back into an array.
     */
    public static Expression<Object> asFunctionExpression(long actionId, @Nullable List<String> artifactIds) {
        if (artifactIds == null) {
            return Expressions.template(Object.class, functionName + "({0}, NULL)", actionId);
        } else {
            return Expressions.template(Object.class, functionName + "({0}, STRING_TO_ARRAY({1}, ','))", actionId, Expressions.constant(String.join(",", artifactIds)));
        }
    }
}
