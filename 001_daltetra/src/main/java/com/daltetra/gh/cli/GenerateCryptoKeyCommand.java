/*
 * Creates the default symmetric config key from the command line, and refuses to run when the key
 * file already exists. It parses the global options, sets up the CLI context and opens a write
 * transaction. It then checks for the key file, generates the key, reinitialises the password
 * encryption service so that it uses the new key, and commits.
 */
package com.daltetra.gh.cli;

import com.daltetra.dip.security.ConfigFileSymmetricKeyBasedPasswordEncryptionProvider;
import com.daltetra.dip.security.RegularPasswordEncryptionService;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.transactions.fs.RelFile;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.gh.GHSpring;
import com.daltetra.gh.server.services.DKUTransactionService;

import org.apache.commons.cli.Options;

public class GenerateCryptoKeyCommand extends CLICommandWithInvalidateCommonFilesCache {
	@Override
	public String usageString() {
		return "generate-crypto-key";
	}

	@Override
	public String description() {
		return "";
	}
	
	@Override
	protected boolean warnIfCacheInvalidationFails() {
		return false;
	}

	@Override
	public Options opts() {
		Options options = new Options();
		DKU.addGlobalOptions(options);
		return options;
	}

	@Override
	public int execute(String[] args) throws Exception {
		parseAndMiniSetup(args, "generate-crypto-key", true);
		GHSpring.doCLISetup();

		try (DKUTransactionService ts = new DKUTransactionService();
			RWTransaction rwt = ts.beginWriteAsDSS()) {
			
			RelFile rf = ConfigFileSymmetricKeyBasedPasswordEncryptionProvider.DEFAULT_CONFIG_KEY_FILE;
			// The check runs inside the write transaction and before generation, so an existing
			// key file is never overwritten by this command.
			if (rwt.exists(rf)) {
				throw new Exception("Please remove configkey.json first");
			}

			ConfigFileSymmetricKeyBasedPasswordEncryptionProvider.generateDefaultKey();
			RegularPasswordEncryptionService symmetricCryptoService = SpringUtils.getBean(RegularPasswordEncryptionService.class);
			symmetricCryptoService.reinit();
			
			rwt.commit("CLI: generated crypto key");
		}
	
		return 0;
	}
		
}
