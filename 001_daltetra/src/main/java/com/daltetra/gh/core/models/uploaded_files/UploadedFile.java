package com.daltetra.gh.core.models.uploaded_files;

import java.io.InputStream;

/**
 * An uploaded file's description with a stream of its content; the reader must close the stream.
 */
public class UploadedFile {
    public UploadedFileDesc desc;
    public InputStream data;

    public static UploadedFile build(UploadedFileDesc desc, InputStream data) {
        UploadedFile uploadedFile = new UploadedFile();
        uploadedFile.desc = desc;
        uploadedFile.data = data;
        return uploadedFile;
    }
}
