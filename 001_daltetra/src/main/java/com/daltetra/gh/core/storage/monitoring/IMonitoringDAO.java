package com.daltetra.gh.core.storage.monitoring;

import com.daltetra.dip.exceptions.DataStoreIOException;

import java.util.Map;

/**
 * Read-only diagnostics access; implementations report one row count per main metadata table,
 * keyed by table name.
 */
public interface IMonitoringDAO {

    /**
     * Get the number of rows for each main metadata table.
     *
     * @return map where the key is table name and the value's number of rows.
     */
    Map<String, Long> getTableCounts() throws DataStoreIOException;

    /**
     * The PostgreSQL server's version string.
     */
    String getPostgresVersion() throws DataStoreIOException;
}
