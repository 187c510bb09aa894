/*
 * Translates artifact search requests into QueryDSL SQL queries over artifact rows whose data
 * lives in PostgreSQL JSON columns, leaving the concrete table, column paths and FROM source to
 * subclasses. Filter trees are walked with visitors: each filter kind becomes a SQL or jsonpath
 * predicate, nested And/Or filters recurse, and typed field filters unnest a field's JSON array
 * into rows that field-logic predicates test one element at a time. A query source is either every
 * artifact or a deduplicated union of id subqueries joined back to the artifact rows. Reference
 * filters call back into source building, so the builders are mutually recursive. Before
 * subqueries are built, a separate visitor checks whether their filters provably match nothing so
 * those subqueries can be dropped, and enrichQueryWithSort adds name, workflow or per-blueprint
 * field ordering to the same query object.
 */
package com.daltetra.gh.core.storage.sql.search;

import com.daltetra.dip.util.SecretKeyGenerator;
import com.google.common.collect.Streams;
import com.daltetra.gh.core.models.blueprints.BlueprintVersionId;
import com.daltetra.gh.core.models.search.ArtifactFilter;
import com.daltetra.gh.core.models.search.ArtifactFilter.AndArtifactFilter;
import com.daltetra.gh.core.models.search.ArtifactFilter.ArchivedStatusArtifactFilter;
import com.daltetra.gh.core.models.search.ArtifactFilter.ArtifactNameFilter;
import com.daltetra.gh.core.models.search.ArtifactFilter.ArtifactsArtifactFilter;
import com.daltetra.gh.core.models.search.ArtifactFilter.BlueprintVersionsArtifactFilter;
import com.daltetra.gh.core.models.search.ArtifactFilter.BlueprintsArtifactFilter;
import com.daltetra.gh.core.models.search.ArtifactFilter.FieldValueArtifactFilter;
import com.daltetra.gh.core.models.search.ArtifactFilter.IQueryableArtifactFilterVisitor;
import com.daltetra.gh.core.models.search.ArtifactFilter.OrArtifactFilter;
import com.daltetra.gh.core.models.search.ArtifactFilter.SignoffStatusArtifactFilter;
import com.daltetra.gh.core.models.search.ArtifactFilter.TypedFieldValueArtifactFilter;
import com.daltetra.gh.core.models.search.ArtifactFilter.WorkflowStepArtifactFilter;
import com.daltetra.gh.core.models.search.ArtifactFilterFieldConditionType;
import com.daltetra.gh.core.models.search.ArtifactSearchSort;
import com.daltetra.gh.core.models.search.ArtifactSearchSort.FieldSortColumnField;
import com.daltetra.gh.core.models.search.ArtifactSearchSourceConfig;
import com.daltetra.gh.core.models.search.FieldLogic;
import com.daltetra.gh.core.models.search.FieldLogic.BooleanFieldLogic;
import com.daltetra.gh.core.models.search.FieldLogic.CategoryFieldLogic;
import com.daltetra.gh.core.models.search.FieldLogic.DateFieldLogic;
import com.daltetra.gh.core.models.search.FieldLogic.FieldLogicAnd;
import com.daltetra.gh.core.models.search.FieldLogic.FieldLogicOr;
import com.daltetra.gh.core.models.search.FieldLogic.IFieldLogicVisitor;
import com.daltetra.gh.core.models.search.FieldLogic.NumberFieldLogic;
import com.daltetra.gh.core.models.search.FieldLogic.ReferenceFieldLogic;
import com.daltetra.gh.core.models.search.FieldLogic.TextFieldLogic;
import com.daltetra.gh.core.models.search.SubqueryArtifactSearchSourceConfig;
import com.daltetra.gh.core.models.search.field_condition_types.DateConditionType;
import com.daltetra.gh.core.models.search.field_condition_types.NumberConditionType;
import com.daltetra.gh.core.models.search.field_condition_types.TextConditionType;
import com.daltetra.gh.core.services.validation.errors.ValidationException;
import com.daltetra.gh.core.storage.sql.AbstractPostgreSQLClient;
import com.daltetra.gh.core.storage.sql.model.QBlueprintVersionsStepsIndices;
import com.daltetra.gh.core.storage.sql.model.QPartialEnrichedArtifacts;
import com.daltetra.gh.core.storage.sql.utils.QueryBuilderUtils;
import com.daltetra.gh.core.utils.DateUtils;
import com.daltetra.gh.core.utils.Either;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.Sets;
import com.querydsl.core.BooleanBuilder;
import com.querydsl.core.JoinFlag;
import com.querydsl.core.Tuple;
import com.querydsl.core.types.Expression;
import com.querydsl.core.types.OrderSpecifier;
import com.querydsl.core.types.Predicate;
import com.querydsl.core.types.SubQueryExpression;
import com.querydsl.core.types.dsl.BooleanExpression;
import com.querydsl.core.types.dsl.CaseBuilder;
import com.querydsl.core.types.dsl.DateTemplate;
import com.querydsl.core.types.dsl.DateTimeTemplate;
import com.querydsl.core.types.dsl.Expressions;
import com.querydsl.core.types.dsl.NumberExpression;
import com.querydsl.core.types.dsl.PathBuilder;
import com.querydsl.core.types.dsl.SimpleExpression;
import com.querydsl.core.types.dsl.SimpleTemplate;
import com.querydsl.core.types.dsl.StringExpression;
import com.querydsl.core.types.dsl.StringTemplate;
import com.querydsl.core.types.dsl.TemporalExpression;
import com.querydsl.sql.RelationalPathBase;
import com.querydsl.sql.SQLExpressions;
import com.querydsl.sql.SQLQuery;
import com.querydsl.sql.Union;

import java.sql.PreparedStatement;
import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.time.temporal.Temporal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import javax.annotation.Nullable;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.compress.utils.Lists;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.apache.directory.api.util.Strings;

/**
 * Holds no state of its own beyond constants. It uses the inherited sqlQueryFactory and
 * querydslJdbcTemplate, and a subclass binds it to one table by implementing the abstract path
 * getters below.
 */
public abstract class AbstractArtifactSearchDAO extends AbstractPostgreSQLClient {

    /** Number of artifact ids inserted per batch into the temporary table. */
    @VisibleForTesting
    protected static final int INSERT_BATCH_SIZE = 500;

    /**
     * Name of the single TEXT column of the temporary id table, used when creating, filling and
     * querying it.
     */
    private static final String SQL_TEMP_TABLE_COL_NAME = "artifact_id";
    /**
     * The %s receives a suffix from SecretKeyGenerator.generateSmall on each call, so each large
     * id filter names its own table.
     */
    private static final String TEMPLATE_SQL_TEMP_TABLE_NAME = "search_artifact_ids_%s";
    /**
     * Creates a temporary table that PostgreSQL drops at commit, plus an index on its id column;
     * %1$s is the table name and %2$s the column. Because of ON COMMIT DROP, the search that reads
     * the table has to run in the same transaction that created it.
     */
    private static final String TEMPLATE_SQL_CREATE_TEMP_TABLE = "CREATE TEMPORARY TABLE %1$s ( %2$s TEXT) ON COMMIT DROP; CREATE INDEX ON %1$s (%2$s)";
    /**
     * Single-parameter insert reused by the JDBC batch update, one id per execution.
     */
    private static final String TEMPLATE_SQL_INSERT_TEMP_TABLE = "INSERT INTO %s (%s) values(?)";

    /**
     * Alias of the one id column that every prepared subquery selects. The union, the distinct
     * source query and the lateral join all read rows by this name, so every subquery branch must
     * keep it.
     */
    private static final String SQL_SUBQUERY_COL_NAME = "ref_artifact_id";
    /**
     * Alias of the column holding a reference field converted to a JSON array; the column is read
     * back from the CTE when the array is unnested.
     */
    private static final String SQL_SUBQUERY_REF_ARRAY_COL_NAME = "ref_arr";

    /** Subclass must return the Q* relational path base we are querying */
    protected abstract RelationalPathBase<?> getRelationalPathBase();

    /** Subclass must return the path for the ID column */
    protected abstract StringExpression getArtifactIdPath();

    /** Subclass must return the path for the blueprint ID column */
    protected abstract StringExpression getArtifactBlueprintIdPath();

    /** Subclass must return the path for the version ID column */
    protected abstract StringExpression getArtifactVersionIdPath();

    /** Subclass must return the path for the artifact json column, without relationships fields */
    protected abstract Expression<Object> getArtifactJsonWithoutRelationshipsPath();

    /** Subclass must return the path for the artifact json column, with relationships fields */
    protected abstract Expression<Object> getArtifactJsonWithRelationshipsPath();

    /** Subclass must return the path for the blueprint version json column */
    protected abstract Expression<Object> getBlueprintVersionJsonPath();

    /** Subclass must return the path for the artifact signoff column */
    protected abstract Expression<Object> getSignoffsPath();

    /** Subclass must return the path for the user login column of a user mapping */
    protected abstract StringExpression getUserMappingUserLoginPath();

    /** Subclass must return the path for the group name column of a group mapping */
    protected abstract StringExpression getGroupMappingGroupNamePath();

    /** Subclass must return the path for the API key id column of a API key mapping */
    protected abstract StringExpression getGlobalApiKeyMappingApiKeyIdPath();

    /**
     * Returns the FROM target to search for the given historical id, which may be null. Both the
     * all-artifacts source and the lateral per-id lookup read from it.
     */
    protected abstract Expression<?> getFromExpressionClause(@Nullable Long historicalId);

