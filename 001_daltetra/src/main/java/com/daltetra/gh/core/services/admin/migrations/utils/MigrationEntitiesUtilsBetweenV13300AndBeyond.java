/*
 * Static JDBC helpers that rewrite JSON entity rows and log each change in history tables.
 * migrateObjectsStructure locks the matching rows, optionally in a given order, runs each through
 * a modifier and writes the results back in batches. genericUpsert updates or inserts one row by
 * condition and appends a history row whose revision JSON carries the action id from
 * createMigrationAction. For that reason, the action is created before any upsert. fixArtifacts
 * and upsertBlueprintVersion are built on genericUpsert.
 */
package com.daltetra.gh.core.services.admin.migrations.utils;

import com.daltetra.dip.utils.JSON;
import com.daltetra.gh.core.storage.admin.IDBMigrationDAO;
import com.google.common.collect.Iterators;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.function.Function;
import java.util.stream.Stream;

import javax.annotation.Nullable;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.JdbcTemplate;

public class MigrationEntitiesUtilsBetweenV13300AndBeyond {

	/**
	 * Rows per partition and per JDBC batch; 250 rows, for example, become batches of 100, 100 and
	 * 50.
	 */
	public final static int BATCH_SIZE = 100;

	public static void fixArtifacts(
			IDBMigrationDAO dbMigrationDAO,
			String whereCondition,
			Function<JsonObject,JsonObject> artifactModifier,
			long actionId,
			long migrationTSMilli
	) throws IOException {
		JdbcTemplate jdbcTemplate = dbMigrationDAO.getJdbcTemplate();

		try (Stream<JsonObject> selectStream = streamObjects(jdbcTemplate, "artifacts", "artifact_json", whereCondition)) {
			selectStream
					.forEach(artifact -> genericUpsert(
								jdbcTemplate,
								actionId,
								"artifacts",
								"artifact_json",
								JSON.json(artifactModifier.apply(artifact)),
								"artifact_id=?",
								Collections.singletonList(artifact.get("id").getAsString()),
								"artifacts_history",
								"ARTIFACT",
								migrationTSMilli
					));
		}
	}

	/**
	 * The returned stream is lazy and must be closed by the caller. Only failures raised while the
	 * query starts become IOException.
	 */
	public static Stream<JsonObject> streamObjects(JdbcTemplate jdbcTemplate, String table, String jsonColumn, @Nullable String whereCond) throws IOException {
		String sqlSelectAll = String.format("SELECT %s FROM %s WHERE %s", jsonColumn, table, ObjectUtils.defaultIfNull(whereCond, "1=1"));
		try {
			return jdbcTemplate.queryForStream(sqlSelectAll, (ResultSet rs, int rowNum) -> JSON.parse(rs.getString(jsonColumn), JsonObject.class));
		} catch (DataAccessException e) {
			throw new IOException("Cannot reach Govern Database, verify the connection settings", e);
		}
	}

