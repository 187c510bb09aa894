/*
 * Carries an instance action's id, script, auth context identifier and JSON parameters for a
 * Python run, with the secret handed to the parent request. It matches ArtifactActionScriptRequest
 * except that no enriched artifact is sent.
 */
package com.daltetra.gh.core.services.python_execution.instance_action;

import com.daltetra.gh.core.services.python_execution.PythonExecutionRequest;
import com.google.gson.JsonObject;

public class ActionScriptRequest extends PythonExecutionRequest  {

    /**
     * Hides the parent's static TYPE with this request's own tag.
     */
    @SuppressWarnings("hiding")
    public static final String TYPE = "action-script-request";

    public String actionId;

    public String script;

    public String authCtxIdentifier;

    public JsonObject params;

    public ActionScriptRequest() {

    }

    public ActionScriptRequest(String actionId,
                               String ticketSecret,
                               String script,
                               String authCtxIdentifier,
                               JsonObject params) {
        super(ticketSecret);
        this.actionId = actionId;
        this.script = script;
        this.authCtxIdentifier = authCtxIdentifier;
        this.params = params;
    }
}