    /**
     * Top-level filters are combined with AND, so if any one of them provably matches nothing, the
     * whole list does. A null or empty list returns false because it adds no constraint.
     */
    protected boolean doArtifactFiltersImplyEmptyResultSet(@Nullable List<ArtifactFilter> artifactFilters) {
        if (CollectionUtils.isEmpty(artifactFilters)) {
            return false;
        }

        for (ArtifactFilter artifactFilter : artifactFilters) {
            // Each filter gets a fresh visitor, so a flag set while checking one filter cannot
            // leak into the next.
            EmptyResultSetArtifactFilterComputer visitor = new EmptyResultSetArtifactFilterComputer();
            artifactFilter.getQueryableArtifactFilter().accept(visitor);
            if (visitor.impliesEmptyResultSet) {
                return true;
            }
        }

        return false;
    }

    /**
     * Turns each filter into a predicate through the visitor and joins the predicates with AND or
     * OR. Filters are unwrapped by getQueryableArtifactFilter before dispatch. A null or empty
     * filter list yields a constant false, so an AND group with no members matches nothing rather
     * than everything.
     */
    protected Predicate buildFiltersPredicates(@Nullable List<? extends ArtifactFilter> filters, CombinationOperation operation, @Nullable Long historicalId) {
        List<Predicate> filterPredicates = Lists.newArrayList();

        if (CollectionUtils.isNotEmpty(filters)) {
            filters.stream().map(ArtifactFilter::getQueryableArtifactFilter).forEach(queryableArtifactFilter ->
                    queryableArtifactFilter.accept(new IQueryableArtifactFilterVisitor() {

                        // Negation is applied here, once per filter and for every kind, including
                        // nested groups, whose combined predicate is negated as a whole. A builder
                        // therefore returns the un-negated predicate.
                        private void addFilter(ArtifactFilter filter, Predicate predicate) {
                            filterPredicates.add(filter.negateCondition ? predicate.not() : predicate);
                        }

                        @Override
                        public void visit(BlueprintsArtifactFilter blueprintsArtifactFilter) {
                            addFilter(blueprintsArtifactFilter, buildBlueprintsArtifactFilterPredicate(blueprintsArtifactFilter));
                        }

                        @Override
                        public void visit(BlueprintVersionsArtifactFilter blueprintVersionsArtifactFilter) {
                            addFilter(blueprintVersionsArtifactFilter, buildBlueprintVersionsArtifactFilterPredicate(blueprintVersionsArtifactFilter));
                        }

                        @Override
                        public void visit(ArtifactsArtifactFilter artifactsArtifactFilter) {
                            addFilter(artifactsArtifactFilter, buildArtifactsArtifactFilterPredicate(artifactsArtifactFilter));
                        }

                        @Override
                        public void visit(ArtifactNameFilter artifactNameFilter) {
                            addFilter(artifactNameFilter, buildArtifactNameFilter(artifactNameFilter));
                        }

                        @Override
                        public void visit(ArtifactFilter.ArtifactIdFilter artifactIdFilter) {
                            // Id filters are matched against the id stored inside the artifact
                            // JSON, read as text, with the same text comparisons as name filters
                            // rather than against the id column.
                            addFilter(artifactIdFilter, buildTextLogicPredicate(TextFieldLogic.build(artifactIdFilter.conditionType, artifactIdFilter.condition, artifactIdFilter.caseSensitive),
                                    QueryBuilderUtils.jsonString(getArtifactJsonWithoutRelationshipsPath(), "id")));
                        }

                        @Override
                        public void visit(FieldValueArtifactFilter fieldValueArtifactFilter) {
                            // A blank field id means the value may appear in the name or in any
                            // field, so the global jsonpath search is used; otherwise only that
                            // one field is tested.
                            addFilter(fieldValueArtifactFilter, StringUtils.isBlank(fieldValueArtifactFilter.fieldId)
                                    ? buildGlobalValueFilterPredicate(fieldValueArtifactFilter)
                                    : buildFieldsValueFilterPredicate(fieldValueArtifactFilter));
                        }

                        @Override
                        public void visit(TypedFieldValueArtifactFilter typedFieldValueArtifactFilter) {
                            // The historical id is passed on because reference logic inside a
                            // typed filter builds its own artifact subquery.
                            addFilter(typedFieldValueArtifactFilter, buildTypedFieldValueArtifactFilterPredicate(typedFieldValueArtifactFilter, historicalId));
                        }

                        @Override
                        public void visit(ArchivedStatusArtifactFilter archivedStatusArtifactFilter) {
                            addFilter(archivedStatusArtifactFilter, buildArchivedStatusArtifactFilterPredicate(archivedStatusArtifactFilter));
                        }

                        @Override
                        public void visit(WorkflowStepArtifactFilter workflowStepArtifactFilter) {
                            addFilter(workflowStepArtifactFilter, buildWorkflowStepArtifactFilterPredicate(workflowStepArtifactFilter));
                        }

                        @Override
                        public void visit(SignoffStatusArtifactFilter signoffStatusArtifactFilter) {
                            addFilter(signoffStatusArtifactFilter, buildSignoffStatusArtifactFilterPredicate(signoffStatusArtifactFilter));
                        }

                        @Override
                        public void visit(OrArtifactFilter orArtifactFilter) {
                            // Nested groups recurse with their own operator; an empty nested group
                            // yields false, just as at the top level.
                            addFilter(orArtifactFilter, buildFiltersPredicates(orArtifactFilter.artifactFilters, CombinationOperation.OR, historicalId));
                        }

                        @Override
                        public void visit(AndArtifactFilter andArtifactFilter) {
                            addFilter(andArtifactFilter, buildFiltersPredicates(andArtifactFilter.artifactFilters, CombinationOperation.AND, historicalId));
                        }
                    }));
        }

        if (CollectionUtils.isEmpty(filterPredicates)) {
            // Constant false predicate: with nothing to combine, no row is kept.
            return Expressions.FALSE.isTrue();
        }

        BooleanBuilder booleanBuilder = new BooleanBuilder();
        // Picks BooleanBuilder::and or ::or once. The first predicate added becomes the builder's
        // value, so a one-filter list returns that filter's predicate unchanged.
        filterPredicates.forEach(operation == CombinationOperation.AND ? booleanBuilder::and : booleanBuilder::or);
        return booleanBuilder.getValue();
    }

    /**
     * Builds the predicate for one unnested array element. valueIndex is the element's row number
     * and rawValue its text, both column references into the per-element subquery built by
     * buildTypedFieldValueArtifactFilterPredicate. Each logic kind maps to a typed builder, and
     * And/Or logics recurse with the same element columns, so every nested test looks at the same
     * element.
     */
    protected Predicate buildFieldLogicPredicate(List<FieldLogic> fieldLogics, CombinationOperation operation, NumberExpression<Integer> valueIndex, StringExpression rawValue, @Nullable Long historicalId) {
        List<Predicate> logicPredicates = Lists.newArrayList();

        if (CollectionUtils.isNotEmpty(fieldLogics)) {
            fieldLogics.forEach(fieldLogic -> fieldLogic.accept(new FieldLogic.IFieldLogicVisitor() {

                private void addPredicateToList(FieldLogic fieldLogic, Predicate predicate) {
                    // An index logic restricts the test to elements whose position satisfies a
                    // number condition; for example, index EQUALS 2 with a text test only counts
                    // the second element. The position test is joined before negation, so a
                    // negated logic matches any element where either the position test or the
                    // value test fails.
                    if (fieldLogic.indexLogic != null) {
                        predicate = buildNumberLogicPredicate(fieldLogic.indexLogic, valueIndex.doubleValue()).and(predicate);
                    }

                    if (fieldLogic.negateCondition) {
                        predicate = predicate.not();
                    }

                    logicPredicates.add(predicate);
                }

                @Override
                public void visit(FieldLogic.TextFieldLogic textFieldLogic) {
                    addPredicateToList(textFieldLogic, buildTextLogicPredicate(textFieldLogic, rawValue));
                }

                @Override
                public void visit(CategoryFieldLogic categoryFieldLogic) {
                    addPredicateToList(categoryFieldLogic, buildCategoryLogicPredicate(categoryFieldLogic, rawValue));
                }

                @Override
                public void visit(NumberFieldLogic numberFieldLogic) {
                    addPredicateToList(numberFieldLogic, buildNumberLogicPredicate(numberFieldLogic, rawValue));
                }

                @Override
                public void visit(DateFieldLogic dateFieldLogic) {
                    addPredicateToList(dateFieldLogic, buildDateLogicPredicate(dateFieldLogic, rawValue));
                }

                @Override
                public void visit(ReferenceFieldLogic referenceFieldLogic) {
                    addPredicateToList(referenceFieldLogic, buildReferenceLogicPredicate(referenceFieldLogic, rawValue, historicalId));
                }

                @Override
                public void visit(BooleanFieldLogic booleanFieldLogic) {
                    addPredicateToList(booleanFieldLogic, buildBooleanLogicPredicate(booleanFieldLogic, rawValue));
                }

                @Override
                public void visit(FieldLogic.FieldLogicAnd fieldLogicAnd) {
                    addPredicateToList(fieldLogicAnd, buildFieldLogicPredicate(fieldLogicAnd.logics, CombinationOperation.AND, valueIndex, rawValue, historicalId));
                }

                @Override
                public void visit(FieldLogic.FieldLogicOr fieldLogicOr) {
                    addPredicateToList(fieldLogicOr, buildFieldLogicPredicate(fieldLogicOr.logics, CombinationOperation.OR, valueIndex, rawValue, historicalId));
                }
            }));
        }

        BooleanBuilder booleanBuilder = new BooleanBuilder();
        // Same AND/OR combination as for artifact filters, applied to the element-level
        // predicates.
        logicPredicates.forEach(operation == CombinationOperation.AND ? booleanBuilder::and : booleanBuilder::or);
        return booleanBuilder.getValue();
    }

