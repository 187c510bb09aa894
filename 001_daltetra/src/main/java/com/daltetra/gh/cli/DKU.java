/*
 * Entry point of the dku command-line tool. main loads configuration and logging, then parses only
 * the global -h/-v options leniently to find the command name, and looks up the registered command
 * class. Each command is created by reflection and given the full original args, which it parses
 * again with its own options. Its post-execute hook runs once execute returns. The code returned
 * becomes the process exit status, while an empty command line prints usage and returns from main.
 */
package com.daltetra.gh.cli;

import com.daltetra.dip.logging.MainLoggingConfigurator;
import com.daltetra.gh.ApplicationConfigurator;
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
    public static class LenientGNUParser extends GnuParser {
    	/**
    	 * Options outside the global set are skipped without error, so command-specific options
    	 * such as -group survive main's parse and are read later by the command itself.
    	 */
    	protected void processOption(String arg, ListIterator iter) throws ParseException {
    	    boolean hasOption = getOptions().hasOption(arg);
    	    if (hasOption) {
    	    	super.processOption(arg, iter);
    	    }
    	}
    }

    public static void addGlobalOptions(Options opts) {
    	opts.addOption("h", false, "Help");
    	opts.addOption("v", false, "Verbose mode (enable debug logs)");
    }

    /**
     * LinkedHashMap keeps insertion order, so the usage listing shows commands in registration
     * order; all keys are lower-case to match the lowercasing in dispatch.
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

    	// Commands which are not meant to be used by humans
    	commands.put("__initial-setup-home", InitialSetupHome.class);
    	commands.put("__set-monitoring-config", SetMonitoringConfigCommand.class);
        commands.put("init-db", InitDBCommand.class);
        commands.put("__update-db", UpdateDBCommand.class);
        commands.put(CheckDBVersionCommand.COMMAND_NAME, CheckDBVersionCommand.class);
    }

    /**
     * Subclasses IOException so parseAndMiniSetup can throw it under its declared throws clause;
     * it marks a normal early end such as after -h.
     */
    static class EndOfCommandException extends IOException {}

    private static int dispatchOnCommand(String command, String[] args) throws Exception {
    	// Lookup is case-insensitive for the caller: "Add-User" is lowercased to "add-user" before
    	// matching.
    	Class<? extends CLICommand> cmd = commands.get(command.toLowerCase());
    	if (cmd != null) {
    		try {
                // newInstance needs a no-argument constructor; a failure here falls into the
                // Throwable catch below.
                CLICommand actualCmd = cmd.newInstance();
                int result = actualCmd.execute(args);
                // Runs whenever execute returns, including with a nonzero code: an add-user with
                // an unknown group returns 1 and still triggers cache invalidation.
                actualCmd.onPostExecute();
    			return result;
    		} catch (EndOfCommandException e) {
    			return 0;
    		} catch (Throwable e) {
    			e.printStackTrace();
    			return 1;
    		}
    	} else {
            System.err.println("Unrecognized command : " + command );
            usage();
            return 1;
    	}
    }

	private static void usage() throws Exception{
		System.err.println("Daltetra DSS internal command-line");
        // Only the banner line is printed unless DKU_DEBUG_DUMP_COMMANDS is set in the
        // environment.
        if (System.getenv("DKU_DEBUG_DUMP_COMMANDS") != null) {
            Options gopts = new Options();
            addGlobalOptions(gopts);
            new HelpFormatter().printHelp("dku [-h] [-v] command args", gopts);

            System.err.println();
            System.err.println("Available commands: ");
            for (Map.Entry<String, Class<? extends CLICommand>> e : commands.entrySet()) {
                System.err.println("  " + e.getKey());
            }
            System.err.println();
            System.err.println("Fore more information about a command, type 'dku command -h'");
        }
	}

	public static void main(String[] args) throws Exception {
        // System.setProperty throws NullPointerException for a null value, so DIP_HOME must be
        // present in the environment.
        System.setProperty("DIP_HOME", System.getenv("DIP_HOME"));

        ApplicationConfigurator.autoconfigure();
        MainLoggingConfigurator.configure(MainLoggingConfigurator.ProcessType.DKU);

        // The checks run in order and a later one overrides an earlier one, so DKU_DEBUG beats
        // DKU_NOTDEBUG, which beats DKU_SILENT.
        if (System.getenv("DKU_SILENT") != null) {
        	Logger.getRootLogger().setLevel(Level.WARN);
        }
        if (System.getenv("DKU_NOTDEBUG") != null) {
        	Logger.getRootLogger().setLevel(Level.INFO);
        }
        if (System.getenv("DKU_DEBUG") != null) {
        	Logger.getRootLogger().setLevel(Level.DEBUG);
        }

    	Options opts = new Options();
    	addGlobalOptions(opts);
    	CommandLine cmdLine = new LenientGNUParser().parse(opts, args);
    	// Only non-option arguments count, so "dku -v" alone prints usage and main returns without
    	// calling System.exit.
    	if (cmdLine.getArgs().length == 0)  {
        	usage();
    	} else {
        	final String command = cmdLine.getArgs()[0];
        	// The raw args, not the parsed ones, are passed on so that each command sees its own
        	// options.
        	System.exit(dispatchOnCommand(command, args));
    	}
    }
}
