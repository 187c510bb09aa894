/*
 * Base for background jobs run on behalf of a GHAuthCtx user. It keeps the owner and reports it
 * and its identifier to FutureThreadBase, and it fills the remaining hooks with fixed answers:
 * null from getUsedFekPort and an empty preExecute.
 */
package com.daltetra.gh.futures;

import com.daltetra.dip.futures.FutureThreadBase;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.gh.security.GHAuthCtx;

public abstract class FutureThread<T> extends FutureThreadBase<T> {

    protected final GHAuthCtx owner;

    public FutureThread(GHAuthCtx owner) {
        this(owner, null);
    }

    public FutureThread(GHAuthCtx owner, String jobIdPrefix) {
        super(null, jobIdPrefix);
        this.owner = owner;
    }

    @Override
    public GHAuthCtx getOwner() {
        return owner;
    }

    @Override
    public String getOwnerIdentifier() {
        return owner.getIdentifier();
    }

    @Override
    public Integer getUsedFekPort() {
        return null;
    }

    @Override
    public void preExecute() {
    }

    private static DKULogger logger = DKULogger.getLogger("dku.futures");
}
