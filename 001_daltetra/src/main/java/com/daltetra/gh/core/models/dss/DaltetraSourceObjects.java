/*
 * Holds, for each source project, its project artifact id and its bundle and dataset artifact ids.
 * It also holds its models, each listing its model version artifact ids.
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

        /**
         * Annotated as nullable, unlike every other field here, so a source project may lack a
         * project artifact.
         */
        @UINullable
        public String projectSourceArtifactId;

        public List<DaltetraSourceModel> daltetraSourceModels = new ArrayList<>();

        public List<String> daltetraBundlesArtifactsIds = new ArrayList<>();

        public List<String> daltetraDatasetsArtifactsIds = new ArrayList<>();
    }

    public static class DaltetraSourceModel {

        public String modelSourceArtifactId;

        public List<String> daltetraSourceModelVersionArtifactIds = new ArrayList<>();
    }
}
