/*
 * Keeps the database schema in step with the backend by mapping version numbers to Migration
 * objects held in a static map. The check methods read the stored schema version through the DAO
 * and compare it with an expected version, after rounding both down to the nearest known migration
 * version. migrateToVersion applies, in ascending order, every known migration above the stored
 * version and up to the target. Each one receives the SQL files and system-objects folder found
 * under its resource directory, and the target is then recorded as the new schema version. ANALYZE
 * is scheduled if any applied migration asks for it.
 */
package com.daltetra.gh.core.services.admin;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.gh.core.models.admin.MigrationFile;
import com.daltetra.gh.core.services.admin.migrations.Migration;
import com.daltetra.gh.core.services.admin.migrations.MigrationV10000;
import com.daltetra.gh.core.services.admin.migrations.MigrationV10060;
import com.daltetra.gh.core.services.admin.migrations.MigrationV11000;
import com.daltetra.gh.core.services.admin.migrations.MigrationV11200;
import com.daltetra.gh.core.services.admin.migrations.MigrationV12000;
import com.daltetra.gh.core.services.admin.migrations.MigrationV12100;
import com.daltetra.gh.core.services.admin.migrations.MigrationV12200;
import com.daltetra.gh.core.services.admin.migrations.MigrationV12400;
import com.daltetra.gh.core.services.admin.migrations.MigrationV12500;
import com.daltetra.gh.core.services.admin.migrations.MigrationV12600;
import com.daltetra.gh.core.services.admin.migrations.MigrationV13000;
import com.daltetra.gh.core.services.admin.migrations.MigrationV13100;
import com.daltetra.gh.core.services.admin.migrations.MigrationV13200;
import com.daltetra.gh.core.services.admin.migrations.MigrationV13300;
import com.daltetra.gh.core.services.admin.migrations.MigrationV13500;
import com.daltetra.gh.core.services.admin.migrations.MigrationV14000;
import com.daltetra.gh.core.services.admin.migrations.MigrationV14100;
import com.daltetra.gh.core.services.admin.migrations.MigrationV14200;
import com.daltetra.gh.core.services.admin.migrations.MigrationV14300;
import com.daltetra.gh.core.services.admin.migrations.MigrationV14400;
import com.daltetra.gh.core.services.admin.migrations.MigrationV14430;
import com.daltetra.gh.core.services.utils.GHWriteTransaction;
import com.daltetra.gh.core.services.utils.TransactionUtils;
import com.daltetra.gh.core.services.validation.errors.ValidationException;
import com.daltetra.gh.core.storage.admin.IDBMigrationDAO;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.tuple.Pair;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.PlatformTransactionManager;

@Service
public class MigrationService implements IMigrationService {
    private static final DKULogger logger = DKULogger.getLogger("gh.admin.migration");
    /**
     * Resource root where each migration's files live under V<version>/, e.g.
     * govern/migrations/V12400/sql.
     */
    public static final String MIGRATIONS_BASE_DIR = "govern/migrations";
    public static final String PROVIDED_SYSTEM_OBJECTS_DIR = "system";
    public static final String SQL_DIR = "sql";
    /**
     * Nested inside the sql folder; findSQLMigrationsIn keeps only regular files, so this
     * subfolder is never swept into the main sql list.
     */
    public static final String SQL_FINALLY_DIR = SQL_DIR + "/finally";

    // Map([migrationVersion], [class that extends Migration])
    private static final Map<Long, Migration> JAVA_MIGRATIONS =
            Stream.of(
                    Pair.of(10000L, new MigrationV10000()),
                    Pair.of(10060L, new MigrationV10060()),
                    Pair.of(11000L, new MigrationV11000()),
                    Pair.of(11200L, new MigrationV11200()),
                    Pair.of(12000L, new MigrationV12000()),
                    Pair.of(12100L, new MigrationV12100()),
                    Pair.of(12200L, new MigrationV12200()),
                    Pair.of(12400L, new MigrationV12400()),
                    Pair.of(12500L, new MigrationV12500()),
                    Pair.of(12600L, new MigrationV12600()),
                    Pair.of(13000L, new MigrationV13000()),
                    Pair.of(13100L, new MigrationV13100()),
                    Pair.of(13200L, new MigrationV13200()),
                    Pair.of(13300L, new MigrationV13300()),
                    Pair.of(13500L, new MigrationV13500()),
                    Pair.of(14000L, new MigrationV14000()),
                    Pair.of(14100L, new MigrationV14100()),
                    Pair.of(14200L, new MigrationV14200()),
                    Pair.of(14300L, new MigrationV14300()),
                    Pair.of(14400L, new MigrationV14400()),
                    Pair.of(14430L, new MigrationV14430())
            ).collect(Collectors.toMap(Pair::getLeft, Pair::getRight));

