/*
 * Converts sign-off data from old JSON blobs to a new layout: each artifact's sign-off list
 * becomes one row per sign-off, and each blueprint version's configuration list becomes one row
 * per step configuration. This happens for both the live tables and their history tables. Each
 * table step streams rows from an old table, maps each row through a static conversion that
 * returns zero or more JSON objects, flattens the results, and inserts them in batches of 100.
 * History steps give each output entity its own copy of the row's revision JSON, and every output
 * after the first gets a fresh revision id. Separately, updateProvidedSystemObjects upserts
 * default blueprint versions and sign-off configurations from a provided folder, all under one
 * migration action.
 */
package com.daltetra.gh.core.services.admin.migrations;

import com.daltetra.dip.exceptions.DataStoreIOException;
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.JSON;
import com.daltetra.gh.core.models.admin.MigrationFile;
import com.daltetra.gh.core.services.admin.migrations.utils.MigrationEntitiesUtilsBetweenV12200AndV13099;
import com.daltetra.gh.core.services.admin.migrations.utils.MigrationJsonUtils;
import com.daltetra.gh.core.services.validation.errors.ValidationException;
import com.daltetra.gh.core.storage.admin.IDBMigrationDAO;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.Iterators;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Stream;

import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;
import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Uses logger and getMigrationTimestamp inherited from Migration. The static conversion helpers
 * keep no state between calls, so tests can call each one directly.
 */
public class MigrationV12200 extends Migration {

	@Override
	protected void postRunSQLFiles(IDBMigrationDAO dbMigrationDAO, List<MigrationFile> migrationFiles) throws IOException {
		// Each step reads only old tables and writes only its own new table, so none depends on
		// another's output. An IOException from any step stops the steps after it.
		migrateSignoffsTable(dbMigrationDAO);
		migrateSignoffsHistoryTable(dbMigrationDAO);
		migrateSignoffConfigurationsTable(dbMigrationDAO);
		migrateSignoffConfigurationsHistoryTable(dbMigrationDAO);
	}

	@VisibleForTesting
	protected static boolean isMandatorySignoff(String blueprintId, String versionId, String stepId) {
		// True only for the review step of the default version of these two blueprints. For
		// example, ("bp.system.govern_bundle", "bv.system.default", "review") gives true, while
		// the same call with stepId "approval" gives false. blueprintId is always dereferenced, so
		// it must not be null.
		return (blueprintId.equals("bp.system.govern_model_version") || blueprintId.equals("bp.system.govern_bundle"))
			&& versionId.equals("bv.system.default")
			&& stepId.equals("review");
	}

