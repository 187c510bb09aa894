/*
 * Lazily builds and serves a per-instance map from blueprint version ID to enriched blueprint
 * version. The map holds the default versions of system blueprints plus every version of
 * system-locked ones. The first lookup loads it once under a lock; later lookups read it without
 * locking, and a missing version raises RuntimeException.
 */
package com.daltetra.gh.core.services.system;

import com.daltetra.gh.core.models.blueprints.BlueprintVersionId;
import com.daltetra.gh.core.models.enriched.EnrichedBlueprintVersion;
import com.daltetra.gh.core.models.system.SystemProvidedEnrichedBlueprint;
import com.daltetra.gh.core.services.blueprints.IBlueprintsDataService;

import java.io.IOException;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class SystemProvidedBlueprintVersionsCacheService implements ISystemProvidedBlueprintVersionsCacheService {

    /**
     * Set only after the map is fully populated, so a thread that reads true also sees every
     * entry. If listing the versions throws, the flag stays false and the next lookup retries.
     */
    private final AtomicBoolean loaded = new AtomicBoolean(false);
    private final ConcurrentHashMap<BlueprintVersionId, EnrichedBlueprintVersion> daltetraEnrichedVersionsBlueprintVersionMap = new ConcurrentHashMap<>();

    @Autowired private IBlueprintsDataService blueprintsDataService;

    private synchronized void initBlueprintVersion(IBlueprintsDataService blueprintsDataService) throws IOException {
        // Re-checked under the lock so that threads racing past the unsynchronised check in the
        // lookup still load the map only once.
        if (!loaded.get()) {
            // Keeps only versions whose blueprint is a system blueprint and which are that
            // blueprint's declared default version, keyed by version ID; for system-locked
            // blueprints (whose versions are all system-provided) every version is kept.
            blueprintsDataService.listBlueprintVersions().stream()
                    .filter(uiBlueprintVersion -> SystemProvidedConstants.SYSTEM_BLUEPRINT_BY_ID.containsKey(uiBlueprintVersion.blueprint.id) && (Objects.equals(SystemProvidedConstants.SYSTEM_BLUEPRINT_BY_ID.get(uiBlueprintVersion.blueprint.id).defaultBlueprintVersionId, uiBlueprintVersion.blueprintVersion.id)
                            || SystemProvidedConstants.isArtifactsSystemLockEnabledForBlueprint(uiBlueprintVersion.blueprint.id)))
                    .forEach(uiBlueprintVersion -> daltetraEnrichedVersionsBlueprintVersionMap.put(uiBlueprintVersion.blueprintVersion.id, uiBlueprintVersion));

            loaded.set(true);
        }
    }

    @Override
    public EnrichedBlueprintVersion getSystemEnrichedDefaultBlueprintVersion(SystemProvidedEnrichedBlueprint blueprint) throws IOException {
        // Enforced only when assertions are enabled. A null defaultBlueprintVersionId reaches
        // ConcurrentHashMap.get, which throws NullPointerException instead of the not-found error.
        assert blueprint != null;
        return getSystemEnrichedDefaultBlueprintVersion(blueprint.defaultBlueprintVersionId);
    }

    @Override
    public EnrichedBlueprintVersion getSystemEnrichedDefaultBlueprintVersion(BlueprintVersionId blueprintVersionId) throws IOException {
        if (!loaded.get()) initBlueprintVersion(blueprintsDataService);

        EnrichedBlueprintVersion enrichedBlueprintVersion = daltetraEnrichedVersionsBlueprintVersionMap.get(blueprintVersionId);
        // Nothing here reloads the map, so a version missing at first load always lands here. An
        // example is a non-default version of a blueprint that isn't system-locked.
        if (enrichedBlueprintVersion == null) throw new RuntimeException("Default blueprint version for system blueprint not found: " + blueprintVersionId);
        return enrichedBlueprintVersion;
    }
}
