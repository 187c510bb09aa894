/*
 * Composite key of a blueprint id and a version id, with value equality, a readable toString,
 * visitor support and a validating factory.
 */
package com.daltetra.gh.core.models.blueprints;

import com.daltetra.gh.core.services.validation.errors.ValidationException;
import com.daltetra.gh.core.visitors.IBlueprintVersionIdVisitor;

import java.util.Objects;

import org.apache.commons.lang3.StringUtils;

public class BlueprintVersionId {
    public String blueprintId;

    public String versionId;

    public void accept(IBlueprintVersionIdVisitor blueprintVersionIdVisitor) {
        blueprintVersionIdVisitor.visit(this);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;
        BlueprintVersionId that = (BlueprintVersionId) o;
        return Objects.equals(blueprintId, that.blueprintId) && Objects.equals(versionId, that.versionId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(blueprintId, versionId);
    }

    @Override
    public String toString() {
        // Null fields print as the text null, for example {blueprintId: bp1, versionId: null}.
        return "{blueprintId: " + blueprintId + ", versionId: " + versionId + "}";
    }

    /**
     * Rejects null, empty or whitespace-only ids with ValidationException, checking blueprintId
     * first. For example, build("bp", " ") fails on versionId. Instances created with new skip
     * this check, so their fields may be null.
     */
    public static BlueprintVersionId build(String blueprintId, String versionId) {
        if (StringUtils.isBlank(blueprintId))
            throw new ValidationException("blueprintId is required");
        if (StringUtils.isBlank(versionId))
            throw new ValidationException("versionId is required");
        BlueprintVersionId blueprintVersionId = new BlueprintVersionId();
        blueprintVersionId.blueprintId = blueprintId;
        blueprintVersionId.versionId = versionId;
        return blueprintVersionId;
    }
}