	@VisibleForTesting
	protected static List<MigratedSignoff> migrateSignoff(ToMigrateArtifactSignoff toMigrateArtifactSignoff) {
		// Gson returns the stored child instances, so each cycle that is changed and returned here
		// is the same object held inside artifactSignoff. The input JSON is therefore mutated in
		// place.
		JsonObject artifactSignoffs = toMigrateArtifactSignoff.artifactSignoff;
		ArrayList<MigratedSignoff> migratedSignoffs = new ArrayList<>();

		// A missing artifactId becomes "" and is still written into every inlined signoffId.
		String artifactId = MigrationJsonUtils.getStringSubpath(artifactSignoffs, "artifactId").orElse("");
		JsonArray signoffs = MigrationJsonUtils.getArraySubpath(artifactSignoffs, "signoffs").orElse(new JsonArray());

		// Yields one migrated sign-off per entry that has at least one cycle. For example, three
		// entries where one has an empty cycles array give two results.
		for (JsonElement signoff : signoffs) {
			String stepId = MigrationJsonUtils.getStringSubpath(signoff, "stepId").orElse("");
			JsonObject signoffId = new JsonObject();
			signoffId.addProperty("stepId", stepId);
			signoffId.addProperty("artifactId", artifactId);
			JsonArray cycles = MigrationJsonUtils.getArraySubpath(signoff, "cycles").orElse(new JsonArray());

			// An entry with a missing or empty cycles array produces no output at all.
			if (cycles.isEmpty()) continue;

			// we only migrate the last cycle
			JsonObject cycle = cycles.get(cycles.size() - 1).getAsJsonObject();

			// Only a cycle that carries a configuration gets the new composite id and the
			// mandatory flag. Without one, the cycle is migrated with no configuration.
			if (cycle.has("configuration")) {
				JsonObject configuration = cycle.getAsJsonObject("configuration");
				configuration.add("id", MigrationEntitiesUtilsBetweenV12200AndV13099.buildSignoffConfigurationId(
					MigrationEntitiesUtilsBetweenV12200AndV13099.buildBlueprintVersionId(
						toMigrateArtifactSignoff.blueprintId,
						toMigrateArtifactSignoff.versionId
					), stepId));
				// Uses the artifact's blueprint and version from the row rather than anything
				// inside the JSON.
				configuration.addProperty("mandatory", isMandatorySignoff(toMigrateArtifactSignoff.blueprintId, toMigrateArtifactSignoff.versionId, stepId));
			}

			// cycleIndex was added
			cycle.addProperty("cycleIndex", 0);

			// signoff id was inlined
			cycle.add("signoffId", signoffId);

			// Derives the status held before abandonment from the approver response, then from the
			// feedback. APPROVED or REJECTED is kept as it is. An approver status of ABANDONED
			// maps to WAITING_FOR_APPROVAL. Otherwise, any feedback response gives
			// WAITING_FOR_FEEDBACK, and no feedback leaves NOT_STARTED.
			if (MigrationJsonUtils.getStringSubpath(cycle, "status").orElse("").equals("ABANDONED")) {
				String statusBeforeAbandoned = "NOT_STARTED";
				String approverResponse = MigrationJsonUtils.getStringSubpath(cycle, "approverResponse", "status").orElse("");
				if (StringUtils.equals(approverResponse, "APPROVED") || StringUtils.equals(approverResponse, "REJECTED")) {
					statusBeforeAbandoned = approverResponse;
				} else if (StringUtils.equals(approverResponse, "ABANDONED")) {
					statusBeforeAbandoned = "WAITING_FOR_APPROVAL";
				} else {
					JsonArray feedbackResponses = MigrationJsonUtils.getArraySubpath(cycle, "feedbackResponses").orElse(new JsonArray());
					if (!feedbackResponses.isEmpty()) {
						statusBeforeAbandoned = "WAITING_FOR_FEEDBACK";
					}
				}

				// statusBeforeAbandoned was added
				cycle.addProperty("statusBeforeAbandoned", statusBeforeAbandoned);
			}

			// *responsesHistory were removed
			cycle.remove("feedbackResponsesHistory");
			cycle.remove("approverResponsesHistory");

			// approverResponse.statusDate was renamed approverResponse.creationDate
			if (cycle.has("approverResponse")) {
				// A missing statusDate is written as an empty creationDate rather than omitted.
				JsonObject approverResponse = cycle.getAsJsonObject("approverResponse");
				String statusDate = MigrationJsonUtils.getStringSubpath(approverResponse, "statusDate").orElse("");
				approverResponse.addProperty("creationDate", statusDate);
				approverResponse.remove("statusDate");
			}

			// statusDate of feedbackResponses was renamed creationDate
			// id of feedbackResponses was added
			JsonArray feedbackResponses = MigrationJsonUtils.getArraySubpath(cycle, "feedbackResponses").orElse(new JsonArray());
			// A new set is created for each cycle and handed to generateUUID for every feedback
			// response in that cycle. Its scope is one cycle, not the whole migration.
			HashSet<String> usedUUIDs = new HashSet<>();
			for (JsonElement feedbackResponseElement : feedbackResponses) {
				// Elements that are not JSON objects are left untouched and get no id.
				if (feedbackResponseElement.isJsonObject()) {
					JsonObject feedbackResponse = feedbackResponseElement.getAsJsonObject();
					feedbackResponse.addProperty("id", MigrationEntitiesUtilsBetweenV12200AndV13099.generateUUID(usedUUIDs));
					String statusDate = MigrationJsonUtils.getStringSubpath(feedbackResponse, "statusDate").orElse("");
					feedbackResponse.addProperty("creationDate", statusDate);
					feedbackResponse.remove("statusDate");
				}
			}

			// The stored sign-off is the last cycle object itself, carrying its inlined signoffId
			// and cycleIndex.
			migratedSignoffs.add(new MigratedSignoff().setSignoff(cycle));
		}
		return migratedSignoffs;
	}