    /**
     * Adds all filters as one AND predicate to the query's WHERE clause. A null or empty list
     * leaves the query untouched.
     */
    protected void enrichQueryWithFilters(SQLQuery<?> sqlQuery, @Nullable List<ArtifactFilter> filters, @Nullable Long historicalId) {
        if (CollectionUtils.isNotEmpty(filters)) {
            // The row cap below works as follows: each top-level, non-negated id-list filter can
            // return at most its distinct id count, so the smallest count bounds the result. For
            // lists {a, b, b} and {c, d, e} the limit is 2. Negated id filters are skipped because
            // they exclude ids rather than include them. Id filters nested inside And/Or groups
            // are not considered.
            sqlQuery.where(buildFiltersPredicates(filters, CombinationOperation.AND, historicalId));

            // If there is an artifact filter, we can limit the artifact ids set to the number of ids in it (same for different artifact filters)
            filters.stream()
                    .filter(af -> af instanceof ArtifactsArtifactFilter)
                    .filter(aaf -> !aaf.negateCondition)
                    .map(aaf -> Sets.newHashSet(((ArtifactsArtifactFilter) aaf).artifactIds)
                            .size())
                    .min(Comparator.comparingInt(size -> size))
                    .ifPresent(sqlQuery::limit);
        }

    }

    /**
     * Matches when the artifact's blueprint id equals any listed id. An empty list gives a
     * constant false, so negating it matches every artifact.
     */
    protected Predicate buildBlueprintsArtifactFilterPredicate(BlueprintsArtifactFilter blueprintsArtifactFilter) {
        if (CollectionUtils.isEmpty(blueprintsArtifactFilter.blueprintIds)) {
            return Expressions.FALSE.isTrue();
        } else {
            BooleanBuilder cond = new BooleanBuilder();
            for (String blueprintId : blueprintsArtifactFilter.blueprintIds) {
                cond.or(getArtifactBlueprintIdPath().eq(blueprintId));
            }
            return cond;
        }
    }

    /**
     * Each pair needs both its blueprint id and its version id to match, and the pairs are ORed.
     * For example, pairs (B1, v1) and (B2, v2) do not match an artifact of B1 at version v2.
     */
    protected Predicate buildBlueprintVersionsArtifactFilterPredicate(BlueprintVersionsArtifactFilter blueprintVersionsArtifactFilter) {
        if (CollectionUtils.isEmpty(blueprintVersionsArtifactFilter.blueprintVersionIds)) {
            return Expressions.FALSE.isTrue();
        } else {
            BooleanBuilder cond = new BooleanBuilder();
            for (BlueprintVersionId blueprintVersionId : blueprintVersionsArtifactFilter.blueprintVersionIds) {
                cond.or(getArtifactBlueprintIdPath().eq(blueprintVersionId.blueprintId).and(getArtifactVersionIdPath().eq(blueprintVersionId.versionId)));
            }
            return cond;
        }
    }

    /**
     * Matches artifacts whose id column is in the list after duplicates are removed. Below
     * Short.MAX_VALUE (32767) distinct ids it emits a plain IN list. From that size up, it creates
     * and fills a temporary table right away, while the predicate is being built, and returns an
     * EXISTS subquery against that table. For 40000 distinct ids that means 80 JDBC batches of
     * INSERT_BATCH_SIZE rows. An empty list returns constant false.
     */
    protected Predicate buildArtifactsArtifactFilterPredicate(ArtifactsArtifactFilter artifactsArtifactFilter) {
        if (CollectionUtils.isEmpty(artifactsArtifactFilter.artifactIds)) {
            return Expressions.FALSE;
        } else {
            Set<String> artifactIdsUniques = Sets.newHashSet(artifactsArtifactFilter.artifactIds);
            final BooleanExpression isInArtifacts;
            // Past this many ids, match against a temporary table instead of an IN list
            if (artifactIdsUniques.size() >= Short.MAX_VALUE) {
                String uniqueTempTableName = String.format(TEMPLATE_SQL_TEMP_TABLE_NAME, SecretKeyGenerator.generateSmall());

                // Creating table and adding item
                String createTempTableQuery = String.format(TEMPLATE_SQL_CREATE_TEMP_TABLE, uniqueTempTableName, SQL_TEMP_TABLE_COL_NAME);
                // The CREATE TABLE and CREATE INDEX statements run now through JDBC, not as part
                // of the query being built.
                querydslJdbcTemplate.execute(createTempTableQuery);
                querydslJdbcTemplate.batchUpdate(
                        String.format(TEMPLATE_SQL_INSERT_TEMP_TABLE, uniqueTempTableName, SQL_TEMP_TABLE_COL_NAME),
                        artifactIdsUniques,
                        INSERT_BATCH_SIZE,
                        (PreparedStatement ps, String artifactId) -> ps.setString(1, artifactId));
                // Untyped path naming the temporary table, which has no generated query class; its
                // column is then read by name.
                PathBuilder<Tuple> tempTablePath = new PathBuilder<>(Tuple.class, uniqueTempTableName);

                // Correlated EXISTS: true when the temporary table holds the current row's
                // artifact id.
                isInArtifacts = sqlQueryFactory
                        .selectOne()
                        .from(tempTablePath)
                        .where(tempTablePath.getString(SQL_TEMP_TABLE_COL_NAME).eq(getArtifactIdPath()))
                        .exists();
            } else {
                isInArtifacts = getArtifactIdPath().in(artifactIdsUniques);
            }

            return isInArtifacts;
        }
    }

    /**
     * Name filters reuse the text comparisons on the name stored in the artifact JSON without
     * relationship fields.
     */
    protected Predicate buildArtifactNameFilter(ArtifactNameFilter artifactNameFilter) {
        return buildTextLogicPredicate(
                TextFieldLogic.build(artifactNameFilter.conditionType, artifactNameFilter.condition, artifactNameFilter.caseSensitive),
                QueryBuilderUtils.jsonString(getArtifactJsonWithoutRelationshipsPath(), "name")
        );
    }

    /**
     * Searches for the value everywhere: in the artifact name, or in any entry of the fields
     * object of the JSON that includes relationships. Both checks use strict jsonpath with the
     * same filter condition, so an EQUALS condition such as "5" also matches a numeric field value
     * of 5.
     */
    protected Predicate buildGlobalValueFilterPredicate(FieldValueArtifactFilter generalFilter) {
        String condition = buildConditionForFieldFilter(generalFilter);

        return QueryBuilderUtils.jsonPathExists(QueryBuilderUtils.jsonObject(getArtifactJsonWithoutRelationshipsPath(), "name"), "strict $ ? (" + condition + ")")
                .or(QueryBuilderUtils.jsonPathExists(getArtifactJsonWithRelationshipsPath(), "strict $.fields.* ? (" + condition + ")"));
    }

    /**
     * Tests one field of the artifact JSON, using the JSON with relationships only when the field
     * may be a reference. Four cases are tried in order. Case-sensitive EQUALS on a non-numeric,
     * un-negated value becomes a direct text comparison. EQUALS with a null condition becomes an
     * SQL null test. IS_NULL checks for JSON null or an empty array. Everything else goes through
     * the jsonpath condition from buildConditionForFieldFilter.
     */
    protected Predicate buildFieldsValueFilterPredicate(FieldValueArtifactFilter fieldFilter) {
        Expression<Object> artifactJsonPath = fieldFilter.canBeReference ? getArtifactJsonWithRelationshipsPath() : getArtifactJsonWithoutRelationshipsPath();
        BooleanExpression booleanExpression;

        if (fieldFilter.conditionType == ArtifactFilterFieldConditionType.EQUALS
                && fieldFilter.caseSensitive
                && fieldFilter.condition != null
                && !NumberUtils.isParsable(fieldFilter.condition)
                && !fieldFilter.negateCondition
                && !fieldFilter.negateOperator) {
            // Special case for case-sensitive equality on a text value
            StringTemplate fieldExpr = QueryBuilderUtils.jsonString(artifactJsonPath, "fields", fieldFilter.fieldId);
            // The condition is wrapped as a template argument and compared to the extracted text
            // as a string. Numeric-looking conditions never reach here; they go to the jsonpath
            // branch, which also matches JSON numbers.
            booleanExpression = fieldExpr.eq(Expressions.stringTemplate("{0}", fieldFilter.condition));
        } else if (fieldFilter.conditionType == ArtifactFilterFieldConditionType.EQUALS && fieldFilter.condition == null) {
            StringTemplate fieldExpr = QueryBuilderUtils.jsonString(artifactJsonPath, "fields", fieldFilter.fieldId);
            // negateOperator turns the null test into a not-null test; negateCondition is applied
            // later by addFilter.
            booleanExpression = fieldFilter.negateOperator ? fieldExpr.isNotNull() : fieldExpr.isNull();
        } else if (fieldFilter.conditionType == ArtifactFilterFieldConditionType.IS_NULL) {
            // Absent, JSON null or an empty list, as in ArtifactFilterArtifactVisitor
            SimpleTemplate<Object> fieldExpr = QueryBuilderUtils.jsonObject(artifactJsonPath, "fields", fieldFilter.fieldId);
            // Only fields holding null or [] pass; a non-empty array or any scalar fails.
            // negateOperator inverts the whole test.
            BooleanExpression isNull = QueryBuilderUtils.jsonPathExists(fieldExpr, "strict $ ? (@ == null || (@.type() == \"array\" && @.size() == 0))");
            booleanExpression = fieldFilter.negateOperator ? isNull.not() : isNull;
        } else {
            SimpleTemplate<Object> fieldExpr = QueryBuilderUtils.jsonObject(artifactJsonPath, "fields", fieldFilter.fieldId);
            String condition = buildConditionForFieldFilter(fieldFilter);
            // The condition starts with @!=null, so a JSON null value never satisfies it, even
            // when negateOperator is set.
            booleanExpression = QueryBuilderUtils.jsonPathExists(QueryBuilderUtils.coalesceToJsonbNull(fieldExpr), "strict $ ? (" + condition + ")");
        }

        return booleanExpression;
    }

