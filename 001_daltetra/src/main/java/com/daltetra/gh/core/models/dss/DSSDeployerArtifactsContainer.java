/*
 * Collects deployer artifacts into four maps keyed by identifier: API infrastructures, project
 * infrastructures, API deployments and project deployments. Each add method accepts either a raw
 * Artifact, which it wraps with the matching DSSArtifactContainer builder, or a ready container.
 * Both routes go through checkDuplicateAndAdd. The first container seen for an identifier is kept,
 * and later ones with the same identifier land in duplicatedArtifacts instead of overwriting it.
 */
package com.daltetra.gh.core.models.dss;

import com.daltetra.gh.core.models.artifacts.Artifact;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

public class DSSDeployerArtifactsContainer {

    /**
     * The getters return these maps themselves, not copies, so a caller that puts entries directly
     * bypasses the duplicate check.
     */
    private final Map<String, DSSArtifactContainer> apiDeployerInfras = new HashMap<>();
    private final Map<String, DSSArtifactContainer> projectDeployerInfras = new HashMap<>();
    private final Map<String, DSSArtifactContainer> projectDeployerDeployments = new HashMap<>();
    private final Map<String, DSSArtifactContainer> apiDeployerDeployments = new HashMap<>();

    /**
     * Holds rejected containers in arrival order. Nothing in this class removes from it.
     */
    public final List<DSSArtifactContainer> duplicatedArtifacts = new ArrayList<>();

    // ******************** GETTERS ********************

    public Map<String, DSSArtifactContainer> getAPIInfras() {
        return apiDeployerInfras;
    }

    public Map<String, DSSArtifactContainer> getProjectInfras() {
        return projectDeployerInfras;
    }

    public Map<String, DSSArtifactContainer> getAPIDeployments() {
        return apiDeployerDeployments;
    }

    public Map<String, DSSArtifactContainer> getProjectDeployments() {
        return projectDeployerDeployments;
    }


    // ******************** SETTERS ********************

    public void addAPIInfra(final Artifact artifact) {
        addAPIInfra(DSSArtifactContainer.buildAPIDeployerInfra(artifact));
    }

    public void addAPIInfra(final DSSArtifactContainer.DSSAPIDeployerInfraArtifactContainer apiDeployerInfraArtifactContainer) {
        checkDuplicateAndAdd(this::getAPIInfras, apiDeployerInfraArtifactContainer);
    }

    public void addProjectInfra(final Artifact artifact) {
        addProjectInfra(DSSArtifactContainer.buildProjectDeployerInfra(artifact));
    }

    public void addProjectInfra(final DSSArtifactContainer.DSSProjectDeployerInfraArtifactContainer projectDeployerInfraArtifactContainer) {
        checkDuplicateAndAdd(this::getProjectInfras, projectDeployerInfraArtifactContainer);
    }

    public void addAPIDeployment(final Artifact artifact) {
        addAPIDeployment(DSSArtifactContainer.buildAPIDeployerDeployment(artifact));
    }

    public void addAPIDeployment(final DSSArtifactContainer.DSSAPIDeployerDeploymentArtifactContainer apiDeployerDeploymentArtifactContainer) {
        checkDuplicateAndAdd(this::getAPIDeployments, apiDeployerDeploymentArtifactContainer);
    }

    public void addProjectDeployment(final Artifact deployment) {
        addProjectDeployment(DSSArtifactContainer.buildProjectDeployerDeployment(deployment));
    }

    public void addProjectDeployment(final DSSArtifactContainer.DSSProjectDeployerDeploymentArtifactContainer projectDeployerDeploymentArtifactContainer) {
        checkDuplicateAndAdd(this::getProjectDeployments, projectDeployerDeploymentArtifactContainer);
    }


    // ******************** UTILS ********************

    protected final void checkDuplicateAndAdd(final Supplier<Map<String, DSSArtifactContainer>> getTarget, final DSSArtifactContainer artifactDTO) {
        final Map<String, DSSArtifactContainer> map = getTarget.get();
        // Worked example: adding two API deployments whose deployment_id is d1 stores the first
        // under d1 and appends the second here. Two containers with null identifiers behave the
        // same way, since HashMap accepts a null key.
        if (map.containsKey(artifactDTO.getIdentifier())){
            duplicatedArtifacts.add(artifactDTO);
        } else {
            map.put(artifactDTO.getIdentifier(), artifactDTO);
        }
    }

}
