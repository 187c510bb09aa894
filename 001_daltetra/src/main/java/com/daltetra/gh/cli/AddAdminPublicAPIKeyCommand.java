/*
 * Creates a global-scope public API key with admin permission from the command line and prints the
 * resulting key to standard output. After option parsing and CLI Spring setup, the key is built
 * inside one write transaction, passed to the keys service, and the transaction is committed. The
 * inherited post-execute hook then asks the local backend to drop its config-files cache.
 */
package com.daltetra.gh.cli;

import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.gh.GHSpring;
import com.daltetra.gh.security.model.GlobalScopePublicAPIKey;
import com.daltetra.gh.server.api.auth.PublicAPIKeysService;

import org.apache.commons.cli.Options;

public class AddAdminPublicAPIKeyCommand extends CLICommandWithInvalidateCommonFilesCache {
	public Options opts() {
		Options opts = new Options();
  	DKU.addGlobalOptions(opts);
		return opts;
	}

	public String usageString() {
		return "add-admin-api-key";
	}

	public String description() {
		return "Adds an administrator-level public API key to DSS";
	}

    @Override
    public int execute(String[] args) throws Exception {
    	parseAndMiniSetup(args, "add-admin-api-key", true);

    	GHSpring.doCLISetup();
        try (RWTransaction t = SpringUtils.<TransactionService>getBean(TransactionService.class).beginWriteAsDSS()) {

        	PublicAPIKeysService keysService = new PublicAPIKeysService();
			keysService.standalone = true;
			GlobalScopePublicAPIKey key = new GlobalScopePublicAPIKey();
			key.label = "Added by dku command-line";
			key.createdBy = "CLI";
			key.createdOn = System.currentTimeMillis();
			key.globalPermissions.withAdmin(true);
			// The printed value is read from the object that createGlobalAPIKey returns; the key
			// built above sets no key field of its own.
			System.out.println(keysService.createGlobalAPIKey(key).key);

			// The commit has to happen inside the try block, before the transaction is closed by
			// try-with-resources.
			t.commit("CLI: Added an admin API key");
        }

        return 0;
    }
}