    /**
     * Builds the jsonpath filter text used inside strict $ ? (...). A scalar must be non-null and
     * non-array and pass the plain test; for CONTAINS, an array also passes when some element
     * equals the condition. With E standing for the escaped condition, a case-insensitive CONTAINS
     * gives @!=null && (@.type() != "array" && ((@.type() == ("E").type()&&@ LIKE_REGEX "E" flag
     * "i"))) || (@.type() == "array" && exists(@[*] ? (equality on E))). On an array, CONTAINS
     * therefore means element equality, not substring.
     */
    protected String buildConditionForFieldFilter(FieldValueArtifactFilter fieldFilter) {
        String negateOp = fieldFilter.negateOperator ? "!" : "";

        String conditionsForPlain = buildConditionsForPlain(fieldFilter.condition, fieldFilter.conditionType, fieldFilter.caseSensitive);
        String conditionsForArray = buildConditionsForArray(fieldFilter.condition, fieldFilter.conditionType, fieldFilter.caseSensitive);

        // negateOp negates only the inner match, not the null and type guards, so a negated filter
        // still rejects nulls and, in this clause, still applies only to non-array values.
        String condition = "@!=null && (@.type() != \"array\" && " + negateOp + " (" + conditionsForPlain + "))";
        if (Strings.isNotEmpty(conditionsForArray)) {     // Only non-empty for CONTAINS
            // Because && binds tighter than ||, the array clause is a separate alternative. It
            // carries no null check because a value of type array cannot be null.
            condition += " || (@.type() == \"array\" && " + negateOp + "exists(@[*] ? (" + conditionsForArray + ")))";
        }

        return condition;
    }

    /**
     * Only CONTAINS produces an element condition, and that condition is the exact-equality test.
     * For every other type the result is empty, so an array-valued field can match only through
     * CONTAINS.
     */
    private String buildConditionsForArray(@Nullable String condition, ArtifactFilterFieldConditionType conditionType, boolean caseSensitive) {
        String condPart = "";

        if (conditionType == ArtifactFilterFieldConditionType.CONTAINS) {
            condPart += buildEqualsCondition(condition, caseSensitive);
        }

        return condPart;
    }

    /**
     * Builds the scalar test. EQUALS delegates to buildEqualsCondition, which also matches numbers
     * and booleans. The other three types become a LIKE_REGEX on the escaped text: unanchored for
     * CONTAINS, anchored with ^ for START_WITH and with $ for END_WITH, and limited to string
     * values. A null condition is treated as the empty string, and any other type throws.
     */
    private String buildConditionsForPlain(@Nullable String condition, ArtifactFilterFieldConditionType conditionType, boolean caseSensitive) {
        String escapedCondition = QueryBuilderUtils.escapeJsonPathForRegex(
                ObjectUtils.defaultIfNull(condition, "")
        );

        String stringBuiltCondition = "@ LIKE_REGEX \"";
        switch (conditionType) {
            case EQUALS:
                return buildEqualsCondition(condition, caseSensitive);
            case CONTAINS:
                stringBuiltCondition += escapedCondition;
                break;
            case START_WITH:
                stringBuiltCondition += "^" + escapedCondition;
                break;
            case END_WITH:
                stringBuiltCondition += escapedCondition + "$";
                break;
            default:
                throw new RuntimeException("Unhandled filter type " + conditionType);
        }

        stringBuiltCondition += "\"";
        stringBuiltCondition = addCaseSensitiveToCondition(stringBuiltCondition, caseSensitive);

        // ("E").type() is always "string", so this guard keeps numbers, booleans and objects out
        // of the regex test.
        String typeCondition = "@.type() == (\"" + escapedCondition + "\").type()";  // Only match string values

        // Example for a case-sensitive START_WITH with escaped text E: (@.type() ==
        // ("E").type()&&@ LIKE_REGEX "^E").
        return "(" + String.join("&&", List.of(typeCondition, stringBuiltCondition)) + ")";
    }

    /**
     * Builds an OR of typed alternatives. A null condition matches JSON null, a parsable number
     * matches a JSON number of equal value, and true/false in any letter case matches that JSON
     * boolean. Every condition also matches a string equal to it through an anchored regex. For
     * "42" the result is ((@.type() == (42.0).type()&&@ == 42.0)||(string test anchored on the
     * escaped 42)), so both 42 and "42" match.
     */
    private String buildEqualsCondition(@Nullable String condition, boolean caseSensitive) {
        List<String> builtConditions = new ArrayList<>();

        // A null condition matches JSON null values
        if (condition == null) {
            builtConditions.add("@ == null ");
            // After the null alternative is added, the condition becomes the empty string. The
            // string alternative is still built, and it matches an empty string.
            condition = "";
        } else if (NumberUtils.isParsable(condition)) {
            // Number type
            double parsedCondition = Double.parseDouble(condition);
            String numberTypeCondition = "@.type() == (" + parsedCondition + ").type()";
            String numberValueCondition = "@ == " + parsedCondition;

            builtConditions.add("(" + String.join("&&", List.of(numberTypeCondition, numberValueCondition)) + ")");
        } else if (condition.equalsIgnoreCase("true") || condition.equalsIgnoreCase("false")) {
            // Boolean type
            String parsedCondition = condition.toLowerCase();
            String booleanTypeCondition = "@.type() == (" + parsedCondition + ").type()";
            String booleanValueCondition = "@ == " + parsedCondition;

            builtConditions.add("(" + String.join("&&", List.of(booleanTypeCondition, booleanValueCondition)) + ")");
        }

        String escapedCondition = QueryBuilderUtils.escapeJsonPathForRegex(condition);
        String regexTypeCondition = "@.type() == (\"" + escapedCondition + "\").type()";     // Only match string values
        // Anchored at both ends, so the whole string must equal the condition; the "i" flag is
        // added when matching is case-insensitive.
        String regexValueCondition = addCaseSensitiveToCondition("@ LIKE_REGEX \"^" + escapedCondition + "$\"", caseSensitive);

        builtConditions.add("(" + String.join("&&", List.of(regexTypeCondition, regexValueCondition)) + ")");

        return "(" + String.join("||", builtConditions) + ")";
    }

    /**
     * Appends the jsonpath LIKE_REGEX flag "i" for case-insensitive matching, so the string passed
     * in must end with the quoted regex.
     */
    protected String addCaseSensitiveToCondition(String condition, boolean caseSensitive) {
        if (!caseSensitive) {
            condition += " flag \"i\"";
        }
        return condition;
    }

    /**
     * Wraps the filter's single logic so the element-level builder can treat it as a one-member
     * AND.
     */
    protected Predicate buildTypedFieldSingleValuePredicate(TypedFieldValueArtifactFilter typedFieldValueArtifactFilter, NumberExpression<Integer> valueIndex, StringExpression rawValue, @Nullable Long historicalId) {
        return buildFieldLogicPredicate(Collections.singletonList(typedFieldValueArtifactFilter.fieldLogic), CombinationOperation.AND, valueIndex, rawValue, historicalId);
    }

    /**
     * Recurses through And/Or combinators: the relationships JSON is needed as soon as a reference
     * logic appears at any depth.
     */
    private boolean shouldIncludeRelationships(FieldLogic fieldLogic) {
        if (fieldLogic instanceof FieldLogic.ReferenceFieldLogic) {
            return true;
        } else if (fieldLogic instanceof FieldLogic.FieldLogicCombinator) {
            return ((FieldLogic.FieldLogicCombinator) fieldLogic).logics.stream().anyMatch(this::shouldIncludeRelationships);
        } else {
            return false;
        }
    }

    /**
     * Checks two things: that the blueprint version declares the field with the filter's field
     * type, and that the number of field elements satisfying the field logic meets the cardinality
     * condition. The field value is unnested into one row per element, numbered from 1. A count
     * subquery applies the element predicate, and the number logic tests the count. For values
     * ["a", "ab", "c"] with CONTAINS "a" and cardinality GREATER_OR_EQUAL 1, the count is 2 and
     * the filter matches.
     */
    protected BooleanExpression buildTypedFieldValueArtifactFilterPredicate(TypedFieldValueArtifactFilter typedFieldValueArtifactFilter, @Nullable Long historicalId) {
        // Check field type
        BooleanExpression fieldTypeIsCorrect = QueryBuilderUtils
                .jsonString(getBlueprintVersionJsonPath(), "fieldDefinitions", typedFieldValueArtifactFilter.fieldId, "fieldType")
                .eq(typedFieldValueArtifactFilter.getFieldType().toString());

        // Turn a JSON array field into a table : one row per array element, with its index.
        SQLQuery<Tuple> singleValueQuery = SQLExpressions.select(SQLExpressions.rowNumber().over().as("value_index"), Expressions.stringPath("value").as("raw_value"))
                .from(QueryBuilderUtils.jsonArrayElementsText(QueryBuilderUtils.toArrayIfNeeded(QueryBuilderUtils.jsonObjectDefaultSQLNull(
                        shouldIncludeRelationships(typedFieldValueArtifactFilter.fieldLogic) ? getArtifactJsonWithRelationshipsPath() : getArtifactJsonWithoutRelationshipsPath(),
                        "fields", typedFieldValueArtifactFilter.fieldId))));
        // Unqualified column references resolve against the aliases of singleValueQuery, so the
        // element predicate reads the current element.
        NumberExpression<Integer> valueIndex = Expressions.numberPath(Integer.class, "value_index");
        StringExpression rawValue = Expressions.stringPath("raw_value");

        // Count the array elements matching the field logic
        NumberExpression<Long> numberOfMatches = Expressions.asNumber(
                SQLExpressions.select(SQLExpressions.countAll)
                        .from(singleValueQuery.as("single_value_query"))
                        .where(buildTypedFieldSingleValuePredicate(typedFieldValueArtifactFilter, valueIndex, rawValue, historicalId)));

        // Apply number condition to the aggregation
        Predicate cardinalityPredicate = buildNumberLogicPredicate(typedFieldValueArtifactFilter.cardinalityCondition, numberOfMatches.doubleValue());
        // negateOperator inverts only the cardinality test; the field type check must still hold,
        // and negateCondition is applied outside by addFilter.
        if (typedFieldValueArtifactFilter.negateOperator) {
            cardinalityPredicate = cardinalityPredicate.not();
        }

        return fieldTypeIsCorrect.and(cardinalityPredicate);
    }

