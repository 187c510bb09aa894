/*
 * Ties the generic handler contract to uploaded-file relationships, adding no members.
 */
package com.daltetra.gh.core.services.relationships.handlers;

import com.daltetra.gh.core.models.relationships.UploadedFileRelationship;

public interface IUploadedFileRelationshipHandler extends IRelationshipHandler<UploadedFileRelationship> {
}
