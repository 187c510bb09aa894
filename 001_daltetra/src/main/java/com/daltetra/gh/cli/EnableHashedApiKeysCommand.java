/*
 * Turns on API key hashing in the general settings and converts stored global and personal public
 * API keys to salted SHA-256 form, all within one write transaction. The settings flag is handled
 * first. Each key file is then read, every key is passed through hashIfNotHashed, and the file is
 * written back. A failure in one key file is logged and does not stop the other. The commit
 * happens only if something changed, and the inherited cache invalidation runs afterwards with its
 * warning turned off.
 */
package com.daltetra.gh.cli;

import com.daltetra.dip.logging.MainLoggingConfigurator;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.fs.RelFile;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.util.HashUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.gh.ApplicationConfigurator;
import com.daltetra.gh.GHSpring;
import com.daltetra.gh.dao.GeneralSettingsDAO;
import com.daltetra.gh.security.model.AbstractGlobalScopePublicAPIKey;
import com.daltetra.gh.security.model.PersonalPublicAPIKey;

import org.apache.commons.cli.Options;
import org.apache.commons.lang.StringUtils;

public class EnableHashedApiKeysCommand extends CLICommandWithInvalidateCommonFilesCache {
    public Options opts() {
        Options opts = new Options();
        DKU.addGlobalOptions(opts);
        return opts;
    }

    public String usageString() {
        return "enable-hashed-api-keys";
    }

    public String description() {
        return "Enables the hashing of API keys and hashes any API keys that are not already hashed";
    }

    @Override
    public int execute(String[] args) throws Exception {
        parseAndMiniSetup(args, usageString(), true);
        ApplicationConfigurator.setProcessType(MainLoggingConfigurator.ProcessType.DKU);

        GHSpring.doCLISetup();

        TransactionService transactionService = SpringUtils.getBean(TransactionService.class);
        try (RWTransaction rwt = transactionService.beginWriteAsDSS()) {
            boolean didSomething = false;

            // Exceptions while reading or writing the settings are not caught here, so they end
            // the command before any commit.
            GeneralSettingsDAO.GeneralSettings gs = rwt.readObject("general-settings.json", GeneralSettingsDAO.GeneralSettings.class);
            if (!gs.security.hashApiKeys) {
                logger.info("Enabling hashed public API keys");
                gs.security.hashApiKeys = true;
                rwt.writeObject("general-settings.json", gs);
                didSomething = true;
            } else {
                logger.info("Hashed public API keys already enabled");
            }

            logger.info("Hashing public API keys");
            try {
                RelFile globalFile = RelFile.global("public-apikeys.json");
                // A missing key file is skipped, and no new file is created.
                if (rwt.exists(globalFile)) {
                    AbstractGlobalScopePublicAPIKey.KeyList list = rwt.readObject(globalFile, AbstractGlobalScopePublicAPIKey.KeyList.class);
                    for (AbstractGlobalScopePublicAPIKey key : list) {
                        String keyBefore = key.key;
                        key.key = hashIfNotHashed(keyBefore);
                        // didSomething is set only when a key actually changes; null and
                        // already-prefixed keys come back unchanged, so rerunning on hashed data
                        // with the flag on commits nothing.
                        if (keyBefore != null && !keyBefore.equals(key.key)) {
                            didSomething = true;
                        }
                    }
                    // The file is written back even when no key changed; only the commit below
                    // depends on didSomething.
                    rwt.writeObject(globalFile, list);
                }
            } catch (Exception e) {
                logger.warn("Unable to read and hash global API keys", e);
            }

            try {
                RelFile personalFile = RelFile.global("personal-apikeys.json");
                if (rwt.exists(personalFile)) {
                    PersonalPublicAPIKey.ListFile list = rwt.readObject(personalFile, PersonalPublicAPIKey.ListFile.class);
                    for (PersonalPublicAPIKey key : list.keys) {
                        String keyBefore = key.key;
                        key.key = hashIfNotHashed(keyBefore);
                        if (keyBefore != null && !keyBefore.equals(key.key)) {
                            didSomething = true;
                        }
                    }
                    rwt.writeObject(personalFile, list);
                }
            } catch (Exception e) {
                logger.warn("Unable to read and hash personal API keys", e);
            }

            if (didSomething) {
                rwt.commit("Hash public API keys");
            }
        }
        logger.info("Done hashing public API keys");
        return 0;
    }

    private String hashIfNotHashed(String key) {
        // A key starting with "sha256:" counts as already hashed and is returned unchanged, as is
        // a blank or null key; for example "abc" goes to sha256WithSalt("abc").
        if (StringUtils.isNotBlank(key) && !key.startsWith("sha256:")) {
            return HashUtils.sha256WithSalt(key);
        } else {
            return key;
        }
    }

    @Override
    protected boolean warnIfCacheInvalidationFails() {
        return false;
    }

    @Override
    void onPostExecute() {
        super.onPostExecute();
    }

    private static final DKULogger logger = DKULogger.getLogger("dku.cli.enableHashedApiKeys");

}
