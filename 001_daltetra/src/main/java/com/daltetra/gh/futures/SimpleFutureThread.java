/*
 * Lets a job implement only compute. execute stores its return value and getResult hands it back,
 * so getResult gives null until execute has finished; getDangerosity always reports 0.
 */
package com.daltetra.gh.futures;

import com.daltetra.dip.security.AuthCtx;
import com.daltetra.gh.security.GHAuthCtx;

public abstract class SimpleFutureThread<T> extends FutureThread<T> {

    /**
     * The owner is cast to GHAuthCtx, so any other AuthCtx fails here with ClassCastException.
     */
    public SimpleFutureThread(AuthCtx owner) {
        super((GHAuthCtx) owner);
    }

    public SimpleFutureThread(AuthCtx owner, String prefix) {
        super((GHAuthCtx) owner, prefix);
    }

    private T _result;

    @Override
    public double getDangerosity() {
        return 0;
    }

    @Override
    public T getResult() {
        return _result;
    }

    @Override
    public void execute() throws Exception {
        _result = compute();
    }

    protected abstract T compute() throws Exception;
}