    /**
     * Supplies the stored schema version and runs the SQL files, ANALYZE and the final version
     * write.
     */
    @Autowired
    private IDBMigrationDAO dbMigrationDAO;

    @Override
    public void checkCurrentSchemaVersion() throws IOException {
        // The DSS conf_version is the version the code expects; Long.parseLong throws
        // NumberFormatException if it is not a plain integer.
        long versionToCheck = Long.parseLong(DKUApp.getDSSVersion().conf_version);
        checkCurrentSchemaVersion(versionToCheck);
    }

    @Override
    public void checkCurrentSchemaVersion(long versionToCheck) throws IOException {
        // Both versions are reduced to the latest migration at or below them, so versions lying
        // between the same two migrations count as compatible: code 12450 and DB 12400 both map to
        // 12400 and pass, while a DB at 12200 maps to 12200 and fails.
        long lastCompatibleVersionToCheck = getLastCompatibleVersion(versionToCheck);

        Long currentSchemaVersion = dbMigrationDAO.getSchemaVersion_newTransaction();
        // No stored version means no migration was ever recorded, which is reported as an
        // uninitialized database rather than as a mismatch.
        if (currentSchemaVersion == null) {
            throw new IOException("The database has not been initialized for Daltetra Govern");
        }

        long lastCompatibleCurrentSchemaVersion = getLastCompatibleVersion(currentSchemaVersion);

        if (lastCompatibleVersionToCheck != lastCompatibleCurrentSchemaVersion) {
            throw new IOException("The actual schema version (" + currentSchemaVersion + ") in the DB is not supported by the current version of Daltetra Govern backend (" + versionToCheck + ")");
        }
    }

    /**
     * Rounds a version down to the highest migration key not above it, e.g. 12350 gives 12200
     * because the next key is 12400. Anything below the smallest key, 10000, has no match and
     * raises ValidationException, which is not an IOException.
     */
    private long getLastCompatibleVersion(long confVersion) {
         return JAVA_MIGRATIONS.keySet().stream()
                 .filter(migVersion -> migVersion <= confVersion)
                 .max(Long::compare)
                 .orElseThrow(() -> new ValidationException("Can't find a valid Govern Version for confVersion="
                         + confVersion));
    }

    @Override
    public void checkNoneVersion() throws IOException {
        // Succeeds only when no schema version is stored at all; any stored value, even 0, fails.
        Long currentSchemaVersion = dbMigrationDAO.getSchemaVersion_newTransaction();
        if (currentSchemaVersion != null) {
            throw new IOException("The schema version is not none (version found = " + currentSchemaVersion + ")");
        }
    }

