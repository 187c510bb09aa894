// Stand-in for the platform's factory building audit targets from their settings.
package com.daltetra.dip.security.audit;

import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.security.audit.model.AuditTrailTargetSettings;
import com.daltetra.dip.security.audit.targets.AuditTarget;

import java.io.IOException;

public interface IAuditTrailTargetFactory {
    AuditTarget build(AuditTrailTargetSettings settings) throws IOException, DKUSecurityException, CodedException;
}
