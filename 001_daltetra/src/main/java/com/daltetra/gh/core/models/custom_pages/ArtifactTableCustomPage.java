/*
 * Custom page of type artifact-table that pairs search settings with table settings, both created
 * along with the page. accept hands the visitor to the search settings, then to the table
 * settings, then visits the page. Equality extends the base page fields with these two.
 */
package com.daltetra.gh.core.models.custom_pages;

import com.daltetra.gh.core.models.commons.ArtifactTableSettings;
import com.daltetra.gh.core.visitors.ICustomPageVisitor;

import java.util.Objects;

public class ArtifactTableCustomPage extends CustomPage {

    public static final String TYPE = "artifact-table";

    public ArtifactSearchSettings artifactSearchSettings = new ArtifactSearchSettings();
    public ArtifactTableSettings artifactTableSettings = new ArtifactTableSettings();

    @Override
    public String getType() {
        return TYPE;
    }

    @Override
    public void accept(ICustomPageVisitor customPageVisitor) {
        artifactSearchSettings.accept(customPageVisitor);
        artifactTableSettings.accept(customPageVisitor);
        customPageVisitor.visit(this);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;
        ArtifactTableCustomPage that = (ArtifactTableCustomPage) o;
        // Because equals checks the exact class first, a matrix page with equal search and table
        // settings never equals a table page.
        return Objects.equals(artifactSearchSettings, that.artifactSearchSettings) &&
                Objects.equals(artifactTableSettings, that.artifactTableSettings);
    }

    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), artifactSearchSettings, artifactTableSettings);
    }

}
