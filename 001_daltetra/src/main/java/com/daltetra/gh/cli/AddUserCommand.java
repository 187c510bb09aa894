/*
 * Creates a user account from the command line: either a local user with a password, or a
 * passwordless LDAP or local-no-auth user, with optional display name, email, groups, profile and
 * admin membership. Options are validated first. CLI Spring setup then runs, and every listed
 * group is checked inside a write transaction before any user is created. The user is saved and
 * the transaction committed, and cache invalidation follows in the inherited post-execute hook.
 */
package com.daltetra.gh.cli;

import com.daltetra.dip.security.auth.UserSourceType;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.gh.GHSpring;
import com.daltetra.gh.dao.UsersDAO;
import com.daltetra.gh.dao.impl.FilesBasedUsersDAO;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Options;

public class AddUserCommand extends CLICommandWithInvalidateCommonFilesCache {
	public Options opts() {
		Options opts = new Options();
  	DKU.addGlobalOptions(opts);
  	opts.addOption("admin", false, "Add user to default administrators group");
  	opts.addOption("displayName", true, "User full name (e.g. \"FIRST_NAME LAST_NAME\")");
  	opts.addOption("email", true, "User email");
  	opts.addOption("group", true, "Add user to group <arg> (may be specified multiple times)");
  	opts.addOption("ldap", false, "Add LDAP user (default: add local user)");
  	opts.addOption("password", true, "Set user password");
  	opts.addOption("profile", true, "Set user profile");
		return opts;
	}

	public String usageString() {
		return "add-user [options] LOGIN";
	}

	public String description() {
		return "Adds a user to the Daltetra Govern database";
	}

    @Override
    public int execute(String[] args) throws Exception {
    	CommandLine cmdLine = parseAndMiniSetup(args, "add-user", true);

    	// getArgs() keeps the command name at index 0, so the login sits at index 1; a bare
    	// "add-user" gives length 1 and the missing-login message.
    	if (cmdLine.getArgs().length < 2)  {
    		return usage(1, "Missing login argument");
    	} else if (cmdLine.hasOption("ldap") && cmdLine.hasOption("password")) {
    		return usage(1, "Cannot set password for LDAP users");
    	}

		String login = cmdLine.getArgs()[1];
		// The display name falls back to the login when -displayName is absent; email and password
		// stay null when their options are absent.
		String displayName = cmdLine.getOptionValue("displayName", login);
		String email = cmdLine.getOptionValue("email");
		String password = cmdLine.getOptionValue("password");
		List<String> groups = new ArrayList<String>();

		if (cmdLine.hasOption("group")) {
			// getOptionValues returns every occurrence, so "-group a -group b" yields [a, b];
			// repeated names are kept as given.
			for (String g : cmdLine.getOptionValues("group")) {
				groups.add(g);
			}
		}

    	GHSpring.doCLISetup();
        try (RWTransaction t = SpringUtils.<TransactionService>getBean(TransactionService.class).beginWriteAsDSS()) {
            UsersDAO ud = new FilesBasedUsersDAO();
            for (String g : groups) {
            	// Returning here leaves the transaction uncommitted, so no user is written when
            	// any requested group is unknown.
            	if (ud.getGroup(g) == null) {
            		return usage(1, "Group " + g + " does not exist");
            	}
            }

            String profile = null;
            if (cmdLine.hasOption("profile")) {
                profile = cmdLine.getOptionValue("profile");
            }
            
            UsersDAO.User user;
            // Without a password the user object is built directly with its source type, LDAP when
            // -ldap is given and LOCAL_NO_AUTH otherwise, and is registered through
            // addForeignUser.
            if (password == null) {
            	UserSourceType sourceType = cmdLine.hasOption("ldap") ?  UserSourceType.LDAP : UserSourceType.LOCAL_NO_AUTH;
                user = new UsersDAO.User(login, sourceType);
                user.displayName = displayName;
                user.email = email;
                user.groups = groups;
                user.userProfile = profile;
            	ud.addForeignUser(user);
            } else {
            	// With a password, addUser creates the user and its fields are filled afterwards;
            	// the groups are appended to the list the returned user already holds rather than
            	// replacing it.
            	user = ud.addUser(login, password);
    	    	user.displayName = displayName;
    	    	user.email = email;
    	    	for (String g : groups) {
    	    		user.groups.add(g);
    	    	}
            }
            if (profile != null) {
				user.userProfile = profile;
			}

	    	if (cmdLine.hasOption("admin")) {
	    		// Only the name of the default admin group is used, and it is appended after any
	    		// explicit groups.
	    		user.groups.add(ud.getDefaultAdminGroup(true).name);
	    	}
	    	// saveUser runs on both branches so that the fields set after creation are persisted
	    	// before the commit.
	    	ud.saveUser(user);
        	t.commit("CLI: Added a new user: " + user.login + " (" + user.displayName + ")");
        }

    	return 0;
    }
}
