package com.daltetra.gh.core.models.uploaded_files;

import com.daltetra.j2ts.annotations.UIModel;

import java.util.Objects;

/**
 * Description of an uploaded file: its id, original file name and MIME type.
 */
@UIModel
public class UploadedFileDesc {
    public String id;
    public String name;
    public String type;

    public UploadedFileDesc() {
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        UploadedFileDesc that = (UploadedFileDesc) o;
        return Objects.equals(id, that.id) && Objects.equals(name, that.name) && Objects.equals(type, that.type);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, name, type);
    }
}
