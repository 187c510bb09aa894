/*
 * Sets a user's password from the command line. It reads the login and password from the
 * positional arguments, loads the user from the file-based store and sets the secure password. It
 * then saves the user and commits the write transaction.
 */
package com.daltetra.gh.cli;

import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.gh.GHSpring;
import com.daltetra.gh.dao.UsersDAO;
import com.daltetra.gh.dao.impl.FilesBasedUsersDAO;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Options;

public class SetUserPasswordCommand extends CLICommandWithInvalidateCommonFilesCache {

	@Override
	public String usageString() {
		return "user-set-password LOGIN PASSWORD";
	}

	@Override
	public String description() {
		return "Sets the password of a user";
	}

	@Override
	public Options opts() {
		Options options = new Options();
		DKU.addGlobalOptions(options);
		return options;
	}

	@Override
	public int execute(String[] args) throws Exception {
		CommandLine cmd = parseAndMiniSetup(args, "user-set-password", true);
		// The login and password are read from positions 1 and 2. With fewer than three positional
		// arguments the command prints usage and returns exit code 1 before setup.
		if (cmd.getArgs().length < 3) {
			return usage(1, "Missing argument");
		}

		GHSpring.doCLISetup();
		
		try (RWTransaction t = SpringUtils.getBean(TransactionService.class).beginWriteAsDSS()) {
			UsersDAO ud = new FilesBasedUsersDAO();
			String login = cmd.getArgs()[1];
			String password = cmd.getArgs()[2];
			UsersDAO.User user = ud.getOrNull(login);
			user.setSecurePassword(password);
			// Prints to standard output the result of checkPassword on the password that was just
			// set, before the user is saved.
			System.out.println(user.checkPassword(password));
			ud.saveUser(user);
			t.commit("CLI: Changed password of " + user.login);
		}
		return 0;
	}
}
