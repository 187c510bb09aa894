package com.daltetra.gh.core.storage.admin;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;

/**
 * Storage contract for writing a full database dump to a file.
 */
public interface IDBDumpDAO {
    /** Dump the database
     *
     * @param outFile output file
     * @param compress optional compression
     */
    void dumpDB(File outFile, boolean compress) throws IOException;

    /**
     * Replace the content of every table with the dump found in sourceFolder.
     */
    void reloadDB(File sourceFolder, boolean excludeHistoryTables, boolean noDiagDb) throws IOException, SQLException;

}
