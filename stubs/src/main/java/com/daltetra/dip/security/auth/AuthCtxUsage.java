// Stand-in for the platform's "auth context in use" handle: gives the context and releases what it holds (e.g. a ticket) on close.
package com.daltetra.dip.security.auth;

import com.daltetra.dip.security.AuthCtx;

public interface AuthCtxUsage extends AutoCloseable {
    AuthCtx getAuthCtx();

    default Object getPayload() {
        return null;
    }
}
