package com.daltetra.gh.core.services.admin;

import java.io.IOException;

import org.springframework.transaction.PlatformTransactionManager;

/**
 * Service responsible to check for DB and migration
 */
public interface IMigrationService {
    /**
     * Checks that the current DB version is compatible with the current DSS environment.
     * The current DB version is the latest migration version we find in the DB.
     */
    void checkCurrentSchemaVersion() throws IOException;

    /**
     * Checks that the current DB version is compatible with the provided conf version.
     * The current DB version is the latest migration version we find in the DB.
     */
    void checkCurrentSchemaVersion(long versionToCheck) throws IOException;

    /**
     * Checks that the current DB version is "none".
     */
    void checkNoneVersion() throws IOException;

    /**
     * Migrates the database such as the version is exactly the given targetVersion.
     */
    Long migrateToVersion(Long targetVersion, PlatformTransactionManager transactionManager) throws IOException;
}
