/*
 * Read and write flags for a single field, where write implies read. The has* methods compute
 * effective permissions, and mergeWith unions another item into this one in place. Visitor
 * dispatch passes the field id alongside the item, since the item does not store it.
 */
package com.daltetra.gh.core.models.roles.permissions;

import com.daltetra.gh.core.visitors.IBlueprintPermissionsVisitor;

import java.util.Objects;

public class FieldPermissionsItem {
    public boolean read;
    public boolean write;

    public FieldPermissionsItem() {}

    public boolean hasReadPermission() {
        return read || write;
    }

    public boolean hasWritePermission() {
        return write;
    }

    public boolean hasAllPermissions() {
        // In effect this equals the write flag, since write alone makes the read check true.
        return hasReadPermission() && hasWritePermission();
    }

    public boolean hasAnyPermissions() {
        return hasReadPermission() || hasWritePermission();
    }

    public boolean hasNoPermissions() {
        return !hasAnyPermissions();
    }

    public FieldPermissionsItem mergeWith(FieldPermissionsItem fieldPermissionsItem) {
        // Mutates and returns this; e.g. this = {read only} merged with {write only} leaves both
        // fields true. A null argument throws NullPointerException.
        read = hasReadPermission() || fieldPermissionsItem.hasReadPermission();
        write = hasWritePermission() || fieldPermissionsItem.hasWritePermission();
        return this;
    }

    public void accept(IBlueprintPermissionsVisitor blueprintPermissionsVisitor, String fieldId) {
        blueprintPermissionsVisitor.visit(fieldId, this);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof FieldPermissionsItem fp)) return false;
        // Raw flags are compared, so build(false, true) and build(true, true) are unequal despite
        // equal effective permissions.
        return Objects.equals(read, fp.read) && Objects.equals(write, fp.write);
    }

    @Override
    public int hashCode() {
        return Objects.hash(read, write);
    }

    public static FieldPermissionsItem buildWithNoPermissions() {
        return build(false, false);
    }

    public static FieldPermissionsItem buildWithAllPermissions() {
        return build(true, true);
    }

    public static FieldPermissionsItem build(boolean read, boolean write) {
        FieldPermissionsItem fieldPermissionsItem = new FieldPermissionsItem();
        fieldPermissionsItem.read = read;
        fieldPermissionsItem.write = write;
        return fieldPermissionsItem;
    }
}
