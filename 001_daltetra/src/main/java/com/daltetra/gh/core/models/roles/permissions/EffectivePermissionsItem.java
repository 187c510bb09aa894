/*
 * Holds resolved permissions for one artifact: artifact-level flags, per-field flags keyed by
 * field id, and a systemLocked flag. Unlike PermissionsItem, it has no field defaults and no
 * visitor hook. build sets only the artifact flags and the lock, leaving the field map empty for
 * callers to fill, and equality covers all three members.
 */
package com.daltetra.gh.core.models.roles.permissions;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public class EffectivePermissionsItem {
    // *** MEMBERS ***
    public ArtifactPermissionsItem                      artifactPermissionsItem    = ArtifactPermissionsItem.createWithNoPermissions();
    public Map</** fieldId */String, FieldPermissionsItem>  fieldPermissionsItems = new HashMap<>();
    public boolean                                      systemLocked;

    // *** EQUALS AND HASHCODE ***
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        EffectivePermissionsItem that = (EffectivePermissionsItem) o;
        return systemLocked == that.systemLocked &&
               Objects.equals(artifactPermissionsItem, that.artifactPermissionsItem) &&
               Objects.equals(fieldPermissionsItems, that.fieldPermissionsItems);
    }

    @Override
    public int hashCode() {
        return Objects.hash(artifactPermissionsItem, fieldPermissionsItems, systemLocked);
    }

    // *** FACTORY METHODS ***
    public static EffectivePermissionsItem build(ArtifactPermissionsItem artifactPermissionsItem, boolean systemLocked) {
        EffectivePermissionsItem effectivePermissionsItem = new EffectivePermissionsItem();
        // Keeps the passed object by reference, so later in-place merges on it show through this
        // item as well.
        effectivePermissionsItem.artifactPermissionsItem = artifactPermissionsItem;
        effectivePermissionsItem.systemLocked = systemLocked;
        return effectivePermissionsItem;
    }
}
