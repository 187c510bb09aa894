/*
 * Runs database tasks once Spring has built this bean: the stored schema version is checked first,
 * then user and group mappings are synced.
 */
package com.daltetra.gh.core.services.admin;

import com.daltetra.gh.core.services.security.mappings.IUsersMappingsService;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ServerStartupDatabaseService {

    @Autowired
    private IMigrationService migrationService;

    @Autowired
    private IUsersMappingsService usersMappingsService;

    /**
     * Spring calls this after injection, and an exception fails bean creation; if the version
     * check throws, the sync never runs.
     */
    @PostConstruct
    public void doServerStartupDatabaseTasks() throws Exception {
        // check database version
        migrationService.checkCurrentSchemaVersion();

        // sync users and group mappings
        usersMappingsService.startUpSyncAll();
    }

}
