/*
 * Shares a per-thread cache of EnrichedBlueprintVersion objects, keyed by BlueprintVersionId,
 * across nested code paths. The first attachNewContextOrKeepExistingOne call on a thread installs
 * a ParentContextContainer in the ThreadLocal. Nested calls made while it is set get
 * ChildContextContainer wrappers that read and write the same parent map. Only closing the parent
 * clears the ThreadLocal, so the outermost container must be closed, as with try-with-resources,
 * or the cache stays on the thread.
 */
package com.daltetra.gh.core.services.artifacts.context;

import com.daltetra.gh.core.models.blueprints.BlueprintVersionId;
import com.daltetra.gh.core.models.enriched.EnrichedBlueprintVersion;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nullable;

public class EnrichedBlueprintVersionContext {

    /**
     * Holds only the outermost container; children are never stored here, so the value is either
     * null or the parent.
     */
    private static final ThreadLocal<ParentContextContainer> currentContext = new ThreadLocal<>();

    public static EnrichedBlueprintVersionContextContainer
                    attachNewContextOrKeepExistingOne() {
        // Nested call: wrap the existing parent so that closing this handle leaves the shared
        // cache in place.
        if (hasContext()) {
            return new ChildContextContainer(currentContext.get());
        }

        final ParentContextContainer context = new ParentContextContainer();
        currentContext.set(context);

        return context;
    }

    private static boolean hasContext() {
        return currentContext.get() != null;
    }

    private static void clearContext() {
        currentContext.remove();
    }

    public interface EnrichedBlueprintVersionContextContainer extends AutoCloseable {

        void addEnrichedBlueprintVersion(EnrichedBlueprintVersion enrichedBlueprintVersion);

        @Nullable
        EnrichedBlueprintVersion getEnrichedBlueprintVersion(BlueprintVersionId blueprintVersionId);

        @Override
        void close();
    }

    private static class ParentContextContainer implements EnrichedBlueprintVersionContextContainer {

        public final Map<BlueprintVersionId, EnrichedBlueprintVersion> enrichedBlueprintVersionsCacheMap = new HashMap<>();

        @Override
        public void close() {
            // Removes the ThreadLocal entry, so the next attach on this thread starts with a new,
            // empty map.
            EnrichedBlueprintVersionContext.clearContext();
        }

        @Override
        public void addEnrichedBlueprintVersion(EnrichedBlueprintVersion enrichedBlueprintVersion) {
            // Keyed by the version's own id, so a later add with the same id replaces the earlier
            // entry.
            enrichedBlueprintVersionsCacheMap.put(enrichedBlueprintVersion.blueprintVersion.id, enrichedBlueprintVersion);
        }

        @Nullable
        @Override
        public EnrichedBlueprintVersion getEnrichedBlueprintVersion(BlueprintVersionId blueprintVersionId) {
            // Null when no version with that id has been added since the parent was attached.
            return enrichedBlueprintVersionsCacheMap.get(blueprintVersionId);
        }

    }

    private static class ChildContextContainer implements EnrichedBlueprintVersionContextContainer {

        private final ParentContextContainer parentContextContainer;

        private ChildContextContainer(ParentContextContainer parentContextContainer) {
            this.parentContextContainer = parentContextContainer;
        }

        /**
         * A child's close is a no-op, so inner try-with-resources blocks do not drop the cache the
         * outer caller still uses.
         */
        @Override
        public void close() {
            // do nothing
        }

        @Override
        public void addEnrichedBlueprintVersion(EnrichedBlueprintVersion enrichedBlueprintVersion) {
            parentContextContainer.addEnrichedBlueprintVersion(enrichedBlueprintVersion);
        }

        @Nullable
        @Override
        public EnrichedBlueprintVersion getEnrichedBlueprintVersion(BlueprintVersionId blueprintVersionId) {
            return parentContextContainer.getEnrichedBlueprintVersion(blueprintVersionId);
        }
    }
}
