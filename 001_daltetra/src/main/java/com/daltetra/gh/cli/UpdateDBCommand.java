/*
 * Brings an existing Govern database up to the schema version of the running build. Unlike the
 * init command, it does not call checkNoneVersion and goes straight to migration. It parses
 * conf_version as a long target, migrates with the platform transaction manager and logs the
 * version reached.
 */
package com.daltetra.gh.cli;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.gh.GHSpring;
import com.daltetra.gh.core.services.admin.IMigrationService;

import org.apache.commons.cli.Options;
import org.springframework.transaction.PlatformTransactionManager;

public class UpdateDBCommand extends CLICommand {
	
	private static final DKULogger logger = DKULogger.getLogger("dku.cli.govern-update-db");
	/**
	 * Also returned by usageString, which execute passes to parseAndMiniSetup as the command name.
	 */
	public static final String COMMAND_NAME = "__update-db";
	
	@Override
	public String usageString() {
		return COMMAND_NAME;
	}

	@Override
	public String description() {
		return "Update the Daltetra Govern database to the latest version";
	}

	@Override
	public Options opts() {
		Options options = new Options();
		DKU.addGlobalOptions(options);
		return options;
	}
	
	@Override
	public int execute(String[] args) throws Exception {
		parseAndMiniSetup(args, usageString(), true);
		GHSpring.doCLISetupWithDB();
		
		// get the migration service
		IMigrationService migrationService = SpringUtils.getBean(IMigrationService.class);
		PlatformTransactionManager transactionManager = SpringUtils.getBean(PlatformTransactionManager.class);
		
		// migrate the database to the current version
		Long version = migrationService.migrateToVersion(Long.parseLong(DKUApp.getDSSVersion().conf_version), transactionManager);
		logger.info("DB successfully updated at version " + version);
		
		return 0;
	}
	
}
