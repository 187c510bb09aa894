/*
 * Groups a project artifact with lists of its bundle, dataset, model and model version artifacts.
 * The lists start empty and the project starts null.
 */
package com.daltetra.gh.core.models.dss;

import com.daltetra.gh.core.models.artifacts.Artifact;

import java.util.ArrayList;
import java.util.List;

public class GovernProjectArtifactsContainer {

    public Artifact governProject;

    public List<Artifact> governBundles = new ArrayList<>();

    public List<Artifact> governDatasets = new ArrayList<>();

    public List<Artifact> governModels = new ArrayList<>();

    public List<Artifact> governModelVersions = new ArrayList<>();
}
