/*
 * Describes the rows returned by the SQL function artifacts_at_timestamp, so that its twelve
 * columns can be read through typed Querydsl paths, and builds the function call itself. The
 * single constructor registers that name as a table in the public schema. asFunctionExpression
 * produces the template expression for the call from a timestamp and an optional list of artifact
 * ids. Nine columns are nullable; only the three blueprint columns are marked notNull.
 */
package com.daltetra.gh.core.storage.sql.model;

import com.querydsl.core.types.Expression;
import com.querydsl.core.types.PathMetadataFactory;
import com.querydsl.core.types.dsl.Expressions;
import com.querydsl.core.types.dsl.StringPath;
import com.querydsl.sql.ColumnMetadata;

import java.sql.Types;
import java.util.List;

import javax.annotation.Nullable;

/**
 * QArtifactsAtTimestamp is a Querydsl query type for QArtifactsAtTimestamp
 */
@SuppressWarnings("deprecation")
public class QArtifactsAtTimestamp extends com.querydsl.sql.RelationalPathBase<QArtifactsAtTimestamp> {

    /**
     * This name starts both call templates. It matches the table name given to the static instance
     * and to the constructor.
     */
    private static final String functionName = "artifacts_at_timestamp";

    private static final long serialVersionUID = -695515451;

    /**
     * Default instance; its alias and table name are the function name itself.
     */
    public static final QArtifactsAtTimestamp artifactsAtTimestamp = new QArtifactsAtTimestamp("artifacts_at_timestamp");

    public final StringPath artifactBlueprintId = createString("artifactBlueprintId");

    public final StringPath artifactId = createString("artifactId");

    public final com.querydsl.core.types.dsl.SimplePath<Object> artifactJsonWithoutRelationships = createSimple("artifactJsonWithoutRelationships", Object.class);

    public final com.querydsl.core.types.dsl.SimplePath<Object> artifactJsonWithRelationships = createSimple("artifactJsonWithRelationships", Object.class);

    public final StringPath artifactVersionId = createString("artifactVersionId");

    public final com.querydsl.core.types.dsl.SimplePath<Object> blueprintJson = createSimple("blueprintJson", Object.class);

    public final com.querydsl.core.types.dsl.SimplePath<Object> blueprintVersionJson = createSimple("blueprintVersionJson", Object.class);

    public final com.querydsl.core.types.dsl.SimplePath<Object> blueprintVersionTraceJson = createSimple("blueprintVersionTraceJson", Object.class);

    public final StringPath globalApiKeyMappingApiKeyId = createString("globalApiKeyMappingApiKeyId");

    public final StringPath groupMappingGroupName = createString("groupMappingGroupName");

    public final com.querydsl.core.types.dsl.SimplePath<Object> signoffs = createSimple("signoffs", Object.class);

    public final StringPath userMappingUserLogin = createString("userMappingUserLogin");

    /**
     * The only constructor. It always uses the public schema and the function name as the table,
     * so this type cannot be pointed at another schema the way the table types can.
     */
    public QArtifactsAtTimestamp(String variable) {
        super(QArtifactsAtTimestamp.class, PathMetadataFactory.forVariable(variable), "public", "artifacts_at_timestamp");
        addMetadata();
    }

    /**
     * Positions 1 to 12 follow the result order of the function. Nine of the columns lack notNull,
     * so code that reads those paths should expect null values. The blueprint, blueprint version
     * and trace columns at 10 to 12 are the only ones marked notNull.
     */
    public void addMetadata() {
        addMetadata(artifactBlueprintId, ColumnMetadata.named("artifact_blueprint_id").withIndex(2).ofType(Types.VARCHAR).withSize(2147483647));
        addMetadata(artifactId, ColumnMetadata.named("artifact_id").withIndex(1).ofType(Types.VARCHAR).withSize(2147483647));
        addMetadata(artifactJsonWithoutRelationships, ColumnMetadata.named("artifact_json_without_relationships").withIndex(4).ofType(1111).withSize(2147483647));
        addMetadata(artifactJsonWithRelationships, ColumnMetadata.named("artifact_json_with_relationships").withIndex(5).ofType(1111).withSize(2147483647));
        addMetadata(artifactVersionId, ColumnMetadata.named("artifact_version_id").withIndex(3).ofType(Types.VARCHAR).withSize(2147483647));
        addMetadata(blueprintJson, ColumnMetadata.named("blueprint_json").withIndex(10).ofType(1111).withSize(2147483647).notNull());
        addMetadata(blueprintVersionJson, ColumnMetadata.named("blueprint_version_json").withIndex(11).ofType(1111).withSize(2147483647).notNull());
        addMetadata(blueprintVersionTraceJson, ColumnMetadata.named("blueprint_version_trace_json").withIndex(12).ofType(1111).withSize(2147483647).notNull());
        addMetadata(globalApiKeyMappingApiKeyId, ColumnMetadata.named("global_api_key_mapping_api_key_id").withIndex(9).ofType(Types.VARCHAR).withSize(2147483647));
        addMetadata(groupMappingGroupName, ColumnMetadata.named("group_mapping_group_name").withIndex(8).ofType(Types.VARCHAR).withSize(2147483647));
        addMetadata(signoffs, ColumnMetadata.named("signoffs").withIndex(6).ofType(1111).withSize(2147483647));
        addMetadata(userMappingUserLogin, ColumnMetadata.named("user_mapping_user_login").withIndex(7).ofType(Types.VARCHAR).withSize(2147483647));
    }

    /**
     * Wraps a plain long as a constant expression and delegates, so both overloads build the same
     * template. For example, 1000 becomes the constant 1000 bound to {0}.
     */
    public static Expression<Object> asFunctionExpression(long timestamp, @Nullable List<String> artifactIds) {
        return asFunctionExpression(Expressions.constant(timestamp), artifactIds);
    }

    /**
     * Builds a raw SQL template rather than a typed call. The timestamp expression is put in
     * parentheses before the ::TEXT cast, so a compound expression is cast as a whole and not just
     * its last operand.
     */
    public static Expression<Object> asFunctionExpression(Expression<Long> timestampMilliExpr, @Nullable List<String> artifactIds) {
        // A null list passes SQL NULL as the second argument instead of an array.
        if (artifactIds == null) {
            return Expressions.template(Object.class, functionName + "(({0})::TEXT, NULL)", timestampMilliExpr);
        } else {
            // A non-null list is joined into one comma-separated constant and split back into a
            // text array in SQL. For ids a and b, the constant is a,b and STRING_TO_ARRAY('a,b',
            // ',') yields the array {a,b}. This passes the whole list as a single bound value.
            return Expressions.template(Object.class, functionName + "(({0})::TEXT, STRING_TO_ARRAY({1}, ','))", timestampMilliExpr, Expressions.constant(String.join(",", artifactIds)));
        }
    }

}