    /**
     * Compares the text of status.archived with the literal "true" or "false", so an artifact
     * missing that key matches neither value.
     */
    protected Predicate buildArchivedStatusArtifactFilterPredicate(ArchivedStatusArtifactFilter archivedStatusArtifactFilter) {
        return QueryBuilderUtils.jsonString(getArtifactJsonWithoutRelationshipsPath(), "status", "archived")
                .eq(Expressions.stringTemplate("{0}", archivedStatusArtifactFilter.isArchived ? "true" : "false"));
    }

    /**
     * Places the artifact on its blueprint version's workflow. stepDefinitions is unnested into
     * rows numbered 1..n, and a summed CASE picks the number of the current step; that number is
     * null when the step is unlisted, since SUM over only nulls is null. Without step definitions
     * the result is false. With no step id: ONGOING needs a current step, NOT_STARTED a number
     * below the last, FINISHED a number above 1. With a step id, that step must exist; ONGOING
     * means being at it, NOT_STARTED that it follows the current step, FINISHED that it precedes
     * it.
     */
    protected BooleanExpression buildWorkflowStepArtifactFilterPredicate(WorkflowStepArtifactFilter workflowStepArtifactFilter) {
        StringExpression artifactStepId = QueryBuilderUtils.jsonString(getArtifactJsonWithoutRelationshipsPath(), "status", "stepId");

        /** Simulate index lookup by pairing up each row of the subquery with the workflow from the artifact to get the step index */
        NumberExpression<Integer> artifactStepNumber = Expressions.cases()
                .when(Expressions.stringPath("step_id").eq(artifactStepId))
                .then(Expressions.numberPath(Integer.class, "step_number"))
                .otherwise((Integer) null)
                .sum();

        /** Turns the array defining the steps into a subquery (similar to json_each) associating each step id with its index */
        SimpleExpression<?> stepDefinitionQuery = SQLExpressions.select(
                        SQLExpressions.rowNumber().over().as("step_number"),
                        QueryBuilderUtils.jsonString(Expressions.simplePath(Object.class, "value"), "id").as("step_id")
                )
                .from(QueryBuilderUtils.jsonArrayElements(
                        QueryBuilderUtils.jsonObjectDefaultSQLNull(
                                getBlueprintVersionJsonPath(), "workflowDefinition", "stepDefinitions"
                        )
                ))
                .as("step_definition_query");

        // When there is no workflow, the filter is false
        CaseBuilder.Cases<Boolean, BooleanExpression> quickWinCase = Expressions.cases().when(
                QueryBuilderUtils.jsonObjectDefaultSQLNull(getBlueprintVersionJsonPath(), "workflowDefinition", "stepDefinitions").isNull()
        ).then((Predicate) Expressions.FALSE);

        BooleanExpression filterResult;
        // A blank step id tests the artifact's position in the workflow as a whole; otherwise its
        // position relative to the named step is tested.
        if (StringUtils.isBlank(workflowStepArtifactFilter.stepId)) {
            // No step filters, we consider the whole workflow

            BooleanExpression anyStepMatch;
            // For steps [s1, s2, s3] with the artifact at s2 (number 2), NOT_STARTED holds since 2
            // < 3 and FINISHED holds since 2 > 1. An artifact whose step id is not listed gets a
            // null number, so both comparisons are null and the .eq(true) checks fail.
            switch (workflowStepArtifactFilter.status) {
                case ONGOING:
                    // Ongoing if the artifact has a current step id
                    anyStepMatch = artifactStepId.isNotEmpty();
                    break;
                case NOT_STARTED: {
                    /**  Condition is true if the artifact is not at the last step of the workflow */
                    NumberExpression<Integer> lastStepNumber = Expressions.numberPath(Integer.class, "step_number").max();
                    BooleanExpression isBeforeLastStep = artifactStepNumber.lt(lastStepNumber);

                    // The scalar subquery aggregates over all step rows, so max gives the last
                    // step number and the sum gives the current one in a single pass.
                    anyStepMatch = SQLExpressions
                            .select(isBeforeLastStep)
                            .from(stepDefinitionQuery)
                            .eq(true);
                    break;
                }
                case FINISHED:
                    // Condition is true if step number is greater than index 1
                    anyStepMatch = SQLExpressions
                            .select(artifactStepNumber.gt(QueryBuilderUtils.inQueryConstant(1)))
                            .from(stepDefinitionQuery)
                            .eq(true);
                    break;
                default:
                    throw new ValidationException("Unhandled condition type " + workflowStepArtifactFilter.status);
            }

            // Negation wraps only the step test, after the no-workflow case has been decided, so a
            // negated filter still returns false for artifacts without a workflow.
            if (workflowStepArtifactFilter.negateOperator) {
                anyStepMatch = anyStepMatch.not();
            }
            filterResult = quickWinCase.otherwise(anyStepMatch);
        } else {
            // Index of the filtered step in the workflow
            NumberExpression<Integer> filterStepNumber = Expressions.cases()
                    .when(Expressions.stringPath("step_id").eq(workflowStepArtifactFilter.stepId))
                    .then(Expressions.numberPath(Integer.class, "step_number"))
                    .otherwise((Integer) null)
                    .sum();

            // If the filter step is not in the step list then the step number is null
            BooleanExpression filterStepExists = SQLExpressions
                    .select(filterStepNumber.gt(0))
                    .from(stepDefinitionQuery)
                    .eq(true);

            BooleanExpression filterStepMatch;
            // For steps [s1, s2, s3], filter step s3 and the artifact at s2: NOT_STARTED holds
            // since 3 > 2, FINISHED fails since 3 < 2 is false, and ONGOING fails since the ids
            // differ. An unlisted filter step gives a null number, so filterStepExists fails.
            switch (workflowStepArtifactFilter.status) {
                case ONGOING:
                    filterStepMatch = artifactStepId.eq(workflowStepArtifactFilter.stepId);
                    break;
                case NOT_STARTED:
                    // The filtered step index must be greater than the artifact index
                    filterStepMatch = SQLExpressions
                            .select(filterStepNumber.gt(artifactStepNumber))
                            .from(stepDefinitionQuery)
                            .eq(true);
                    break;
                case FINISHED:
                    filterStepMatch = SQLExpressions
                            .select(filterStepNumber.lt(artifactStepNumber))
                            .from(stepDefinitionQuery)
                            .eq(true);
                    break;
                default:
                    throw new ValidationException("Unhandled condition type " + workflowStepArtifactFilter.status);
            }

            // As above, negation covers the step match but not filterStepExists, so an unknown
            // filter step id yields false whether or not the filter is negated.
            if (workflowStepArtifactFilter.negateOperator) {
                filterStepMatch = filterStepMatch.not();
            }
            filterResult = quickWinCase.otherwise(
                    filterStepExists.and(filterStepMatch)
            );
        }

        return filterResult;
    }

    /**
     * Matches when at least one entry in the signoffs JSON array has the given status; when a step
     * id is given, that same entry must also belong to that step. negateOperator only swaps == for
     * !=, so the filter matches when some entry has a different status. For entries with statuses
     * A and B and a negated filter on A, the second entry makes it true.
     */
    protected BooleanExpression buildSignoffStatusArtifactFilterPredicate(SignoffStatusArtifactFilter signoffStatusArtifactFilter) {
        String comparatorOp;
        if (signoffStatusArtifactFilter.negateOperator) {
            comparatorOp = "!=";
        } else {
            comparatorOp = "==";
        }

        // Status and step id are placed inside double quotes in the jsonpath text, so both pass
        // through the escaping helper first.
        String pathCondition = String.format("@.status " + comparatorOp + " \"%s\"", QueryBuilderUtils.escapeJsonPathForRegex(signoffStatusArtifactFilter.status.toString()));
        if (StringUtils.isNotBlank(signoffStatusArtifactFilter.stepId)) {
            pathCondition += String.format(" && @.signoffId.stepId == \"%s\"", QueryBuilderUtils.escapeJsonPathForRegex(signoffStatusArtifactFilter.stepId));
        }

        return QueryBuilderUtils.jsonPathExists(getSignoffsPath(), String.format("$[*] ? (%s)", pathCondition));
    }

    // Field filters on artifact fields specifics

    protected BooleanExpression buildTextLogicPredicate(TextFieldLogic textFieldLogic, StringExpression rawValue) {
        // Maps each text condition type to the SQL string comparison on rawValue, using the
        // IgnoreCase form when the logic is not case-sensitive. Unknown types throw
        // ValidationException.
        boolean caseSensitive = textFieldLogic.caseSensitive;
        String condition = textFieldLogic.condition;
        switch (textFieldLogic.conditionType) {
            case EQUALS:
                return caseSensitive ? rawValue.eq(condition) : rawValue.equalsIgnoreCase(condition);
            case CONTAINS:
                return caseSensitive ? rawValue.contains(condition) : rawValue.containsIgnoreCase(condition);
            case START_WITH:
                return caseSensitive ? rawValue.startsWith(condition) : rawValue.startsWithIgnoreCase(condition);
            case END_WITH:
                return caseSensitive ? rawValue.endsWith(condition) : rawValue.endsWithIgnoreCase(condition);
            default:
                throw new ValidationException("Unhandled filter type " + textFieldLogic.conditionType);
        }
    }

