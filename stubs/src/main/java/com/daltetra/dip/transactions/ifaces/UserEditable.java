// Stand-in for the platform's hook that sets the acting user of a read-write transaction.
package com.daltetra.dip.transactions.ifaces;

import com.daltetra.dip.security.AuthCtx;

public interface UserEditable {
    void setUser(AuthCtx user);
}
