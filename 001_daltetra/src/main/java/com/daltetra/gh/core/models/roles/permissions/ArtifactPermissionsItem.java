/*
 * Holds five public boolean flags for one artifact and answers permission queries in which admin
 * implies every other right and write or delete also imply read. The accessors derive effective
 * rights from the raw flags. mergeWith unions another item into this one, which turns implied
 * rights into explicit flags. accept hands the item to a visitor, and equality and hashing compare
 * the five raw flags.
 */
package com.daltetra.gh.core.models.roles.permissions;

import com.daltetra.gh.core.visitors.IBlueprintPermissionsVisitor;

import java.util.Objects;

public class ArtifactPermissionsItem {
    // *** PERMISSION FLAGS ***
    public boolean      read;
    public boolean      write;
    public boolean      delete;
    public boolean      create;
    public boolean      admin;

    // *** ACCESSORS ***
    public boolean hasReadPermission() {
        // Read is implied by write, delete or admin, but not by create alone: read=false with
        // delete=true gives true, while read=false with only create=true gives false.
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
        // Admin alone counts as all permissions, because every other accessor already returns true
        // when admin is set.
        return hasAdminPermission();
    }

    public boolean hasAnyPermissions() {
        // This is true as soon as any raw flag is set, because each accessor is an OR over raw
        // flags.
        return hasReadPermission() || hasWritePermission() || hasDeletePermission() || hasCreatePermission() || hasAdminPermission();
    }

    public boolean hasNoPermissions() {
        return !hasAnyPermissions();
    }

    // *** MERGE METHODS ***
    public ArtifactPermissionsItem mergeWith(ArtifactPermissionsItem artifactPermissionsItem) {
        // Merges in place as a union of both sides' effective rights and returns this for
        // chaining; the argument must not be null. Merging an item with only admin set into an
        // empty one stores all five flags as true.
        this.read   = hasReadPermission()   || artifactPermissionsItem.hasReadPermission();
        this.write  = hasWritePermission()  || artifactPermissionsItem.hasWritePermission();
        this.delete = hasDeletePermission() || artifactPermissionsItem.hasDeletePermission();
        this.create = hasCreatePermission() || artifactPermissionsItem.hasCreatePermission();
        this.admin  = hasAdminPermission()  || artifactPermissionsItem.hasAdminPermission();
        return this;
    }

    // *** VISITOR PATTERN ***
    public void accept(IBlueprintPermissionsVisitor blueprintPermissionsVisitor) {
        blueprintPermissionsVisitor.visit(this);
    }

    // *** EQUALS AND HASHCODE ***
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof ArtifactPermissionsItem)) return false;
        ArtifactPermissionsItem api = (ArtifactPermissionsItem) o;
        // Compares raw flags, not effective rights, so an item with only admin set and one with
        // all five set answer every query alike but are not equal.
        return Objects.equals(this.read,    api.read)   &&
               Objects.equals(this.write,   api.write)  &&
               Objects.equals(this.delete,  api.delete) &&
               Objects.equals(this.create,  api.create) &&
               Objects.equals(this.admin,   api.admin);
    }

    @Override
    public int hashCode() {
        return Objects.hash(this.read, this.write, this.delete, this.create, this.admin);
    }

    // *** FACTORY METHODS ***
    public static ArtifactPermissionsItem createWithNoPermissions() {
        return build(false, false, false, false, false);
    }

    public static ArtifactPermissionsItem createWithAllPermissions() {
        return build(true, true, true, true, true);
    }

    /**
     * Stores the flags exactly as given; implied rights are not filled in.
     */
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
