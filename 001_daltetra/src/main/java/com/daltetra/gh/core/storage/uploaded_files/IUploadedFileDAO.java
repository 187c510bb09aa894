package com.daltetra.gh.core.storage.uploaded_files;

import com.daltetra.gh.core.models.uploaded_files.UploadedFile;
import com.daltetra.gh.core.models.uploaded_files.UploadedFileDesc;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.stream.Stream;

/**
 * Storage of uploaded files, holding both their descriptions and their binary content.
 */
public interface IUploadedFileDAO {

    /**
     * Generates a newly unique id for an {@link com.daltetra.gh.core.models.uploaded_files.UploadedFile}.
     *
     * @return a new and unique {@code uploadedFileId}.
     */
    String newId() throws IOException;

    /**
     * Tests if an {@link com.daltetra.gh.core.models.uploaded_files.UploadedFile} exists.
     *
     * @param uploadedFileId the identifier of the {@link com.daltetra.gh.core.models.uploaded_files.UploadedFile} to test
     * @return {@code true} if it exists, otherwise {@code false}
     */
    boolean exists(String uploadedFileId) throws IOException;

    /**
     * Loads an {@link UploadedFileDesc} model.
     *
     * @param uploadedFileId the identifier of the {@link com.daltetra.gh.core.models.uploaded_files.UploadedFile} to load
     * @return the loaded {@link UploadedFileDesc}
     * @throws IOException               if the {@link com.daltetra.gh.core.models.uploaded_files.UploadedFile} does not exists
     */
    UploadedFileDesc getUploadedFileDesc(String uploadedFileId) throws IOException;

    /**
     * Streams the descriptions of the given uploaded files in one call.
     */
    Stream<UploadedFileDesc> listUploadedFileDescStream(List<String> uploadedFileIds) throws IOException;

    /**
     * Loads an {@link com.daltetra.gh.core.models.uploaded_files.UploadedFile} model.
     *
     * @param uploadedFileId the identifier of the {@link com.daltetra.gh.core.models.uploaded_files.UploadedFile} to load
     * @return the loaded {@link com.daltetra.gh.core.models.uploaded_files.UploadedFile}
     * @throws IOException               if the {@link com.daltetra.gh.core.models.uploaded_files.UploadedFile} does not exists
     */
    UploadedFile getUploadedFile(String uploadedFileId) throws IOException;

    /**
     * Stores the content stream along with its description and returns the stored description;
     * size is the declared length of the content.
     */
    UploadedFileDesc uploadFile(UploadedFileDesc desc, InputStream content, long size) throws IOException;

    /**
     * Deletes a {@link com.daltetra.gh.core.models.uploaded_files.UploadedFile}.
     *
     * @param uploadedFileId the identifier of the {@link  com.daltetra.gh.core.models.uploaded_files.UploadedFile} to delete
     */
    void deleteUploadedFile(String uploadedFileId) throws IOException;
}
