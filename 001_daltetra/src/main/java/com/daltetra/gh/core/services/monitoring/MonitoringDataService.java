/*
 * Spring service that implements IMonitoringDataService by passing each call straight to the
 * injected IMonitoringDAO and returning its result unchanged. Both methods carry
 * @GHMandatoryTransaction, so every DAO call is made under that transaction rule.
 */
package com.daltetra.gh.core.services.monitoring;

import com.daltetra.gh.core.services.utils.GHMandatoryTransaction;
import com.daltetra.gh.core.storage.monitoring.IMonitoringDAO;

import java.io.IOException;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class MonitoringDataService implements IMonitoringDataService {

    @Autowired
    private IMonitoringDAO monitoringDAO;

    @Override
    @GHMandatoryTransaction
    public Map<String, Long> getTableCounts() throws IOException {
        return monitoringDAO.getTableCounts();
    }

    @Override
    @GHMandatoryTransaction
    public String getPostgresVersion() throws IOException {
        return monitoringDAO.getPostgresVersion();
    }

}
