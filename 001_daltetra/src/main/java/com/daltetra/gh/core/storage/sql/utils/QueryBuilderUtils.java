/*
 * Builds querydsl expressions that render PostgreSQL-specific SQL, mostly over jsonb: path
 * extraction, COALESCE and NULLIF defaults, casts, aggregation, jsonpath tests, and query flags
 * such as RETURNING and DISTINCT ON. Nearly every helper wraps an Expressions template in which
 * {n} renders an argument as an expression or bound parameter and {ns} writes its text straight
 * into the SQL. Path helpers share convertPathToStringTemplate, which runs each key through
 * quoteJsonPath to build a '{"a","b"}' text-array literal. The constants at the top are the cast
 * targets and jsonb fallbacks that the cast, coalesce and NULLIF helpers plug in.
 */
package com.daltetra.gh.core.storage.sql.utils;

import com.daltetra.dip.utils.JSON;
import com.querydsl.core.QueryFlag;
import com.querydsl.core.types.Expression;
import com.querydsl.core.types.OrderSpecifier;
import com.querydsl.core.types.Path;
import com.querydsl.core.types.SubQueryExpression;
import com.querydsl.core.types.dsl.BooleanTemplate;
import com.querydsl.core.types.dsl.ComparableExpressionBase;
import com.querydsl.core.types.dsl.ComparableOperation;
import com.querydsl.core.types.dsl.Expressions;
import com.querydsl.core.types.dsl.NumberExpression;
import com.querydsl.core.types.dsl.PathBuilder;
import com.querydsl.core.types.dsl.SimpleExpression;
import com.querydsl.core.types.dsl.SimpleOperation;
import com.querydsl.core.types.dsl.SimpleTemplate;
import com.querydsl.core.types.dsl.StringExpression;
import com.querydsl.core.types.dsl.StringOperation;
import com.querydsl.core.types.dsl.StringTemplate;
import com.querydsl.sql.ColumnMetadata;
import com.querydsl.sql.RelationalPath;
import com.querydsl.sql.SQLOps;
import com.querydsl.sql.SQLQuery;
import com.querydsl.sql.dml.SQLInsertClause;

import java.sql.Date;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

/**
 * Some utility methods for querydsl
 */
public class QueryBuilderUtils {
	/**
	 * Type names given as the second operand of SQLOps.CAST, which querydsl renders as cast(x as
	 * NAME) with the name written into the SQL rather than bound.
	 */
	public static final Expression<String> TEXT_EXPRESSION = Expressions.constant("TEXT");
	public static final Expression<Object> JSONB_EXPRESSION = Expressions.constant("JSONB");
	public static final Expression<Object> DATE_EXPRESSION = Expressions.constant("DATE");
	public static final Expression<Object> INT_EXPRESSION = Expressions.constant("INT");

	/**
	 * Literal jsonb values used as fallbacks; coalesceTo and nullIfJsonbEmptyArray insert them
	 * through {1s}, so their text appears verbatim.
	 */
	public static final StringExpression EMPTY_TEXT_EXPRESSION = Expressions.stringTemplate("''");
	public static final Expression<Object> JSONB_NULL = Expressions.template(Object.class, "'null'::JSONB");
	public static final Expression<Object> JSONB_EMPTY = Expressions.template(Object.class, "'{}'::JSONB");
	public static final Expression<Object> JSONB_EMPTY_ARRAY = Expressions.template(Object.class, "'[]'::JSONB");

	public static final int PARTITION_CHUNK_SIZE = 250;

	private static final String QUOTE = "\"";

	// Returns SQL NULL (not JSON null) when the path does not exist
	public static SimpleTemplate<Object> jsonObjectDefaultSQLNull(Expression<Object> json, String... path) {
		// For path ("a","b") the template becomes {0} #> '{"a","b"}'.
		return Expressions.template(Object.class, "{0} #> " + convertPathToStringTemplate(path), json);
	}

	public static SimpleTemplate<Object> jsonObject(Expression<Object> json, String... path) {
		// A missing path gives the jsonb value null instead of SQL NULL, so the result stays a
		// jsonb value in comparisons and concatenations.
		return coalesceToJsonbNull(jsonObjectDefaultSQLNull(json, path));
	}

	public static SimpleTemplate<Object> jsonObjectDefaultEmpty(Expression<Object> json, String... path) {
		return coalesceToJsonbEmpty(jsonObjectDefaultSQLNull(json, path));
	}

	public static StringTemplate jsonString(Expression<Object> json, String... path) {
		// #>> yields text instead of jsonb, and SQL NULL when the path is missing.
		return Expressions.stringTemplate("{0} #>> " + convertPathToStringTemplate(path), json);
	}

