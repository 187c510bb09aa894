/*
 * Computes the authorization matrix, either for everyone or per user for a given collection. Every
 * call hands the work to a new AuthorizationMatrixBuilder, so no state is kept between calls.
 */
package com.daltetra.gh.security;

import com.daltetra.gh.dao.UsersDAO;

import java.io.IOException;
import java.util.Collection;

import org.springframework.stereotype.Service;

/**
 * Service to check the grants matrix
 */
@Service
public class SecurityAuditService {
    public AuthorizationMatrix getAuthorizationMatrix() throws Exception {
        return new AuthorizationMatrixBuilder().compute();
    }

    public AuthorizationMatrix.PerUser getPerUserGrants(Collection<UsersDAO.User> users) throws IOException {
        return new AuthorizationMatrixBuilder().computePerUser(users);
    }
}
