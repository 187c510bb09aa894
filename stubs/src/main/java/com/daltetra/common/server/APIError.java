// Stand-in for the platform's API error payload: a SerializedError whose stack is left out when stacks are hidden.
package com.daltetra.common.server;

import com.daltetra.dip.DKUApp;

public class APIError extends SerializedError {
    public APIError() {
    }

    public APIError(Throwable e, boolean withStack) {
        super(e, withStack && !DKUApp.hideErrorStacks());
    }
}