	/**
	 * idExpr needs one placeholder per string returned by idExprArgsGetterAfterModification. These
	 * are bound from parameter 2 on, after the JSON in parameter 1.
	 */
	public static void migrateObjectsStructure(JdbcTemplate jdbcTemplate, String table, String idExpr, String jsonColumn, @Nullable String whereExpr, @Nullable String orderByExpr, Function<JsonObject,List<String>> idExprArgsGetterAfterModification, Function<JsonObject,JsonObject> objectModifier) throws IOException {
		String builtWhereExpr = whereExpr == null ? "1=1" : whereExpr;
		// With no order given, the clause is empty and rows come back in whatever order the
		// database chooses.
		String builtOrderByExpr = orderByExpr == null ? "" : "ORDER BY " + orderByExpr;
		// FOR UPDATE follows ORDER BY, as the SQL grammar requires, and locks the rows for the
		// surrounding transaction.
		String sqlSelectAll = String.format("SELECT %s FROM %s WHERE %s %s FOR UPDATE", jsonColumn, table, builtWhereExpr, builtOrderByExpr);
		String sqlUpdate = String.format("UPDATE %s SET %s = (?)::jsonb WHERE %s", table, jsonColumn, idExpr);
		try (Stream<JsonObject> selectStream =
				 jdbcTemplate.queryForStream(sqlSelectAll,
						 (ResultSet rs, int rowNum) -> JSON.parse(rs.getString(jsonColumn), JsonObject.class)
				 )) {
			// The modifier runs lazily, so only one partition of modified objects is in memory at
			// a time.
			Iterator<JsonObject> selectIterator = selectStream.map(objectModifier).iterator();
			// Each partition of up to BATCH_SIZE objects is sent as one JDBC batch.
			Iterators.partition(selectIterator, BATCH_SIZE)
					.forEachRemaining(listToUpdate -> jdbcTemplate.batchUpdate(sqlUpdate, listToUpdate, BATCH_SIZE, (PreparedStatement ps, JsonObject toUpdate) -> {
						ps.setString(1, JSON.json(toUpdate));
						// Ids come from the modified object, so the modifier must keep the fields
						// idExpr matches on.
						List<String> idExprArgs = idExprArgsGetterAfterModification.apply(toUpdate);
						for (int i = 0; i < idExprArgs.size(); i++) {
							ps.setString(2 + i, idExprArgs.get(i));
						}
					}));
		} catch (DataAccessException e) {
			throw new IOException("Cannot reach Govern Database, verify the connection settings", e);
		}
	}

	/**
	 * cond needs one placeholder per condArgs entry. The method updates a matching row or inserts
	 * a new one, then writes one history row, with operation UPDATE or ADD.
	 */
	public static void genericUpsert(
			JdbcTemplate jdbcTemplate,
			long actionId,
			String table,
			String jsonCol,
			String jsonStr,
			String cond,
			List<Object> condArgs,
			String historyTable,
			String entityType,
			long migrationTSMilli
	) {
		String revisionType;
		if (entityExists(jdbcTemplate, String.format("SELECT 1 FROM %s WHERE %s", table, cond), condArgs.toArray())) {
			List<Object> args = new ArrayList<>();
			args.add(jsonStr);
			// The JSON comes first because the SET placeholder precedes cond's placeholders,
			// giving, for example, [json, blueprintId, versionId].
			args.addAll(condArgs);
			jdbcTemplate.update(String.format("UPDATE %s SET %s=(?::jsonb) WHERE %s", table, jsonCol, cond), args.toArray());
			revisionType = "UPDATE";
		} else {
			jdbcTemplate.update(String.format("INSERT INTO %s(%s) VALUES(?::jsonb)", table, jsonCol), jsonStr);
			revisionType = "ADD";
		}

		// Each call consumes one revision id and stores the new JSON beside it.
		jdbcTemplate.update(
				String.format("INSERT INTO %s(_revision_json, %s) VALUES(?::jsonb, ?::jsonb)", historyTable, jsonCol),
				buildRevisionObject(jdbcTemplate, actionId, revisionType, entityType, migrationTSMilli),
				jsonStr
		);
	}

	/**
	 * Stores the file's JSON keyed by blueprintId and versionId, then an ACTIVE trace with the
	 * same id, both under the same action.
	 */
	public static void upsertBlueprintVersion(
			JdbcTemplate jdbcTemplate,
			File file,
			String blueprintId,
			String versionId,
			long actionId,
			long migrationTSMilli
	) throws IOException {
		JsonObject bpv = loadBlueprintVersion(file, blueprintId, versionId);
		genericUpsert(
				jdbcTemplate,
				actionId,
				"blueprint_versions",
				"blueprint_version_json",
				JSON.json(bpv),
				"blueprint_version_blueprint_id=? and blueprint_version_version_id=?",
				Arrays.asList(blueprintId, versionId),
				"blueprint_versions_history",
				"BLUEPRINT_VERSION",
				migrationTSMilli
		);
		JsonObject jsonTrace = new JSON.JsonBuilder()
				.kv("blueprintVersionId", bpv.getAsJsonObject("id"))
				.kv("status", "ACTIVE")
				.kv("originVersionId", null)
				.get();
		upsertBlueprintVersionTrace(
				jdbcTemplate,
				jsonTrace,
				blueprintId,
				versionId,
				actionId,
				migrationTSMilli
		);
	}

