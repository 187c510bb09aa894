/*
 * Pairs a field id with a READ or WRITE permission, created through its static factory.
 */
package com.daltetra.gh.core.models.search;

import com.daltetra.j2ts.annotations.UIModel;

@UIModel
public class FieldPermissionArtifactPostFilter {

    public enum PermissionType {
        READ,
        WRITE
    }

    public String fieldId;
    public PermissionType permission;

    /**
     * Both values are stored as given, with no null checks.
     */
    public static FieldPermissionArtifactPostFilter build(String fieldId, PermissionType permissionType) {
        FieldPermissionArtifactPostFilter fieldPermissionArtifactPostFilter = new FieldPermissionArtifactPostFilter();
        fieldPermissionArtifactPostFilter.fieldId = fieldId;
        fieldPermissionArtifactPostFilter.permission = permissionType;
        return fieldPermissionArtifactPostFilter;
    }
}
