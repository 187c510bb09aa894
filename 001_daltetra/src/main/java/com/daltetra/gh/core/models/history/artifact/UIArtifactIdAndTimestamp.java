/*
 * Pairs an artifact id with a timestamp; it has no factory, so the fields are set directly.
 */
package com.daltetra.gh.core.models.history.artifact;

import com.daltetra.j2ts.annotations.UIModel;

@UIModel
public class UIArtifactIdAndTimestamp {
    public String artifactId;
    public long timestamp;
}