	/**
	 * Allocates a revision id and serializes it with the action, operation, entity type, timestamp
	 * and a null user.
	 */
	public static String buildRevisionObject(JdbcTemplate jdbcTemplate, long actionId, String revisionType, String entityType, long migrationTSMilli) {
		Long revisionId = jdbcTemplate.queryForObject("SELECT nextval('history_revisions_seq')", Long.class);
		JsonObject revisionObject = new JSON.JsonBuilder()
				.kv("id", revisionId)
				.kv("actionId", actionId)
				.kv("user", null)
				.kv("timestamp", migrationTSMilli)
				.kv("operation", revisionType)
				.kv("entityType", entityType)
				.get();
		return JSON.json(revisionObject);
	}

	public static Long createMigrationAction(JdbcTemplate jdbcTemplate, long timestampMS) throws IOException {
		return createMigrationAction_Internal(jdbcTemplate, "INTERNAL_MIGRATION", timestampMS);
	}

	private static Long createMigrationAction_Internal(JdbcTemplate jdbcTemplate, String migrationType, long timestampMS) throws IOException {
		// The id is taken from the sequence first so it can be embedded in the stored JSON and
		// returned.
		Long actionId = jdbcTemplate.queryForObject("SELECT nextval('history_actions_seq')", Long.class);
		JsonObject jsonAction = new JSON.JsonBuilder()
				.kv("user", null)
				.kv("id", actionId)
				.kv("type", migrationType)
				.kv("timestamp", timestampMS)
				.get();
		jdbcTemplate.update("INSERT INTO history_actions (history_action_json) VALUES (?::jsonb)", JSON.json(jsonAction));
		return actionId;
	}

	private static boolean entityExists(JdbcTemplate jdbcTemplate, String sql, Object... args) {
		// queryForList with Object.class expects one column, which the SELECT 1 probe gives, and
		// the result is true when any row matches.
		List<?> exists = jdbcTemplate.queryForList(sql, Object.class, args);
		return CollectionUtils.isNotEmpty(exists);
	}

	private static JsonObject loadBlueprintVersion(File file, String blueprintId, String versionId) throws IOException {
		JsonObject obj = loadJsonFromFile(file);
		// Replaces any id already in the file with the composite key object.
		obj.add("id", new JSON.JsonBuilder().kv("blueprintId", blueprintId).kv("versionId", versionId).get());
		return obj;
	}

	private static JsonObject loadJsonFromFile(File file) throws IOException {
		return JSON.parse(readFile(file), JsonObject.class);
	}

	private static String readFile(File file) throws IOException {
		// Bytes are decoded with the platform default charset.
		return new String(Files.readAllBytes(file.toPath()));
	}

	private static void upsertBlueprintVersionTrace(
			JdbcTemplate jdbcTemplate,
			JsonObject jsonTrace,
			String blueprintId,
			String versionId,
			long actionId,
			long migrationTSMilli
	) throws IOException {
		genericUpsert(
				jdbcTemplate,
				actionId,
				"blueprint_version_traces",
				"blueprint_version_trace_json",
				JSON.json(jsonTrace),
				"blueprint_version_trace_blueprint_id=? and blueprint_version_trace_version_id=?",
				Arrays.asList(blueprintId, versionId),
				"blueprint_version_traces_history",
				"BLUEPRINT_VERSION_TRACE",
				migrationTSMilli
		);
	}
}
