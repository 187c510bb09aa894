/*
 * Collects the outcome of loading several uploaded-file descriptions into one UI result.
 * Descriptions that loaded go to uploadedFileDescs and failures go to errors. build filters the
 * Either list twice and converts each UploadedFileDescException into an UploadedFileDescAPIError
 * holding the file id and an APIError wrapping the exception.
 */
package com.daltetra.gh.core.models.ui;

import com.daltetra.common.server.APIError;
import com.daltetra.gh.core.models.uploaded_files.UploadedFileDesc;
import com.daltetra.gh.core.utils.Either;
import com.daltetra.j2ts.annotations.UIModel;

import java.util.List;
import java.util.stream.Collectors;

@UIModel
public class UIGetUploadedFileDescsResult {
    public final List<UploadedFileDesc> uploadedFileDescs;
    public final List<UploadedFileDescAPIError> errors;

    /**
     * The uiArtifacts parameter carries the UploadedFileDesc list that becomes uploadedFileDescs.
     */
    private UIGetUploadedFileDescsResult(List<UploadedFileDesc> uiArtifacts, List<UploadedFileDescAPIError> errors) {
        this.uploadedFileDescs = uiArtifacts;
        this.errors = errors;
    }

    /**
     * Input order is kept within each output list; an empty input gives two empty lists.
     */
    public static <E extends Exception> UIGetUploadedFileDescsResult build(List<Either<UploadedFileDescException, UploadedFileDesc>> uploadedFileDescOrExceptions) {
        List<UploadedFileDesc> uiArtifacts = uploadedFileDescOrExceptions.stream().filter(Either::isRight).map(Either::getRight).collect(Collectors.toList());
        List<UploadedFileDescAPIError> errors = uploadedFileDescOrExceptions.stream()
            .filter(Either::isLeft)
            .map(item -> UploadedFileDescAPIError.build(item.getLeft()))
            .collect(Collectors.toList());
        return new UIGetUploadedFileDescsResult(uiArtifacts, errors);
    }

    public static class UploadedFileDescAPIError {
        public final String uploadedFileId;
        public final APIError error;

        private UploadedFileDescAPIError(String uploadedFileId, Exception exception) {
            this.uploadedFileId = uploadedFileId;
            this.error = new APIError(exception, false);
        }

        /**
         * Copies the file id and exception out of the holder; the APIError itself is created in
         * the private constructor.
         */
        public static UploadedFileDescAPIError build(UploadedFileDescException uploadedFileDescException) {
            return new UploadedFileDescAPIError(uploadedFileDescException.uploadedFileId, uploadedFileDescException.exception);
        }
    }
}