	/**
	 * An empty path yields '{}', for which #> returns the whole value.
	 */
	private static String convertPathToStringTemplate(String... path) {
		// generate '{"field1","field2"}' (double quotes inside single quotes)
		return "'{" + Arrays.stream(path).map(QueryBuilderUtils::quoteJsonPath).collect(Collectors.joining(",")) + "}'";
	}

	public static SimpleTemplate<String> jsonFirstArrayElementAsText(
			Expression<Object> json) {
		// ->> 0 gives the first element as text, and SQL NULL for an empty array or a non-array
		// value.
		return Expressions.template(String.class, "{0} ->> 0", json);
	}

	public static SimpleTemplate<Object> toJson(Expression<?> value) {
		return Expressions.template(Object.class, "to_jsonb({0})", value);
	}

	public static <T extends Comparable<T>> OrderSpecifier<T> order(ComparableExpressionBase<T> expression, boolean isAsc) {
		return isAsc ? expression.asc() : expression.desc();
	}

	public static SQLInsertClause withReturning(SQLInsertClause sqlQuery, Expression<?>... returningExpr) {
		// The clause is appended at the END position, so for two column paths the insert ends with
		// RETURNING "id", "json".
		return sqlQuery
				.addFlag(QueryFlag.Position.END, Expressions.stringTemplate(" RETURNING {0}", prepareReturningCols(returningExpr)));
	}


	private static Expression<String> prepareReturningCols(Expression<?>... returningExpr) {
		// For three expressions this builds "{0}, {1}, {2}", one placeholder per returned
		// expression.
		String template = IntStream.range(0, returningExpr.length).mapToObj(i -> "{" + i + "}").collect(Collectors.joining(", "));
		List<Expression<?>> expressions = Arrays.stream(returningExpr).map(expr -> {
			if (expr instanceof Path) {
				// Renders only the bare column name, double-quoted by quoteJsonPath, without any
				// table prefix.
				return Expressions.stringTemplate(quoteJsonPath(ColumnMetadata.getName((Path) expr))); // quote column names
			} else if (expr instanceof SubQueryExpression) {
				return Expressions.stringTemplate("({0})", expr); // add parenthesis around sub queries expressions
			}
			return expr;
		}).collect(Collectors.toList());

		return (Expression) Expressions.stringTemplate(template, expressions);
	}

	public static Expression<Object> castToJsonb(String jsonString) {
		// The JSON text is bound as a parameter and cast to JSONB in SQL, so for example "{}"
		// becomes cast(? as JSONB).
		return Expressions.operation(Object.class, SQLOps.CAST, Expressions.constant(jsonString), JSONB_EXPRESSION);
	}

	public static Object toJsonb(Object obj) {
		return toJsonbAsExpression(obj);
	}

	public static Expression<Object> toJsonbAsExpression(Object obj) {
		// The object is serialized with JSON.forFileNonPretty and the resulting text goes through
		// castToJsonb.
		return castToJsonb(JSON.forFileNonPretty(obj));
	}

	//
	// Coalesce a SimpleExpression (e.g: column) to a JSON null ('null')
	//
	public static SimpleTemplate<Object> coalesceToJsonbNull(SimpleExpression<?> expression) {
		return coalesceTo(expression, JSONB_NULL);
	}

	public static SimpleTemplate<Object> coalesceToJsonbEmpty(SimpleTemplate<?> expression) {
		return coalesceTo(expression, JSONB_EMPTY);
	}

	public static SimpleTemplate<Object> coalesceToJsonbEmptyArray(Expression<?> expression) {
		return coalesceTo(expression, JSONB_EMPTY_ARRAY);
	}

	public static SimpleTemplate<Object> coalesceTo(Expression<?> expression1, Expression<?> expression2) {
		// COALESCE returns the first non-null operand; the fallback's text is written in through
		// {1s}.
		return Expressions.template(Object.class, "COALESCE({0}, {1s})", expression1, expression2);
	}

	public static SimpleTemplate<Object> nullIfJsonbEmptyArray(Expression<?> expression) {
		// Inverse of coalesceToJsonbEmptyArray: an empty jsonb array becomes SQL NULL, and every
		// other value passes through.
		return Expressions.template(Object.class, "NULLIF({0}, {1s})", expression, JSONB_EMPTY_ARRAY);
	}

	public static StringOperation castColumnToString(SimpleExpression<?> path) {
		return Expressions.stringOperation(SQLOps.CAST, path, TEXT_EXPRESSION);
	}

