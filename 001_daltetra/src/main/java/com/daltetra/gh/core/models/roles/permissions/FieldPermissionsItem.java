/*
 * Holds read and write flags for a single field, where write implies read. The accessors derive
 * rights from the raw flags, and mergeWith unions another item into this one. accept reports the
 * item to a visitor together with a field id supplied by the caller, because the item does not
 * store its own id. Equality and hashing use the raw flags.
 */
package com.daltetra.gh.core.models.roles.permissions;

import com.daltetra.gh.core.visitors.IBlueprintPermissionsVisitor;

import java.util.Objects;

public class FieldPermissionsItem {
    // *** PERMISSION FLAGS ***
    public boolean          read;
    public boolean          write;

    // *** ACCESSORS ***
    public boolean hasReadPermission() {
        // Write implies read, so read=false with write=true still reports read access.
        return read || write;
    }

    public boolean hasWritePermission() {
        return write;
    }

    public boolean hasAllPermissions() {
        // This reduces to the write flag alone because write implies read: {read=true,
        // write=false} gives false and {read=false, write=true} gives true.
        return hasReadPermission() && hasWritePermission();
    }

    public boolean hasAnyPermissions() {
        return hasReadPermission() || hasWritePermission();
    }

    public boolean hasNoPermissions() {
        return !hasAnyPermissions();
    }

    // *** MERGE METHODS ***
    public FieldPermissionsItem mergeWith(FieldPermissionsItem fieldPermissionsItem) {
        // Unions effective rights in place and returns this; the argument must not be null.
        // Merging {false, true} into {false, false} stores read=true and write=true, making the
        // implied read explicit.
        this.read   = hasReadPermission()   || fieldPermissionsItem.hasReadPermission();
        this.write  = hasWritePermission()  || fieldPermissionsItem.hasWritePermission();
        return this;
    }

    // *** VISITOR PATTERN ***
    public void accept(IBlueprintPermissionsVisitor blueprintPermissionsVisitor, String fieldId) {
        blueprintPermissionsVisitor.visit(fieldId, this);
    }

    // *** EQUALS AND HASHCODE ***
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof FieldPermissionsItem)) return false;
        FieldPermissionsItem fp = (FieldPermissionsItem) o;
        // Compares raw flags, so {false, true} and {true, true} grant the same access but are not
        // equal.
        return Objects.equals(this.read,   fp.read)  &&
               Objects.equals(this.write,  fp.write);
    }

    @Override
    public int hashCode() {
        return Objects.hash(this.read, this.write);
    }

    // *** FACTORY METHODS ***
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
