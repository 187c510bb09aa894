/*
 * Supplies the Graphite server URL, metric prefix and reporting delay to the inherited reporting
 * service, taking them from the general settings.
 */
package com.daltetra.gh.server.services;

import com.daltetra.dip.server.services.DkuGraphiteReportingService;
import com.daltetra.gh.dao.GeneralSettingsDAO;

import java.io.IOException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class GraphiteReportingService extends DkuGraphiteReportingService {
    
    @Autowired
    GeneralSettingsService generalSettingsService;
    
    /**
     * Reads the general settings afresh on every call rather than caching them; a read failure
     * propagates as IOException.
     */
    protected GraphiteSettings loadGraphiteSettings() throws IOException {
        GeneralSettingsDAO.GeneralSettings generalSettings = generalSettingsService.read();
        return new GraphiteSettings(generalSettings.graphiteServerUrl, generalSettings.graphiteMetricPrefix, generalSettings.graphiteReportingDelay);
    }
}
