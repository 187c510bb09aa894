/*
 * Reports an exception raised for one artifact at one timestamp, as an immutable triple made only
 * through build. The exception field is annotated with the UI type unknown rather than a modelled
 * type.
 */
package com.daltetra.gh.core.models.ui;

import com.daltetra.j2ts.annotations.UIModel;
import com.daltetra.j2ts.annotations.UIType;

@UIModel
public class UIArtifactAtTimestampException {
    public final String artifactId;
    public final long timestamp;
    @UIType("unknown")
    public final Exception exception;

    private UIArtifactAtTimestampException(String artifactId, long timestamp, Exception exception) {
        this.artifactId = artifactId;
        this.timestamp = timestamp;
        this.exception = exception;
    }

    public static UIArtifactAtTimestampException build(String artifactId, long timestamp, Exception exception) {
        return new UIArtifactAtTimestampException(artifactId, timestamp, exception);
    }
}
