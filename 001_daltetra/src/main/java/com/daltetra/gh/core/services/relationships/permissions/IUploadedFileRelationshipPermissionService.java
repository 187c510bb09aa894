/*
 * Relationship permission contract for uploaded-file relationships, adding no methods.
 */
package com.daltetra.gh.core.services.relationships.permissions;

public interface IUploadedFileRelationshipPermissionService extends IRelationshipPermissionService {
}
