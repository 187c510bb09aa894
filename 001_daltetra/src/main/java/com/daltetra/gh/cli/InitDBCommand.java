/*
 * Initialises an empty Govern database by running the migration service up to the schema version
 * of the running build. It sets up the CLI context with database access and fetches the migration
 * service and transaction manager as beans. It then verifies that no version is recorded yet,
 * migrates, and logs the version reached.
 */
package com.daltetra.gh.cli;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.gh.GHSpring;
import com.daltetra.gh.core.services.admin.IMigrationService;

import org.apache.commons.cli.Options;
import org.springframework.transaction.PlatformTransactionManager;

public class InitDBCommand extends CLICommand {
	
	private static final DKULogger logger = DKULogger.getLogger("dku.cli.govern-init-db");
	public static final String COMMAND_NAME = "init-db";
	
	@Override
	public String usageString() {
		return COMMAND_NAME;
	}

	@Override
	public String description() {
		return "Init the database with the structure and provided objects needed for Daltetra Govern";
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
		
		// init the database (checks will be performed)
		migrationService.checkNoneVersion();
		// The target version is conf_version parsed as a long, so a non-numeric value stops the
		// command with NumberFormatException before migrateToVersion is called.
		Long version = migrationService.migrateToVersion(Long.parseLong(DKUApp.getDSSVersion().conf_version), transactionManager);
		logger.info("DB successfully initialized at version " + version);
		
		return 0;
	}
	
}