	/**
	 * Tracing "a.b": the dot is in the set, so the output is a, two backslashes, then .b. A double
	 * quote instead becomes a backslash and the quote, via escapeSpecialCharacter.
	 */
	public static String escapeJsonPathForRegex(final String s) {
		StringBuilder builder = new StringBuilder(s.length());

		// Regex metacharacters; the set is rebuilt on each call.
		final Set<Character> charToDoubleEscape = "{}()[]*+?.|^$".chars().mapToObj(c -> (char) c)
			.collect(Collectors.toSet());

		final int length = s.length();
		for (int i = 0; i < length; i++) {
			final char c = s.charAt(i);
			if (charToDoubleEscape.contains(c)) {
				builder.append("\\\\");
				builder.append(c);
			} else {
				escapeSpecialCharacter(builder, c);
			}
		}

		return builder.toString();
	}

	/**
	 * Wraps s in double quotes, escaping each character; my"key becomes "my\"key" and it's becomes
	 * "it''s".
	 */
	public static String quoteJsonPath(String s) {
		final StringBuilder builder = new StringBuilder(s.length() + 2).append(QUOTE);
		final int length = s.length();
		for (int i = 0; i < length; i++) {
			final char c = s.charAt(i);
			escapeSpecialCharacter(builder, c);
		}
		builder.append(QUOTE);
		return builder.toString();
	}

	/**
	 * A double quote gets one backslash before it. A backslash gets three more, so a\b comes out
	 * with four backslashes. A single quote is doubled so the surrounding SQL string literal stays
	 * closed.
	 */
	private static void escapeSpecialCharacter(StringBuilder builder, Character c) {
		if ('\"' == c) {
			builder.append('\\');
		} else if ('\\' == c) {
			builder.append("\\\\\\");
		} else if ('\'' == c) {
			builder.append("'");
		}

		builder.append(c);
	}

	// renders '<path>.*'
	public static SimpleTemplate<Object> allStar(Path<?> path) {
		// For a table path t this renders t.*.
		return Expressions.template(Object.class, "{0}.*", path);
	}

	public static Expression<?>[] allSortedProjections(RelationalPath<?> relationalPath) {
		// sort columns by the position they have in the table
		return relationalPath.getColumns().stream()
				.map(path -> Pair.of(path, relationalPath.getMetadata(path)))
				.filter(p -> p.getRight() != null)
				.sorted(Comparator.comparingInt(p -> p.getRight().getIndex()))
				.map(Pair::getLeft)
				.collect(Collectors.toList())
				.toArray(new Expression[0]);
	}

	public static SimpleExpression<Object> jsonAgg(SimpleExpression<?> expression, @Nullable OrderSpecifier<?> orderBy) {
		return jsonAgg(expression, orderBy, false);
	}

	public static SimpleExpression<Object> jsonAgg(SimpleExpression<?> expression, @Nullable OrderSpecifier<?> orderBy, boolean distinct) {
		String distinctTemplate = distinct ? "DISTINCT " : "";
		if (orderBy != null) {
			// Both parts are written in through {0s}/{1s}; with distinct and an ordering this
			// gives jsonb_agg(DISTINCT expr ORDER BY col asc).
			return Expressions.template(Object.class, "jsonb_agg(" + distinctTemplate+  "{0s} ORDER BY {1s})", expression, orderBy);
		}
		return Expressions.template(Object.class, "jsonb_agg(" + distinctTemplate + "{0s})", expression);
	}

	public static SimpleTemplate<Object> toNonEmptyArrayOrArrayContainingNull(Expression<Object> jsonbExpression) {
		// Calls a function of this name, which is not a PostgreSQL built-in, so the database
		// schema has to define it.
		return Expressions.template(Object.class, "jsonb_element_to_jsonb_array_or_array_containing_null({0})", jsonbExpression);
	}

	public static SimpleTemplate<Object> jsonBuildArray(Expression<Object> expression) {
		return Expressions.template(Object.class, "jsonb_build_array({0})", expression);
	}

	public static SimpleTemplate<Object> jsonArrayElementsText(Expression<Object> jsonbExpression) {
		return Expressions.template(Object.class, "jsonb_array_elements_text({0})", jsonbExpression);
	}

	public static SimpleTemplate<Object> jsonArrayElements(Expression<Object> jsonbExpression) {
		return Expressions.template(Object.class, "jsonb_array_elements({0})", jsonbExpression);
	}

	// Wraps a JSON value that is not an array into a one-element array; arrays are kept as they are
	public static SimpleTemplate<Object> toArrayIfNeeded(Expression<Object> jsonbExpression) {
		// The argument is rendered three times. jsonb '"x"' becomes ["x"], [1] stays [1], and SQL
		// NULL has a NULL typeof, so it falls to ELSE and yields [null].
		return Expressions.template(Object.class, "(CASE WHEN jsonb_typeof({0}) = 'array' THEN {0} ELSE jsonb_build_array({0}) END)", jsonbExpression);
	}

	// Bound as a parameter, unlike unsafeInQueryConstant
	public static NumberExpression<Integer> inQueryConstant(int value) {
		return Expressions.numberTemplate(Integer.class, "{0}", value);
	}

