/*
 * Pairs a self-typed artifact container with a boolean flag and forwards getArtifact and
 * getIdentifier to it. That lets the wrapper sit in the generic containers under the wrapped
 * container's identifier. Because the constructor is private, instances can only come from build.
 */
package com.daltetra.gh.core.models.dss;

import com.daltetra.gh.core.models.artifacts.Artifact;

public class DSSSolvedDiffArtifactContainer<T extends DSSArtifactContainer<T>> implements IDSSArtifactContainer {

    public final T container;

    public final boolean wasExistingAndArchived;

    private DSSSolvedDiffArtifactContainer(T container, boolean wasExistingAndArchived) {
        this.container = container;
        this.wasExistingAndArchived = wasExistingAndArchived;
    }

    @Override
    public Artifact getArtifact() {
        return container.getArtifact();
    }

    @Override
    public String getIdentifier() {
        return container.getIdentifier();
    }

    public static <T extends DSSArtifactContainer<T>> DSSSolvedDiffArtifactContainer<T> build(T container, boolean wasExistingAndArchived) {
        return new DSSSolvedDiffArtifactContainer<>(container, wasExistingAndArchived);
    }

}
