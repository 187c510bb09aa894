/*
 * Keeps a per-thread cache of role sets for blueprints, blueprint versions, existing artifacts and
 * deleted artifacts. A caller opens the cache with attachNewContext and ends it by closing the
 * returned container or by calling clearContext. The add methods store a copy of the roles only
 * while a context is attached and only while the target map is below WATCH_DOG entries. The get
 * methods return null both when no context is attached and when the key is absent, so a caller
 * cannot tell these two cases apart.
 */
package com.daltetra.gh.core.services.roles_and_permissions.context;

import com.daltetra.dip.DKUApp;
import com.daltetra.gh.core.models.blueprints.BlueprintVersionId;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class UserRolesCacheContext {

    private static final ThreadLocal<ContextContainer> currentContext = new ThreadLocal<>();
    /**
     * Read once, when the class loads, from the "dku.govern.roles-cache.watch-dog" parameter, with
     * a default of 1,000,000. It caps each of the four maps separately. Once a map reaches the
     * cap, every later add to that map is skipped, including an overwrite of a key that is already
     * there.
     */
    private static final long WATCH_DOG = DKUApp.getParams().getLongParam("dku.govern.roles-cache.watch-dog", 1_000_000);

    public static boolean hasContext() {
        return currentContext.get() != null;
    }

    /**
     * Contexts cannot nest: a second attach on the same thread throws until the first context is
     * cleared. Pairing this call with try-with-resources on the returned container makes sure the
     * context is cleared.
     */
    public static ContextContainer attachNewContext() {
        if (hasContext()) {
            throw new IllegalStateException("Context already exists");
        }
        ContextContainer context = new ContextContainer();
        currentContext.set(context);
        return context;
    }

    public static void clearContext() {
        currentContext.remove();
    }

    public static void addBlueprintLevelRoles(String blueprintId, Set<String> roles) {
        if (hasContext() && currentContext.get().blueprintsRoles.size() < WATCH_DOG) {
            // The roles are copied, so later changes to the caller's set do not reach the cache.
            // The matching get method returns the stored set itself, so a caller that modifies the
            // returned set changes the cached value.
            currentContext.get().blueprintsRoles.put(blueprintId, new HashSet<>(roles));
        }
    }

    public static Set<String> getBlueprintLevelRolesOrNull(String blueprintId) {
        if (hasContext()) {
            return currentContext.get().blueprintsRoles.get(blueprintId);
        }
        return null;
    }

    public static void addBlueprintVersionLevelRoles(BlueprintVersionId blueprintVersionId, Set<String> roles) {
        if (hasContext() && currentContext.get().blueprintVersionsRoles.size() < WATCH_DOG) {
            currentContext.get().blueprintVersionsRoles.put(blueprintVersionId, new HashSet<>(roles));
        }
    }

    public static Set<String> getBlueprintVersionLevelRolesOrNull(BlueprintVersionId blueprintVersionId) {
        if (hasContext()) {
            return currentContext.get().blueprintVersionsRoles.get(blueprintVersionId);
        }
        return null;
    }

    public static void addArtifactExistingLevelRoles(String artifactId, Set<String> roles) {
        if (hasContext() && currentContext.get().artifactsExistingRoles.size() < WATCH_DOG) {
            currentContext.get().artifactsExistingRoles.put(artifactId, new HashSet<>(roles));
        }
    }

    public static Set<String> getArtifactExistingLevelRolesOrNull(String artifactId) {
        if (hasContext()) {
            return currentContext.get().artifactsExistingRoles.get(artifactId);
        }
        return null;
    }

    public static void addArtifactDeletedLevelRoles(String artifactId, Set<String> roles) {
        if (hasContext() && currentContext.get().artifactsDeletedRoles.size() < WATCH_DOG) {
            currentContext.get().artifactsDeletedRoles.put(artifactId, new HashSet<>(roles));
        }
    }

    public static Set<String> getArtifactDeletedLevelRolesOrNull(String artifactId) {
        if (hasContext()) {
            return currentContext.get().artifactsDeletedRoles.get(artifactId);
        }
        return null;
    }

    /**
     * Holds the four role maps for one thread. close() removes whatever context is attached to the
     * calling thread, not specifically this instance, so closing it on a different thread does not
     * detach it.
     */
    public static class ContextContainer implements AutoCloseable {
        public Map<String, Set<String>> blueprintsRoles = new HashMap<>();
        public Map<BlueprintVersionId, Set<String>> blueprintVersionsRoles = new HashMap<>();
        public Map<String, Set<String>> artifactsExistingRoles = new HashMap<>();
        public Map<String, Set<String>> artifactsDeletedRoles = new HashMap<>();

        @Override
        public void close() {
            clearContext();
        }
    }
}