	@VisibleForTesting
	protected static List<HistoryMigration<MigratedSignoff>> migrateSignoffHistory(JdbcTemplate querydslJdbcTemplate, HistoryMigration<ToMigrateArtifactSignoff> artifactSignoffsHistory) throws IOException {
		// One history row can yield several sign-offs, and each needs its own revision. For
		// example, three migrated sign-offs give three revisions: the first keeps the original id,
		// and the other two get ids from newRevisionId. An empty result allocates no ids.
		JsonObject revision = artifactSignoffsHistory.revision;
		ToMigrateArtifactSignoff signoff = artifactSignoffsHistory.entity;

		ArrayList<HistoryMigration<MigratedSignoff>> migratedSignoffHistory = new ArrayList<>();
		List<MigratedSignoff> migratedSignoffs = migrateSignoff(signoff);

		for (int n = 0; n < migratedSignoffs.size(); n++) {
			// A deep copy is needed because addProperty mutates the object. Sharing one revision
			// would leave every output with the last entity type and id written.
			JsonObject migratedRevision = revision.deepCopy();
			migratedRevision.addProperty("entityType", "SIGNOFF");
			MigratedSignoff migratedSignoff = migratedSignoffs.get(n);

			// we need to give a new id for every revision migrated except the first one
			if (n > 0) {
				try {
					long newId = MigrationEntitiesUtilsBetweenV12200AndV13099.newRevisionId(querydslJdbcTemplate);
					migratedRevision.addProperty("id", newId);
				} catch (DataStoreIOException e) {
					// Turns the data-store failure into the method's declared IOException, keeping
					// the cause.
					throw new IOException("Could not retrieve new revision id for migrated object", e);
				}
			}

			migratedSignoffHistory.add(new HistoryMigration().setEntity(migratedSignoff).setRevision(migratedRevision));
		}

		return migratedSignoffHistory;
	}

	private void migrateSignoffsTable(IDBMigrationDAO dbMigrationDAO) throws IOException {
		// The inner join drops sign-off rows whose artifact no longer exists in the artifacts
		// table.
		JdbcTemplate querydslJdbcTemplate = dbMigrationDAO.getJdbcTemplate();
		String sqlSelectAll = "SELECT artifacts.artifact_blueprint_id, artifacts.artifact_version_id, artifact_signoffs_json\n" +
			"FROM artifact_signoffs\njoin artifacts on artifacts.artifact_id = artifact_signoffs.artifact_signoffs_artifact_id";
		String sqlInsert = "INSERT INTO signoffs (signoff_json) VALUES (?::jsonb)";

		// Try-with-resources closes the stream, which releases the JDBC resources that
		// queryForStream keeps open while rows are read.
		try (
			Stream<ToMigrateArtifactSignoff> selectStream = querydslJdbcTemplate.queryForStream(sqlSelectAll,
				(rs, rowNum) -> new ToMigrateArtifactSignoff()
					.setArtifactSignoff(JSON.parse(rs.getString("artifact_signoffs_json"), JsonObject.class))
					.setBlueprintId(rs.getString("artifact_blueprint_id"))
					.setVersionId(rs.getString("artifact_version_id")));
		) {
			// Everything is lazy: rows are read, converted and flattened only as partitions pull
			// them, so at most about one batch of migrated objects is held at a time.
			Iterator<MigratedSignoff> selectIterator = selectStream
				.map(MigrationV12200::migrateSignoff)
				.flatMap(Collection::stream)
				.iterator();

			// Partitions of 100 match the batch size given to batchUpdate, so each partition goes
			// out as one JDBC batch. For example, 250 migrated sign-offs are inserted as 100, 100
			// and 50.
			Iterators.partition(selectIterator, 100).forEachRemaining(listToInsert -> {
				querydslJdbcTemplate.batchUpdate(
					sqlInsert,
					listToInsert,
					100,
					(ps, toInsert) -> ps.setString(1, JSON.json(toInsert.signoff))
				);
			});
			logger.info("Migrated sign-offs to new format");
		} catch (DataAccessException dae) {
			// Only Spring data-access failures are turned into IOException. Other runtime
			// exceptions pass through unchanged.
			throw new IOException("Cannot reach Govern Database, verify the connection settings", dae);
		}
	}

