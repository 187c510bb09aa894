/*
 * Holds the message reported after an instance action script succeeds; the empty constructor
 * leaves it null.
 */
package com.daltetra.gh.core.services.python_execution.instance_action;

import com.daltetra.j2ts.annotations.UIModel;

@UIModel
public class ActionScriptSuccess {

    public String message;

    public ActionScriptSuccess() {

    }

    public ActionScriptSuccess(String message) {
        this.message = message;
    }
}
