/*
 * Prints the encrypted form of a cleartext password passed as the argument. It uses a Spring
 * context with the same three registered classes as the decrypt command, which is refreshed before
 * the service lookup and closed by try-with-resources.
 */
package com.daltetra.gh.cli;

import com.daltetra.dip.security.PasswordEncryptionService;
import com.daltetra.dip.security.RegularPasswordEncryptionService;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.gh.ApplicationConfigurator;
import com.daltetra.gh.server.services.DKUTransactionService;

import org.apache.commons.cli.Options;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

public class EncryptPasswordCommand extends CLICommand {
    @Override
    public Options opts() {
        Options opts = new Options();
        DKU.addGlobalOptions(opts);
        return opts;
    }

    @Override
    public String usageString() {
        return "encrypt-password";
    }

    @Override
    public String description() {
        return "";
    }

    @Override
    public int execute(String[] args) throws Exception {
        // The parsed result is discarded; this call is kept for its -h/-v handling and
        // configuration loading.
        parseAndMiniSetup(args, "encrypt-password", true);

        ApplicationConfigurator.autoconfigure();

        try (AnnotationConfigApplicationContext appContext = new AnnotationConfigApplicationContext()) {
            appContext.register(SpringUtils.class);
            appContext.register(DKUTransactionService.class);
            appContext.register(RegularPasswordEncryptionService.class);

            appContext.refresh();
            // args[1] comes from the raw array, so it is the second token as typed: in "dku
            // encrypt-password secret" it is "secret". A missing token throws
            // ArrayIndexOutOfBoundsException, which leads to exit code 1.
            System.out.println(SpringUtils.getBean(PasswordEncryptionService.class).encrypt(args[1]));

            return 0;
        }
    }
}
