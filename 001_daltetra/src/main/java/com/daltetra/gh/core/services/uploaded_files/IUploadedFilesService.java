/*
 * Declares uploaded-file operations for callers, covering description and content reads, uploads
 * from a stream, and deletion. Each of these takes an AuthCtx and can raise DKUSecurityException.
 * Owner cleanup takes no context.
 */
package com.daltetra.gh.core.services.uploaded_files;

import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.gh.core.models.ui.UploadedFileDescException;
import com.daltetra.gh.core.models.uploaded_files.UploadedFile;
import com.daltetra.gh.core.models.uploaded_files.UploadedFileDesc;
import com.daltetra.gh.core.utils.Either;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

public interface IUploadedFilesService {
    UploadedFileDesc getUploadedFileDesc(AuthCtx authCtx, String id) throws IOException, DKUSecurityException;
    /**
     * Returns a result per id that holds either the description or the exception explaining why it
     * could not be returned, so one refused id does not fail the batch.
     */
    List<Either<UploadedFileDescException, UploadedFileDesc>> getUploadedFileDescsOrExceptions(AuthCtx authCtx, List<String> ids) throws IOException, DKUSecurityException;
    UploadedFile getUploadedFile(AuthCtx authCtx, String id) throws IOException, DKUSecurityException;
    /**
     * size is the declared byte length of the stream and is checked against a configured maximum.
     */
    UploadedFileDesc uploadFile(AuthCtx authCtx, String filename, InputStream is, long size) throws IOException, DKUSecurityException;
    void deleteUploadedFile(AuthCtx authCtx, String id) throws IOException, DKUSecurityException;

    /**
     * Clears the given owner (a user login or "api:" + global API key id) from the uploaded files.
     */
    void deleteOwnersFromUploadedFiles(String owner) throws IOException;
}
