/*
 * Adds a post-execute step for commands that change shared configuration files. When the
 * file-system cache property is "v2", which is also the default when unset, it posts an
 * invalidation request to the local backend through the privileged intercom client. Any exception
 * from that call is caught and logged as a warning, unless a subclass turns the warning off.
 */
package com.daltetra.gh.cli;

import com.daltetra.dip.utils.DKULogger;
import com.daltetra.gh.ApplicationConfigurator;
import com.daltetra.gh.rpc.LocalBackendPrivilegedIntercomAPIClient;
import com.google.gson.JsonObject;

public abstract class CLICommandWithInvalidateCommonFilesCache extends CLICommand {
    private static DKULogger logger = DKULogger.getLogger("dku.cli");

    /**
     * Subclasses return false when a failed invalidation call should pass without a log line.
     */
    protected boolean warnIfCacheInvalidationFails() {
        return true;
    }

	@Override
	void onPostExecute() {
        // An unset property counts as "v2", so invalidation is attempted unless configured
        // otherwise.
        boolean cacheV2 = "v2".equals(ApplicationConfigurator.getProperty("dku.core.fs.cache", "v2"));
	    if (cacheV2) {
            // need to invalidate the cache in the back process
            try (LocalBackendPrivilegedIntercomAPIClient client = new LocalBackendPrivilegedIntercomAPIClient()) {
                client.postObject("dip/publicapi/admin/invalidate-config-common-files-cache", Void.class, new JsonObject());
            } catch (Exception e) {
                if (warnIfCacheInvalidationFails()) {
                    logger.warn("Cache invalidation failed, DSS backend not running? If it is running, you should restart DSS", e);
                }
            }
        }
	}
}
