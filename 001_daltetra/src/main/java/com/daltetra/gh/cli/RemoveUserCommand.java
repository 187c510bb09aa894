/*
 * Deletes one user from the file-based user store inside a write transaction that is then
 * committed, with the login taken from the command line.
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

public class RemoveUserCommand extends CLICommandWithInvalidateCommonFilesCache {
	@Override
	public String usageString() {
		return "remove-user LOGIN";
	}

	@Override
	public String description() {
		return "Remove a user from the DSS configuration";
	}

	@Override
	public Options opts() {
		Options options = new Options();
		DKU.addGlobalOptions(options);
		return options;
	}

	@Override
	public int execute(String[] args) throws Exception {
		CommandLine cmd = parseAndMiniSetup(args, "remove-user", true);
		// The login is read from the second positional argument. With fewer than two positional
		// arguments the command prints usage and returns exit code 1 before any Spring setup or
		// transaction.
		if (cmd.getArgs().length < 2) {
			return usage(1, "Missing argument");
		}
		String login = cmd.getArgs()[1];

		GHSpring.doCLISetup();
		
		try (RWTransaction t = SpringUtils.getBean(TransactionService.class).beginWriteAsDSS()) {
			UsersDAO ud = new FilesBasedUsersDAO();
			ud.forceDeleteUser(login);
			t.commit("CLI: Removed user " + login);
		}
		return 0;
	}
}
