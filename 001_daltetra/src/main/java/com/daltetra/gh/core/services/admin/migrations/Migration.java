/*
 * Template for one versioned migration: execute fixes the step order and stamps a start time,
 * while subclasses override the no-op hooks and may opt out of the post-migration optimization.
 */
package com.daltetra.gh.core.services.admin.migrations;

import com.daltetra.dip.utils.DKULogger;
import com.daltetra.gh.core.models.admin.MigrationFile;
import com.daltetra.gh.core.storage.admin.IDBMigrationDAO;

import java.io.File;
import java.io.IOException;
import java.time.Instant;
import java.util.List;

import javax.annotation.Nullable;

/**
 * Base class of a versioned migration.
 * A migration runs, in order: the preRunSQLFiles() hook, the SQL files, the postRunSQLFiles() hook,
 * the update of the provided system objects, and finally the "finally" SQL files.
 */
public abstract class Migration {
    protected static final DKULogger logger = DKULogger.getLogger("gh.admin.migration");
    /**
     * Overwritten at the start of every execute call, so it reads 0 until the first run.
     */
    private long migrationTimestamp;

    public final void execute(IDBMigrationDAO dbMigrationDAO,
                              List<MigrationFile> migrationFiles,
                              List<MigrationFile> finallyMigrationFiles,
                              @Nullable File providedObjectsFolder) throws IOException {
        // Stamped before any step, so hooks and SQL runs within one execute share the same
        // timestamp.
        migrationTimestamp = Instant.now().toEpochMilli();

        preRunSQLFiles(dbMigrationDAO, migrationFiles);

        runSQLFiles(dbMigrationDAO, migrationFiles);

        postRunSQLFiles(dbMigrationDAO, migrationFiles);

        updateProvidedSystemObjects(dbMigrationDAO, providedObjectsFolder);

        runSQLFiles(dbMigrationDAO, finallyMigrationFiles);
    }

    /**
     * Defaults to true; returning false avoids ANALYZE only if every other applied migration also
     * returns false.
     */
    public boolean shouldPerformDbOptimizationAfterMigration() {
        return true;
    }

    protected final long getMigrationTimestamp() {
        return migrationTimestamp;
    }

    /**
     * No-op by default; it receives the same main file list that runSQLFiles applies next.
     */
    protected void preRunSQLFiles(IDBMigrationDAO dbMigrationDAO, List<MigrationFile> migrationFiles) throws IOException {
    }

    /**
     * Applies files in list order and stops at the first failing file, whose exception propagates
     * out of execute and skips all later steps.
     */
    protected final void runSQLFiles(IDBMigrationDAO dbMigrationDAO, List<MigrationFile> migrationFiles) throws IOException {
        for (var fileToApply : migrationFiles) {
            dbMigrationDAO.runMigration(fileToApply);
            logger.infoV("Migration file executed successfully : %s", fileToApply.file);
        }
    }

    protected void postRunSQLFiles(IDBMigrationDAO dbMigrationDAO, List<MigrationFile> migrationFiles) throws IOException {
    }

    protected void updateProvidedSystemObjects(IDBMigrationDAO dbMigrationDAO, @Nullable File providedObjectsFolder) throws IOException {
    }
}