    /**
     * Matches when the element text equals one of the listed categories; an empty list gives
     * false.
     */
    protected BooleanExpression buildCategoryLogicPredicate(FieldLogic.CategoryFieldLogic categoryFieldLogic, StringExpression rawValue) {
        if (CollectionUtils.isEmpty(categoryFieldLogic.condition)) {
            return Expressions.FALSE;
        }
        return rawValue.in(categoryFieldLogic.condition);
    }

    /**
     * Casts the element text to a double in SQL and reuses the numeric comparison.
     */
    protected BooleanExpression buildNumberLogicPredicate(FieldLogic.NumberFieldLogic numberFieldLogic, StringExpression rawValue) {
        return buildNumberLogicPredicate(numberFieldLogic, rawValue.castToNum(Double.class));
    }

    /**
     * Shared by value tests, index tests and the cardinality count; the condition is compared as a
     * double.
     */
    protected BooleanExpression buildNumberLogicPredicate(FieldLogic.NumberFieldLogic numberFieldLogic, NumberExpression<Double> value) {
        switch (numberFieldLogic.conditionType) {
            case EQUALS:
                return value.eq(numberFieldLogic.condition);
            case UNEQUALS:
                return value.ne(numberFieldLogic.condition);
            case GREATER_THAN:
                return value.gt(numberFieldLogic.condition);
            case GREATER_OR_EQUAL:
                return value.goe(numberFieldLogic.condition);
            case LESS_THAN:
                return value.lt(numberFieldLogic.condition);
            case LESS_OR_EQUAL:
                return value.loe(numberFieldLogic.condition);
            default:
                throw new ValidationException("Unhandled filter type " + numberFieldLogic.conditionType);
        }
    }

    /**
     * The parsed condition decides the kind of comparison. A date-time condition only matches
     * values longer than 10 characters, cast to a timestamp with time zone. A date-only condition
     * only matches values of exactly 10 characters (the length of yyyy-MM-dd), cast to a date. A
     * bracketed zone id is stripped before casting. So a date-only condition never matches a
     * stored date-time value, and vice versa.
     */
    protected BooleanExpression buildDateLogicPredicate(DateFieldLogic dateFieldLogic, StringExpression rawValue) {
        Either<OffsetDateTime, LocalDate> parsedCondition = DateUtils.parseDate(dateFieldLogic.condition);

        // Values longer than a plain date carry a time
        BooleanExpression fieldExprIsDatetime = rawValue.length().gt(QueryBuilderUtils.inQueryConstant(10));

        // Strip any bracketed zone id and cast the value to a timestamp with time zone
        DateTimeTemplate fieldExprDatetimeWithTimezone = Expressions.dateTimeTemplate(OffsetDateTime.class, "REGEXP_REPLACE({0}, '\\[.*\\]', '')::TIMESTAMPTZ", rawValue);

        // Values of exactly 10 characters are plain dates
        BooleanExpression fieldExprIsDate = rawValue.length().eq(QueryBuilderUtils.inQueryConstant(10));

        // Strip any bracketed zone id and cast the value to a date
        DateTemplate fieldExprDate = Expressions.dateTemplate(LocalDate.class, "REGEXP_REPLACE({0}, '\\[.*\\]', '')::DATE", rawValue);

        return parsedCondition.isLeft()
                ? fieldExprIsDatetime.and(buildDateLogicPredicate_noTypeCheck(dateFieldLogic.conditionType,
                fieldExprDatetimeWithTimezone,
                parsedCondition.getLeft()))
                : fieldExprIsDate.and(buildDateLogicPredicate_noTypeCheck(dateFieldLogic.conditionType,
                fieldExprDate,
                parsedCondition.getRight()));
    }

    /**
     * The or-equal forms are built as a strict comparison ORed with equality.
     */
    private <T extends Temporal & Comparable<?>> BooleanExpression buildDateLogicPredicate_noTypeCheck(DateConditionType conditionType, TemporalExpression<T> fieldExpr, T condition) {
        switch (conditionType) {
            case EQUALS:
                return fieldExpr.eq(condition);
            case AFTER:
                return fieldExpr.after(condition);
            case AFTER_OR_EQUAL:
                return fieldExpr.after(condition).or(fieldExpr.eq(condition));
            case BEFORE:
                return fieldExpr.before(condition);
            case BEFORE_OR_EQUAL:
                return fieldExpr.before(condition).or(fieldExpr.eq(condition));
            default:
                throw new ValidationException("Unhandled filter type " + conditionType);
        }
    }

    protected BooleanExpression buildReferenceLogicPredicate(ReferenceFieldLogic referenceFieldLogic, StringExpression rawValue, @Nullable Long historicalId) {
        // Explicit id lists are compared directly, and an empty list matches nothing unless the
        // filter is negated. Any other filter becomes an IN subquery over all artifacts with that
        // filter applied.
        if (referenceFieldLogic.artifactFilter instanceof ArtifactsArtifactFilter) {
            ArtifactsArtifactFilter filter = (ArtifactsArtifactFilter) referenceFieldLogic.artifactFilter;
            BooleanExpression inList = CollectionUtils.isEmpty(filter.artifactIds) ? Expressions.FALSE : rawValue.in(filter.artifactIds);
            // This id list never passes through addFilter, so its own negateCondition is applied
            // here.
            return filter.negateCondition ? inList.not() : inList;
        } else {
            // The subquery starts from all artifacts at the same historical id and goes back
            // through enrichQueryWithFilters, so a reference filter can itself contain further
            // reference filters.
            SQLQuery<?> subquery = buildQueryWithArtifactSource(new ArtifactSearchSourceConfig.AllArtifactSearchSource(), historicalId);
            enrichQueryWithFilters(subquery, Collections.singletonList(referenceFieldLogic.artifactFilter), historicalId);
            // Selects the QPartialEnrichedArtifacts artifact id column rather than this subclass's
            // id path.
            return rawValue.in(subquery.select(QPartialEnrichedArtifacts.partialEnrichedArtifacts.artifactId));
        }
    }

    /**
     * Boolean field elements arrive as text, so the test is plain equality with "true" or "false".
     */
    protected BooleanExpression buildBooleanLogicPredicate(FieldLogic.BooleanFieldLogic booleanFieldLogic, StringExpression rawValue) {
        switch (booleanFieldLogic.conditionType) {
            case IS_TRUE:
                return rawValue.eq("true");
            case IS_FALSE:
                return rawValue.eq("false");
            default:
                throw new ValidationException("Unhandled filter type " + booleanFieldLogic.conditionType);
        }
    }

    /**
     * A null sort falls back to the default id order, as do an empty field list and any column
     * type not listed here. Name sorting is case-insensitive, and field sorting orders by a
     * per-blueprint CASE value.
     */
    protected void enrichQueryWithSort(SQLQuery<?> sqlQuery, @Nullable ArtifactSearchSort artifactSearchSort) {
        if (artifactSearchSort == null) {
            enrichQueryWithDefaultSort(sqlQuery);
            return;
        }

        ArtifactSearchSort.SortColumn column = artifactSearchSort.column;
        ArtifactSearchSort.SortDirection direction = artifactSearchSort.direction;
        boolean ascSorting = direction == ArtifactSearchSort.SortDirection.ASC;

        if (column instanceof ArtifactSearchSort.NameSortColumn) {
            // Lower used to avoid case-sensitivity during text sorting
            sqlQuery.orderBy(QueryBuilderUtils.order(QueryBuilderUtils.jsonString(getArtifactJsonWithoutRelationshipsPath(), "name").lower(), ascSorting));

        } else if (column instanceof ArtifactSearchSort.WorkflowSortColumn) {
            // Looks up the index of the artifact's current step in the steps-index table for its
            // blueprint and version.
            SQLQuery<Long> stepIndexQuery = SQLExpressions.select(QBlueprintVersionsStepsIndices.blueprintVersionsStepsIndices.stepIndex)
                    .from(QBlueprintVersionsStepsIndices.blueprintVersionsStepsIndices)
                    .where(QBlueprintVersionsStepsIndices.blueprintVersionsStepsIndices.blueprintVersionBlueprintId.eq(getArtifactBlueprintIdPath())
                            .and(QBlueprintVersionsStepsIndices.blueprintVersionsStepsIndices.blueprintVersionVersionId.eq(getArtifactVersionIdPath()))
                            .and(QBlueprintVersionsStepsIndices.blueprintVersionsStepsIndices.stepId.eq(QueryBuilderUtils.jsonString(getArtifactJsonWithoutRelationshipsPath(), "status", "stepId")))
                    );
            BooleanExpression hasWorkflow = QueryBuilderUtils.jsonPathExists(getArtifactJsonWithoutRelationshipsPath(), "$.status.stepId ? (@ != null)");
            OrderSpecifier<String> sortOrder;
            if (ascSorting) {
                sortOrder = getArtifactBlueprintIdPath().asc();
            } else {
                sortOrder = getArtifactBlueprintIdPath().desc();
            }
            // Artifacts with a current step come first. Rows are then grouped by blueprint id and
            // ordered by step index within each blueprint; these two keys follow the requested
            // direction, with nulls last.
            sqlQuery.orderBy(hasWorkflow.desc().nullsLast(), sortOrder.nullsLast(), QueryBuilderUtils.order(Expressions.asComparable(stepIndexQuery), ascSorting).nullsLast());
        } else if (column instanceof ArtifactSearchSort.FieldSortColumn) {
            ArtifactSearchSort.FieldSortColumn fieldSortColumn = (ArtifactSearchSort.FieldSortColumn) column;
            if (!CollectionUtils.isEmpty(fieldSortColumn.fields)) {
                StringTemplate sortingFieldValueExpression = buildFieldsSortCases(fieldSortColumn.fields);
                sqlQuery.orderBy(QueryBuilderUtils.order(sortingFieldValueExpression, ascSorting));
            } else {
                enrichQueryWithDefaultSort(sqlQuery);
            }
        } else {
            enrichQueryWithDefaultSort(sqlQuery);
        }
    }

