/*
 * Base class for dku subcommands: each subclass supplies its option set, usage text, description
 * and execute body, and the dispatcher calls execute and then onPostExecute. parseAndMiniSetup is
 * the shared first step of execute. It parses with the subclass options, handles -h and -v, and
 * can also load the application configuration. usage builds its help from the same three abstract
 * methods.
 */
package com.daltetra.gh.cli;

import com.daltetra.gh.ApplicationConfigurator;

import java.io.IOException;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public abstract class CLICommand {
	/**
	 * Prints msg to stderr only when it is not null, then the help text, and returns retcode so
	 * callers can write "return usage(1, ...)".
	 */
	public int usage(int retcode, String msg) {
		if (msg != null) {
			System.err.println(msg);
		}
		new HelpFormatter().printHelp(usageString() + "\n" + description(), opts());
		return retcode;
	}

	public abstract Options opts();
	public abstract String usageString();
	public abstract String description();
	public abstract int execute(String[] args) throws Exception;

	/**
	 * Package-private hook that the dispatcher runs only after execute returns without throwing;
	 * the default does nothing.
	 */
	void onPostExecute() {
	}

	/**
	 * Formats with String.format, prefixes "dku: error: " and always returns 1 for use as an exit
	 * code.
	 */
	protected int fatalErrorNoStack(String fmt, Object... data) {
		System.err.println("dku: error: " + String.format(fmt, data));
		return 1;
	}

	protected CommandLine parseAndMiniSetup(String[] args, String expectedCommandName) throws ParseException, IOException {
		return parseAndMiniSetup(args, expectedCommandName, true);
	}

	protected CommandLine parseAndMiniSetup(String[] args, String expectedCommandName, boolean initConfig) throws ParseException, IOException {
    	// DefaultParser is strict, so an option missing from opts() raises ParseException, which
    	// the dispatcher turns into exit code 1.
    	CommandLine cmdLine = new DefaultParser().parse(opts(), args);
    	if (cmdLine.hasOption('h')) {
    		usage(0, null);
    		// The exception stops execute after the help is printed; the dispatcher maps it to
    		// exit code 0 and skips onPostExecute.
    		throw new DKU.EndOfCommandException();
    	}

    	// These checks run only when the JVM has assertions enabled with -ea.
    	assert(cmdLine.getArgs().length >= 1); // command name
    	assert(cmdLine.getArgs()[0].equals(expectedCommandName));

    	if (cmdLine.hasOption('v')) {
    		Logger.getRootLogger().setLevel(Level.DEBUG);
    	}

    	if (initConfig) {
            // Explicit INFO levels on these named loggers keep them at INFO even when -v has set
            // the root logger to DEBUG.
            ApplicationConfigurator.autoconfigure();

            Logger.getLogger("org.apache.hadoop").setLevel(Level.INFO);
            Logger.getLogger("org.springframework.beans").setLevel(Level.INFO);
            Logger.getLogger("org.apache.pig").setLevel(Level.INFO);
    	}

    	return cmdLine;
	}
}