	private void migrateSignoffsHistoryTable(IDBMigrationDAO dbMigrationDAO) throws IOException {
		JdbcTemplate querydslJdbcTemplate = dbMigrationDAO.getJdbcTemplate();
		// The LATERAL subquery takes one matching artifacts_history row per sign-off history row,
		// and since it has no ORDER BY, any matching row may be used. A history row with no
		// matching artifact history yields no row.
		String sqlSelectAllHistory = "SELECT artifact_blueprint_id, artifact_version_id, artifact_signoffs_history._revision_json, artifact_signoffs_json\n" +
			"FROM artifact_signoffs_history, LATERAL (\n" +
			"    SELECT artifact_blueprint_id, artifact_version_id\n" +
			"    FROM artifacts_history\n" +
			"    WHERE artifacts_history.artifact_id = artifact_signoffs_history.artifact_signoffs_artifact_id\n" +
			"    LIMIT 1\n" +
			") ARTIFACT_HISTORY_FIRST_ROW";
		String sqlInsertHistory = "INSERT INTO signoffs_history (_revision_json, signoff_json) VALUES (?::jsonb, ?::jsonb)";

		try (
			Stream<HistoryMigration<ToMigrateArtifactSignoff>> selectStream = querydslJdbcTemplate.queryForStream(sqlSelectAllHistory,
				(rs, rowNum) -> new HistoryMigration<ToMigrateArtifactSignoff>()
					.setEntity(new ToMigrateArtifactSignoff()
						.setBlueprintId(rs.getString("artifact_blueprint_id"))
						.setVersionId(rs.getString("artifact_version_id"))
						.setArtifactSignoff(JSON.parse(rs.getString("artifact_signoffs_json"), JsonObject.class))
					)
					.setRevision(JSON.parse(rs.getString("_revision_json"), JsonObject.class)));
		) {
			// map cannot throw checked exceptions, so the IOException is wrapped. It leaves this
			// method as a RuntimeException, not as an IOException, and the catch below does not
			// handle it.
			Iterator<HistoryMigration<MigratedSignoff>> selectIterator = selectStream
				.map(row -> {
					try {
						return migrateSignoffHistory(querydslJdbcTemplate, row);
					} catch (IOException e) {
						throw new RuntimeException(e);
					}
				})
				.flatMap(Collection::stream)
				.iterator();

			Iterators.partition(selectIterator, 100).forEachRemaining(listToInsert -> {
				querydslJdbcTemplate.batchUpdate(
					sqlInsertHistory,
					listToInsert,
					100,
					(ps, toInsert) -> {
						// Parameter order follows the INSERT column order: revision first, then
						// the sign-off.
						ps.setString(1, JSON.json(toInsert.revision));
						ps.setString(2, JSON.json(toInsert.entity.signoff));
					}
				);
			});
			logger.info("Migrated sign-offs history to new format");
		} catch (DataAccessException dae) {
			throw new IOException("Cannot reach Govern Database, verify the connection settings", dae);
		}
	}

