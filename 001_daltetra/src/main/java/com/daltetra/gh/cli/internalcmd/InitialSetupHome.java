/*
 * Populates a fresh DIP_HOME. It creates the working subdirectories, then in one write transaction
 * writes default general settings and an empty public API key list and generates the config
 * encryption key. In the same transaction it creates the admin group and an admin user, sets the
 * node name and commits. Environment variables can override the admin password and user profile.
 * The shared secret is requested with a true flag only after the commit.
 */
package com.daltetra.gh.cli.internalcmd;

import com.daltetra.dip.security.ConfigFileSymmetricKeyBasedPasswordEncryptionProvider;
import com.daltetra.dip.security.RegularPasswordEncryptionService;
import com.daltetra.dip.security.audit.model.Log4JTargetSettings;
import com.daltetra.dip.server.SharedSecretUtils;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.gh.ApplicationConfigurator;
import com.daltetra.gh.GHSpring;
import com.daltetra.gh.cli.CLICommand;
import com.daltetra.gh.cli.DKU;
import com.daltetra.gh.dao.GeneralSettingsDAO;
import com.daltetra.gh.dao.UsersDAO;
import com.daltetra.gh.dao.impl.FilesBasedUsersDAO;
import com.daltetra.gh.security.model.AbstractGlobalScopePublicAPIKey;

import java.io.File;

import org.apache.commons.cli.Options;

public class InitialSetupHome extends CLICommand {
	@Override
	public String usageString() {
		return "__initial-setup-home";
	}
	
	@Override
	public String description() {
		return "populate a default DIP_HOME repository";
	}
	
	@Override
	public Options opts() {
		Options options = new Options();
		DKU.addGlobalOptions(options);
		return options;
	}

	@Override
	public int execute(String[] args) throws Exception {
		// autoconfigure runs before the Spring setup, and both run before getFile resolves the
		// subdirectory paths below.
		parseAndMiniSetup(args, "__initial-setup-home", false);
		ApplicationConfigurator.autoconfigure();
		GHSpring.doCLISetup();
		
		String[] subdirs = { "caches", "config", "lib", "run", "tmp"  };
		for (String s : subdirs) {
			File f = ApplicationConfigurator.getFile(s);
			DKUFileUtils.mkdirs(f);
		}

		TransactionService ts = SpringUtils.getBean(TransactionService.class);
		try (RWTransaction t = ts.beginWriteAsDSS()) {
			GeneralSettingsDAO.GeneralSettings gs = new GeneralSettingsDAO.GeneralSettings();
			{
				Log4JTargetSettings l4t = new Log4JTargetSettings();
				// The default settings get one Log4J audit target with appendTopicToLogger
				// enabled.
				l4t.appendTopicToLogger = true;
				gs.auditTrailSettings.targets.add(l4t);
			}

			t.writeObject("general-settings.json", gs);
			t.writeObject("public-apikeys.json", new AbstractGlobalScopePublicAPIKey.KeyList());
			
			ConfigFileSymmetricKeyBasedPasswordEncryptionProvider.generateDefaultKey();
			RegularPasswordEncryptionService symmetricCryptoService = SpringUtils.getBean(RegularPasswordEncryptionService.class);
			// Reinitialising after generateDefaultKey lets the encryption service use the key just
			// created before the admin user and its password are added below.
			symmetricCryptoService.reinit();
			
			UsersDAO ud = new FilesBasedUsersDAO();
			
			UsersDAO.Group administrators = ud.getDefaultAdminGroup(true);
			
			String defaultProfile = System.getenv("DKU_INITIAL_SETUP_USER_PROFILE");
			// Without DKU_INITIAL_SETUP_USER_PROFILE, the admin gets the DATA_SCIENTIST profile.
			if(defaultProfile == null) defaultProfile = "DATA_SCIENTIST";
			
			// The initial account has login "admin"; its password comes from this environment
			// variable and falls back to "admin" when it is unset.
			String adminPassword = System.getenv("DKU_INITIAL_SETUP_ADMIN_PASSWORD");
			if(adminPassword == null) adminPassword = "admin";
			UsersDAO.User adminUser = ud.addUser("admin", adminPassword);
			adminUser.displayName = "Administrator";
			adminUser.userProfile = defaultProfile;
			adminUser.groups.add(administrators.name);
			ud.saveUser(adminUser);

			// Node name
			GeneralSettingsDAO gsd = SpringUtils.getBean(GeneralSettingsDAO.class);
			// The settings are read again through the DAO bean instead of reusing the object
			// written above, and only nodeName is changed before saving.
			gs = gsd.read();
			gs.nodeName = "Daltetra Govern";
			gsd.save(gs);
			
			t.commit("Welcome to Daltetra Govern!");
			SharedSecretUtils.getSharedSecret(true);
		}
		
		return 0;
	}

}
