/*
 * Plain data tree of artifact ids: a list of source projects, each holding its own artifact id and
 * the id lists of its bundles, datasets and retrievable knowledge, plus source models that each
 * list their model version artifact ids.
 */
package com.daltetra.gh.core.models.dss;

import com.daltetra.j2ts.annotations.UIModel;
import com.daltetra.j2ts.annotations.UINullable;

import java.util.ArrayList;
import java.util.List;

@UIModel
public class DaltetraSourceObjects {
    public List<DaltetraSourceProject> daltetraSourceProjects = new ArrayList<>();

    public static class DaltetraSourceProject {
        @UINullable
        public String projectSourceArtifactId;
        public List<String> daltetraBundlesArtifactsIds = new ArrayList<>();
        public List<DaltetraSourceModel> daltetraSourceModels = new ArrayList<>();
        public List<String> daltetraSourceRetrievableKnowledges = new ArrayList<>();
        public List<String> daltetraDatasetsArtifactsIds = new ArrayList<>();
    }

    public static class DaltetraSourceModel {
        public String modelSourceArtifactId;
        public List<String> daltetraSourceModelVersionArtifactIds = new ArrayList<>();
    }
}
