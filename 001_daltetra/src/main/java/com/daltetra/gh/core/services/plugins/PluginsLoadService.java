/*
 * Scans the installation's plugins directory at startup and registers one descriptor per plugin
 * subdirectory, named after that subdirectory. For each plugin it first registers an empty
 * descriptor. It then fills that descriptor with blueprints and their versions parsed from JSON
 * files, and with action instances created from jars under the plugin's java library directory.
 * Failures are caught at each level and logged, so a bad action, blueprint, version or whole
 * plugin is skipped without stopping the rest.
 */
package com.daltetra.gh.core.services.plugins;

import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.daltetra.gh.ApplicationConfigurator;
import com.daltetra.gh.core.models.blueprints.Blueprint;
import com.daltetra.gh.core.models.blueprints.BlueprintVersion;
import com.daltetra.gh.core.models.blueprints.BlueprintVersionId;
import com.daltetra.gh.core.models.plugins.GHPluginAction;
import com.daltetra.gh.core.models.plugins.GHPluginActionMeta;
import com.daltetra.gh.core.models.plugins.PluginDesc;
import com.daltetra.gh.core.utils.IdentifiersUtils;

import java.io.File;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service(IPluginsLoadService.BEAN_NAME)
public class PluginsLoadService implements IPluginsLoadService {

    private File baseBuiltinDir;

    @Autowired private TransactionService transactionService;
    @Autowired private IPluginsRegistryService pluginsRegistryService;

    /**
     * Runs once, after Spring has injected the fields above, because it needs both the transaction
     * service and the registry. The load runs inside a read transaction that the
     * try-with-resources closes even on failure.
     */
    @PostConstruct
    public void autoLoad() {

        logger.info("Init plugins load service");

        baseBuiltinDir = ApplicationConfigurator.getInstallFile("plugins");

        try (Transaction tr = transactionService.beginRead()) {
            loadFromDirectory(baseBuiltinDir);
        }
        logger.debug("Done init plugins load service");
    }

    private void loadFromDirectory(File dir) {
        // A missing or non-directory plugins root leaves nothing loaded and logs nothing.
        // listFiles order depends on the platform, so plugin load order is not fixed.
        if (dir.isDirectory()) {
            for (File pluginDir : dir.listFiles()) {
                if (pluginDir.isDirectory()) {
                    try {
                        loadPlugin(pluginDir);
                    } catch (Exception e) {
                        logger.warn("Loading plugin " + pluginDir + " failed", e);
                    } catch (UnsupportedClassVersionError e) {
                        logger.warn("Loading plugin " + pluginDir + " failed. Upgrade your version of Java to use it.", e);
                    }
                }
            }
        }
    }

    private void loadPlugin(File pluginDir) {
        logger.info("Loading plugin from " + pluginDir);

        String pluginId = pluginDir.getName();

        // A duplicate name throws here, and the caller logs it and skips the directory, so the
        // first directory listed with that name stays registered.
        pluginsRegistryService.checkNotRegistered(pluginId);

        // create descriptor
        PluginDesc desc = new PluginDesc();

        // register globally
        pluginsRegistryService.register(pluginId, desc);

        // The descriptor is already registered at this point, so registry readers can see it while
        // blueprints and actions are still being added. Blueprints are loaded before actions.
        loadBlueprints(pluginDir, pluginId, desc);

        loadActions(pluginDir, pluginId, desc);

    }

