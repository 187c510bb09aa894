// Stand-in for the platform's result of fetching users from an external source.
package com.daltetra.dip.security.auth;

import java.util.HashSet;
import java.util.Set;

public class FetchedUsersResponse {
    public Set<ExternalUser> users = new HashSet<>();
    /** True when the source returned fewer users than it holds (result cut by a limit). */
    public boolean truncated;
}
