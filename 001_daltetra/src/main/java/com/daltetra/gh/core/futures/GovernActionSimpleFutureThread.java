/*
 * Runs a future thread's work inside a governance action context built from the stored action type
 * and the owner.
 */
package com.daltetra.gh.core.futures;

import com.daltetra.dip.security.AuthCtx;
import com.daltetra.gh.core.context.GovernActionContext;
import com.daltetra.gh.core.models.history.ActionType;
import com.daltetra.gh.futures.SimpleFutureThread;

public abstract class GovernActionSimpleFutureThread<T> extends SimpleFutureThread<T> {
    private final ActionType actionType;

    protected GovernActionSimpleFutureThread(AuthCtx owner, ActionType actionType) {
        super(owner);
        this.actionType = actionType;
    }

    @Override
    public void execute() throws Exception { 
        // The try-with-resources closes the attached context whether the parent execution returns
        // or throws, so it never outlives this call.
        try(GovernActionContext.ContextContainer ignored = GovernActionContext.attachNewContext(actionType, owner)) {
            super.execute();
        }
    }
}