	@VisibleForTesting
	protected static List<MigratedSignoffConfiguration> migrateBlueprintVersionSignoffConfiguration(
		ToMigrateBlueprintVersionSignoffsConfigurations toMigrate
	) {
		// A row whose JSON has no blueprintVersionId object produces nothing, even if it has
		// holders.
		JsonObject blueprintVersionSignoffsConfigurations = toMigrate.blueprintVersionSignoffsConfigurations;
		Optional<JsonObject> blueprintVersionIdOpt = MigrationJsonUtils.getObjectSubpath(blueprintVersionSignoffsConfigurations, "blueprintVersionId");
		if (!blueprintVersionIdOpt.isPresent()) {
			return Collections.emptyList();
		}

		JsonObject blueprintVersionId = blueprintVersionIdOpt.get();
		JsonArray signoffConfigurationHolders = MigrationJsonUtils.getArraySubpath(blueprintVersionSignoffsConfigurations, "signoffConfigurationHolders").orElse(new JsonArray());
		ArrayList<MigratedSignoffConfiguration> migratedSignoffsConfigurations = new ArrayList<>();

		// The helper only ever adds JSON objects, so getAsJsonObject cannot fail on its elements.
		MigrationV12200.migrateSignoffConfigurationHoldersToSignoffConfigurations(blueprintVersionId, signoffConfigurationHolders)
			.forEach(signoffConfiguration -> {
				migratedSignoffsConfigurations.add(new MigratedSignoffConfiguration().setSignoffConfiguration(signoffConfiguration.getAsJsonObject()));
			});

		return migratedSignoffsConfigurations;
	}

	/**
	 * Turns holders into configurations, keeping only the first holder for each stepId. For
	 * example, holders with steps [a, b, a] give two configurations, a and b, both taken from the
	 * earlier holders. A holder missing stepId or signoffConfiguration is skipped and does not
	 * reserve its step, so a later valid holder with that step is still kept.
	 */
	public static JsonArray migrateSignoffConfigurationHoldersToSignoffConfigurations(JsonObject blueprintVersionId, JsonArray signoffConfigurationHolders) {
		JsonArray signoffConfigurations = new JsonArray();
		HashSet<String> knownStepIds = new HashSet<>();

		for (JsonElement signoffConfigurationHolder : signoffConfigurationHolders) {
			Optional<String> stepIdOpt = MigrationJsonUtils.getStringSubpath(signoffConfigurationHolder, "stepId");
			Optional<JsonObject> signoffConfigurationOpt = MigrationJsonUtils.getObjectSubpath(signoffConfigurationHolder, "signoffConfiguration");

			if (!stepIdOpt.isPresent() || !signoffConfigurationOpt.isPresent()) {
				continue;
			}

			String stepId = stepIdOpt.get();
			JsonObject signoffConfiguration = signoffConfigurationOpt.get();

			// we skip already known stepIds
			if (knownStepIds.contains(stepId)) continue;
			// The step is marked as known only after both fields are found present.
			knownStepIds.add(stepId);

			// id now contains the blueprintVersionId and stepId
			signoffConfiguration.add("id", MigrationEntitiesUtilsBetweenV12200AndV13099.buildSignoffConfigurationId(blueprintVersionId, stepId));

			// mandatory was added
			String blueprintId = MigrationJsonUtils.getStringSubpath(blueprintVersionId, "blueprintId").orElse("");
			String versionId = MigrationJsonUtils.getStringSubpath(blueprintVersionId, "versionId").orElse("");
			// A missing blueprintId or versionId defaults to "", which never matches the mandatory
			// ids, so such a configuration is marked not mandatory.
			signoffConfiguration.addProperty("mandatory", isMandatorySignoff(blueprintId, versionId, stepId));

			signoffConfigurations.add(signoffConfiguration);
		}
		return signoffConfigurations;
	}

