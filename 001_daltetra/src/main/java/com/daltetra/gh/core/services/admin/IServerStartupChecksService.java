/*
 * Contract for checks the server runs when it starts.
 */
package com.daltetra.gh.core.services.admin;

public interface IServerStartupChecksService {
    void doStartupChecks() throws Exception;
}
