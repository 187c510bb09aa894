/*
 * Carries the inputs for running an artifact action's Python script: the action id, the script
 * text, the enriched artifact it acts on, an auth context identifier and JSON parameters, plus the
 * secret that the parent request stores. The full constructor sets every field, and the empty one
 * leaves them all null.
 */
package com.daltetra.gh.core.services.python_execution.artifact_action;

import com.daltetra.gh.core.models.enriched.EnrichedArtifact;
import com.daltetra.gh.core.services.python_execution.PythonExecutionRequest;
import com.google.gson.JsonObject;

public class ArtifactActionScriptRequest extends PythonExecutionRequest {

    /**
     * This constant is static, so it hides the parent's TYPE rather than overriding it, and a
     * reader gets the value of whichever class it names.
     */
    @SuppressWarnings("hiding")
    public static final String TYPE = "artifact-action-script-request";

    public String actionId;

    public String script;

    public EnrichedArtifact enrichedArtifact;

    public String authCtxIdentifier;

    public JsonObject params;

    public ArtifactActionScriptRequest() {

    }

    public ArtifactActionScriptRequest(String actionId,
                                       String ticketSecret,
                                       String script,
                                       EnrichedArtifact enrichedArtifact,
                                       String authCtxIdentifier,
                                       JsonObject params) {
        super(ticketSecret);
        this.actionId = actionId;
        this.script = script;
        this.enrichedArtifact = enrichedArtifact;
        this.authCtxIdentifier = authCtxIdentifier;
        this.params = params;
    }
}
