/*
 * Splits a list of per-artifact outcomes at a timestamp into the artifacts that loaded and the
 * failures, for the UI. build walks the input twice, once taking Right values and once taking Left
 * exceptions. It turns each exception into an ArtifactAtTimestampAPIError carrying the artifact
 * id, the timestamp and an APIError wrapping the exception.
 */
package com.daltetra.gh.core.models.ui;

import com.daltetra.common.server.APIError;
import com.daltetra.gh.core.utils.Either;
import com.daltetra.j2ts.annotations.UIModel;

import java.util.List;
import java.util.stream.Collectors;

@UIModel
public class UIGetArtifactsAtTimestampResult {
    public final List<UIArtifactAtTimestamp> uiArtifactsAtTimestamp;
    public final List<ArtifactAtTimestampAPIError> errors;

    private UIGetArtifactsAtTimestampResult(List<UIArtifactAtTimestamp> uiArtifactsAtTimestamp,  List<ArtifactAtTimestampAPIError> errors) {
        this.uiArtifactsAtTimestamp = uiArtifactsAtTimestamp;
        this.errors = errors;
    }

    /**
     * Order within each output list follows input order; an empty input gives two empty lists, and
     * the split loses each item's position relative to the other list.
     */
    public static <E extends Exception> UIGetArtifactsAtTimestampResult build(List<Either<UIArtifactAtTimestampException, UIArtifactAtTimestamp>> artifactsOrExceptions) {
        List<UIArtifactAtTimestamp> uiArtifacts = artifactsOrExceptions.stream().filter(Either::isRight).map(Either::getRight).collect(Collectors.toList());
        List<ArtifactAtTimestampAPIError> errors = artifactsOrExceptions.stream()
            .filter(Either::isLeft)
            .map(item -> ArtifactAtTimestampAPIError.build(item.getLeft()))
            .collect(Collectors.toList());
        return new UIGetArtifactsAtTimestampResult(uiArtifacts, errors);
    }

    public static class ArtifactAtTimestampAPIError {
        public final String artifactId;
        public final long timestamp;
        public final APIError error;

        private ArtifactAtTimestampAPIError(String artifactId, long timestamp, Exception exception) {
            this.artifactId = artifactId;
            this.timestamp = timestamp;
            this.error = new APIError(exception, false);
        }

        /**
         * Copies the id, timestamp and exception out of the holder; the holder itself is not kept.
         */
        public static ArtifactAtTimestampAPIError build(UIArtifactAtTimestampException uiArtifactException) {
            return new ArtifactAtTimestampAPIError(uiArtifactException.artifactId, uiArtifactException.timestamp, uiArtifactException.exception);
        }
    }
}
