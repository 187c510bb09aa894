package com.daltetra.gh.core.models.relationships;

import javax.annotation.Nullable;

/**
 * A relationship whose target changed, with the target id it had before.
 */
public record RelationshipWithPreviousEntityId<T extends Relationship>(T relationship, @Nullable String previousEntityId) {
}
