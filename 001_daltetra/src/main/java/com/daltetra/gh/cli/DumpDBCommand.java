/*
 * Command-line entry that dumps the database into a target directory, optionally with history. It
 * parses two positional arguments and an optional wait time, sets up the database context, and
 * then checks the database by reading the schema version. If that check fails with a PostgreSQL
 * error, it retries for up to the wait time before calling the dump DAO.
 */
package com.daltetra.gh.cli;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ExceptionUtils;
import com.daltetra.gh.GHSpring;
import com.daltetra.gh.core.storage.admin.IDBDumpDAO;
import com.daltetra.gh.core.storage.admin.IDBMigrationDAO;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Options;
import org.postgresql.util.PSQLException;

public class DumpDBCommand extends CLICommand{
    private static final DKULogger logger = DKULogger.getLogger("dku.cli.govern-dump-db");

    public static final String COMMAND_NAME = "__dump-db";

    @Override
    public String usageString() {
        // Arguments are positional: args[0] is the command itself, so TARGET_DIR is args[1] and
        // INCLUDE_HISTORY is args[2].
        return COMMAND_NAME + " TARGET_DIR INCLUDE_HISTORY";
    }

    @Override
    public String description() {
        return "Dump the database";
    }

    @Override
    public Options opts() {
        Options options = new Options();

        DKU.addGlobalOptions(options);
        options.addOption("wait", true, "If needed, wait X seconds for the DB to be up");

        return options;
    }

    @Override
    public int execute(String[] oargs) throws Exception {
        CommandLine cmdLine = parseAndMiniSetup(oargs, COMMAND_NAME);
        if (cmdLine.getArgs().length < 2) {
            return usage(1, "Missing TARGET_DIR argument");
        }
        if (cmdLine.getArgs().length < 3) {
            return usage(1, "Missing INCLUDE_HISTORY argument");
        }
        String targetDir = cmdLine.getArgs()[1];
        // Only the value 1 enables history, and any other integer disables it. A non-numeric value
        // throws NumberFormatException and is not caught.
        boolean includeHistory = Integer.parseInt(cmdLine.getArgs()[2]) == 1;

        String waitStr = cmdLine.getOptionValue("wait", "0");
        int wait = 0;
        try {
            wait = Integer.parseInt(waitStr);
        } catch (Exception e) {
            logger.warn("Unable to parse wait parameter", e);
        }

        // Database setup must come before the bean lookups below.
        GHSpring.doCLISetupWithDB();

        IDBMigrationDAO migrationDAO = SpringUtils.getBean(IDBMigrationDAO.class);
        try {
            migrationDAO.getSchemaVersion_newTransaction();
        } catch (Exception e) {
            boolean success = false;
            // Retries happen only when a wait is set and the failure has a PSQLException cause.
            // Any other failure rethrows the first exception at once.
            if (wait > 0 && ExceptionUtils.hasCauseOfClass(e, PSQLException.class)) {
                logger.warn("Failed to get the version, DB may not be up yet, retry for " + wait + " seconds. Error: " + ExceptionUtils.getMessageWithCauses(e));

                int interval = 10;
                int waited = 0;
                while (waited < wait) {
                    // Rounds last at most 10 seconds. For example, wait=25 gives sleeps of 10, 10
                    // and 5 seconds.
                    int waitThisRound = Math.min(interval, wait - waited);
                    try {
                        Thread.sleep(1000 * waitThisRound);
                        migrationDAO.getSchemaVersion_newTransaction();
                        success = true;
                        break;
                    } catch (Exception e2) {
                        logger.warn("Waited " + waitThisRound + " seconds, but still failing. Error: " + ExceptionUtils.getMessageWithCauses(e2));
                        waited += interval;
                    }
                }
            }
            if (!success) {
                // The original exception is rethrown, not the last retry error.
                throw e;
            }
        }

        IDBDumpDAO dbDumpDAO = SpringUtils.getBean(IDBDumpDAO.class);
        dbDumpDAO.dumpDB(DKUApp.getFile(targetDir), includeHistory);

        return 0;
    }
}
