package com.daltetra.gh.core.services.artifacts.context;

import com.daltetra.gh.core.models.enriched.EnrichedArtifact;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nullable;

public class EnrichedArtifactContext {
    /***
     * Allow to create a context that is thread-local.
     * That context is temporary, and is cleared when the container that created it is closed.
     * If a context already exists in the current thread, it will not create a new one but use the existing one.
     * Nested calls return child containers, so that only the outermost caller removes the context.
     */
    public static EnrichedArtifactContextContainer attachNewContextOrKeepExistingOne() {
        // A second attach on the same thread shares the parent's cache; its container's close
        // leaves the context in place, so only the outermost try-with-resources clears it.
        if (hasContext()) {
            return new ChildContextContainer(currentContext.get());
        }
        ParentContextContainer context = new ParentContextContainer();
        // Stored before returning so that nested calls made while this container is open see it
        // through hasContext.
        currentContext.set(context);
        return context;
    }

    private static boolean hasContext() {
        return currentContext.get() != null;
    }

    private static void clearContext() {
        // remove rather than set(null), so pooled threads do not keep the entry or its cache after
        // the outermost close.
        currentContext.remove();
    }

    /***
     * The ThreadLocal is the holder of the context itself.
     */
    private static final ThreadLocal<ParentContextContainer> currentContext = new ThreadLocal<>();

    public interface EnrichedArtifactContextContainer extends AutoCloseable {
        void addEnrichedArtifact(EnrichedArtifact enrichedArtifact);
        @Nullable
        EnrichedArtifact getEnrichedArtifact(String artifactId);
        /***
         * Release the context.
         * Only the parent container actually clears the context of the current thread.
         */
        void close();
    }
    /**
     * The actual created context, returned when no context existed yet in the current thread.
     */
    private static class ParentContextContainer implements EnrichedArtifactContextContainer {
        /**
         * Keyed by artifact id, so adding a second enriched artifact with the same id replaces the
         * first. The map is only reached through this thread's context.
         */
        public final Map<String, EnrichedArtifact> enrichedArtifactsCacheMap = new HashMap<>();

        @Override
        public void close() {
            clearContext();
        }

        @Override
        public void addEnrichedArtifact(EnrichedArtifact enrichedArtifact) {
            // Reads enrichedArtifact.artifact.id, so a null argument or a null artifact throws
            // here.
            enrichedArtifactsCacheMap.put(enrichedArtifact.artifact.id, enrichedArtifact);
        }

        @Override
        @Nullable
        public EnrichedArtifact getEnrichedArtifact(String artifactId) {
            return enrichedArtifactsCacheMap.get(artifactId);
        }
    }

    /**
     * This is the child context container, that will be returned in case of a context
     * already being present. It does not have a context itself, and will delegate
     * the actual context to its parent.
     */
    private static class ChildContextContainer implements EnrichedArtifactContextContainer {
        /**
         * Holds the same instance stored in the ThreadLocal, so additions made through a child are
         * visible to the parent and to later children.
         */
        private final ParentContextContainer parentContextContainer;

        private ChildContextContainer(ParentContextContainer parentContextContainer) {
            this.parentContextContainer = parentContextContainer;
        }

        @Override
        public void addEnrichedArtifact(EnrichedArtifact enrichedArtifact) {
            this.parentContextContainer.addEnrichedArtifact(enrichedArtifact);
        }

        @Override
        @Nullable
        public EnrichedArtifact getEnrichedArtifact(String artifactId) {
            return this.parentContextContainer.getEnrichedArtifact(artifactId);
        }

        @Override
        public void close() {
            // do nothing here
            // the parent is supposed to clear the actual context
        }
    }

}
