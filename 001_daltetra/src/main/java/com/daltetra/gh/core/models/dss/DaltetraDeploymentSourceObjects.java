/*
 * Lists deployments, each tying a stage id to the UI artifacts of its deployment and
 * infrastructure.
 */
package com.daltetra.gh.core.models.dss;

import com.daltetra.gh.core.models.ui.UIArtifact;
import com.daltetra.j2ts.annotations.UIModel;

import java.util.ArrayList;
import java.util.List;

@UIModel
public class DaltetraDeploymentSourceObjects {

    public List<UIDeployment> deployments = new ArrayList<>();

    public static class UIDeployment {

        public String stageId;

        public UIArtifact deployment;

        public UIArtifact infrastructure;
    }
}
