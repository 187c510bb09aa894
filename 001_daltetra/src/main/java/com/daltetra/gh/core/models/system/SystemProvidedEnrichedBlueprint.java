/*
 * Describes a blueprint supplied by the system: its id, a locked flag, and a default version id
 * built from the blueprint id and a version string. The public factory returns the
 * single-default-version subclass. The private constructor keeps code outside this class from
 * adding other subclasses. Other version ids of the same blueprint are built on demand, and the
 * match methods compare blueprint ids only.
 */
package com.daltetra.gh.core.models.system;

import javax.annotation.Nonnull;
import com.daltetra.gh.core.models.blueprints.BlueprintVersionId;

public class SystemProvidedEnrichedBlueprint {

    @Nonnull
    public final String blueprintId;

    @Nonnull
    public final BlueprintVersionId defaultBlueprintVersionId;

    public final boolean systemLocked;

    private SystemProvidedEnrichedBlueprint(
        @Nonnull String blueprintId,
        boolean systemLocked, @Nonnull String defaultBlueprintVersionId) {
        this.blueprintId = blueprintId;
        this.systemLocked = systemLocked;
        // Built from the field just assigned, so the default version always carries this
        // blueprint's id.
        this.defaultBlueprintVersionId = BlueprintVersionId.build(this.blueprintId, defaultBlueprintVersionId);
    }

    public static SystemProvidedEnrichedBlueprint build(
        @Nonnull String blueprintId, boolean systemLocked, @Nonnull String defaultBlueprintVersionId) {
        return new SingleSystemProvidedEnrichedBlueprint(blueprintId, systemLocked, defaultBlueprintVersionId);
    }

    public BlueprintVersionId getSingleDefaultBlueprintVersionId() {
        return defaultBlueprintVersionId;
    }

    /**
     * The id of another system-provided version of this blueprint (e.g. one per kind of item).
     */
    public BlueprintVersionId findByVersionId(String versionId) {
        return BlueprintVersionId.build(this.blueprintId, versionId);
    }

    /**
     * A system blueprint whose artifacts use one default version.
     */
    public static class SingleSystemProvidedEnrichedBlueprint extends SystemProvidedEnrichedBlueprint {
        private SingleSystemProvidedEnrichedBlueprint(String blueprintId, boolean systemLocked, String defaultBlueprintVersionId) {
            super(blueprintId, systemLocked, defaultBlueprintVersionId);
        }
    }

    public boolean matchBlueprint(String otherBlueprintId) {
        // A null argument yields false rather than throwing.
        return blueprintId.equals(otherBlueprintId);
    }

    public boolean matchBlueprint(BlueprintVersionId otherBlueprintVersionId) {
        // Ignores the version part of the argument; a null argument throws.
        return blueprintId.equals(otherBlueprintVersionId.blueprintId);
    }
}