	public static SimpleTemplate<Object> jsonSetField(Object value, Expression<Object> jsonbExpression, String... path) {
		// The value is serialized and bound as jsonb; jsonb_set adds a missing last key, but does
		// nothing when an intermediate key is missing.
		return Expressions.template(Object.class, "jsonb_set({0}, " + convertPathToStringTemplate(path) + ", {1})", jsonbExpression, toJsonbAsExpression(value));
	}

	public static SimpleTemplate<Object> jsonAddBuiltField(Expression<?> value, Expression<?> jsonbExpression, String key) {
		// The key text is written between single quotes through {1s}. With ||, a key on the right
		// replaces the same key on the left, so {"a":1} || {"a":2} gives {"a":2}.
		return Expressions.template(Object.class, "{0} || jsonb_build_object('{1s}', {2})", jsonbExpression, key, value);
	}

	public static BooleanTemplate jsonPathExists(Expression<Object> jsonbExpression, String jsonPath) {
		// The jsonpath text is placed inside a quoted literal as is; the function returns NULL for
		// a NULL input, so a WHERE on it drops such rows.
		return Expressions.booleanTemplate("jsonb_path_exists({0}, " + "'" + jsonPath + "')" , jsonbExpression);
	}

	public static StringTemplate jsonTypeof(Expression<Object> jsonbExpression) {
		return Expressions.stringTemplate("jsonb_typeof({0})", jsonbExpression);
	}

	public static Expression<Object> jsonPathQuery(Expression<Object> json, String jsonPathForQuery) {
		// jsonb_path_query is set-returning, producing one row per match.
		return Expressions.template(Object.class, "jsonb_path_query({0}, '{1s}')", json, jsonPathForQuery);
	}

	public static SimpleTemplate jsonPathQueryArray(Expression<Object> jsonbExpression, String jsonPath) {
		// Collects every match into a single jsonb array, which is empty when nothing matches.
		return Expressions.template(Object.class, "jsonb_path_query_array({0}, " + "'" + jsonPath + "')", jsonbExpression);
	}

	public static NumberExpression<Integer> jsonArrayLength(Expression<Object> jsonbExpression) {
		return Expressions.numberTemplate(Integer.class, "jsonb_array_length({0})", jsonbExpression);
	}

	// return a op with ::DATE
	public static ComparableOperation<Date> castToDate(Expression<?> expr) {
		// Renders cast(expr as DATE).
		return Expressions.comparableOperation(java.sql.Date.class, SQLOps.CAST, expr, DATE_EXPRESSION);
	}

	// return a op with ::INT
	public static SimpleOperation<Integer> castToInt(Expression<?> expr) {
		return Expressions.operation(Integer.class, SQLOps.CAST, expr, INT_EXPRESSION);
	}

	public static SimpleTemplate<Object> jsonEach(Expression<Object> object) {
		return Expressions.template(Object.class, "JSONB_EACH({0})", object);
	}

	public static <T> SQLQuery<T> distinctOn(SQLQuery<T> query, Path<?> path) {
		// Inserted right after SELECT; PostgreSQL keeps the first row for each value of path, so
		// the query's ORDER BY must start with that path and decides which row survives.
		return query.addFlag(QueryFlag.Position.AFTER_SELECT, Expressions.template(Object.class, "DISTINCT ON ({0}) ", path));
	}

	public static NumberExpression<Integer> unsafeInQueryConstant(Integer value) {
		// {0s} writes the number's text into the SQL instead of binding it, so 5 renders as 5.
		return Expressions.numberTemplate(Integer.class, "{0s}", value);
	}

	public static NumberExpression<Double> unsafeInQueryConstant(Double value) {
		return Expressions.numberTemplate(Double.class, "{0s}", value);
	}

	public static StringExpression unsafeInQueryConstant(Enum<?> enumValue) {
		// The enum's toString is placed between single quotes, so a value FOO renders as 'FOO'.
		return Expressions.stringTemplate("'{0s}'", enumValue.toString());
	}

	public static PathBuilder<?> columnWithPrefix(String prefix, Path<?> path) {
		// Prefix "p" with column id gives p_id; a null or blank prefix gives just id.
		return new PathBuilder<>(String.class, (StringUtils.isNotBlank(prefix) ? prefix + "_" : "") + ColumnMetadata.getName(path));
	}

	public static Expression<Long> extractTimestampFromPath(Path<?> fromPath, Expression<?> offsetTemplate) {
		// Epoch seconds (possibly fractional) times 1000, converted to BIGINT, then the offset is
		// added; 1.5 seconds yields 1500 plus the offset.
		return Expressions.template(Long.class, "((((EXTRACT(EPOCH FROM {0}))::DOUBLE PRECISION) * (1000::DOUBLE PRECISION))::BIGINT + {1s})", fromPath, offsetTemplate);
	}

}
