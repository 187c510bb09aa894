// Stand-in for the platform's audit trail settings: the list of targets.
package com.daltetra.dip.security.audit.model;

import java.util.ArrayList;
import java.util.List;

public class AuditTrailSettings {
    public List<AuditTrailTargetSettings> targets = new ArrayList<>();
}
