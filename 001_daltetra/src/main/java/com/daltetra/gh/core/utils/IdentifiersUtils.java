package com.daltetra.gh.core.utils;

import com.daltetra.dip.server.controllers.NotFoundException;
import com.daltetra.gh.core.services.validation.errors.ValidationException;
import com.daltetra.j2ts.annotations.UIModel;

import java.util.Arrays;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

/**
 * Utility class that defines model IDs builder and validator
 */
public class IdentifiersUtils {

    /**
     * Joins and splits every id; a human readable part can never contain it, so splitting is
     * unambiguous.
     */
    public static final String SEPARATOR = ".";

    public static final String BLUEPRINT_PREFIX = "bp";

    public static final String BLUEPRINT_VERSION_PREFIX = "bv";

    public static final String ARTIFACT_PREFIX = "ar";

    public static final String UPLOADED_FILE_PREFIX = "uf";

    public static final String ROLE_PREFIX = "ro";

    public static final String TIME_SERIES_PREFIX = "ts";

    public static final String CUSTOM_PAGE_PREFIX = "cp";

    /**
     * Constant for the prefix of a {@link com.daltetra.gh.core.models.blueprints.BlueprintVersionMigrationPath} id.
     * BlueprintVersionMigrationPath ids starts with this prefix, then follows a human readable identifier.
     */
    public static final String BLUEPRINT_VERSION_MIGRATION_PATH_PREFIX = "mp";

    /**
     * Prefix of an instance action id, followed by a human readable identifier, for example "ia.my_action".
     */
    public static final String INSTANCE_ACTION_PREFIX = "ia";

    /**
     * Regular expression defining the format of human readable identifiers for custom items (Blueprints but also Blueprint Versions, Custom Pages, Artifacts, etc...).
     * Human readable identifiers are substrings of valid GH Ids. Alphanumeric characters, underscores and dashes are allowed.
     */
    public static final String HUMAN_READABLE_ID_REGEXP = "[a-zA-Z0-9-_]+";

    /**
     * ID source. All blueprint, blueprint version, and custom page IDs contains their source name in their ID.
     * System source generated IDs have the following form : bp.system.{human_readable_id}
     * Plugin generated IDs have following form: bp.plugin.{plugin_id}.{human_readable_id}
     * Custom generated IDs have following form: bp.{human_readable_id}
     */
    @UIModel
    public enum ItemSource {
        /**
         * Ids of this source carry the "system" token as their second part.
         */
        SYSTEM,
        /**
         * Ids of this source carry "plugin" then the plugin id before the identifier.
         */
        PLUGIN,
        /**
         * Never written into an id: a two part id implies this source.
         */
        CUSTOM
    }

    /**
     * Builds for example "bp.system.my_bp" from "my_bp".
     */
    public static String buildBlueprintIdForSystem(String identifier) {
        if (!isValidHumanReadableId(identifier)) {
            throw new ValidationException("Invalid blueprint ID: " + identifier);
        }
        return buildMultiPartsId(BLUEPRINT_PREFIX, ItemSource.SYSTEM.name().toLowerCase(), identifier);
    }

    /**
     * Builds for example "bp.plugin.my_plugin.my_bp"; both parts are validated so neither can
     * inject a separator.
     */
    public static String buildBlueprintIdForPlugin(String pluginId, String identifier) {
        if (!isValidHumanReadableId(pluginId)) {
            throw new ValidationException("Invalid plugin ID: " + pluginId);
        }
        if (!isValidHumanReadableId(identifier)) {
            throw new ValidationException("Invalid blueprint ID: " + identifier);
        }
        return buildMultiPartsId(BLUEPRINT_PREFIX, ItemSource.PLUGIN.name().toLowerCase(), pluginId, identifier);
    }

    /**
     * Builds for example "bp.my_bp", with no source token.
     */
    public static String buildBlueprintIdForCustom(String identifier) {
        if (!isValidHumanReadableId(identifier)) {
            throw new ValidationException("Invalid blueprint ID: " + identifier);
        }
        return buildMultiPartsId(BLUEPRINT_PREFIX, identifier);
    }

    public static String buildBlueprintVersionIdForSystem(String identifier) {
        if (!isValidHumanReadableId(identifier)) {
            throw new ValidationException("Invalid blueprint version ID: " + identifier);
        }
        return buildMultiPartsId(BLUEPRINT_VERSION_PREFIX, ItemSource.SYSTEM.name().toLowerCase(), identifier);
    }

