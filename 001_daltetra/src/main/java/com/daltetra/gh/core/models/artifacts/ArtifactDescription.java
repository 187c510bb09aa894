/*
 * Wraps an artifact id for the UI; build is the factory that sets it.
 */
package com.daltetra.gh.core.models.artifacts;

import com.daltetra.j2ts.annotations.UIModel;

@UIModel
public class ArtifactDescription {
    public String artifactId;

    public static ArtifactDescription build(String artifactId) {
        ArtifactDescription ad = new ArtifactDescription();
        ad.artifactId = artifactId;
        return ad;
    }
}
