// Stand-in for the platform's profiling service: profiler settings, and the profiles recorded by DKUProfiler.
package com.daltetra.dip.server.services;

import com.daltetra.dip.dao.DkuProfilingDAO;
import com.daltetra.dip.server.controllers.NotFoundException;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.DKUProfiler;

import java.io.File;
import java.io.IOException;
import java.util.List;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Settings come from the DAO within the caller's transaction. Saving settings with enabled=true
 * starts recording, with enabled=false stops it and saves the profile.
 */
public class DkuBackendProfilingService<T extends DkuProfilingDAO.DkuProfilerSettings> {
    @Autowired
    private DkuProfilingDAO<T> profilingDAO;
    @Autowired
    private TransactionService transactionService;

    @PostConstruct
    public void init() {
        try (Transaction t = transactionService.beginRead()) {
            applySettings(profilingDAO.getSettings());
        } catch (Exception e) {
            logger.warn("Could not apply profiler settings at startup", e);
        }
    }

    public T getConfig() throws IOException {
        return profilingDAO.getSettings();
    }

    public void saveConfig(T config) throws IOException {
        profilingDAO.saveSettings(config);
        applySettings(config);
    }

    private void applySettings(T settings) throws IOException {
        if (settings != null && settings.enabled) {
            DKUProfiler.start();
        } else {
            DKUProfiler.stop();
        }
    }

    public List<DKUProfiler.PerformanceProfile> listProfiles() {
        return DKUProfiler.listProfiles();
    }

    public File getProfileFile(String id) {
        File f = DKUProfiler.getProfileFile(id);
        if (!f.isFile()) {
            throw new NotFoundException("Profile not found: " + id);
        }
        return f;
    }

    public void deleteProfile(String id) {
        if (!DKUProfiler.deleteProfile(id)) {
            throw new NotFoundException("Profile not found: " + id);
        }
    }

    private static final DKULogger logger = DKULogger.getLogger("dku.profiler");
}
