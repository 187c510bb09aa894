/*
 * Holds an artifact's references and file entries as two string lists, which a visitor sees as one
 * unit.
 */
package com.daltetra.gh.core.models.artifacts;

import com.daltetra.gh.core.visitors.IArtifactVisitor;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class Attachments {
    public List<String> references = new ArrayList<>();
    public List<String> files = new ArrayList<>();

    public void accept(IArtifactVisitor artifactVisitor) {
        // The visitor receives the whole container, not each list entry.
        artifactVisitor.visit(this);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Attachments that = (Attachments) o;
        // List equality depends on order, so the same entries in another order make two attachment
        // sets unequal.
        return Objects.equals(references, that.references) &&
                Objects.equals(files, that.files);
    }

    @Override
    public int hashCode() {
        return Objects.hash(references, files);
    }
}