	private void migrateSignoffConfigurationsTable(IDBMigrationDAO dbMigrationDAO) throws IOException {
		final JdbcTemplate querydslJdbcTemplate = dbMigrationDAO.getJdbcTemplate();
		// No join is needed here, because each row's JSON carries its own blueprintVersionId.
		final String sqlSelectAll = "SELECT blueprint_version_signoff_configurations_json FROM blueprint_version_signoff_configurations";
		final String sqlInsert = "INSERT INTO signoff_configurations (signoff_configuration_json) VALUES (?::jsonb)";

		try (
			Stream<ToMigrateBlueprintVersionSignoffsConfigurations> selectStream = querydslJdbcTemplate.queryForStream(
				sqlSelectAll,
				(rs, rowNum) -> new ToMigrateBlueprintVersionSignoffsConfigurations()
					.setBlueprintVersionSignoffsConfigurations(JSON.parse(rs.getString("blueprint_version_signoff_configurations_json"), JsonObject.class))
			);
		) {
			// The same lazy read, convert and batch pipeline as the sign-off table, with batches
			// of 100.
			Iterator<MigratedSignoffConfiguration> selectIterator = selectStream
				.map(MigrationV12200::migrateBlueprintVersionSignoffConfiguration)
				.flatMap(Collection::stream)
				.iterator();

			Iterators.partition(selectIterator, 100).forEachRemaining(listToInsert -> {
				querydslJdbcTemplate.batchUpdate(
					sqlInsert,
					listToInsert,
					100,
					(ps, toInsert) -> ps.setString(1, JSON.json(toInsert.signoffConfiguration))
				);
			});
			logger.info("Migrated signoffsConfigurations to new format");
		} catch (DataAccessException dae) {
			throw new IOException("Cannot reach Govern Database, verify the connection settings", dae);
		}
	}

	private void migrateSignoffConfigurationsHistoryTable(IDBMigrationDAO dbMigrationDAO) throws IOException {
		final JdbcTemplate querydslJdbcTemplate = dbMigrationDAO.getJdbcTemplate();
		// Each history row carries its own revision, which is copied once for each configuration
		// the row yields.
		final String sqlSelectAllHistory = "SELECT _revision_json, blueprint_version_signoff_configurations_json FROM blueprint_version_signoff_configurations_history";
		final String sqlInsertHistory = "INSERT INTO signoff_configurations_history (_revision_json, signoff_configuration_json) VALUES (?::jsonb, ?::jsonb)";

		try (
			Stream<HistoryMigration<ToMigrateBlueprintVersionSignoffsConfigurations>> selectStream = querydslJdbcTemplate.queryForStream(
				sqlSelectAllHistory,
				(rs, rowNum) -> new HistoryMigration<ToMigrateBlueprintVersionSignoffsConfigurations>()
					.setRevision(JSON.parse(rs.getString("_revision_json"), JsonObject.class))
					.setEntity(new ToMigrateBlueprintVersionSignoffsConfigurations()
						.setBlueprintVersionSignoffsConfigurations(JSON.parse(rs.getString("blueprint_version_signoff_configurations_json"), JsonObject.class))
					));
		) {
			Iterator<HistoryMigration<MigratedSignoffConfiguration>> selectIterator = selectStream
				.map(row -> {
					try {
						// As with sign-offs, a failed id allocation escapes as a RuntimeException
						// wrapping the IOException.
						return migrateSignoffConfigurationHistory(querydslJdbcTemplate, row);
					} catch (IOException e) {
						throw new RuntimeException(e);
					}
				})
				.flatMap(Collection::stream)
				.iterator();

			Iterators.partition(selectIterator, 100).forEachRemaining(listToInsert -> {
				querydslJdbcTemplate.batchUpdate(
					sqlInsertHistory,
					listToInsert,
					100,
					(ps, toInsert) -> {
						// Parameter order follows the INSERT column order: revision, then
						// configuration.
						ps.setString(1, JSON.json(toInsert.revision));
						ps.setString(2, JSON.json(toInsert.entity.signoffConfiguration));
					}
				);
			});
			logger.info("Migrated sign-offs history to new format");
		} catch (DataAccessException dae) {
			throw new IOException("Cannot reach Govern Database, verify the connection settings", dae);
		}
	}

