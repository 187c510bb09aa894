/*
 * Immutable pair of an artifact id and the exception raised for it, created only through build.
 * The exception carries the UI type unknown, and neither value is checked for null.
 */
package com.daltetra.gh.core.models.ui;

import com.daltetra.j2ts.annotations.UIModel;
import com.daltetra.j2ts.annotations.UIType;

@UIModel
public class UIArtifactException {
    public final String artifactId;
    @UIType("unknown")
    public final Exception exception;

    private UIArtifactException(String artifactId, Exception exception) {
        this.artifactId = artifactId;
        this.exception = exception;
    }

    public static UIArtifactException build(String artifactId, Exception exception) {
        return new UIArtifactException(artifactId, exception);
    }
}
