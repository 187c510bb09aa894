/*
 * Gives every container an artifact and the identifier used as its map key.
 */
package com.daltetra.gh.core.models.dss;

import com.daltetra.gh.core.models.artifacts.Artifact;

public interface IDSSArtifactContainer {

    Artifact getArtifact();

    String getIdentifier();
}
