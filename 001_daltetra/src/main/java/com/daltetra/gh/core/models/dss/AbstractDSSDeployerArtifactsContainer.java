/*
 * Gathers deployer artifact containers into four identifier-keyed maps: API infra, API deployment,
 * project infra and project deployment. Each add method passes its map's getter to
 * checkDuplicateAndAdd, so the first container seen for an identifier is kept and any later one
 * with the same identifier is set aside in duplicatedArtifacts instead of overwriting it. The
 * getters return the live maps, so a caller that writes to them directly skips that duplicate
 * check.
 */
package com.daltetra.gh.core.models.dss;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

public abstract class AbstractDSSDeployerArtifactsContainer<APIDEPLOYERINFRA extends IDSSArtifactContainer, APIDEPLOYERDEPLOYMENT extends IDSSArtifactContainer, PROJECTDEPLOYERINFRA extends IDSSArtifactContainer, PROJECTDEPLOYERDEPLOYMENT extends IDSSArtifactContainer> {

    private final Map<String, APIDEPLOYERINFRA> apiDeployerInfras = new HashMap<>();
    private final Map<String, APIDEPLOYERDEPLOYMENT> apiDeployerDeployments = new HashMap<>();
    private final Map<String, PROJECTDEPLOYERINFRA> projectDeployerInfras = new HashMap<>();
    private final Map<String, PROJECTDEPLOYERDEPLOYMENT> projectDeployerDeployments = new HashMap<>();

    /**
     * One list is shared by all four maps, so an entry here does not record which kind of map
     * turned it away; the field is public, and the list can be changed from outside.
     */
    public final List<IDSSArtifactContainer> duplicatedArtifacts = new ArrayList<>();

    public Map<String, APIDEPLOYERINFRA> getAPIInfras() {
        return apiDeployerInfras;
    }

    public Map<String, APIDEPLOYERDEPLOYMENT> getAPIDeployments() {
        return apiDeployerDeployments;
    }

    public Map<String, PROJECTDEPLOYERINFRA> getProjectInfras() {
        return projectDeployerInfras;
    }

    public Map<String, PROJECTDEPLOYERDEPLOYMENT> getProjectDeployments() {
        return projectDeployerDeployments;
    }

    public void addAPIInfra(APIDEPLOYERINFRA container) {
        checkDuplicateAndAdd(this::getAPIInfras, container);
    }

    public void addProjectInfra(PROJECTDEPLOYERINFRA container) {
        checkDuplicateAndAdd(this::getProjectInfras, container);
    }

    public void addAPIDeployment(APIDEPLOYERDEPLOYMENT container) {
        checkDuplicateAndAdd(this::getAPIDeployments, container);
    }

    public void addProjectDeployment(PROJECTDEPLOYERDEPLOYMENT container) {
        checkDuplicateAndAdd(this::getProjectDeployments, container);
    }

    /**
     * The supplier chooses the target map, which lets one generic method serve all four kinds. For
     * example, adding two API infra containers that both have identifier "a" leaves the first in
     * the map and the second in duplicatedArtifacts. Because HashMap accepts a null key, a null
     * identifier is handled like any other key.
     */
    protected final <T extends IDSSArtifactContainer> void checkDuplicateAndAdd(Supplier<Map<String, T>> getTarget, T container) {
        Map<String, T> map = getTarget.get();
        if (map.containsKey(container.getIdentifier())) {
            duplicatedArtifacts.add(container);
        } else {
            map.put(container.getIdentifier(), container);
        }
    }

}
