// Stand-in for the third-party SPNEGO library's Kerberos principal ("name@REALM").
package net.sourceforge.spnego;

import java.security.Principal;

public class SpnegoPrincipal implements Principal {
    private final String name;
    private final String realm;

    public SpnegoPrincipal(String principal) {
        int at = principal.lastIndexOf('@');
        this.name = at < 0 ? principal : principal.substring(0, at);
        this.realm = at < 0 ? null : principal.substring(at + 1);
    }

    @Override
    public String getName() {
        return name;
    }

    public String getRealm() {
        return realm;
    }
}
