/*
 * Turns a string identifier into an AuthCtx by looking up the user it names and wrapping that user
 * with GHAuthCtx.forUserLogin. create rejects identifiers starting with "api:" and reports unknown
 * users or lookup I/O errors as DKUSecurityException. create_autoTxn makes sure a transaction is
 * attached first, and createOrNull turns any failure into null.
 */
package com.daltetra.gh.security;

import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.TransactionContext;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.gh.dao.UsersDAO;

import java.io.IOException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/*
 * This centralizes the risky implicit conversion from any ID to an AuthCtx in one single place.
 */
@Service
public class AuthCtxCreationService {
    @Autowired private UsersDAO usersDAO;

    /**
     * An already attached transaction is reused; otherwise a read transaction is opened just for
     * the lookup and closed by try-with-resources whether create returns or throws.
     */
    public AuthCtx create_autoTxn(String identifier) throws DKUSecurityException {
        if (TransactionContext.hasAttachedTransaction()) {
            return create(identifier);
        } else {
            TransactionService ts = SpringUtils.getBean(TransactionService.class);
            try(Transaction transaction = ts.beginRead()) {
                return create(identifier);
            }
        }
    }

    public AuthCtx create(String identifier) throws DKUSecurityException {
        // Any identifier with the "api:" prefix is refused before the user lookup, so such
        // identifiers never produce a context.
        if (identifier.startsWith("api:")) {
            throw new DKUSecurityException("Unable to create AuthCtx from global or project API key: " + identifier + ". You must use a personal API key.");
        }
        try {
            // A null result means no user matches; an IOException from this lookup is rethrown
            // below as DKUSecurityException with the original cause attached.
            UsersDAO.User u = usersDAO.getOrNullUnsafe(identifier);
            if (u == null) {
                throw new DKUSecurityException("Unknown AuthCtx identifier: " + identifier);
            }
            return GHAuthCtx.forUserLogin(u);
        } catch (IOException e) {
            throw new DKUSecurityException("Failed to create an AuthCtx from identifier: " + identifier, e);
        }
    }

    /**
     * Every exception from create is swallowed here, the security ones included, so a null result
     * cannot tell a refused prefix from an unknown user or an I/O failure.
     */
    public AuthCtx createOrNull(String identifier) {
        try {
            return create(identifier);
        } catch (Exception e) {
            return null;
        }
    }
}
