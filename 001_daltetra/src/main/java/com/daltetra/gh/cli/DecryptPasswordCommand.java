/*
 * Prints the cleartext form of an encrypted value given as the command argument. It builds a
 * Spring context with exactly three registered classes, refreshes it, and then looks up the
 * password encryption service through SpringUtils. The context is closed by try-with-resources
 * once the value is printed.
 */
package com.daltetra.gh.cli;

import com.daltetra.dip.security.PasswordEncryptionService;
import com.daltetra.dip.security.RegularPasswordEncryptionService;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.gh.ApplicationConfigurator;
import com.daltetra.gh.server.services.DKUTransactionService;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Options;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

public class DecryptPasswordCommand extends CLICommand {
    @Override
    public Options opts() {
        Options opts = new Options();
        DKU.addGlobalOptions(opts);
        return opts;
    }

    @Override
    public String usageString() {
        return "get-cleartext-password";
    }

    @Override
    public String description() {
        return "";
    }

    @Override
    public int execute(String[] args) throws Exception {
        CommandLine cmdLine = parseAndMiniSetup(args, "get-cleartext-password", true);

        ApplicationConfigurator.autoconfigure();

        try (AnnotationConfigApplicationContext appContext = new AnnotationConfigApplicationContext()) {
            // The lookup below goes through SpringUtils.getBean rather than appContext, with
            // SpringUtils registered alongside the two services.
            appContext.register(SpringUtils.class);
            appContext.register(DKUTransactionService.class);
            appContext.register(RegularPasswordEncryptionService.class);

            // refresh must follow every register call; no bean can be looked up before it.
            appContext.refresh();
            // The second non-option argument is the encrypted value; a missing argument throws
            // ArrayIndexOutOfBoundsException, which the dispatcher reports with exit code 1.
            System.out.println(SpringUtils.getBean(PasswordEncryptionService.class).decryptIfEncrypted(cmdLine.getArgs()[1]));

            return 0;
        }
    }
}