    /**
     * Id descending; also the fallback whenever the requested sort cannot be applied.
     */
    protected void enrichQueryWithDefaultSort(SQLQuery<?> sqlQuery) {
        sqlQuery.orderBy(getArtifactIdPath().desc());
    }

    /**
     * Builds a CASE on the artifact's blueprint id that yields the configured field's JSON value
     * for that blueprint. Field i uses placeholder {2i+1} for its blueprint id and {2i+2} for its
     * value, matching the argument array that follows {0}. For two fields, the arguments are
     * [blueprint path, B1, field1 value, B2, field2 value]. JSON null becomes SQL NULL so it sorts
     * with missing values, and artifacts of unlisted blueprints get NULL. The list must be
     * non-empty, which the caller checks.
     */
    protected StringTemplate buildFieldsSortCases(List<FieldSortColumnField> fieldSortColumnFields) {
        // Returns a string template like
        //      CASE {0}
        //               WHEN {1} THEN CASE {2} WHEN JSONB 'null' THEN NULL ELSE {2} END
        //               WHEN {3} THEN CASE {4} WHEN JSONB 'null' THEN NULL ELSE {4} END
        //               ELSE NULL
        //      END
        String whenTemplate = IntStream.range(0, fieldSortColumnFields.size())
                .mapToObj(i ->
                        "WHEN {" + (i * 2 + 1) + "} THEN CASE {" + (i * 2 + 2) + "} WHEN JSONB 'null' THEN NULL ELSE {" + (i * 2 + 2) + "} END")
                .collect(Collectors.joining(" "));

        return Expressions.stringTemplate("CASE {0} " + whenTemplate + " ELSE NULL END",
                Streams.concat(
                        Stream.of(getArtifactBlueprintIdPath()),
                        fieldSortColumnFields.stream().flatMap(fieldSortColumnField ->
                                Stream.of(fieldSortColumnField.blueprintId, QueryBuilderUtils.jsonObject(getArtifactJsonWithRelationshipsPath(), "fields", fieldSortColumnField.fieldId))
                        )
                ).toArray()
        );
    }

    /**
     * Only two source kinds are supported; null and any other kind throw ValidationException.
     */
    protected SQLQuery<?> buildQueryWithArtifactSource(ArtifactSearchSourceConfig.ArtifactSearchSource artifactSearchSource, @Nullable Long historicalId) {
        if (artifactSearchSource == null) {
            throw new ValidationException("ArtifactSearchSource can't be null");
        } else if (artifactSearchSource instanceof ArtifactSearchSourceConfig.AllArtifactSearchSource) {
            return sqlQueryFactory.from(getFromExpressionClause(historicalId));
        } else if (artifactSearchSource instanceof ArtifactSearchSourceConfig.SubqueriesArtifactSearchSource) {
            return buildQueryWithSubqueriesArtifactSearchSource((ArtifactSearchSourceConfig.SubqueriesArtifactSearchSource) artifactSearchSource, historicalId);
        } else {
            throw new ValidationException("Unknown ArtifactSearchSource type: " + artifactSearchSource.getClass().getSimpleName());
        }
    }

    /**
     * Each subquery config yields a one-column id query, or null when it provably returns nothing;
     * nulls are dropped. The remaining queries are combined with UNION ALL and deduplicated with
     * SELECT DISTINCT. Each id is then joined laterally to at most one artifact row, aliased with
     * the relational path base so later filters and sorts can use the usual column paths. Because
     * the join is a left join, an id with no artifact row still yields a row, with null artifact
     * columns.
     */
    protected SQLQuery<?> buildQueryWithSubqueriesArtifactSearchSource(ArtifactSearchSourceConfig.SubqueriesArtifactSearchSource artifactSearchSource, @Nullable Long historicalId) {
        List<SubQueryExpression<String>> preparedSubqueries = artifactSearchSource.subqueriesArtifactSearchSourceConfigs
                .stream()
                .map(subqueryArtifactSearchSourceConfig -> prepareSubSQLQuery(subqueryArtifactSearchSourceConfig, historicalId))
                .filter(Objects::nonNull)
                .collect(Collectors.toList());

        // If no subquery can return rows, the result set is empty
        if (CollectionUtils.isNotEmpty(preparedSubqueries)) {
            // A detached SQLQuery is enough to build the union, which then serves as the FROM of
            // the factory-bound distinct query.
            Union<?> subqueryAllUnion = new SQLQuery<>().unionAll(preparedSubqueries);
            PathBuilder<Object> allUnionPath = new PathBuilder<>(Object.class, "subqueries");
            SQLQuery<String> sourceQuery = sqlQueryFactory
                    .selectDistinct(allUnionPath.getString(SQL_SUBQUERY_COL_NAME))
                    .from(subqueryAllUnion, allUnionPath);

            PathBuilder<Object> sourcePath = new PathBuilder<>(Object.class, "source");

            SQLQuery<?> artifactsQuery = sqlQueryFactory
                    .select(getRelationalPathBase().all())
                    .from(getFromExpressionClause(historicalId))
                    .where(getArtifactIdPath().eq(sourcePath.get(SQL_SUBQUERY_COL_NAME)))
                    .limit(1);

            return sqlQueryFactory
                    .from(sourceQuery, sourcePath)
                    .leftJoin(artifactsQuery, getRelationalPathBase())
                    .addJoinFlag(" LATERAL ", JoinFlag.Position.BEFORE_TARGET)
                    .on(Expressions.TRUE);
        } else {
            // Keeps the same FROM shape but matches no row, so callers can still add filters and
            // sorts.
            return sqlQueryFactory
                    .from(getFromExpressionClause(historicalId))
                    .where(Expressions.FALSE);
        }
    }

    /**
     * Returns a query selecting ids as ref_artifact_id, or null when the source is missing or
     * empty or its filters provably match nothing. A Self config returns the ids of the filtered
     * source artifacts. A Reference config returns the ids held in the given reference field of
     * those artifacts. A source can itself be a subquery source, so this recurses through
     * buildQueryWithArtifactSource.
     */
    @Nullable
    protected SQLQuery<String> prepareSubSQLQuery(SubqueryArtifactSearchSourceConfig subqueryArtifactSearchSourceConfig, @Nullable Long historicalId) {
        ArtifactSearchSourceConfig.ArtifactSearchSource artifactSearchSource = subqueryArtifactSearchSourceConfig.artifactSearchSource;

        final SQLQuery<String> sqlSubquery;
        if (artifactSearchSource == null || artifactSearchSource.isSearchSourceEmpty()) {
            // The source contains no data, so the result will be empty
            return null;
        } else if (doArtifactFiltersImplyEmptyResultSet(subqueryArtifactSearchSourceConfig.artifactFilters)) {
            // Filters imply an empty result set
            return null;
        } else {
            if (subqueryArtifactSearchSourceConfig instanceof SubqueryArtifactSearchSourceConfig.Reference) {
                String fieldId = ((SubqueryArtifactSearchSourceConfig.Reference) subqueryArtifactSearchSourceConfig).fieldId;

                // Prepare the artifacts query that will be unnested to get all references (fieldId specified) on all artifacts of the source + filters
                SQLQuery<?> refFieldToArrayQuery = buildQueryWithArtifactSource(artifactSearchSource, historicalId);
                // Filters are applied to the referring artifacts before their reference field is
                // read.
                enrichQueryWithFilters(refFieldToArrayQuery, subqueryArtifactSearchSourceConfig.artifactFilters, historicalId);
                // The field value is passed through toArrayIfNeeded and aliased so the next step
                // can unnest it.
                refFieldToArrayQuery.select(
                        QueryBuilderUtils.toArrayIfNeeded(QueryBuilderUtils.jsonObject(getArtifactJsonWithRelationshipsPath(), "fields", fieldId)
                        ).as(SQL_SUBQUERY_REF_ARRAY_COL_NAME)
                );
                // Names the CTE that holds one reference array per filtered artifact; the query
                // below unnests each array into text rows, one per referenced id. For artifacts
                // whose field holds [x, y] and [y], it yields x, y, y, and the distinct source
                // query later keeps x and y.
                PathBuilder<Object> refFieldToArrayPath = new PathBuilder<>(Object.class, "all_ref_fields_to_array");

                // Unnest the reference arrays
                PathBuilder<Object> arrayToRowsPath = new PathBuilder<>(Object.class, "arr_to_rows");

                // Perform the subquery computation
                sqlSubquery = sqlQueryFactory.select(QueryBuilderUtils.castColumnToString(arrayToRowsPath.get("value")).as(SQL_SUBQUERY_COL_NAME))
                        .with(refFieldToArrayPath, refFieldToArrayQuery)
                        .from(refFieldToArrayPath,
                                QueryBuilderUtils.jsonArrayElementsText(refFieldToArrayPath.get(SQL_SUBQUERY_REF_ARRAY_COL_NAME)).as(arrayToRowsPath));
            } else if (subqueryArtifactSearchSourceConfig instanceof SubqueryArtifactSearchSourceConfig.Self) {
                SQLQuery<?> artifactsQuery = buildQueryWithArtifactSource(artifactSearchSource, historicalId);
                enrichQueryWithFilters(artifactsQuery, subqueryArtifactSearchSourceConfig.artifactFilters, historicalId);
                // Self sources contribute their own filtered ids.
                sqlSubquery = artifactsQuery.select(getArtifactIdPath().as(SQL_SUBQUERY_COL_NAME));
            } else {
                throw new ValidationException("Unknown SubqueryArtifactSearchSourceConfig type: " + subqueryArtifactSearchSourceConfig.getClass().getSimpleName());
            }
        }
        return sqlSubquery;
    }

