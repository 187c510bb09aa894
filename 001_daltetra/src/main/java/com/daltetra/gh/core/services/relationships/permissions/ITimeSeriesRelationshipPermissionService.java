/*
 * Relationship permission contract for time-series relationships, adding no methods.
 */
package com.daltetra.gh.core.services.relationships.permissions;

public interface ITimeSeriesRelationshipPermissionService extends IRelationshipPermissionService {
}
