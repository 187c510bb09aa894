package com.daltetra.gh.cli;

import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.gh.GHSpring;
import com.daltetra.gh.dao.UsersDAO;
import com.daltetra.gh.dao.impl.FilesBasedUsersDAO;
import com.daltetra.gh.rpc.LocalBackendPrivilegedIntercomAPIClient;
import com.daltetra.gh.security.model.AbstractGlobalScopePublicAPIKey;
import com.daltetra.gh.security.model.GlobalScopePublicAPIKeyWithGroups;
import com.daltetra.gh.security.model.LegacyGlobalScopePublicAPIKey;
import com.daltetra.gh.server.api.auth.PublicAPIKeysService;
import com.daltetra.gh.server.services.PubSubService;
import com.google.gson.JsonObject;

import java.util.List;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Options;

/**
 * CLI command that creates a global-scope admin API key and prints its secret to stdout.
 */
public class AddAdminPublicAPIKeyCommand extends CLICommandWithInvalidateCommonFilesCache {

    private static final DKULogger logger = DKULogger.getLogger("dku.cli.add-admin-api-key");

    public String usageString() { return "add-admin-api-key"; }

    public String description() { return "Adds an administrator-level public API key to DSS"; }

    public Options opts() {
        Options options = new Options();
        options.addOption("group", true, "[Optional] Admin group to add this key to");
        DKU.addGlobalOptions(options);
        return options;
    }

    public int execute(String[] args) throws Exception {
        // Parses arguments and sets up a minimal environment. The services below are registered by
        // hand because the CLI has no full server context.
        CommandLine cmdLine = parseAndMiniSetup(args, "add-admin-api-key", true);
        GHSpring.doCLISetup();
        SpringUtils.getInstance().registerAndAutowire(FilesBasedUsersDAO.class);
        SpringUtils.getInstance().registerAndAutowire(PubSubService.class);
        SpringUtils.getInstance().registerAndAutowire(PublicAPIKeysService.class);

        try (RWTransaction t = SpringUtils.getBean(TransactionService.class).beginWriteAsDSS()) {
            PublicAPIKeysService keysService = SpringUtils.getBean(PublicAPIKeysService.class);
            // The key service runs in standalone mode here, because this process is not the
            // server.
            keysService.standalone = true;

            AbstractGlobalScopePublicAPIKey key;
            // With -group, the key gets the admin rights of an existing group. Without it, a
            // legacy key is created with its own admin permission.
            if (cmdLine.hasOption("group")) {
                String group = cmdLine.getOptionValue("group");
                UsersDAO ud = new FilesBasedUsersDAO();
                UsersDAO.Group foundGroup = ud.getGroup(group);
                // Both checks return before anything is created. The try-with-resources then
                // closes the transaction without a commit.
                if (foundGroup == null) {
                    return usage(1, "Group " + group + " does not exist");
                } else if (!foundGroup.isAdmin()) {
                    return usage(1, "Group " + group + " is not an administrator-level group");
                } else {
                    GlobalScopePublicAPIKeyWithGroups groupedKey = new GlobalScopePublicAPIKeyWithGroups(List.of(group));
                    key = groupedKey;
                }
            } else {
                LegacyGlobalScopePublicAPIKey legacyKey = new LegacyGlobalScopePublicAPIKey();
                legacyKey.setGlobalPermissions(new UsersDAO.GroupPermissions().withAdmin(true));
                key = legacyKey;
            }
            key.label = "Added by dku command-line";
            key.createdBy = "CLI";
            key.createdOn = System.currentTimeMillis();
            // The printed value is the only output, so scripts can capture the key from stdout.
            System.out.println(keysService.createGlobalAPIKey(key).key);
            // The commit comes after creation. If an exception is thrown before this line, the
            // transaction is closed uncommitted.
            t.commit("CLI: Added an admin API key");
        }
        return 0;
    }

    @Override
    public void onPostExecute() {
        super.onPostExecute();
        try (LocalBackendPrivilegedIntercomAPIClient client = new LocalBackendPrivilegedIntercomAPIClient()) {
            client.postObject("dip/api/pintercom/users-mappings/sync", Void.class, new JsonObject());
        } catch (Exception e) {
            logger.warn("User mapping sync failed, Daltetra Govern server not running? If it is running, you should restart Daltetra Govern", e);
        }
    }
}
