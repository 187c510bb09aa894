/*
 * Carries what a logical hook run needs: the hook, the phase it runs in, the artifact before and
 * after the change, and an auth context identifier, plus the secret given to the parent request.
 */
package com.daltetra.gh.core.services.python_execution.logical_hooks;

import com.daltetra.gh.core.models.blueprints.HookPhase;
import com.daltetra.gh.core.models.blueprints.LogicalHook;
import com.daltetra.gh.core.models.enriched.EnrichedArtifact;
import com.daltetra.gh.core.services.python_execution.PythonExecutionRequest;

public class LogicalHookRequest extends PythonExecutionRequest {

    /**
     * Hides the parent's static TYPE with the hook request tag.
     */
    @SuppressWarnings("hiding")
    public static final String TYPE = "logical-hook-request";

    public LogicalHook hook;

    public HookPhase hookPhase;

    /**
     * Nothing here requires either artifact to be set; the constructor stores whatever it
     * receives, including null.
     */
    public EnrichedArtifact existingEnrichedArtifact;

    public EnrichedArtifact newEnrichedArtifact;

    public String authCtxIdentifier;

    public LogicalHookRequest() {

    }

    public LogicalHookRequest(String ticketSecret,
                              LogicalHook hook,
                              HookPhase hookPhase,
                              EnrichedArtifact existingEnrichedArtifact,
                              EnrichedArtifact newEnrichedArtifact,
                              String authCtxIdentifier) {
        super(ticketSecret);
        this.hook = hook;
        this.hookPhase = hookPhase;
        this.existingEnrichedArtifact = existingEnrichedArtifact;
        this.newEnrichedArtifact = newEnrichedArtifact;
        this.authCtxIdentifier = authCtxIdentifier;
    }
}
