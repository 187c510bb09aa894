/*
 * An entity that exposes an id and an owner that may be null.
 */
package com.daltetra.gh.core.models.relationships;

import javax.annotation.Nullable;

public interface RelationshipEntity {
    String getId();
    @Nullable String getOwner();
}