    @GHWriteTransaction
    @Override
    public Long migrateToVersion(Long targetVersion, PlatformTransactionManager transactionManager) throws IOException {
        // A database with no stored version is treated as version 0, so every migration from 10000
        // up to the target is applied.
        final Long currentVersion = Optional.ofNullable(dbMigrationDAO.getSchemaVersion_newTransaction()).orElse(0L);
        logger.info("Current database schema version is " + currentVersion);

        // First, ensure the database is not newer than the kit
        if (currentVersion > targetVersion) {
            throw new ValidationException(String.format("Current database version (%s) is newer than the kit version (%s)", currentVersion, targetVersion));
        }
        // Equal versions return early without rewriting the schema version or scheduling ANALYZE.
        if (currentVersion.equals(targetVersion)) {
            logger.info("Current database schema is already up to date");
            return currentVersion;
        }

        // Let's find all required migrations and sort them
        final List<Long> allVersionsToApply = JAVA_MIGRATIONS.keySet().stream()
                .filter(version -> version > currentVersion && version <= targetVersion)
                .distinct()
                .sorted(Long::compareTo)
                .collect(Collectors.toList());
        logger.info(String.format("Migration to apply are, in order : %s", allVersionsToApply));

        // Migrate the schema
        boolean shouldPerformDbOptimizationAtEnd = false;
        // Versions were filtered to the range (current, target] and sorted ascending, so current
        // 12200 and target 13000 run 12400, 12500, 12600 and 13000 in that order; an exception
        // from any migration leaves the loop before the new version is written.
        for (Long versionToApply : allVersionsToApply) {
            // Never null, because each versionToApply came from this map's own key set.
            var javaMigration = JAVA_MIGRATIONS.get(versionToApply);

            // Missing folders yield empty lists, so a migration may run with no SQL files and only
            // its Java hooks.
            var sqlMigrationFiles = findSQLMigrationsIn(DKUApp.getResourceFile(MIGRATIONS_BASE_DIR, "V" + versionToApply, SQL_DIR));
            var sqlFinallyMigrationFiles = findSQLMigrationsIn(DKUApp.getResourceFile(MIGRATIONS_BASE_DIR, "V" + versionToApply, SQL_FINALLY_DIR));
            // Passed on as returned, with no existence check; the subclass's
            // updateProvidedSystemObjects decides how to handle it.
            var providedObjectsFolder = DKUApp.getResourceFile(MIGRATIONS_BASE_DIR, "V" + versionToApply, PROVIDED_SYSTEM_OBJECTS_DIR);

            logger.info(String.format("Running migration %s with sql files %s", versionToApply, sqlMigrationFiles));
            javaMigration.execute(dbMigrationDAO, sqlMigrationFiles, sqlFinallyMigrationFiles, providedObjectsFolder);
            // One migration asking for optimization is enough to schedule ANALYZE, which then runs
            // once at the end rather than once per migration.
            shouldPerformDbOptimizationAtEnd |= javaMigration.shouldPerformDbOptimizationAfterMigration();
        }

        // Run optimization after an upgrade
        if (shouldPerformDbOptimizationAtEnd) {
            // The ANALYZE work is handed to TransactionUtils with the caller's transaction manager
            // instead of running inline here.
            TransactionUtils.executeAfterCommitWithinNewTransaction(transactionManager, () -> {
                try {
                    logger.infoV("Running 'ANALYZE' command after updating database schema version to %s", targetVersion);
                    dbMigrationDAO.executeAnalyze();
                } catch (Throwable e) {
                    // Any Throwable from ANALYZE is only logged as a warning, so an optimization
                    // failure never turns a completed migration into an error.
                    logger.warnV(e,
                            "Unable to run 'ANALYZE' after the migration to %s. You should consider running this command if you are experiencing slow queries",
                            targetVersion);
                }
            });
        }

        logger.info("Updating database schema version to " + targetVersion);
        // The target itself is stored, not the last applied migration key: migrating from 12200 to
        // 13050 runs up to 13000 and records 13050, which getLastCompatibleVersion later rounds
        // back down to 13000.
        dbMigrationDAO.setSchemaVersion(targetVersion);
        logger.info("Successfully updated database schema version to " + targetVersion);

        return targetVersion;
    }


    /**
     * Returns the parseable SQL files directly inside a folder, ordered by each MigrationFile's
     * order field; an absent folder gives an empty list rather than an error.
     */
    private List<MigrationFile> findSQLMigrationsIn(File sqlFolder) {
        if (sqlFolder == null || !sqlFolder.exists()) {
            return Collections.emptyList();
        }

        var sqlFiles = sqlFolder.listFiles(File::isFile);
        // listFiles returns null when the path is not a directory or cannot be read, which is
        // likewise treated as no files.
        if (sqlFiles == null) {
            return Collections.emptyList();
        }

        return Arrays.stream(sqlFiles)
                .map(file -> {
                    // Names that MigrationFile cannot parse become null here and are dropped by
                    // the filter below after a warning.
                    MigrationFile migrationFile = MigrationFile.parseOrNull(file);
                    if (migrationFile == null) {
                        logger.warn(String.format("File '%s' doesn't match expected migration naming pattern, file ignored", file.getName()));
                    }
                    return migrationFile;
                })
                .filter(Objects::nonNull)
                .sorted(Comparator.comparing(migrationFile -> migrationFile.order))
                .collect(Collectors.toList());
    }

}
