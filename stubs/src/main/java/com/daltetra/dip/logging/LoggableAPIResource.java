// Stand-in for the platform's interface of API resources that can name themselves in logs and audit.
package com.daltetra.dip.logging;

import java.util.Map;

public interface LoggableAPIResource {
    /** Identifiers (e.g. "id") describing the resource in logs and audit entries. */
    Map<String, Object> getLoggableIdentifiers();
}
