package com.daltetra.gh.core.services.plugins;

/**
 * Layout constants for plugin directories read at startup; changing a name changes which files on
 * disk are found.
 */
public interface IPluginsLoadService {

    String BEAN_NAME = "pluginsLoadService";

    /** directory in a plugin structure which contains java libraries */
    String JAVA_LIB_DIR = "java-lib";
    /** the subdirectory in which actions are stored
     * actions are declared in directories in this plugin subdirectory:
     *
     *  the meta is in: <name>/action.json
     *  this corresponds to class GHPluginActionMeta
     *
     *  the action code is packaged in java archives located in JAVA_LIB_DIR
     *
     *  the class corresponding to the action is declared in the meta */
    String ACTIONS_DIR = "actions";
    /**
     * Only the base name is held here; the loader appends ".json", so the file read is
     * <name>/action.json.
     */
    String ACTION_META_FILE_NAME = "action";

    /** the subdirectory in which blueprints are stored
     * blueprints are declared in directories in this plugin subdirectory:
     *
     *  the meta is stored in: <name>/blueprint.json
     *  this corresponds to class Blueprint
     *
     *  the versions are in versions subdirectory: <name>/versions/<version_name>/blueprint-version.json
     *  this corresponds to class BlueprintVersion */
    String BLUEPRINTS_DIR = "blueprints";
    String BLUEPRINT_FILE_NAME = "blueprint";
    String BLUEPRINT_VERSIONS_DIR = "versions";
    String BLUEPRINT_VERSION_FILE_NAME = "blueprint-version";
}
