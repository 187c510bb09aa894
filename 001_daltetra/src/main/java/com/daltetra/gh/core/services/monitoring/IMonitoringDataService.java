/*
 * Declares database monitoring reads: counts keyed by table name, and the Postgres server version.
 */
package com.daltetra.gh.core.services.monitoring;

import java.io.IOException;
import java.util.Map;

public interface IMonitoringDataService {

    Map<String, Long> getTableCounts() throws IOException;

    String getPostgresVersion() throws IOException;

}
