/*
 * Static JDBC helpers that rewrite JSON entity rows and record each change in history tables. The
 * two migrate methods lock the matching rows with FOR UPDATE, pass each parsed JsonObject through
 * a caller-supplied modifier and write the results back in batches. The upsert and delete paths
 * first probe for a row matching a condition, then change it and append a history row. Each
 * history row's revision JSON holds a fresh id from history_revisions_seq and the action id
 * returned by createMigrationAction, so a caller creates the action first and passes that id to
 * every later call.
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
import org.apache.commons.lang3.tuple.Pair;
import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.JdbcTemplate;

@Deprecated // To migrate objects having the previous structure this instance created between releases 13.1.0 and 13.2.9
public class MigrationEntitiesUtilsBetweenV13100AndV13299 {

	/**
	 * Number of modified rows per partition and per JDBC batch; for example, 250 selected rows are
	 * written as batches of 100, 100 and 50.
	 */
	public final static int BATCH_SIZE = 100;

	@Deprecated
	public static void migrateObjectsStructure(JdbcTemplate jdbcTemplate, String table, String idExpr, String jsonColumn, @Nullable String whereExpr, Function<JsonObject,List<String>> idExprArgsGetterAfterModification, Function<JsonObject,JsonObject> objectModifier) throws IOException {
		// A null filter becomes the always-true 1=1 so the WHERE clause stays valid SQL and every
		// row is selected.
		String builtWhereExpr = whereExpr == null ? "1=1" : whereExpr;
		// FOR UPDATE locks the selected rows for the surrounding transaction, so they cannot
		// change between this read and the rewrite below.
		String sqlSelectAll = String.format("SELECT %s FROM %s WHERE %s FOR UPDATE", jsonColumn, table, builtWhereExpr);
		// idExpr must hold exactly as many placeholders as idExprArgsGetterAfterModification
		// returns, because they are bound from parameter 2 on, after the JSON in parameter 1.
		String sqlUpdate = String.format("UPDATE %s SET %s = (?)::jsonb WHERE %s", table, jsonColumn, idExpr);
		// try-with-resources closes the stream, which releases the ResultSet that queryForStream
		// keeps open while rows are read.
		try (Stream<JsonObject> selectStream =
				 jdbcTemplate.queryForStream(sqlSelectAll,
						 (ResultSet rs, int rowNum) -> JSON.parse(rs.getString(jsonColumn), JsonObject.class)
				 )) {
			// The modifier runs lazily as the iterator is consumed, so only one partition of
			// modified objects is held in memory at a time.
			Iterator<JsonObject> selectIterator = selectStream.map(objectModifier).iterator();
			// Each partition of up to BATCH_SIZE objects goes to one batchUpdate call whose batch
			// size matches, so every partition is sent as a single JDBC batch.
			Iterators.partition(selectIterator, BATCH_SIZE)
					.forEachRemaining(listToUpdate -> jdbcTemplate.batchUpdate(sqlUpdate, listToUpdate, BATCH_SIZE, (PreparedStatement ps, JsonObject toUpdate) -> {
						ps.setString(1, JSON.json(toUpdate));
						// The ids are read from the modified object, so the modifier must keep the
						// fields that idExpr matches on, or the update touches no row.
						List<String> idExprArgs = idExprArgsGetterAfterModification.apply(toUpdate);
						for (int i = 0; i < idExprArgs.size(); i++) {
							// Two id arguments, for example, fill parameters 2 and 3.
							ps.setString(2 + i, idExprArgs.get(i));
						}
					}));
		} catch (DataAccessException e) {
			throw new IOException("Cannot reach Govern Database, verify the connection settings", e);
		}
	}

	/**
	 * Same lock, modify and batch-write flow for a history table, where each snapshot row is
	 * addressed by its _revision_id rather than by an id expression.
	 */
	public static void migrateObjectsStructureHistory(JdbcTemplate jdbcTemplate, String historyTable, String jsonColumn, @Nullable String whereExpr, Function<JsonObject,JsonObject> objectModifier) throws IOException {
		String builtWhereExpr = whereExpr == null ? "1=1" : whereExpr;
		// _revision_id is selected with the JSON so each modified snapshot can be written back to
		// exactly the row it came from.
		String sqlSelectAllHistory = String.format("SELECT _revision_id, %s FROM %s WHERE %s FOR UPDATE", jsonColumn, historyTable, builtWhereExpr);
		String sqlUpdateHistory = String.format("UPDATE %s SET %s = (?)::jsonb WHERE _revision_id = (?)", historyTable, jsonColumn);
		try (Stream<Pair<Long,JsonObject>> selectStream =
				 jdbcTemplate.queryForStream(sqlSelectAllHistory,
						 (ResultSet rs, int rowNum) -> Pair.of(rs.getLong("_revision_id"), JSON.parse(rs.getString(jsonColumn), JsonObject.class))
				 )) {
			// The revision id stays paired with its modified JSON so the update below can bind
			// both values.
			Iterator<Pair<Long,JsonObject>> selectIterator = selectStream.map(p -> Pair.of(p.getLeft(), objectModifier.apply(p.getRight()))).iterator();
			Iterators.partition(selectIterator, BATCH_SIZE)
					.forEachRemaining(listToUpdate -> jdbcTemplate.batchUpdate(sqlUpdateHistory, listToUpdate, BATCH_SIZE, (PreparedStatement ps, Pair<Long,JsonObject> toUpdate) -> {
						ps.setString(1, JSON.json(toUpdate.getRight()));
						ps.setLong(2, toUpdate.getLeft());
					}));
		} catch (DataAccessException e) {
			throw new IOException("Cannot reach Govern Database, verify the connection settings", e);
		}
	}

	/**
	 * Inserts a history action of type INTERNAL_MIGRATION and returns its id, which the upsert and
	 * delete helpers stamp into every revision they write.
	 */
	public static Long createMigrationAction(JdbcTemplate jdbcTemplate, long timestampMS) throws IOException {
		return createMigrationAction_Internal(jdbcTemplate, "INTERNAL_MIGRATION", timestampMS);
	}

	private static Long createMigrationAction_Internal(JdbcTemplate jdbcTemplate, String migrationType, long timestampMS) throws IOException {
		// The id is drawn from the sequence before the insert so it can be embedded in the stored
		// JSON and also returned to the caller.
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

	/**
	 * Reads the blueprint version JSON from the file, stores it keyed by blueprintId and
	 * versionId, then stores a matching trace entry. Both writes get history rows under the same
	 * action.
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
		// The trace reuses the id object set by loadBlueprintVersion, so the trace and the version
		// refer to the same blueprint and version pair.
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
	 * cond must contain one placeholder per entry of condArgs. The method updates a matching row
	 * or inserts a new one, and in either case writes one history row, with operation UPDATE or
	 * ADD.
	 */
	private static void genericUpsert(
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
			args.addAll(condArgs);
			// The JSON is bound first because the SET placeholder comes before cond's
			// placeholders; for a blueprint version the arguments are [json, blueprintId,
			// versionId].
			jdbcTemplate.update(String.format("UPDATE %s SET %s=(?::jsonb) WHERE %s", table, jsonCol, cond), args.toArray());
			revisionType = "UPDATE";
		} else {
			// The insert supplies only the JSON column.
			jdbcTemplate.update(String.format("INSERT INTO %s(%s) VALUES(?::jsonb)", table, jsonCol), jsonStr);
			revisionType = "ADD";
		}

		// The history row stores the new JSON next to its revision object; each call consumes one
		// value of history_revisions_seq.
		jdbcTemplate.update(
				String.format("INSERT INTO %s(_revision_json, %s) VALUES(?::jsonb, ?::jsonb)", historyTable, jsonCol),
				buildRevisionObject(jdbcTemplate, actionId, revisionType, entityType, migrationTSMilli),
				jsonStr
		);
	}

	/**
	 * When no row matches, nothing is deleted and no history row is written. Otherwise the history
	 * row records the jsonStr passed in by the caller.
	 */
	private static void genericDelete(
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
		if (entityExists(jdbcTemplate, String.format("SELECT 1 FROM %s WHERE %s", table, cond), condArgs.toArray())) {
			List<Object> args = new ArrayList<>(condArgs);
			jdbcTemplate.update(String.format("DELETE FROM %s WHERE %s", table, cond), args.toArray());
			jdbcTemplate.update(
					String.format("INSERT INTO %s(_revision_json, %s) VALUES(?::jsonb, ?::jsonb)", historyTable, jsonCol),
					buildRevisionObject(jdbcTemplate, actionId, "DELETE", entityType, migrationTSMilli),
					jsonStr
			);
		}
	}

	/**
	 * Allocates a new revision id and returns the revision as a JSON string with a null user and
	 * the given action, operation, entity type and timestamp.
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

	/**
	 * Returns true when the query yields at least one row. queryForList with Object.class expects
	 * a single column, which the SELECT 1 probes provide.
	 */
	private static boolean entityExists(JdbcTemplate jdbcTemplate, String sql, Object... args) {
		List<?> exists = jdbcTemplate.queryForList(sql, Object.class, args);
		return CollectionUtils.isNotEmpty(exists);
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

	/**
	 * Any id field already in the file is replaced by the composite blueprintId and versionId
	 * object.
	 */
	private static JsonObject loadBlueprintVersion(File file, String blueprintId, String versionId) throws IOException {
		JsonObject obj = loadJsonFromFile(file);
		obj.add("id", new JSON.JsonBuilder().kv("blueprintId", blueprintId).kv("versionId", versionId).get());
		return obj;
	}

	private static JsonObject loadJsonFromFile(File file) throws IOException {
		return JSON.parse(readFile(file), JsonObject.class);
	}

	private static String readFile(File file) throws IOException {
		// The bytes are decoded with the platform default charset.
		return new String(Files.readAllBytes(file.toPath()));
	}

	/**
	 * Runs each selected artifact through artifactModifier and upserts it one row at a time,
	 * writing one ARTIFACT history row per artifact.
	 */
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
	 * Deletes every reference relationship whose source artifact belongs to the given blueprint
	 * and version and whose relationshipData.fieldId equals fieldId, logging each deletion in
	 * history.
	 */
	public static void fixArtifactsDeleteReferences(
			IDBMigrationDAO dbMigrationDAO,
			String blueprintId,
			String versionId,
			String fieldId,
			long actionId,
			long migrationTSMilli
	) throws IOException {
		JdbcTemplate jdbcTemplate = dbMigrationDAO.getJdbcTemplate();

		try (Stream<JsonObject> selectStream = streamReferenceRelationships(jdbcTemplate, blueprintId, versionId, fieldId)) {
			selectStream
					.forEach(relationship -> genericDelete(
							jdbcTemplate,
							actionId,
							"reference_relationships",
							"reference_relationship_json",
							JSON.json(relationship),
							"reference_relationships.reference_relationship_json #>> '{artifactIdFrom}' = ? AND reference_relationships.reference_relationship_json #>> '{artifactIdTo}' = ? AND reference_relationships.reference_relationship_json = ?::jsonb",
							Arrays.asList(
									relationship.get("artifactIdFrom").getAsString(),
									relationship.get("artifactIdTo").getAsString(),
									JSON.json(relationship)
							),
							"reference_relationships_history",
							"REFERENCE_RELATIONSHIP",
							migrationTSMilli
					));
		}
	}

	/**
	 * Returns a lazy stream that the caller must close. Only failures raised while the query
	 * starts are wrapped in IOException here.
	 */
	public static Stream<JsonObject> streamObjects(JdbcTemplate jdbcTemplate, String table, String jsonColumn, @Nullable String whereCond) throws IOException {
		String sqlSelectAll = String.format("SELECT %s FROM %s WHERE %s", jsonColumn, table, ObjectUtils.defaultIfNull(whereCond, "1=1"));
		try {
			return jdbcTemplate.queryForStream(sqlSelectAll, (ResultSet rs, int rowNum) -> JSON.parse(rs.getString(jsonColumn), JsonObject.class));
		} catch (DataAccessException e) {
			throw new IOException("Cannot reach Govern Database, verify the connection settings", e);
		}
	}

	public static Stream<JsonObject> streamReferenceRelationships(JdbcTemplate jdbcTemplate, String blueprintId, String versionId, String fieldId) throws IOException {
		// Joins each relationship to its source artifact so that the filter applies to that
		// artifact's blueprint and version. The #>> operator extracts relationshipData.fieldId as
		// text for the comparison.
		String sqlSelectAll = "SELECT reference_relationship_json FROM reference_relationships JOIN artifacts ON artifacts.artifact_id = reference_relationships.reference_relationship_artifact_id_from WHERE artifact_blueprint_id = ? AND artifact_version_id = ? AND reference_relationship_json #>> '{relationshipData, fieldId}' = ?";
		try {
			return jdbcTemplate.queryForStream(sqlSelectAll, (ResultSet rs, int rowNum) -> JSON.parse(rs.getString("reference_relationship_json"), JsonObject.class), blueprintId, versionId, fieldId);
		} catch (DataAccessException e) {
			throw new IOException("Cannot reach Govern Database, verify the connection settings", e);
		}
	}
}