    private void loadActions(File pluginDir, String pluginId, PluginDesc desc) {
        File dir = new File(pluginDir, ACTIONS_DIR);

        if (dir.isDirectory()) {
            for (File elementDirectory : dir.listFiles()) {
                // Only subdirectories that hold an action.json count as actions; other entries are
                // ignored silently.
                File actionMetaFile = new File(elementDirectory, ACTION_META_FILE_NAME +".json");

                if (actionMetaFile.isFile()) {
                    if (logger.isTraceEnabled()) {
                        logger.trace("Loading plugin action from " + elementDirectory);
                    }

                    try {
                        GHPluginActionMeta meta = JSON.parseFile(actionMetaFile, GHPluginActionMeta.class);

                        String elementId = elementDirectory.getName();

                        // The inner catch also takes Errors, so a linkage failure in plugin code
                        // drops only this action; the outer catch handles a meta file that fails
                        // to parse.
                        try {
                            File javaLibDir = new File(pluginDir, JAVA_LIB_DIR);

                            // A new loader is built for every action, so each action class, and
                            // the jars it sees, come from its own class loader even within one
                            // plugin.
                            PluginsClazzLoader clazzLoader = new PluginsClazzLoader();
                            clazzLoader.withJarsInRecursiveDir(javaLibDir.getAbsolutePath());
                            GHPluginAction actionInstance = clazzLoader.newInstance(meta.className);

                            // Spring autowiring injects application services into the plugin
                            // instance before it is stored and can be run.
                            SpringUtils.getInstance().autowire(actionInstance);

                            // add to desc

                            desc.actions.put(elementId, actionInstance);

                        } catch (Exception | Error e) {

                            logger.errorV(e, "Cannot instantiate action class: %s for plugin: %s. Please check for an plugin update or fix the plugin",
                                elementId, pluginId);

                        }

                    } catch (Exception e) {
                        logger.warn("Loading plugin action from " + elementDirectory + " failed", e);
                    }
                }
            }
        }
    }

    private void loadBlueprints(File pluginDir, String pluginId, PluginDesc desc) {
        File dir = new File(pluginDir, BLUEPRINTS_DIR);
        if (dir.isDirectory()) {
            for (File blueprintDir : dir.listFiles()) {
                File blueprintFile = new File(blueprintDir, BLUEPRINT_FILE_NAME +".json");
                if (blueprintFile.isFile()) {
                    if (logger.isTraceEnabled()) {
                        logger.trace("Loading plugin blueprint from " + blueprintDir);
                    }
                    try {
                        Blueprint blueprint = JSON.parseFile(blueprintFile, Blueprint.class);
                        String identifier = blueprintDir.getName();
                        // Whatever id the JSON holds is replaced by one built from the plugin id
                        // and the directory name, so the directory name decides the blueprint's
                        // key.
                        String blueprintId = IdentifiersUtils.buildBlueprintIdForPlugin(pluginId, identifier);
                        blueprint.id = blueprintId;
                        desc.blueprints.put(blueprint.id, blueprint);

                        // Versions load only after their blueprint has parsed, so a blueprint that
                        // fails to parse also skips its versions.
                        loadBlueprintVersions(blueprintDir, blueprintId, pluginId, desc);
                    } catch (Exception e) {
                        logger.warn("Loading plugin blueprint from " + blueprintDir + " failed", e);
                    }
                }
            }
        }
    }

    private void loadBlueprintVersions(File blueprintDir, String blueprintId, String pluginId, PluginDesc desc) {
        File dir = new File(blueprintDir, BLUEPRINT_VERSIONS_DIR);
        if (dir.isDirectory()) {
            for (File blueprintVersionDir : dir.listFiles()) {
                File blueprintVersionFile = new File(blueprintVersionDir, BLUEPRINT_VERSION_FILE_NAME +".json");
                if (blueprintVersionFile.isFile()) {
                    if (logger.isTraceEnabled()) {
                        logger.trace("Loading plugin blueprint version from " + blueprintVersionDir);
                    }
                    try {
                        BlueprintVersion blueprintVersion = JSON.parseFile(blueprintVersionFile, BlueprintVersion.class);
                        String identifier = blueprintVersionDir.getName();
                        // The version id combines the parent blueprint id with a plugin-scoped
                        // version id built from the directory name; any id in the JSON is
                        // overwritten.
                        blueprintVersion.id = BlueprintVersionId.build(blueprintId, IdentifiersUtils.buildBlueprintVersionIdForPlugin(pluginId, identifier));
                        desc.blueprintVersions.put(blueprintVersion.id, blueprintVersion);
                    } catch (Exception e) {
                        logger.warn("Loading plugin blueprint version from " + blueprintVersionDir + " failed", e);
                    }
                }
            }
        }
    }

    private static DKULogger logger = DKULogger.getLogger("gh.plugins");

}
