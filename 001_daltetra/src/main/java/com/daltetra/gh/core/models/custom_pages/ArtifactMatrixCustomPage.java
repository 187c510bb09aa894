/*
 * Custom page of type artifact-matrix that combines search settings, table settings and matrix
 * settings, each created empty along with the page. accept visits the three nested settings in
 * that order and then the page, so the visitor has seen every part before the page itself.
 * Equality adds the three settings to the base page fields.
 */
package com.daltetra.gh.core.models.custom_pages;

import com.daltetra.gh.core.models.commons.ArtifactMatrixSettings;
import com.daltetra.gh.core.models.commons.ArtifactTableSettings;
import com.daltetra.gh.core.visitors.ICustomPageVisitor;

import java.util.Objects;

public class ArtifactMatrixCustomPage extends CustomPage {

    public static final String TYPE = "artifact-matrix";

    public ArtifactSearchSettings artifactSearchSettings = new ArtifactSearchSettings();
    public ArtifactTableSettings artifactTableSettings = new ArtifactTableSettings();
    public ArtifactMatrixSettings artifactMatrixSettings = new ArtifactMatrixSettings();

    @Override
    public String getType() {
        return TYPE;
    }

    @Override
    public void accept(ICustomPageVisitor customPageVisitor) {
        // Passing the page visitor to each settings accept compiles only because
        // ICustomPageVisitor is also a visitor type for search, table and matrix settings.
        artifactSearchSettings.accept(customPageVisitor);
        artifactTableSettings.accept(customPageVisitor);
        artifactMatrixSettings.accept(customPageVisitor);
        customPageVisitor.visit(this);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;
        ArtifactMatrixCustomPage that = (ArtifactMatrixCustomPage) o;
        return Objects.equals(artifactSearchSettings, that.artifactSearchSettings) &&
                Objects.equals(artifactTableSettings, that.artifactTableSettings) &&
                Objects.equals(artifactMatrixSettings, that.artifactMatrixSettings);
    }

    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), artifactSearchSettings, artifactTableSettings, artifactMatrixSettings);
    }

}
