/*
 * Checks that the database schema version equals the number given on the command line, returning 0
 * on a match. If -wait N is given and the first failure has a PostgreSQL driver exception in its
 * cause chain, the check is retried in rounds of at most 10 seconds. Any other failure, or a retry
 * loop that runs out, rethrows the first exception, and the dispatcher turns that into exit code
 * 1.
 */
package com.daltetra.gh.cli;

import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ExceptionUtils;
import com.daltetra.gh.GHSpring;
import com.daltetra.gh.core.services.admin.IMigrationService;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Options;
import org.postgresql.util.PSQLException;

public class CheckDBVersionCommand extends CLICommand {
    private static final DKULogger logger = DKULogger.getLogger("dku.cli.govern-check-db-version");
    public static final String COMMAND_NAME = "__check-db-version";
    public Options opts() {
        Options opts = new Options();
        DKU.addGlobalOptions(opts);
        opts.addOption("wait", true, "If needed, wait X seconds for the DB to be up");
        return opts;
    }

    public String usageString() {
        return COMMAND_NAME + " EXPECTEDVERSION";
    }

    public String description() {
        return "Check that the database is in the correct version";
    }

    @Override
    public int execute(String[] args) throws Exception {
        CommandLine cmdLine = parseAndMiniSetup(args, COMMAND_NAME, true);
        if (cmdLine.getArgs().length < 2)  {
            return usage(1, "Missing EXPECTEDVERSION argument");
        }

        // A non-numeric version throws NumberFormatException, which ends the command with exit
        // code 1.
        long expectedVersion = Long.parseLong(cmdLine.getArgs()[1]);

        String waitStr = cmdLine.getOptionValue("wait", "0");
        // An unparsable -wait value is logged and left at 0, which disables retrying instead of
        // failing the command.
        int wait = 0;
        try {
            wait = Integer.parseInt(waitStr);
        } catch (Exception e) {
            logger.warn("Unable to parse wait parameter", e);
        }

        GHSpring.doCLISetupWithDB();
        IMigrationService migrationService = SpringUtils.getBean(IMigrationService.class);

        try {
            migrationService.checkCurrentSchemaVersion(expectedVersion);
            return 0;
        } catch (Exception e) {
            // Only failures caused by PSQLException are retried; a failure without such a cause is
            // rethrown at once.
            if (wait > 0 && ExceptionUtils.hasCauseOfClass(e, PSQLException.class)) {
                logger.warn("Failed to get the version, DB may not be up yet, retry for " + wait + " seconds. Error: " + ExceptionUtils.getMessageWithCauses(e));
                int interval = 10;
                int waited = 0;
                while (waited < wait) {
                    // Each round sleeps at most interval seconds and never past the remaining
                    // wait: with wait=25 the rounds sleep 10, 10 and then 5.
                    int waitThisRound = Math.min(interval, wait - waited);
                    try {
                        Thread.sleep(waitThisRound * 1000L);
                        migrationService.checkCurrentSchemaVersion(expectedVersion);
                        // The first successful retry ends the command with 0.
                        return 0;
                    } catch (Exception retryException) {
                        logger.warn("Waited " + waitThisRound + " seconds, but still failing. Error: " + ExceptionUtils.getMessageWithCauses(e));
                        // The counter advances by a full interval: with wait=25, waited goes 10,
                        // 20, 30, so the loop stops after three rounds.
                        waited += interval;
                    }
                }
            }
            // Rethrows the exception from the first attempt, not the last retry.
            throw e;
        }
    }
}
