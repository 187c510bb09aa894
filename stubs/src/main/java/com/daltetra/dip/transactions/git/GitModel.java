// Stand-in for the platform's git data model of config commits.
package com.daltetra.dip.transactions.git;

import com.daltetra.dip.security.AuthCtx;

public class GitModel {
    /** The author of a config commit: the acting user's identifier. */
    public static class GitAuthor {
        public final String name;
        public final String email;

        public GitAuthor(String name, String email) {
            this.name = name;
            this.email = email;
        }

        public GitAuthor(AuthCtx user) {
            String id = user == null ? null : user.getIdentifier();
            this.name = id == null || id.isEmpty() ? "system" : id;
            this.email = "";
        }
    }
}
