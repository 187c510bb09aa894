// Stand-in for the platform's source of the audit trail settings.
package com.daltetra.dip.security.audit;

import com.daltetra.dip.security.audit.model.AuditTrailSettings;

public interface AuditTrailSettingsProvider {
    AuditTrailSettings get();
}
