/*
 * Holds the message reported after an artifact action script succeeds; the empty constructor
 * leaves it null.
 */
package com.daltetra.gh.core.services.python_execution.artifact_action;

import com.daltetra.j2ts.annotations.UIModel;

@UIModel
public class ArtifactActionScriptSuccess {

    public String message;

    public ArtifactActionScriptSuccess() {

    }

    public ArtifactActionScriptSuccess(String message) {
        this.message = message;
    }
}
