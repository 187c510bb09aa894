/*
 * Holds one party's permissions on a blueprint: artifact-level flags, explicit per-field flags
 * keyed by field id, and two default flags for fields. accept visits the artifact flags first,
 * then each field with its id, then the item itself, so the item is reported after its children.
 * build leaves the field map empty, and equality and hashing cover all four members.
 */
package com.daltetra.gh.core.models.roles.permissions;

import com.daltetra.gh.core.visitors.IBlueprintPermissionsVisitor;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public class PermissionsItem {
    // *** MEMBERS ***
    public ArtifactPermissionsItem                      artifactPermissionsItem    = ArtifactPermissionsItem.createWithNoPermissions();
    public Map</** fieldId */String, FieldPermissionsItem>  fieldPermissionsItems = new HashMap<>();
    /**
     * These defaults are only stored and compared in this class; nothing here applies them to
     * fields absent from the map.
     */
    public boolean                                      fieldsDefaultRead;
    public boolean                                      fieldsDefaultWrite;

    // *** VISITOR PATTERN ***
    public void accept(IBlueprintPermissionsVisitor blueprintPermissionsVisitor) {
        artifactPermissionsItem.accept(blueprintPermissionsVisitor);
        // The map key supplies the field id, since FieldPermissionsItem does not hold one; field
        // order follows HashMap iteration and is unspecified.
        fieldPermissionsItems.forEach((fieldId, fieldPermissionsItem) -> fieldPermissionsItem.accept(blueprintPermissionsVisitor, fieldId));
        blueprintPermissionsVisitor.visit(this);
    }

    // *** EQUALS AND HASHCODE ***
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        PermissionsItem that = (PermissionsItem) o;
        return fieldsDefaultRead == that.fieldsDefaultRead &&
               fieldsDefaultWrite == that.fieldsDefaultWrite &&
               Objects.equals(artifactPermissionsItem, that.artifactPermissionsItem) &&
               Objects.equals(fieldPermissionsItems, that.fieldPermissionsItems);
    }

    @Override
    public int hashCode() {
        return Objects.hash(artifactPermissionsItem, fieldPermissionsItems, fieldsDefaultRead, fieldsDefaultWrite);
    }

    // *** FACTORY METHODS ***
    public static PermissionsItem build(ArtifactPermissionsItem artifactPermissionsItem, boolean fieldsDefaultRead, boolean fieldsDefaultWrite) {
        PermissionsItem permissionsItem = new PermissionsItem();
        // Keeps the artifact item by reference rather than copying it, so in-place merges on it
        // are shared with the caller.
        permissionsItem.artifactPermissionsItem = artifactPermissionsItem;
        permissionsItem.fieldsDefaultRead = fieldsDefaultRead;
        permissionsItem.fieldsDefaultWrite = fieldsDefaultWrite;
        return permissionsItem;
    }
}