	@VisibleForTesting
	protected static List<HistoryMigration<MigratedSignoffConfiguration>> migrateSignoffConfigurationHistory(
		JdbcTemplate querydslJdbcTemplate,
		HistoryMigration<ToMigrateBlueprintVersionSignoffsConfigurations> toMigrate
	) throws IOException {
		// Mirrors migrateSignoffHistory but tags revisions as SIGNOFF_CONFIGURATION. The first
		// configuration keeps the original revision id, and each later one gets a newly allocated
		// id.
		JsonObject revision = toMigrate.revision;
		ToMigrateBlueprintVersionSignoffsConfigurations revisionAndBPVSignoffConfigurations = toMigrate.entity;

		ArrayList<HistoryMigration<MigratedSignoffConfiguration>> migratedSignoffConfigurationHistory = new ArrayList<>();
		List<MigratedSignoffConfiguration> migratedSignoffConfigurations = migrateBlueprintVersionSignoffConfiguration(revisionAndBPVSignoffConfigurations);

		for (int n = 0; n < migratedSignoffConfigurations.size(); n++) {
			JsonObject migratedRevision = revision.deepCopy();
			migratedRevision.addProperty("entityType", "SIGNOFF_CONFIGURATION");
			MigratedSignoffConfiguration migratedSignoffConfiguration = migratedSignoffConfigurations.get(n);

			// we need to give a new id for every revision migrated except the first one
			if (n > 0) {
				try {
					long newId = MigrationEntitiesUtilsBetweenV12200AndV13099.newRevisionId(querydslJdbcTemplate);
					migratedRevision.addProperty("id", newId);
				} catch (DataStoreIOException e) {
					throw new IOException("Could not retrieve new revision id for migrated object", e);
				}
			}

			migratedSignoffConfigurationHistory.add(new HistoryMigration().setEntity(migratedSignoffConfiguration).setRevision(migratedRevision));
		}

		return migratedSignoffConfigurationHistory;
	}

	@Override
	public void updateProvidedSystemObjects(IDBMigrationDAO dbMigrationDAO, @Nullable File providedObjectsFolder) throws IOException {
		// Rejected before any migration action is created, so a missing folder writes nothing.
		if (providedObjectsFolder == null) {
			throw new ValidationException("Migration " + this.getClass().getSimpleName() + " is expecting a provided object folder");
		}
		// One timestamp and one action id are shared by all six upserts, so every write is
		// recorded under the same action.
		long migrationTS = getMigrationTimestamp();
		final JdbcTemplate jdbcTemplate = dbMigrationDAO.getJdbcTemplate();
		final Long actionId = MigrationEntitiesUtilsBetweenV12200AndV13099.createMigrationAction(jdbcTemplate, migrationTS);

		// The four default blueprint versions are written first. Sign-off configurations follow
		// only for the two blueprints whose review step isMandatorySignoff treats as mandatory.
		MigrationEntitiesUtilsBetweenV12200AndV13099.upsertBlueprintVersion(
			jdbcTemplate,
			DKUFileUtils.build(providedObjectsFolder, "govern_project", "blueprint_version_default.json"),
			"bp.system.govern_project", "bv.system.default", actionId, migrationTS);
		MigrationEntitiesUtilsBetweenV12200AndV13099.upsertBlueprintVersion(
			jdbcTemplate,
			DKUFileUtils.build(providedObjectsFolder, "govern_bundle", "blueprint_version_default.json"),
			"bp.system.govern_bundle", "bv.system.default", actionId, migrationTS);
		MigrationEntitiesUtilsBetweenV12200AndV13099.upsertBlueprintVersion(
			jdbcTemplate,
			DKUFileUtils.build(providedObjectsFolder, "govern_model_version", "blueprint_version_default.json"),
			"bp.system.govern_model_version", "bv.system.default", actionId, migrationTS);
		MigrationEntitiesUtilsBetweenV12200AndV13099.upsertBlueprintVersion(
			jdbcTemplate,
			DKUFileUtils.build(providedObjectsFolder, "business_initiative", "blueprint_version_default.json"),
			"bp.system.business_initiative", "bv.system.default", actionId, migrationTS);

		MigrationEntitiesUtilsBetweenV12200AndV13099.upsertBlueprintVersionSignoffConfigurations(
			jdbcTemplate,
			DKUFileUtils.build(providedObjectsFolder, "govern_model_version", "blueprint_version_default_signoff.json"),
			"bp.system.govern_model_version", "bv.system.default", actionId, migrationTS);
		MigrationEntitiesUtilsBetweenV12200AndV13099.upsertBlueprintVersionSignoffConfigurations(
			jdbcTemplate,
			DKUFileUtils.build(providedObjectsFolder, "govern_bundle", "blueprint_version_default_signoff.json"),
			"bp.system.govern_bundle", "bv.system.default", actionId, migrationTS);
	}

