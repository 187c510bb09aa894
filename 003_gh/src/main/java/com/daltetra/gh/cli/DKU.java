/*
 * Runs the internal command-line tool. main exports DIP_HOME as a system property, configures the
 * application and logging, and lets environment variables override the root log level. It then
 * parses only the global flags, takes the first remaining plain argument as the command name, and
 * runs the CLICommand class registered under that name. The JVM exits with that command's return
 * code.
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

	/**
	 * Parser that ignores options it does not know instead of failing, so command-specific flags
	 * pass through the global parse. A value after such a flag, e.g. "alice" in "-u alice", stays
	 * a plain argument and can end up taken as the command name.
	 */
	public static class LenientGNUParser extends GnuParser {
		@Override
		protected void processOption(final String arg, final ListIterator iter) throws ParseException {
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
	 * Keys are all lowercase because dispatchOnCommand lowercases its input. The LinkedHashMap
	 * keeps registration order for the usage listing.
	 */
	private static Map<String, Class<? extends CLICommand>> commands = new LinkedHashMap<>();
	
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
	}
	
	/**
	 * A command throws this to stop early; dispatchOnCommand then returns 0.
	 */
	static class EndOfCommandException extends IOException {

	}

	/**
	 * Builds the command through its no-argument constructor and runs execute, then onPostExecute,
	 * returning execute's code. The command gets the original args, with global flags and the
	 * command name still in them. Matching ignores case, so "Init-DB" finds "init-db". If execute
	 * throws, onPostExecute is skipped. Any Throwable other than EndOfCommandException, including
	 * a failed instantiation, is printed and yields 1.
	 */
	private static int dispatchOnCommand(String command, final String[] args) throws Exception {
		Class<? extends CLICommand> cmd =  commands.get(command.toLowerCase());
		if (cmd != null) {
			try {
				CLICommand actualCmd = cmd.newInstance();
				int result = actualCmd.execute(args);
				actualCmd.onPostExecute();
				return result;
			} catch (EndOfCommandException e) {
				// Nothing to do
			} catch (Throwable e) {
				e.printStackTrace();
				return 1;
			}
		} else {
			System.err.println("Unrecognized command : " + command);
			usage();
			return 1;
		}
		return 0;
	}
	
	private static void usage() throws Exception {
		System.err.println("Daltetra DSS internal command-line");
		
		// The flag and command listing appears only when this variable is set, to any value;
		// otherwise only the header line is printed.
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
		// System.setProperty rejects a null value, so the DIP_HOME environment variable must be
		// set before launch.
		System.setProperty("DIP_HOME", System.getenv("DIP_HOME"));
		ApplicationConfigurator.autoconfigure();
		
        MainLoggingConfigurator.configure(MainLoggingConfigurator.ProcessType.DKU);


        // These checks run after the logging setup so they override its level, and the last one
        // set wins. With both DKU_SILENT and DKU_DEBUG set, the level ends at DEBUG.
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
        
        CommandLine cmdLine = new LenientGNUParser().parse( opts, args);

		if (cmdLine.getArgs().length == 0) {
			// main returns here without calling System.exit.
			usage();
		} else {
			String command = cmdLine.getArgs()[0];
			System.exit(dispatchOnCommand(command, args));
		}
	}

}