    public static String buildBlueprintVersionIdForPlugin(String pluginId, String identifier) {
        if (!isValidHumanReadableId(pluginId)) {
            throw new ValidationException("Invalid plugin ID: " + pluginId);
        }
        if (!isValidHumanReadableId(identifier)) {
            throw new ValidationException("Invalid blueprint version ID: " + identifier);
        }
        return buildMultiPartsId(BLUEPRINT_VERSION_PREFIX, ItemSource.PLUGIN.name().toLowerCase(), pluginId, identifier);
    }

    public static String buildBlueprintVersionIdForCustom(String identifier) {
        if (!isValidHumanReadableId(identifier)) {
            throw new ValidationException("Invalid blueprint version ID: " + identifier);
        }
        return buildMultiPartsId(BLUEPRINT_VERSION_PREFIX, identifier);
    }

    public static String buildCustomPageIdForSystem(String identifier) {
        if (!isValidHumanReadableId(identifier)) {
            throw new ValidationException("Invalid custom page ID: " + identifier);
        }
        return buildMultiPartsId(CUSTOM_PAGE_PREFIX, ItemSource.SYSTEM.name().toLowerCase(), identifier);
    }

    public static String buildCustomPageIdForPlugin(String pluginId, String identifier) {
        if (!isValidHumanReadableId(pluginId)) {
            throw new ValidationException("Invalid plugin ID: " + pluginId);
        }
        if (!isValidHumanReadableId(identifier)) {
            // The message says custom page version although the id built is a custom page id.
            throw new ValidationException("Invalid custom page version ID: " + identifier);
        }
        return buildMultiPartsId(CUSTOM_PAGE_PREFIX, ItemSource.PLUGIN.name().toLowerCase(), pluginId, identifier);
    }

    public static String buildCustomPageIdForCustom(String identifier) {
        if (!isValidHumanReadableId(identifier)) {
            throw new ValidationException("Invalid custom page ID: " + identifier);
        }
        return buildMultiPartsId(CUSTOM_PAGE_PREFIX, identifier);
    }

    /**
     * Migration path ids are only ever built in the two part custom form, for example "mp.path1".
     */
    public static String buildMigrationPathId(String identifier) {
        if (!isValidHumanReadableId(identifier)) {
            throw new ValidationException("Invalid blueprint version migration path ID: " + identifier);
        }
        return buildMultiPartsId(BLUEPRINT_VERSION_MIGRATION_PATH_PREFIX, identifier);
    }

    public static String buildInstanceActionId(String identifier) {
        if (!isValidHumanReadableId(identifier)) {
            throw new ValidationException("Invalid instance action ID: " + identifier);
        }
        return buildMultiPartsId(INSTANCE_ACTION_PREFIX, identifier);
    }

    public static boolean isValidBlueprintId(String blueprintId) {
        return isValidMultiSourceId(blueprintId, BLUEPRINT_PREFIX);
    }

    public static boolean isValidBlueprintVersionId(String blueprintVersionId) {
        return isValidMultiSourceId(blueprintVersionId, BLUEPRINT_VERSION_PREFIX);
    }

    public static boolean isValidCustomPageId(String customPageId) {
        return isValidMultiSourceId(customPageId, CUSTOM_PAGE_PREFIX);
    }

    public static boolean isValidBlueprintVersionMigrationPathId(String migrationPathId) {
        return isValidMultiSourceId(migrationPathId, BLUEPRINT_VERSION_MIGRATION_PATH_PREFIX);
    }

    /**
     * Rejects null and the empty string, and any dot, so a validated part never splits into more
     * parts.
     */
    public static boolean isValidHumanReadableId(String identifier) {
        if (identifier == null) {
            return false;
        }
        return identifier.matches(HUMAN_READABLE_ID_REGEXP);
    }