	@Override
	public boolean shouldPerformDbOptimizationAfterMigration() {
		return false;
	}

	/**
	 * Pairs a revision JSON with the entity it describes. The setters return this so that row
	 * mappers can chain them. equals and hashCode compare both fields by value, and Gson's
	 * JsonObject compares by content.
	 */
	protected static class HistoryMigration<T> {
		public JsonObject revision;
		public T entity;

		public HistoryMigration<T> setRevision(JsonObject revision) {
			this.revision = revision;
			return this;
		}

		public HistoryMigration<T> setEntity(T entity) {
			this.entity = entity;
			return this;
		}

		@Override
		public boolean equals(Object o) {
			if (this == o) return true;
			if (o == null || getClass() != o.getClass()) return false;
			HistoryMigration<?> that = (HistoryMigration<?>) o;
			return Objects.equals(revision, that.revision) && Objects.equals(entity, that.entity);
		}

		@Override
		public int hashCode() {
			return Objects.hash(revision, entity);
		}
	}

	/**
	 * Holds the artifact's blueprint and version ids from the query next to the raw sign-off JSON.
	 * It does not override equals.
	 */
	protected static class ToMigrateArtifactSignoff {
		public String blueprintId;
		public String versionId;
		public JsonObject artifactSignoff;

		public ToMigrateArtifactSignoff setBlueprintId(String blueprintId) {
			this.blueprintId = blueprintId;
			return this;
		}
		public ToMigrateArtifactSignoff setVersionId(String versionId) {
			this.versionId = versionId;
			return this;
		}
		public ToMigrateArtifactSignoff setArtifactSignoff(JsonObject artifactSignoff) {
			this.artifactSignoff = artifactSignoff;
			return this;
		}
	}

	/**
	 * Wraps one migrated cycle object. It does not override equals, so two instances are equal
	 * only when they are the same object.
	 */
	protected static class MigratedSignoff {
		public JsonObject signoff;

		public MigratedSignoff setSignoff(JsonObject signoff) {
			this.signoff = signoff;
			return this;
		}
	}

	/**
	 * Wraps one raw blueprint-version configuration JSON row before conversion.
	 */
	protected static class ToMigrateBlueprintVersionSignoffsConfigurations {
		public JsonObject blueprintVersionSignoffsConfigurations;

		public ToMigrateBlueprintVersionSignoffsConfigurations setBlueprintVersionSignoffsConfigurations(JsonObject blueprintVersionSignoffsConfigurations) {
			this.blueprintVersionSignoffsConfigurations = blueprintVersionSignoffsConfigurations;
			return this;
		}
	}

	/**
	 * Wraps one converted configuration. Equality is by JSON content, so lists of results can be
	 * compared by value.
	 */
	protected static class MigratedSignoffConfiguration {
		public JsonObject signoffConfiguration;

		public MigratedSignoffConfiguration setSignoffConfiguration(JsonObject signoffConfiguration) {
			this.signoffConfiguration = signoffConfiguration;
			return this;
		}

		@Override
		public boolean equals(Object o) {
			if (this == o) return true;
			if (o == null || getClass() != o.getClass()) return false;
			MigratedSignoffConfiguration that = (MigratedSignoffConfiguration) o;
			return Objects.equals(signoffConfiguration, that.signoffConfiguration);
		}

		@Override
		public int hashCode() {
			return Objects.hash(signoffConfiguration);
		}
	}

}
