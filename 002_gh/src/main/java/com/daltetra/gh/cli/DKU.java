package com.daltetra.gh.cli;

import com.daltetra.dip.logging.MainLoggingConfigurator;
import com.daltetra.gh.ApplicationConfigurator;
import com.daltetra.gh.BuiltinsLoader;
import com.daltetra.gh.cli.internalcmd.InitialSetupHome;
import com.daltetra.gh.cli.internalcmd.SetMonitoringConfigCommand;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.ListIterator;
import java.util.Map;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.GnuParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class DKU {

    /**
     * Parser that silently skips unknown options. Only the global -h and -v are known at this
     * stage, so command-specific options pass through untouched.
     */
    public static class LenientGNUParser extends GnuParser {
        @Override
        protected void processOption(final String arg,  @SuppressWarnings("rawtypes") final ListIterator iter ) throws ParseException {
            boolean hasOption = getOptions().hasOption(arg);

            if(hasOption) {
                super.processOption(arg, iter);
            }
        }
    }

    public static void addGlobalOptions(Options opts) {
        opts.addOption("h", false, "Help");
        opts.addOption("v", false, "Verbose mode (enable debug logs)");
    }


    /**
     * A LinkedHashMap keeps insertion order, so the usage listing shows commands in the order they
     * are put. Names starting with "__" are internal, but they dispatch like any other.
     */
    private static Map<String, Class<? extends CLICommand>> commands = new LinkedHashMap<String, Class<? extends CLICommand>>();
    static {
        commands.put("add-user", AddUserCommand.class);
        commands.put("remove-user", RemoveUserCommand.class);
        commands.put("user-set-password", SetUserPasswordCommand.class);
        commands.put("add-admin-api-key", AddAdminPublicAPIKeyCommand.class);

        commands.put("encrypt-password", EncryptPasswordCommand.class);
        commands.put("get-cleartext-password", DecryptPasswordCommand.class);
        commands.put("generate-crypto-key", GenerateCryptoKeyCommand.class);
        commands.put("enable-hashed-api-keys", EnableHashedApiKeysCommand.class);

        commands.put("__initial-setup-home", InitialSetupHome.class);
        commands.put("__set-monitoring-config", SetMonitoringConfigCommand.class);

        commands.put("init-db", InitDBCommand.class);
        commands.put("__update-db", UpdateDBCommand.class);
        commands.put("__check-db-version", CheckDBVersionCommand.class);
        commands.put("__dump-db", DumpDBCommand.class);
        commands.put("__reload-db", ReloadDBCommand.class);

    }

    /**
     * Thrown to end a command early. It is mapped to exit code 0 rather than treated as an error.
     */
    static class EndOfCommandException extends IOException {}

    private static int dispatchOnCommand(String command, String[] args) {
        // Command names match case-insensitively, since the lookup lowercases the input and all
        // keys are lowercase.
        Class<? extends CLICommand> cmd = commands.get(command.toLowerCase());
        if (cmd != null) {
            try {
                // Each command needs a public no-arg constructor. Any failure here, or in execute
                // or onPostExecute, is printed and gives exit code 1.
                CLICommand actualCmd = cmd.newInstance();
                int result = actualCmd.execute(args);
                actualCmd.onPostExecute();
                return result;
            } catch (EndOfCommandException e) {
                return 0;
            } catch (Throwable e) {
                e.printStackTrace();
                return 1;
            }
        } else {
            System.err.println("Unrecognized command : " + command);
            usage();
            return 1;
        }
    }

    private static void usage() {
        System.err.println("Daltetra DSS internal command-line");
        // The command list is printed only when DKU_DEBUG_DUMP_COMMANDS is set. Otherwise just the
        // banner line is shown.
        if (System.getenv("DKU_DEBUG_DUMP_COMMANDS") != null) {
            Options gopts = new Options();
            addGlobalOptions(gopts);
            new HelpFormatter().printHelp("dku [-h] [-v] command args", gopts);

            System.err.println();
            System.err.println("Available commands: ");
            for(Map.Entry<String, Class<? extends CLICommand>> e : commands.entrySet()) {
                System.err.println("  " + e.getKey());
            }
            System.err.println();
            System.err.println("Fore more information about a command, type 'dku command -h'");
        }
    }

    public static void main(String[] args) throws Exception {
        // System.setProperty throws a NullPointerException on a null value, so DIP_HOME must be
        // set in the environment.
        System.setProperty("DIP_HOME", System.getenv("DIP_HOME"));
        ApplicationConfigurator.autoconfigure();
        MainLoggingConfigurator.configure(MainLoggingConfigurator.ProcessType.DKU);
        // These are checked in order, so the last one set wins: DKU_DEBUG beats DKU_NOTDEBUG,
        // which beats DKU_SILENT.
        if (System.getenv("DKU_SILENT") != null)
            org.apache.log4j.Logger.getRootLogger().setLevel(Level.WARN);
        if (System.getenv("DKU_NOTDEBUG") != null)
            org.apache.log4j.Logger.getRootLogger().setLevel(Level.INFO);
        if (System.getenv("DKU_DEBUG") != null)
            org.apache.log4j.Logger.getRootLogger().setLevel(Level.DEBUG);

        BuiltinsLoader.load();

        Options opts = new Options();
        addGlobalOptions(opts);
        // The first non-option argument is the command name.
        CommandLine cmdLine = new LenientGNUParser().parse(opts, args);


        if (cmdLine.getArgs().length == 0) {
            usage();
        } else {
            String command = cmdLine.getArgs()[0];
            // No need to remove global options, they will be ignored
            System.exit(dispatchOnCommand(command, args));
        }
    }

}
