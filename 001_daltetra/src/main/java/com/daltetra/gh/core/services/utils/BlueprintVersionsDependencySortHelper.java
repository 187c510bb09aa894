package com.daltetra.gh.core.services.utils;

import com.daltetra.gh.core.models.blueprints.BlueprintVersionExport;
import com.daltetra.gh.core.services.validation.errors.ValidationException;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Orders exported blueprint versions so that each one comes after the version it originates from.
 */
public class BlueprintVersionsDependencySortHelper {

    private BlueprintVersionsDependencySortHelper() {
    }

    /**
     * Versions whose origin is absent, or not part of the list, come first; the input order is
     * kept among versions that are otherwise unordered.
     *
     * @throws ValidationException if the origins form a cycle or a version id appears twice
     */
    public static List<BlueprintVersionExport> sortBlueprintVersionsWithOriginVersion(List<BlueprintVersionExport> blueprintVersions) {
        if (blueprintVersions == null) {
            return new ArrayList<>();
        }
        Map<String, BlueprintVersionExport> byVersionId = new LinkedHashMap<>();
        for (BlueprintVersionExport export : blueprintVersions) {
            String versionId = versionIdOf(export);
            if (byVersionId.put(versionId, export) != null) {
                throw new ValidationException("Blueprint version id " + versionId + " appears more than once");
            }
        }

        List<BlueprintVersionExport> sorted = new ArrayList<>(blueprintVersions.size());
        Set<String> placed = new HashSet<>();
        while (sorted.size() < blueprintVersions.size()) {
            boolean progress = false;
            for (BlueprintVersionExport export : blueprintVersions) {
                String versionId = versionIdOf(export);
                if (placed.contains(versionId)) {
                    continue;
                }
                String origin = export.originVersionId;
                if (origin == null || !byVersionId.containsKey(origin) || placed.contains(origin)) {
                    sorted.add(export);
                    placed.add(versionId);
                    progress = true;
                }
            }
            if (!progress) {
                throw new ValidationException("The origin versions of the blueprint versions form a cycle");
            }
        }
        return sorted;
    }

    private static String versionIdOf(BlueprintVersionExport export) {
        if (export.blueprintVersion == null || export.blueprintVersion.id == null) {
            throw new ValidationException("A blueprint version to import has no id");
        }
        return export.blueprintVersion.id.versionId;
    }
}
