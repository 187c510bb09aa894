/*
 * Pairs an uploaded-file id with the exception raised for it, so a failure can travel inside an
 * Either and later become an UploadedFileDescAPIError.
 */
package com.daltetra.gh.core.models.ui;

import com.daltetra.j2ts.annotations.UIModel;
import com.daltetra.j2ts.annotations.UIType;

@UIModel
public class UploadedFileDescException {
    public final String uploadedFileId;

    @UIType("unknown")
    public final Exception exception;

    private UploadedFileDescException(String uploadedFileId, Exception exception) {
        this.uploadedFileId = uploadedFileId;
        this.exception = exception;
    }

    /**
     * The constructor is private, so this is the only way to create instances.
     */
    public static UploadedFileDescException build(String uploadedFileId, Exception exception) {
        return new UploadedFileDescException(uploadedFileId, exception);
    }
}
