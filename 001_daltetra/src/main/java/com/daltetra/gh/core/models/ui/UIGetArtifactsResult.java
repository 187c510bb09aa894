/*
 * Splits per-artifact outcomes into loaded artifacts and failures for the UI. build takes Right
 * values into uiArtifacts and maps each Left UIArtifactException to an ArtifactAPIError holding
 * the artifact id and an APIError wrapping the exception.
 */
package com.daltetra.gh.core.models.ui;

import com.daltetra.common.server.APIError;
import com.daltetra.gh.core.utils.Either;
import com.daltetra.j2ts.annotations.UIModel;

import java.util.List;
import java.util.stream.Collectors;

@UIModel
public class UIGetArtifactsResult {
    public final List<UIArtifact> uiArtifacts;
    public final List<ArtifactAPIError> errors;

    private UIGetArtifactsResult(List<UIArtifact> uiArtifacts,  List<ArtifactAPIError> errors) {
        this.uiArtifacts = uiArtifacts;
        this.errors = errors;
    }

    /**
     * Two passes over the same list keep input order within uiArtifacts and within errors; an
     * empty input yields two empty lists.
     */
    public static <E extends Exception> UIGetArtifactsResult build(List<Either<UIArtifactException, UIArtifact>> artifactsOrExceptions) {
        List<UIArtifact> uiArtifacts = artifactsOrExceptions.stream().filter(Either::isRight).map(Either::getRight).collect(Collectors.toList());
        List<ArtifactAPIError> errors = artifactsOrExceptions.stream()
            .filter(Either::isLeft)
            .map(item -> ArtifactAPIError.build(item.getLeft()))
            .collect(Collectors.toList());
        return new UIGetArtifactsResult(uiArtifacts, errors);
    }

    public static class ArtifactAPIError {
        public final String artifactId;
        public final APIError error;

        /**
         * Private, so instances come only from build, which reads the id and exception from a
         * UIArtifactException.
         */
        private ArtifactAPIError(String artifactId, Exception exception) {
            this.artifactId = artifactId;
            this.error = new APIError(exception, false);
        }

        public static ArtifactAPIError build(UIArtifactException uiArtifactException) {
            return new ArtifactAPIError(uiArtifactException.artifactId, uiArtifactException.exception);
        }
    }
}
