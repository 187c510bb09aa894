// Stand-in for the platform's read-write config transaction.
package com.daltetra.dip.transactions.ifaces;

import com.daltetra.dip.security.AuthCtx;

public interface RWTransaction extends Transaction, RWTransactionRef, MinimalRWTransaction {
    /** The user the commit is made as (the git author). */
    AuthCtx getUser();

    boolean isCommittable();
}
