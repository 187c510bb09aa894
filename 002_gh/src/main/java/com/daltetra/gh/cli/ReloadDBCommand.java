package com.daltetra.gh.cli;

import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.gh.GHSpring;
import com.daltetra.gh.core.services.admin.IMigrationService;
import com.daltetra.gh.core.storage.admin.IDBDumpDAO;
import com.daltetra.gh.core.storage.sql.admin.DBDumpDAO;

import java.io.File;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.springframework.transaction.PlatformTransactionManager;

/**
 * Internal command that migrates an empty database to the schema version of a dump, then loads the
 * dump into it.
 */
public class ReloadDBCommand extends CLICommand {

    private static final DKULogger logger = DKULogger.getLogger("dku.cli.govern-reload-db");

    public static final String COMMAND_NAME = "__reload-db";

    @Override
    public String usageString() {
        return COMMAND_NAME + " -s SOURCE_DIR [options]";
    }

    @Override
    public String description() {
        return "Reload the database";
    }

    @Override
    public Options opts() {
        Options options = new Options();
        DKU.addGlobalOptions(options);
        var sourceDir = Option.builder("s")
                .longOpt("source")
                .hasArg(true)
                .argName("SOURCE_DIR")
                .desc("Source directory where dump is located")
                .build();
        var excludeHistory = Option.builder("e")
                .longOpt("exclude-history")
                .hasArg(false)
                .desc("Exclude history tables")
                .build();
        // Long option only, with no short form, so it is tested by its long name below.
        var noDiagDb = Option.builder()
                .longOpt("no-diagdb")
                .hasArg(false)
                .desc("Disable diagnostic DB tagging (enabled by default)")
                .build();
        options.addOption(sourceDir);
        options.addOption(excludeHistory);
        options.addOption(noDiagDb);
        return options;
    }

    @Override
    public int execute(String[] args) throws Exception {
        CommandLine cmdLine = parseAndMiniSetup(args, COMMAND_NAME, true);
        // The source directory is required. The run stops before any database setup if it is
        // missing.
        if (!cmdLine.hasOption("s")) {
            return usage(1, "Missing SOURCE_DIR argument");
        }
        String sourceDirValue = cmdLine.getOptionValue("s");
        boolean excludeHistory = cmdLine.hasOption("e");
        boolean noDiagDb = cmdLine.hasOption("no-diagdb");

        // The path is not checked here. A bad directory surfaces when the dump version is read or
        // the reload runs.
        File sourceDirFile = new File(sourceDirValue);

        GHSpring.doCLISetupWithDB();

        var migrationService = SpringUtils.getBean(IMigrationService.class);
        var transactionManager = SpringUtils.getBean(PlatformTransactionManager.class);
        // Must come before the migration. It checks that the database has no schema version yet,
        // so a populated database is not reloaded over.
        migrationService.checkNoneVersion();
        Long dumpVersion = DBDumpDAO.getDumpVersion(sourceDirFile);
        // The schema is migrated to exactly the dump's version, so the reload below finds the
        // table layout the dump was written with.
        migrationService.migrateToVersion(dumpVersion, transactionManager);
        logger.info("migrated db to version: " + dumpVersion);

        IDBDumpDAO dbDumpDAO = SpringUtils.getBean(IDBDumpDAO.class);
        dbDumpDAO.reloadDB(sourceDirFile, excludeHistory, noDiagDb);

        return 0;
    }
}
