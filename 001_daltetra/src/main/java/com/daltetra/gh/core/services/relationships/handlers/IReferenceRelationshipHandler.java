/*
 * Ties the generic handler contract to reference relationships, adding no members.
 */
package com.daltetra.gh.core.services.relationships.handlers;

import com.daltetra.gh.core.models.relationships.ReferenceRelationship;

public interface IReferenceRelationshipHandler extends IRelationshipHandler<ReferenceRelationship> {


}