    /**
     * Chooses whether sibling predicates are joined with AND or OR in the combination builders.
     */
    enum CombinationOperation {
        OR,
        AND
    }

    /**
     * Conservative check that a filter or field logic can match no artifact. The flag is set only
     * in the cases the code recognises, so false means unknown rather than non-empty. It
     * implements both visitor interfaces so typed field filters can hand their field logic to the
     * same class. Nested filters and logics are always checked with new instances, whose flags are
     * then combined.
     */
    private static class EmptyResultSetArtifactFilterComputer implements IQueryableArtifactFilterVisitor, IFieldLogicVisitor {

        /**
         * Result of the last visit; the caller reads it right after accept.
         */
        public boolean impliesEmptyResultSet = false;

        @Override
        public void visit(BlueprintsArtifactFilter blueprintsArtifactFilter) {
            // An empty, un-negated list builds a constant false predicate, so nothing can match.
            if (CollectionUtils.isEmpty(blueprintsArtifactFilter.blueprintIds) && !blueprintsArtifactFilter.negateCondition) {
                impliesEmptyResultSet = true;
            }
        }

        @Override
        public void visit(BlueprintVersionsArtifactFilter blueprintVersionArtifactFilter) {
            if (CollectionUtils.isEmpty(blueprintVersionArtifactFilter.blueprintVersionIds) && !blueprintVersionArtifactFilter.negateCondition) {
                impliesEmptyResultSet = true;
            }
        }

        @Override
        public void visit(ArtifactsArtifactFilter artifactsArtifactFilter) {
            if (CollectionUtils.isEmpty(artifactsArtifactFilter.artifactIds) && !artifactsArtifactFilter.negateCondition) {
                impliesEmptyResultSet = true;
            }
        }

        @Override
        public void visit(ArtifactNameFilter artifactNameFilter) {
            // An un-negated EQUALS on a blank name is taken as matching nothing.
            if (StringUtils.isBlank(artifactNameFilter.condition) && artifactNameFilter.conditionType == TextConditionType.EQUALS && !artifactNameFilter.negateCondition) {
                impliesEmptyResultSet = true;
            }
        }

        @Override
        public void visit(ArtifactFilter.ArtifactIdFilter artifactIdFilter) {
            // Never implies an empty result set
        }

        @Override
        public void visit(FieldValueArtifactFilter fieldValueArtifactFilter) {
            // Never implies an empty result set
        }

        @Override
        public void visit(TypedFieldValueArtifactFilter typedFieldValueArtifactFilter) {
            // A negated filter is never optimised, and a blank field id counts as empty. Otherwise
            // the logic is examined only for the plain at-least-one-element case (cardinality >= 1
            // with no negations): if the field logic can match no element, the count is 0 and 0 >=
            // 1 fails. Other cardinalities, such as = 0, can still hold with zero matches and are
            // left alone.
            if (!typedFieldValueArtifactFilter.negateCondition) {
                if (StringUtils.isBlank(typedFieldValueArtifactFilter.fieldId)) {
                    impliesEmptyResultSet = true;
                } else if (typedFieldValueArtifactFilter.cardinalityCondition.conditionType == NumberConditionType.GREATER_OR_EQUAL
                        && typedFieldValueArtifactFilter.cardinalityCondition.condition == 1.0D
                        && !typedFieldValueArtifactFilter.cardinalityCondition.negateCondition
                        && !typedFieldValueArtifactFilter.negateOperator) {
                    EmptyResultSetArtifactFilterComputer visitor = new EmptyResultSetArtifactFilterComputer();
                    // Uses the field-logic visit methods, so a reference logic whose artifact
                    // filter matches nothing makes the whole typed filter empty.
                    typedFieldValueArtifactFilter.fieldLogic.accept(visitor);
                    impliesEmptyResultSet = visitor.impliesEmptyResultSet;
                }
            }
        }

        @Override
        public void visit(ArchivedStatusArtifactFilter archivedStatusArtifactFilter) {
            // Never implies an empty result set

        }

        @Override
        public void visit(WorkflowStepArtifactFilter workflowStepArtifactFilter) {
            // Never implies an empty result set

        }

        @Override
        public void visit(SignoffStatusArtifactFilter signoffStatusArtifactFilter) {
            // Never implies an empty result set

        }

        @Override
        public void visit(OrArtifactFilter orArtifactFilter) {
            // A negated group is not analysed. An empty OR counts as empty, in line with the
            // constant false built for empty groups; otherwise the group is empty only when every
            // member is. For example, an OR of an empty blueprint list and a name filter stays
            // false.
            if (orArtifactFilter.negateCondition) {
                // Do not optimize
                impliesEmptyResultSet = false;
            } else if (CollectionUtils.isEmpty(orArtifactFilter.artifactFilters)) {
                impliesEmptyResultSet = true;
            } else {
                List<Boolean> visitorOutputs = new ArrayList<>(orArtifactFilter.artifactFilters.size());
                for (ArtifactFilter artifactFilter : orArtifactFilter.artifactFilters) {
                    EmptyResultSetArtifactFilterComputer visitor = new EmptyResultSetArtifactFilterComputer();
                    artifactFilter.getQueryableArtifactFilter().accept(visitor);
                    visitorOutputs.add(visitor.impliesEmptyResultSet);
                }

                // allMatch: every OR member must be empty for the group to be empty.
                impliesEmptyResultSet = visitorOutputs.stream().allMatch(aBoolean -> aBoolean);
            }
        }

        @Override
        public void visit(AndArtifactFilter andArtifactFilter) {
            // An AND group is empty as soon as one member is; negated and empty groups are handled
            // as for OR.
            if (andArtifactFilter.negateCondition) {
                // Do not optimize
                impliesEmptyResultSet = false;
            } else if (CollectionUtils.isEmpty(andArtifactFilter.artifactFilters)) {
                impliesEmptyResultSet = true;
            } else {
                List<Boolean> visitorOutputs = new ArrayList<>(andArtifactFilter.artifactFilters.size());
                for (ArtifactFilter artifactFilter : andArtifactFilter.artifactFilters) {
                    EmptyResultSetArtifactFilterComputer visitor = new EmptyResultSetArtifactFilterComputer();
                    artifactFilter.getQueryableArtifactFilter().accept(visitor);
                    visitorOutputs.add(visitor.impliesEmptyResultSet);
                }

                // anyMatch: one empty member is enough to empty the AND group.
                impliesEmptyResultSet = visitorOutputs.stream().anyMatch(aBoolean -> aBoolean);
            }
        }

        @Override
        public void visit(ReferenceFieldLogic referenceFieldLogic) {
            // Determine if the nested ArtifactFilter implies an empty result set. If it's the case, then the Reference itself implies
            // an empty result set.

            EmptyResultSetArtifactFilterComputer visitor = new EmptyResultSetArtifactFilterComputer();
            referenceFieldLogic.artifactFilter.getQueryableArtifactFilter().accept(visitor);
            // A negated reference logic is left alone, since excluding an empty set of artifacts
            // can still match.
            if (visitor.impliesEmptyResultSet && !referenceFieldLogic.negateCondition) {
                impliesEmptyResultSet = true;
            }
        }

        @Override
        public void visit(FieldLogicOr fieldLogicOr) {
            // Empty result set computation for each nested filter. If all nested filter imply an empty result set,
            // then the FieldLogicOr itself implies an empty result set

            if (fieldLogicOr.negateCondition) {
                // Do not optimize
                impliesEmptyResultSet = false;
            } else if (CollectionUtils.isEmpty(fieldLogicOr.logics)) {
                // An empty logic list also counts as matching nothing.
                impliesEmptyResultSet = true;
            } else {
                List<Boolean> visitorOutputs = new ArrayList<>(fieldLogicOr.logics.size());
                for (FieldLogic fieldLogic : fieldLogicOr.logics) {
                    EmptyResultSetArtifactFilterComputer visitor = new EmptyResultSetArtifactFilterComputer();
                    fieldLogic.accept(visitor);
                    visitorOutputs.add(visitor.impliesEmptyResultSet);
                }

                impliesEmptyResultSet = visitorOutputs.stream().allMatch(aBoolean -> aBoolean);
            }
        }

        @Override
        public void visit(FieldLogicAnd fieldLogicAnd) {
            // Empty result set computation for each nested filter. If at least one nested filter implies an empty result set,
            // then the FieldLogicAnd itself implies an empty result set

            if (fieldLogicAnd.negateCondition) {
                // Do not optimize
                impliesEmptyResultSet = false;
            } else if (CollectionUtils.isEmpty(fieldLogicAnd.logics)) {
                impliesEmptyResultSet = true;
            } else {
                List<Boolean> visitorOutputs = new ArrayList<>(fieldLogicAnd.logics.size());
                for (FieldLogic fieldLogic : fieldLogicAnd.logics) {
                    EmptyResultSetArtifactFilterComputer visitor = new EmptyResultSetArtifactFilterComputer();
                    fieldLogic.accept(visitor);
                    visitorOutputs.add(visitor.impliesEmptyResultSet);
                }

                impliesEmptyResultSet = visitorOutputs.stream().anyMatch(aBoolean -> aBoolean);
            }
        }
    }
}
