/*
 * Carries the script text and the enriched artifact for an auto-governance Python run, with the
 * secret passed to the parent request. Unlike the action requests, it has no auth context
 * identifier or parameters.
 */
package com.daltetra.gh.core.services.python_execution.autogovernance_script;

import com.daltetra.gh.core.models.enriched.EnrichedArtifact;
import com.daltetra.gh.core.services.python_execution.PythonExecutionRequest;

public class AutoGovernanceScriptRequest extends PythonExecutionRequest {

    @SuppressWarnings("hiding")
    public static final String TYPE = "autogovernance-script-request";

    public String script;

    public EnrichedArtifact enrichedArtifact;

    public AutoGovernanceScriptRequest() {

    }

    public AutoGovernanceScriptRequest(String ticketSecret,
                                       String script,
                                       EnrichedArtifact enrichedArtifact) {
        super(ticketSecret);
        this.script = script;
        this.enrichedArtifact = enrichedArtifact;
    }
}