    /**
     * Checks prefix.id, prefix.system.id or prefix.plugin.pluginId.id; all parts, the prefix
     * included, must match the human readable pattern.
     */
    private static boolean isValidMultiSourceId(String itemId, String prefix) {
        if (StringUtils.isBlank(itemId)) {
            return false;
        }

        // StringUtils.split drops empty tokens, so "bp..x" splits into two parts and is accepted
        // as "bp.x".
        String[] elements = StringUtils.split(itemId, SEPARATOR);

        // Verifies the size, it must be between 2 and 4.
        if (elements.length < 2 || elements.length > 4) {
            return false;
        }

        // Verifies first element starts with given prefix.
        if (!StringUtils.equals(elements[0], prefix)) {
            return false;
        }

        // Verifies components for tokens
        for (String el : elements) {
            if (!isValidHumanReadableId(el)) {
                return false;
            }
        }

        // Id of size 2 verifies prefix.customId, it's a valid custom ID
        if (elements.length == 2) {
            // Two parts such as "bp.foo" are a custom id even when foo is "system" or "plugin".
            return true;
        }

        // expected id size now is 3 or 4, must verify source
        try {
            // Case insensitive: "bp.SYSTEM.x" is accepted; unknown sources throw
            // IllegalArgumentException, caught below.
            ItemSource itemSource = ItemSource.valueOf(elements[1].toUpperCase());
            switch (itemSource) {
                // Id must be prefix.system.customId
                case SYSTEM:
                    return elements.length == 3;
                // Id must be prefix.plugin.pluginId.customId
                case PLUGIN:
                    return elements.length == 4;
                // CUSTOM as an explicit token, as in "bp.custom.x", is rejected.
                default: return false;
            }
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    /**
     * Extracts the identifier token from a blueprint ID.
     *
     * @return the identifier
     */
    public static String getIdentifierFromBlueprintId(String blueprintId) {
        if (!isValidBlueprintId(blueprintId)) {
            throw new ValidationException("Invalid blueprint ID: " + blueprintId);
        }
        String[] elements = StringUtils.split(blueprintId, SEPARATOR);
        // The identifier is always the last part, whatever the source.
        return elements[elements.length - 1];
    }

    /**
     * Extracts the identifier token from a blueprint version ID.
     *
     * @return the identifier
     */
    public static String getIdentifierFromBlueprintVersionId(String blueprintVersionId) {
        if (!isValidBlueprintVersionId(blueprintVersionId)) {
            throw new ValidationException("Invalid blueprint version ID: " + blueprintVersionId);
        }
        String[] elements = StringUtils.split(blueprintVersionId, SEPARATOR);
        return elements[elements.length - 1];
    }

    /**
     * Extracts the {@link ItemSource} token from a blueprint ID.
     *
     * @return the {@link ItemSource}
     */
    public static ItemSource getSourceFromBlueprintId(String blueprintId) {
        if (!isValidBlueprintId(blueprintId)) {
            throw new ValidationException("Invalid blueprint ID: " + blueprintId);
        }
        return getItemSourceFromMultiSourceId(blueprintId);
    }

    /**
     * Extracts the {@link ItemSource} token from a blueprint version ID.
     *
     * @return the {@link ItemSource}
     */
    public static ItemSource getSourceFromBlueprintVersionId(String blueprintVersionId) {
        if (!isValidBlueprintVersionId(blueprintVersionId)) {
            throw new ValidationException("Invalid blueprint version ID: " + blueprintVersionId);
        }
        return getItemSourceFromMultiSourceId(blueprintVersionId);
    }

    /**
     * Extracts the {@link ItemSource} token from a custom Page ID.
     *
     * @return the {@link ItemSource}
     */
    public static ItemSource getSourceFromCustomPageId(String customPageId) {
        if (!isValidCustomPageId(customPageId)) {
            throw new ValidationException("Invalid custom page ID: " + customPageId);
        }
        return getItemSourceFromMultiSourceId(customPageId);
    }

    /**
     * Extracts the {@link ItemSource} token from a migration path ID.
     *
     * @return the {@link ItemSource}
     */
    public static ItemSource getSourceFromBlueprintVersionMigrationPathId(String blueprintVersionMigrationPathId) {
        if (!isValidBlueprintVersionMigrationPathId(blueprintVersionMigrationPathId)) {
            throw new ValidationException("Invalid blueprint version migration path ID: " + blueprintVersionMigrationPathId);
        }
        return getItemSourceFromMultiSourceId(blueprintVersionMigrationPathId);
    }

    /**
     * Assumes the id was already validated; an unknown source token makes valueOf throw
     * IllegalArgumentException.
     */
    private static ItemSource getItemSourceFromMultiSourceId(String itemId) {
        String[] elements = StringUtils.split(itemId, SEPARATOR);
        if (elements.length == 2) { // item id without source implicitly designate Custom Item
            return ItemSource.CUSTOM;
        }
        // Item is either System or Plugin item
        String source = elements[1].toUpperCase();
        // Uppercased to match the enum, because ids hold the source in lower case.
        return ItemSource.valueOf(source);
    }

    /**
     * Pre-generates an ID for a {@link com.daltetra.gh.core.models.uploaded_files.UploadedFile}.<br>
     * It might be used before the very first push of a file occurs to ease the use of REST API routes.
     *
     * @param identifier a custom String identifier for the {@link com.daltetra.gh.core.models.uploaded_files.UploadedFile}
     * @return the final ID string
     */
    public static String buildUploadedFileId(String identifier) {
        if (!isValidHumanReadableId(identifier)) {
            throw new ValidationException("Invalid uploaded file ID: " + identifier);
        }
        return buildMultiPartsId(UPLOADED_FILE_PREFIX, identifier);
    }

    /**
     * Pre-generates an ID for a {@link com.daltetra.gh.core.models.time_series.TimeSeries}.<br>
     * It might be used before the very first push of a TimeSeries occurs to ease the use of REST API routes.
     *
     * @param identifier a custom String identifier for the {@link com.daltetra.gh.core.models.time_series.TimeSeries}
     * @return the final ID string
     */
    public static String buildTimeSeriesId(String identifier) {
        if (!isValidHumanReadableId(identifier)) {
            throw new ValidationException("Invalid time series ID: " + identifier);
        }
        return buildMultiPartsId(TIME_SERIES_PREFIX, identifier);
    }

    /**
     * Time series ids are "ts." followed by a sequence number, for example "ts.42"; ids above the
     * current sequence value cannot exist yet and are reported as not found.
     */
    public static void checkTimeSeriesIdValidity(String timeSeriesId, Long currentSequenceValue) throws NotFoundException {
        if (!isValid2PartsId(TIME_SERIES_PREFIX, timeSeriesId)) {
            throw new ValidationException("Invalid timeSeriesId: " + timeSeriesId);
        }
        // Safe to index 1 since isValid2PartsId ensured exactly two parts.
        String identifier = StringUtils.split(timeSeriesId, IdentifiersUtils.SEPARATOR)[1];
        try {
            // A human readable but non numeric part such as "ts.abc", or one too large for a long,
            // becomes a validation error.
            long proposeSeqId = Long.parseLong(identifier);
            // currentSequenceValue is unboxed here, so a null value throws NullPointerException.
            if (proposeSeqId > currentSequenceValue) {
                throw new NotFoundException("timeSeriesId '" + timeSeriesId + "' does not exist");
            }
        } catch (NumberFormatException e) {
            throw new ValidationException("Invalid timeSeriesId: " + timeSeriesId);
        }
    }

    public static String buildArtifactId(String identifier) {
        if (!isValidHumanReadableId(identifier)) {
            throw new ValidationException("Invalid artifact ID: " + identifier);
        }
        return buildMultiPartsId(ARTIFACT_PREFIX, identifier);
    }

    public static boolean isValidArtifactId(String artifactId) {
        return isValid2PartsId(ARTIFACT_PREFIX, artifactId);
    }

    public static String buildRoleId(String identifier) {
        if (!isValidHumanReadableId(identifier)) {
            throw new ValidationException("Invalid role ID: " + identifier);
        }
        return buildMultiPartsId(ROLE_PREFIX, identifier);
    }

    public static boolean isValidRoleId(String roleId) {
        return isValid2PartsId(ROLE_PREFIX, roleId);
    }

    /**
     * Plain join, for example ("bp", "system", "x") gives "bp.system.x"; callers validate the
     * parts beforehand.
     */
    private static String buildMultiPartsId(String... parts) {
        return Arrays.stream(parts).collect(Collectors.joining(SEPARATOR));
    }

    /**
     * Accepts only prefix.id with an exact prefix; three part forms are rejected.
     */
    private static boolean isValid2PartsId(String expectedPrefix, String prefixedId) {
        if (StringUtils.isBlank(prefixedId)) {
            return false;
        }
        String[] elements = StringUtils.split(prefixedId, SEPARATOR);
        if (elements.length != 2) {
            return false;
        }
        if (!StringUtils.equals(elements[0], expectedPrefix)) {
            return false;
        }
        return isValidHumanReadableId(elements[1]);
    }
}
