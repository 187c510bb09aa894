/*
 * A set of five artifact permission flags in which admin implies every other permission, and write
 * or delete also imply read. The has* methods compute these effective permissions from the raw
 * stored flags. mergeWith folds another item into this one in place, writing back the effective
 * values.
 */
package com.daltetra.gh.core.models.roles.permissions;

import com.daltetra.gh.core.visitors.IBlueprintPermissionsVisitor;

import java.util.Objects;

public class ArtifactPermissionsItem {
    public boolean read;
    public boolean write;
    public boolean delete;
    public boolean create;
    public boolean admin;

    public ArtifactPermissionsItem() {}

    public boolean hasReadPermission() {
       // Create alone does not grant read: build(false, false, false, true, false) gives false
       // here.
       return read || write || delete || admin;
    }
    public boolean hasWritePermission() {
        return write || admin;
    }
    public boolean hasDeletePermission() {
        return delete || admin;
    }
    public boolean hasCreatePermission() {
        return create || admin;
    }
    public boolean hasAdminPermission() {
        return admin;
    }

    public boolean hasAllPermissions() {
        // Because admin implies every other flag, admin alone counts as having all permissions,
        // whatever the other four fields hold.
        return hasAdminPermission();
    }
    public boolean hasAnyPermissions() {
        // This reduces to whether any single stored flag is true, since each effective check is
        // true only when some raw flag is.
        return hasReadPermission() || hasWritePermission() || hasDeletePermission() || hasCreatePermission() || hasAdminPermission();
    }
    public boolean hasNoPermissions() {
        return !hasAnyPermissions();
    }

    /**
     * Mutates and returns this, storing the effective union rather than the raw one. For example,
     * this = {admin} merged with {create} sets all five fields true. A null argument throws
     * NullPointerException.
     */
    public ArtifactPermissionsItem mergeWith(ArtifactPermissionsItem artifactPermissionsItem) {
        read = hasReadPermission() || artifactPermissionsItem.hasReadPermission();
        write = hasWritePermission() || artifactPermissionsItem.hasWritePermission();
        delete = hasDeletePermission() || artifactPermissionsItem.hasDeletePermission();
        create = hasCreatePermission() || artifactPermissionsItem.hasCreatePermission();
        admin = hasAdminPermission() || artifactPermissionsItem.hasAdminPermission();
        return this;
    }

    public void accept(IBlueprintPermissionsVisitor blueprintPermissionsVisitor) {
        blueprintPermissionsVisitor.visit(this);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof ArtifactPermissionsItem api)) return false;
        // Compares the raw stored flags, not the effective permissions, so {admin} and all-true
        // are unequal even though both report every permission.
        return Objects.equals(read, api.read) && Objects.equals(write, api.write) && Objects.equals(delete, api.delete) && Objects.equals(create, api.create) && Objects.equals(admin, api.admin);
    }

    @Override
    public int hashCode() {
        return Objects.hash(read, write, delete, create, admin);
    }

    public static ArtifactPermissionsItem createWithNoPermissions() {
        return build(false, false, false, false, false);
    }

    public static ArtifactPermissionsItem createWithAllPermissions() {
        return build(true, true, true, true, true);
    }

    public static ArtifactPermissionsItem build(boolean read, boolean write, boolean delete, boolean create, boolean admin) {
        ArtifactPermissionsItem artifactPermissionsItem = new ArtifactPermissionsItem();
        artifactPermissionsItem.read = read;
        artifactPermissionsItem.write = write;
        artifactPermissionsItem.delete = delete;
        artifactPermissionsItem.create = create;
        artifactPermissionsItem.admin = admin;
        return artifactPermissionsItem;
    }
}
