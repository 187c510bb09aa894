/*
 * Runs the schema version check as soon as Spring has injected the migration service, so a
 * database whose version does not match the running backend makes creation of this bean fail.
 */
package com.daltetra.gh.core.services.admin;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ServerStartupChecksService implements IServerStartupChecksService {
    @Autowired
    private IMigrationService migrationService;

    @PostConstruct
    @Override
    public void doStartupChecks() throws Exception {
        migrationService.checkCurrentSchemaVersion();
    }
}
