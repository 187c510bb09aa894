/*
 * Runs the scheduled sign-off reset with no caller authentication context.
 */
package com.daltetra.gh.core.services.signoff;

import java.io.IOException;

public interface ISignoffsNoAuthService {
    void resetScheduledSignoffs_noAuth() throws IOException;
}
