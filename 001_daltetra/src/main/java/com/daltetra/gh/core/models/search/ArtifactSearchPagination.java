/*
 * Holds three optional paging settings for an artifact search, and any of them may be unset.
 * accept passes the whole object to a visitor, which reads the fields itself.
 */
package com.daltetra.gh.core.models.search;

import com.daltetra.gh.core.visitors.IArtifactSearchPaginationVisitor;
import com.daltetra.j2ts.annotations.UIModel;
import com.daltetra.j2ts.annotations.UINullable;

import java.util.Objects;

@UIModel
public class ArtifactSearchPagination {
    @UINullable
    public String lastArtifactId;
    @UINullable
    public Boolean all;
    @UINullable
    public Integer pageSize;

    public void accept(IArtifactSearchPaginationVisitor visitor) {
        visitor.visit(this);
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ArtifactSearchPagination that = (ArtifactSearchPagination) o;
        // Objects.equals treats two nulls as equal, so two wholly unset objects compare equal and,
        // since hashCode uses the same three fields, hash alike.
        return Objects.equals(pageSize, that.pageSize) && Objects.equals(lastArtifactId, that.lastArtifactId) && Objects.equals(all, that.all);
    }

    @Override
    public int hashCode() {
        return Objects.hash(lastArtifactId, all, pageSize);
    }
}
