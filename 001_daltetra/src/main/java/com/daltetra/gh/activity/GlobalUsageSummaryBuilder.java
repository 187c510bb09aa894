/*
 * Builds usage and monitoring reports from user accounts, settings, blueprints, artifacts and
 * database counters. buildGlobalMonitoringReport fills only the governance sections: migration
 * paths, custom pages, blueprints and artifacts, history and table counts. buildGlobalSummary
 * first reads license limits, users, activity and API keys in one read transaction and turns users
 * into hashed per-profile lists. It then records settings flags and the cached Python version, and
 * fills the same governance sections in a second read transaction. The section builders write into
 * report objects passed in, counting with the inc overloads and accumulating distributions with
 * the addValue overloads.
 */
package com.daltetra.gh.activity;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.dao.UserLastActivity;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.DKUtils;
import com.daltetra.dip.utils.ExceptionUtils;
import com.daltetra.gh.ApplicationConfigurator;
import com.daltetra.gh.activity.UsageSummaryModel.*;
import com.daltetra.gh.core.models.blueprints.Blueprint;
import com.daltetra.gh.core.models.blueprints.BlueprintVersionStatus;
import com.daltetra.gh.core.models.blueprints.HookPhase;
import com.daltetra.gh.core.models.blueprints.ui.View;
import com.daltetra.gh.core.models.blueprints.ui.view_components.ViewComponent;
import com.daltetra.gh.core.models.blueprints.ui.view_components.containers.SequentialLayout;
import com.daltetra.gh.core.models.blueprints.ui.view_components.containers.ViewComponentContainer;
import com.daltetra.gh.core.models.enriched.EnrichedBlueprintVersion;
import com.daltetra.gh.core.models.fields.FieldType;
import com.daltetra.gh.core.models.fields.SourceType;
import com.daltetra.gh.core.models.signoff.SignoffConfiguration;
import com.daltetra.gh.core.services.artifacts.IArtifactsDataService;
import com.daltetra.gh.core.services.blueprints.IBlueprintsDataService;
import com.daltetra.gh.core.services.custom_pages.ICustomPagesDataService;
import com.daltetra.gh.core.services.history.IHistoryDataService;
import com.daltetra.gh.core.services.migration_paths.IBlueprintVersionMigrationPathsDataService;
import com.daltetra.gh.core.services.monitoring.IMonitoringDataService;
import com.daltetra.gh.core.services.system.SystemProvidedConstants;
import com.daltetra.gh.core.services.utils.GHReadonlyTransaction;
import com.daltetra.gh.core.services.utils.ITransactionHandler;
import com.daltetra.gh.core.services.utils.ITransactionScope;
import com.daltetra.gh.core.storage.sql.search.PartialEnrichedArtifact;
import com.daltetra.gh.core.utils.IdentifiersUtils;
import com.daltetra.gh.core.utils.IdentifiersUtils.ItemSource;
import com.daltetra.gh.dao.GeneralSettingsDAO;
import com.daltetra.gh.dao.GeneralSettingsDAO.GeneralSettings;
import com.daltetra.gh.dao.UsersDAO;
import com.daltetra.gh.dao.UsersDAO.User;
import com.daltetra.gh.security.auth.GHCustomUserAuthenticatorDelegator;
import com.daltetra.gh.security.auth.GHCustomUserSupplierDelegator;
import com.daltetra.gh.security.model.AbstractGlobalScopePublicAPIKey;
import com.daltetra.gh.security.model.GlobalScopePublicAPIKeyWithGroups;
import com.daltetra.gh.security.model.LegacyGlobalScopePublicAPIKey;
import com.daltetra.gh.server.api.auth.PublicAPIKeysService;
import com.daltetra.gh.server.services.UsersService;
import com.daltetra.gh.server.services.licensing.LicenseEnforcementService;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.Nullable;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;
import org.springframework.beans.factory.annotation.Autowired;

import static com.daltetra.gh.core.services.system.SystemProvidedConstants.*;

/**
 * Instances autowire themselves in the constructor, so they can be created with new; every builder
 * below needs those injected fields to be set.
 */
public class GlobalUsageSummaryBuilder {

    private static final DKULogger logger = DKULogger.getLogger("dku.usage");
    /**
     * Static initializers run in textual order, so logger above is already set when this call logs
     * its errors; declaring this field first would leave logger null on those paths. The value is
     * computed once per class load: null when DKUPYTHONBIN is unset, "unknown" when the process
     * fails, otherwise the trimmed output.
     */
    private static final String pythonBaseEnvVersion = getPythonBaseEnvVersion();
    @Autowired
    private ITransactionHandler transactionHandler;
    @Autowired
    private ICustomPagesDataService customPagesDataService;
    @Autowired
    private IBlueprintsDataService blueprintsDataService;
    @Autowired
    private IBlueprintVersionMigrationPathsDataService blueprintVersionMigrationPathsDataService;
    @Autowired
    private IArtifactsDataService artifactsDataService;
    @Autowired
    private IHistoryDataService historyDataService;
    @Autowired
    private IMonitoringDataService monitoringDataService;

    @Autowired
    private LicenseEnforcementService licenseEnforcementService;
    @Autowired
    private TransactionService transactionService;
    @Autowired
    private UsersDAO usersDAO;
    @Autowired
    private UsersService usersService;
    @Autowired
    private PublicAPIKeysService publicAPIKeysService;
    @Autowired
    private GeneralSettingsDAO generalSettingsDAO;
    @Autowired
    private GHCustomUserAuthenticatorDelegator dssCustomUserAuthenticatorDelegator;
    @Autowired
    private GHCustomUserSupplierDelegator dssCustomUserSupplierDelegate;

    public GlobalUsageSummaryBuilder() {
        SpringUtils.getInstance().autowire(this);
    }

    @GHReadonlyTransaction
    public MonitoringReport buildGlobalMonitoringReport() throws IOException {
        MonitoringReport ret = new MonitoringReport();
        try (ITransactionScope ts = this.transactionHandler.openNewReadTransaction()) {
            buildMigrationPathsReport(ret.governMigrationPaths);
            buildCustomPagesReport(ret.governCustomPages);
            // Every parameter has a distinct report type, so a swapped argument fails to compile
            // instead of silently filling the wrong section.
            buildBlueprintsAndArtifactReports(
                    ret.governBlueprints,
                    ret.governAllArtifacts,
                    ret.governDkuProjects,
                    ret.governDkuDatasets, ret.governDkuBundles,
                    ret.governDkuSavedModels,
                    ret.governDkuSavedModelVersions,
                    ret.governDkuRetrievableKnowledges,
                    ret.governDkuAPIDeployerInfras,
                    ret.governDkuAPIDeployerDeployments,
                    ret.governDkuProjectDeployerInfras,
                    ret.governDkuProjectDeployerDeployments,
                    ret.governBusinessInitiatives,
                    ret.governGovernProjects,
                    ret.governGovernBundles,
                    ret.governGovernModels,
                    ret.governGovernModelVersions,
                    ret.governCustomBlueprints
            );
            buildHistoryReport(ret.governHistory);
            buildDBTablesReport(ret.governDBTables);

            ts.commit();
        }
        return ret;
    }

    @GHReadonlyTransaction
    public SummaryReport buildGlobalSummary(boolean withPerProject) throws Exception {
        SummaryReport ret = new SummaryReport();
        // The general settings are read here, before the transaction below, and are only used
        // later by the settings summary block.
        GeneralSettings gs = ApplicationConfigurator.getGeneralSettingsUnsafeAutoTXN();
        ret.nodeType = ApplicationConfigurator.getNodeType();
        ret.deploymentMode = DKUApp.getDeploymentMode();
        ret.cloudStacksCloud = DKUApp.getCloudStacksCloud();

        List<User> users;
        Map<String, UserLastActivity> usersActivity;
        List<AbstractGlobalScopePublicAPIKey> globalScopePublicAPIKeys;
        // The reads are grouped in one transaction; everything after it works on the in-memory
        // lists and map, with the transaction already closed.
        try (Transaction t = transactionService.beginRead()) {
            ret.licenseLimits = licenseEnforcementService.getLimitsStatus();

            users = usersDAO.listUsersUnsafe();
            usersActivity = usersService.getAllUsersActivity(true);
            globalScopePublicAPIKeys = publicAPIKeysService.listGlobalAPIKeys();
        }

        // Each user is handled in its own try, so one bad record is logged and skipped. A failure
        // after userDetailedReport.inc leaves that user counted by source but missing from the
        // profile lists.
        for (User u : users) {
            try {
                // Only an MD5 hex of the login reaches the report. Lowercasing with a fixed
                // English locale gives "Alice" and "alice" the same 32-character hash and avoids
                // locale-specific case rules. A null login throws here, before any counter is
                // touched.
                String loginHash = DigestUtils.md5Hex(u.login.toLowerCase(Locale.ENGLISH));
                // Exactly one map is added, disabledByLogin for disabled users and byLogin for
                // enabled ones, so the loop below runs once per user.
                List<Map<String, List<String>>> mapsWhereToAddTheUser = new ArrayList<>();
                if (!u.enabled)
                    mapsWhereToAddTheUser.add(ret.licenseProfileDetails.disabledByLogin);
                else
                    mapsWhereToAddTheUser.add(ret.licenseProfileDetails.byLogin);

                // Counted by source type whether or not the user is enabled.
                ret.userDetailedReport.inc(u.sourceType);

                for (Map<String, List<String>> map : mapsWhereToAddTheUser) {
                    // Users with no profile are grouped under the "unknown" key instead of a null
                    // key.
                    String resultingProfile = u.userProfile;
                    if (resultingProfile == null)
                        resultingProfile = "unknown";

                    // Get-or-create of the per-profile list. Two logins that differ only by case
                    // add the same hash twice to a list.
                    List<String> profileList = map.get(resultingProfile);
                    if (profileList == null) {
                        profileList = new ArrayList<>();
                        map.put(resultingProfile, profileList);
                    }
                    profileList.add(loginHash);
                }

                // Activity is looked up by the raw login but stored under the hash. Users with no
                // activity entry get no userActivity entry, and a case-colliding login overwrites
                // the earlier value.
                UserLastActivity activity = usersActivity.get(u.login);
                if (activity != null) {
                    // put loginHash and lastSessionActivity instead of login
                    ret.userActivity.put(loginHash, activity.lastSessionActivity);
                }
            } catch (Exception e) {
                logger.warn("Failed to increment counters for user '" + u.login + "' in the global report computation : " + ExceptionUtils.getMessageWithCauses(e));
            }
        }

        // Keys are counted by concrete class. Any other subclass is only logged and adds to
        // neither counter.
        for (AbstractGlobalScopePublicAPIKey globalScopePublicAPIKey : globalScopePublicAPIKeys) {
            if (globalScopePublicAPIKey instanceof LegacyGlobalScopePublicAPIKey) {
                ret.apiKeys.globalScopeApiKeysWithoutGroupsCount++;
            } else if (globalScopePublicAPIKey instanceof GlobalScopePublicAPIKeyWithGroups) {
                ret.apiKeys.globalScopeApiKeysWithGroupsCount++;
            } else {
                logger.warnV("Unknown type '%s' of global scope public API key for key with id '%s'", globalScopePublicAPIKey.getClass(), globalScopePublicAPIKey.id);
            }
        }

        // The settings summary has its own try. If a line fails, for example on a missing
        // sub-settings object, the fields already assigned keep their values and the later ones
        // stay at their defaults.
        try {
            ret.generalSettings.sso = gs.ssoSettings.enabled;
            // The protocol is copied only when SSO is enabled; otherwise ssoProtocol keeps its
            // default.
            if (ret.generalSettings.sso) {
                ret.generalSettings.ssoProtocol = gs.ssoSettings.protocol;
            }
            ret.generalSettings.ssoProvisioningEnabled = gs.ssoSettings.autoProvisionUsersAtLoginTime;
            ret.generalSettings.ldap = gs.ldapSettings.enabled;
            ret.generalSettings.ldapAuthEnabled = gs.ldapSettings.authenticationEnabled;
            ret.generalSettings.ldapProvisioningEnabled = gs.ldapSettings.autoImportUsers;
            ret.generalSettings.azureADSupplierEnabled = gs.azureADSettings.enabled;
            ret.generalSettings.azureADProvisioningEnabled = gs.azureADSettings.autoProvisionUsersAtLoginTime;
            ret.generalSettings.pamAuthenticatorEnabled = gs.pamSettings.enabled;
            ret.generalSettings.customAuthenticatorEnabled = dssCustomUserAuthenticatorDelegator.getAuthenticatorSettings().isAuthenticationEnabled();
            ret.generalSettings.customUserSupplierEnabled = dssCustomUserSupplierDelegate.getUserSupplierSettings().isEnabled();
            ret.generalSettings.enrichDSSUserFromLdapEnabled = false;
            ret.generalSettings.hashApiKeys = gs.security.hashApiKeys;
            ret.generalSettings.apiKeysLifetimeDays = gs.security.apiKeysLifetimeDays;

            // Only the presence of these values is recorded. StringUtils.isNotBlank gives false
            // for null, empty or whitespace-only strings.
            ret.generalSettings.hasDSSURL = StringUtils.isNotBlank(gs.studioExternalUrl);
            ret.generalSettings.hasAdminContact = StringUtils.isNotBlank(gs.studioAdminContact);

            ret.generalSettings.graphite = StringUtils.isNotBlank(gs.graphiteServerUrl);
        } catch (Exception e) {
            logger.warn("Failed to summarise the general settings usage in the global report computation : " + ExceptionUtils.getMessageWithCauses(e));
        }

        // Copies the version computed once at class load, so no process is started per report.
        summarizePythonCodeEnvs(ret.pythonCodeEnvs);

        // This is a second transaction, separate from the one above. It also reads the Postgres
        // version, then runs the same builders as buildGlobalMonitoringReport, so a summary
        // contains every monitoring section.
        try (ITransactionScope ts = this.transactionHandler.openNewReadTransaction()) {
            ret.governPostgresVersion = monitoringDataService.getPostgresVersion();

            buildMigrationPathsReport(ret.governMigrationPaths);
            buildCustomPagesReport(ret.governCustomPages);
            buildBlueprintsAndArtifactReports(
                    ret.governBlueprints,
                    ret.governAllArtifacts,
                    ret.governDkuProjects,
                    ret.governDkuDatasets, ret.governDkuBundles,
                    ret.governDkuSavedModels,
                    ret.governDkuSavedModelVersions,
                    ret.governDkuRetrievableKnowledges,
                    ret.governDkuAPIDeployerInfras,
                    ret.governDkuAPIDeployerDeployments,
                    ret.governDkuProjectDeployerInfras,
                    ret.governDkuProjectDeployerDeployments,
                    ret.governBusinessInitiatives,
                    ret.governGovernProjects,
                    ret.governGovernBundles,
                    ret.governGovernModels,
                    ret.governGovernModelVersions,
                    ret.governCustomBlueprints
            );
            buildHistoryReport(ret.governHistory);
            buildDBTablesReport(ret.governDBTables);

            ts.commit();
        }
        return ret;
    }

    public void summarizePythonCodeEnvs(PythonCodeEnvsSummaryReport codeEnvsSummaryReport) {
        codeEnvsSummaryReport.baseEnvVersion = pythonBaseEnvVersion;
    }

    /**
     * Runs the interpreter with a one-line script that prints sysconfig.get_python_version(),
     * which is major.minor. The output is decoded as UTF-8 and trimmed, so "3.9\n" becomes "3.9".
     */
    private static String getPythonBaseEnvVersion() {
        String pythonBin = System.getenv("DKUPYTHONBIN");
        if (pythonBin == null) {
            logger.error("DKUPYTHONBIN env variable is not set!");
            return null;
        }
        // The binary path is made absolute against the JVM working directory before it is passed
        // to ProcessBuilder.
        ProcessBuilder builder = new ProcessBuilder(new File(pythonBin).getAbsolutePath(), "-c",
                "import sysconfig;print(sysconfig.get_python_version())");
        try {
            return new String(DKUtils.execAndGetOutput(builder, "Could not get python version."), StandardCharsets.UTF_8).trim();
        } catch (InterruptedException e) {
            logger.error("Failed to get Python base env version. Interrupted while retrieving version.", e);
            // The interrupt flag is restored so the thread running this static initializer still
            // sees the interruption after "unknown" is returned.
            Thread.currentThread().interrupt();
        } catch (Exception e) {
            logger.error("Failed to get Python base env version.", e);
        }
        return "unknown";
    }

    /**
     * Shorthand for an increment of one on a String-keyed map. For Map<String, Integer> arguments,
     * Java picks this overload over the generic one because it is more specific.
     */
    private void inc(Map<String, Integer> countMap, String key) {
        inc(countMap, key, 1);
    }
    /**
     * A missing key starts from zero. On an empty map, inc(m, "A") gives {A=1}, and then inc(m,
     * "A", 5) gives {A=6}. The int sum wraps past Integer.MAX_VALUE.
     */
    private void inc(Map<String, Integer> countMap, String key, int increment) {
        Integer prev = countMap.get(key);
        if (prev == null) prev = 0;
        countMap.put(key, prev + increment);
    }

    private <T> void inc(Map<T, Integer> countMap, T key) {
        inc(countMap, key, 1);
    }

    /**
     * Generic form of the counter, used for enum and ItemSource keys. It has the same
     * missing-key-as-zero rule.
     */
    private <T> void inc(Map<T, Integer> countMap, T key, int increment) {
        Integer prev = countMap.get(key);
        if (prev == null) prev = 0;
        countMap.put(key, prev + increment);
    }

    /**
     * Creates the SimpleStats for a key on first use. Each call feeds one value into that key's
     * stats, so a key never passed is absent, not zero.
     */
    private <T> void addValue(Map<T, SimpleStats> simpleStatsMap, T key, int value) {
        SimpleStats ss = simpleStatsMap.computeIfAbsent(key, k -> new SimpleStats());

        ss.addValue(value);
    }

    /**
     * Returns the instance it updated, so callers must assign the result back to the field.
     * Dropping the assignment when the field is null would discard the newly created stats and its
     * first value.
     */
    private SimpleStats addValue(@Nullable SimpleStats simpleStats, int value) {
        SimpleStats ss = simpleStats;
        if (ss == null) {
            ss = new SimpleStats();
        }

        ss.addValue(value);

        return ss;
    }

    /**
     * Counts the component itself plus, recursively, children of containers whose layout is a
     * SequentialLayout; containers with any other layout count as 1. A sequential container
     * holding two leaves and a nested sequential container with one leaf gives 1+1+1+(1+1)=5. A
     * null component is not a container and counts as 1.
     */
    private int countViewComponents(ViewComponent vc) {
        int count = 1;
        if (vc instanceof ViewComponentContainer && ((ViewComponentContainer) vc).layout instanceof SequentialLayout) {
            count += ((SequentialLayout) ((ViewComponentContainer) vc).layout).viewComponents.stream()
                    .mapToInt(this::countViewComponents)
                    .sum();
        }
        return count;
    }

    /**
     * Each migration path bumps the total, a per-status count and a four-level map. Its keys, from
     * outer to inner, are the sources of the from blueprint, the from version, the to blueprint
     * and the to version. A path whose four ids all resolve to CUSTOM adds one at
     * [CUSTOM][CUSTOM][CUSTOM][CUSTOM]; the inner maps are created on first use.
     */
    private void buildMigrationPathsReport(MigrationPathsReport migrationPathsReport) throws IOException {
        blueprintVersionMigrationPathsDataService.
                listBlueprintVersionMigrationPaths().forEach(mp -> {
                    migrationPathsReport.nbMigrationPaths++;
                    inc(migrationPathsReport.migrationPathsByStatus, mp.status);
                    inc(migrationPathsReport
                                    .migrationPathsbyFromToSources
                                    .computeIfAbsent(
                                            IdentifiersUtils.getSourceFromBlueprintId(mp.blueprintVersionIdFrom.blueprintId),
                                            s -> new HashMap<>()
                                    )
                                    .computeIfAbsent(
                                            IdentifiersUtils.getSourceFromBlueprintVersionId(mp.blueprintVersionIdFrom.versionId),
                                            s -> new HashMap<>()
                                    )
                                    .computeIfAbsent(
                                            IdentifiersUtils.getSourceFromBlueprintId(mp.blueprintVersionIdTo.blueprintId),
                                            s -> new HashMap<>()
                                    ),
                            IdentifiersUtils.getSourceFromBlueprintVersionId(mp.blueprintVersionIdTo.versionId)
                    );
                });
    }

    /**
     * Counts pages in total, by source derived from the page id, by type, and separately those
     * flagged visible.
     */
    private void buildCustomPagesReport(CustomPagesReport customPagesReport) throws IOException {
        customPagesDataService.
                listCustomPages().forEach(cp -> {
                    customPagesReport.nbPages++;
                    inc(customPagesReport.pagesBySource, IdentifiersUtils.getSourceFromCustomPageId(cp.id));
                    if (cp.visible) customPagesReport.nbVisiblePages++;
                    inc(customPagesReport.pagesByType, cp.getType());
                });
    }

    /**
     * Called once per blueprint version, so every SimpleStats updated here gets exactly one value
     * per version, except feedbackGroupsBySignoffConfig and the per-type maps, which get values
     * per config or per present type.
     */
    private void addSingleSourceBlueprintVersion(SingleSourceBlueprintVersionsStats stats, EnrichedBlueprintVersion ebv) {
        stats.nbBlueprintVersions++;
        inc(stats.blueprintVersionsByStatus, ebv.blueprintVersionTrace.status);
        stats.nbWorkflowSteps = addValue(stats.nbWorkflowSteps, ebv.blueprintVersion.workflowDefinition.stepDefinitions.size());

        // A step is conditional when it has a non-null visibilityCondition. Math.toIntExact throws
        // ArithmeticException rather than truncating if the count exceeded int range.
        int nbConditionalWorkflowSteps = Math.toIntExact(ebv.blueprintVersion.workflowDefinition.stepDefinitions.stream()
                .filter(stepDefinition -> stepDefinition.visibilityCondition != null)
                .count());
        stats.nbConditionalWorkflowSteps = addValue(stats.nbConditionalWorkflowSteps, nbConditionalWorkflowSteps);

        // A null signoff configuration list is treated as empty, so the version still adds a 0 to
        // nbSignoffConfigs.
        List<SignoffConfiguration> signoffConfigs = Optional.ofNullable(ebv.signoffsConfigurations).orElse(new ArrayList<>());
        stats.nbSignoffConfigs = addValue(stats.nbSignoffConfigs, signoffConfigs.size());
        // One value per signoff configuration across all versions; a version with no
        // configurations adds nothing to this distribution.
        for (SignoffConfiguration signoffConfiguration : signoffConfigs)
            stats.feedbackGroupsBySignoffConfig = addValue(stats.feedbackGroupsBySignoffConfig, signoffConfiguration.feedbackUsersGroups.size());

        // Adds the number of configurations with recurrence activated: three configurations with
        // two activated add the value 2.
        stats.nbRecurrentSignoffConfigs = addValue(stats.nbRecurrentSignoffConfigs,
                signoffConfigs.stream().mapToInt(sc -> sc.recurrenceConfiguration.activated ? 1 : 0).sum());

        stats.nbFields = addValue(stats.nbFields, ebv.blueprintVersion.fieldDefinitions.size());
        // Each field type present in the version adds its count to that type's stats. Versions
        // lacking a type add nothing for it, so each type's stats cover only versions that have
        // it.
        Map<FieldType, Long> fieldTypeCounts = ebv.blueprintVersion.fieldDefinitions.values().stream()
                .collect(Collectors.groupingBy(fd -> fd.fieldType, Collectors.counting()));
        fieldTypeCounts.forEach((fieldType, typeCount) -> addValue(stats.fieldsByType, fieldType, typeCount.intValue()));

        // Only REFERENCE fields are counted here, grouped by their source type.
        Map<SourceType, Long> fieldSourceCounts = ebv.blueprintVersion.fieldDefinitions.values().stream()
                .filter(fd -> fd.fieldType == FieldType.REFERENCE)
                .collect(Collectors.groupingBy(fd -> fd.sourceType, Collectors.counting()));
        fieldSourceCounts.forEach((sourceType, sourceCount) -> addValue(stats.referenceFieldsBySource, sourceType, sourceCount.intValue()));

        stats.nbHooks = addValue(stats.nbHooks, ebv.blueprintVersion.logicalHookList.size());
        // A hook with several phases counts once per phase, so one hook with two phases adds 1 to
        // each phase. The phase totals can then exceed nbHooks.
        Map<HookPhase, Long> hooksByPhases = ebv.blueprintVersion.logicalHookList.stream()
                .flatMap(h -> h.phases.stream())
                .collect(Collectors.groupingBy(p -> p, Collectors.counting()));
        hooksByPhases.forEach((hookPhase, phaseCount) -> addValue(stats.hooksByPhase, hookPhase, phaseCount.intValue()));

        Collection<View> views = ebv.blueprintVersion.uiDefinition.views.values();
        stats.nbViews = addValue(stats.nbViews, views.size());

        // One value per view, equal to the recursive component count of its root component.
        for (View v : views) {
            int count = countViewComponents(v.viewComponent);
            stats.viewComponentsByView = addValue(stats.viewComponentsByView, count);
        }

    }

    /**
     * Archived artifacts are counted but still feed every distribution below. Called once per
     * matching report, so a single artifact can be added to several ArtifactsStats.
     */
    private void addArtifactStats(ArtifactsStats stats, PartialEnrichedArtifact a) {
        stats.nbArtifacts++;
        if (a.artifact.status.archived) stats.nbArchivedArtifacts++;
        // A field counts as filled when it is non-null and not an empty List. Empty strings and
        // non-List values count: {a: null, b: [], c: "x", d: [1]} gives 2.
        int filledFields = a.artifact.fields.values().stream()
                .filter(v -> v != null && !(v instanceof List && CollectionUtils.isEmpty((List<?>) v)))
                .mapToInt(v -> 1)
                .sum();
        stats.filledFieldsByArtifact = addValue(stats.filledFieldsByArtifact, filledFields);

        stats.referenceAttachmentsByArtifact = addValue(stats.referenceAttachmentsByArtifact, a.artifact.attachments.references.size());
        stats.uploadedFilesAttachmentsByArtifact = addValue(stats.uploadedFilesAttachmentsByArtifact, a.artifact.attachments.files.size());

        stats.signoffsByArtifact = addValue(stats.signoffsByArtifact, a.signoffs.size());
        // Statuses are grouped within this artifact; each status present adds its count, and
        // absent statuses add nothing.
        a.signoffs.stream().collect(Collectors.groupingBy(s -> s.status, Collectors.counting()))
        .forEach((status, count) -> addValue(stats.signoffsByArtifactByStatus, status, count.intValue()));

        // These distributions get one value per signoff, not per artifact. Artifacts without
        // signoffs add nothing to them.
        a.signoffs.forEach(s -> {
            stats.feedbackCountByArtifactBySignoff = addValue(stats.feedbackCountByArtifactBySignoff, s.feedbackResponses.size());
            stats.cycleIndexByArtifactBySignoff = addValue(stats.cycleIndexByArtifactBySignoff, s.cycleIndex);
            int recurrence = s.configuration.recurrenceConfiguration.activated ? 1 : 0;
            stats.recurrentSignoffsByArtifactBySignoff = addValue(stats.recurrentSignoffsByArtifactBySignoff, recurrence);
        });
    }

    /**
     * Runs two passes: blueprint versions grouped by blueprint, then one pass over the artifact
     * stream. Each pass fills several reports at once from the same data.
     */
    private void buildBlueprintsAndArtifactReports(
            BlueprintsReport blueprintsReport,
            AllArtifactsReport allArtifactsReport,
            DkuProjectsReport dkuProjectsReport, DkuDatasetsReport dkuDatasetsReport,
            DkuBundlesReport dkuBundlesReport,
            DkuSavedModelsReport dkuSavedModelsReport, DkuSavedModelVersionsReport dkuSavedModelVersionsReport,
            DkuRetrievableKnowledgesReport dkuRetrievableKnowledgesReport,
            DkuAPIDeployerInfrasReport dkuAPIDeployerInfrasReport, DkuAPIDeployerDeploymentsReport dkuAPIDeployerDeploymentsReport,
            DkuProjectDeployerInfrasReport dkuProjectDeployerInfrasReport, DkuProjectDeployerDeploymentsReport dkuProjectDeployerDeploymentsReport,
            BusinessInitiativesReport businessInitiativesReport,
            GovernProjectsReport governProjectsReport, GovernBundlesReport governBundlesReport,
            GovernModelsReport governModelsReport, GovernModelVersionsReport governModelVersionsReport,
            CustomBlueprintsReport customBlueprintsReport)
            throws IOException {

        // List all the blueprint versions at once and group them by blueprint
        Map<String, Pair<Blueprint, List<EnrichedBlueprintVersion>>> allBlueprints = blueprintsDataService.listBlueprintVersions().stream()
                .collect(Collectors.toMap(
                        ebv -> ebv.blueprint.id,
                        ebv -> {
                            // Each version starts a mutable one-element list. The merge function
                            // below appends into the first list seen for a blueprint id, so toMap
                            // does not throw on duplicate keys, and an immutable list here would
                            // fail on that append.
                            List<EnrichedBlueprintVersion> ebvList = new ArrayList<>();
                            ebvList.add(ebv);
                            return ImmutablePair.of(ebv.blueprint, ebvList);
                        },
                        (existing, incoming) -> {
                            existing.getRight().addAll(incoming.getRight());
                            return existing;
                        })
                );

        // Per blueprint, it updates global counters, then counts its versions into two local maps
        // that are turned into distributions after the inner loop.
        allBlueprints.forEach((blueprintId, blueprintData) -> {
            Blueprint bp = blueprintData.getLeft();
            ItemSource bpSource = IdentifiersUtils.getSourceFromBlueprintId(bp.id);
            blueprintsReport.nbBlueprints++;
            inc(blueprintsReport.blueprintsBySource, bpSource);
            // Custom blueprints are counted in both the global report and the custom blueprints
            // report.
            if (bpSource == ItemSource.CUSTOM) customBlueprintsReport.nbBlueprints++;

            // ebvBPSource = ebpv.blueprintVersion.id.versionId
            Map<ItemSource, Integer> blueprintVersionsByBlueprintBySource = new HashMap<>();
            // ebvStatus = ebpv.blueprintVersionTrace.status
            Map<BlueprintVersionStatus, Integer> blueprintVersionsByBlueprintByStatus = new HashMap<>();

            // Each version updates the global totals, the blueprint-source by version-source
            // matrix, and the local per-blueprint maps.
            blueprintData.getRight().forEach(ebpv -> {
                ItemSource bpvSource = IdentifiersUtils.getSourceFromBlueprintVersionId(ebpv.blueprintVersion.id.versionId);

                blueprintsReport.nbBlueprintVersions++;
                inc(blueprintsReport
                        .blueprintVersionsBySource
                        .computeIfAbsent(bpSource, s -> new HashMap<>()),
                        bpvSource);
                inc(blueprintVersionsByBlueprintBySource, bpvSource);
                inc(blueprintsReport.blueprintVersionsByStatus, ebpv.blueprintVersionTrace.status);
                inc(blueprintVersionsByBlueprintByStatus, ebpv.blueprintVersionTrace.status);

                // If the BPV is a standard BPV for some specific BPs, update the standardBlueprintVersionStatus
                // If not and the BPV is custom, compute the stats
                if (BUSINESS_INITIATIVE.matchBlueprint(bp.id)) {
                    // For these system blueprints, the version equal to the single default id only
                    // sets standardBlueprintVersionStatus. Other versions are added to the custom
                    // stats only when their own source is CUSTOM, and the rest are not added here.
                    if (Objects.equals(BUSINESS_INITIATIVE.getSingleDefaultBlueprintVersionId(), ebpv.blueprintVersion.id)) {
                        businessInitiativesReport.standardBlueprintVersionStatus = ebpv.blueprintVersionTrace.status;
                    } else if (bpvSource == ItemSource.CUSTOM) {
                        addSingleSourceBlueprintVersion(businessInitiativesReport.customBlueprintVersions, ebpv);
                    }
                } else if (GOVERN_PROJECT.matchBlueprint(bp.id)) {
                    if (Objects.equals(GOVERN_PROJECT.getSingleDefaultBlueprintVersionId(), ebpv.blueprintVersion.id)) {
                        governProjectsReport.standardBlueprintVersionStatus = ebpv.blueprintVersionTrace.status;
                    } else if (bpvSource == ItemSource.CUSTOM) {
                        addSingleSourceBlueprintVersion(governProjectsReport.customBlueprintVersions, ebpv);
                    }
                } else if (GOVERN_BUNDLE.matchBlueprint(bp.id)) {
                    if (Objects.equals(GOVERN_BUNDLE.getSingleDefaultBlueprintVersionId(), ebpv.blueprintVersion.id)) {
                        governBundlesReport.standardBlueprintVersionStatus = ebpv.blueprintVersionTrace.status;
                    } else if (bpvSource == ItemSource.CUSTOM) {
                        addSingleSourceBlueprintVersion(governBundlesReport.customBlueprintVersions, ebpv);
                    }
                } else if (GOVERN_MODEL.matchBlueprint(bp.id)) {
                    if (Objects.equals(GOVERN_MODEL.getSingleDefaultBlueprintVersionId(), ebpv.blueprintVersion.id)) {
                        governModelsReport.standardBlueprintVersionStatus = ebpv.blueprintVersionTrace.status;
                    } else if (bpvSource == ItemSource.CUSTOM) {
                        addSingleSourceBlueprintVersion(governModelsReport.customBlueprintVersions, ebpv);
                    }
                } else if (GOVERN_MODEL_VERSION.matchBlueprint(bp.id)) {
                    if (Objects.equals(GOVERN_MODEL_VERSION.getSingleDefaultBlueprintVersionId(), ebpv.blueprintVersion.id)) {
                        governModelVersionsReport.standardBlueprintVersionStatus = ebpv.blueprintVersionTrace.status;
                    } else if (bpvSource == ItemSource.CUSTOM) {
                        addSingleSourceBlueprintVersion(governModelVersionsReport.customBlueprintVersions, ebpv);
                    }
                }

                // If the current blueprint is custom (whatever the source of the BPV), computes the stats for the custom blueprints report
                if (bpSource == ItemSource.CUSTOM) {
                    // This check is separate from the chain above and covers every version of a
                    // custom blueprint, whatever the version's source.
                    addSingleSourceBlueprintVersion(customBlueprintsReport.blueprintVersions, ebpv);
                }
            });

            // Add the per-blueprint counts
            for (Map.Entry<ItemSource, Integer> entry : blueprintVersionsByBlueprintBySource.entrySet()) {
                // Turns this blueprint's local counts into one value per source. A blueprint with
                // three versions of one source adds 3 under [bpSource][that source]; sources with
                // no version here add nothing.
                addValue(blueprintsReport
                        .blueprintVersionsByBlueprintBySource
                        .computeIfAbsent(bpSource, s -> new HashMap<>()), entry.getKey(), entry.getValue());
            }
            // Same folding for statuses: one value per status present among this blueprint's
            // versions.
            for (Map.Entry<BlueprintVersionStatus, Integer> entry : blueprintVersionsByBlueprintByStatus.entrySet()) {
                addValue(blueprintsReport.blueprintVersionsByBlueprintByStatus, entry.getKey(), entry.getValue());
            }
        });

        // The stream is closed by try-with-resources and consumed exactly once by the forEach
        // below.
        try (Stream<PartialEnrichedArtifact> stream = artifactsDataService.listArtifactsStream()) {
            // These collections span the whole stream and are folded into distributions only after
            // it ends, because child artifacts may arrive before or after their parents.
            Set<String> nodeIds = new HashSet<>();
            Map<String, Integer> governedBundlesByProject = new HashMap<>();
            Map<String, Integer> governedModelsByProject = new HashMap<>();
            Map<String, Integer> governedModelVersionsByModel = new HashMap<>();
            stream.forEach(a -> {
                // Both sources are derived from the artifact's own blueprint version id; bpvSource
                // feeds the per-source counts in the second chain.
                ItemSource bpSource = IdentifiersUtils.getSourceFromBlueprintId(a.artifact.blueprintVersionId.blueprintId);
                ItemSource bpvSource = IdentifiersUtils.getSourceFromBlueprintVersionId(a.artifact.blueprintVersionId.versionId);

                // General stats on all artifacts
                addArtifactStats(allArtifactsReport, a);

                // <DKU> stats computation
                if (SystemProvidedConstants.DALTETRA_PROJECT.matchBlueprint(a.artifact.blueprintVersionId)) {
                    // General stats on DKU projects artifacts
                    // Note that we do not limit to the non-archived artifacts
                    addArtifactStats(dkuProjectsReport.artifacts, a);
                    // Counts below include only non-archived items, while addArtifactStats above
                    // also covered archived ones.
                    if (isNonArchivedDkuItem(a)) {
                        // Only non-blank string node ids are kept. The set yields a distinct
                        // count, so projects sharing a node id count once there.
                        Object nodeId = a.artifact.fields.get("node_id");
                        if (nodeId instanceof String && StringUtils.isNotBlank((String) nodeId)) {
                            nodeIds.add((String) nodeId);
                        }
                        dkuProjectsReport.nbProjects++;
                        if (isGoverned(a)) dkuProjectsReport.nbGovernedProjects++;
                        Object datasets = a.artifact.fields.get("daltetra_datasets");
                        // A missing or non-List field counts as 0: ["a","b"] adds 2, while null or
                        // a plain string adds 0.
                        dkuProjectsReport.datasetsByProject = addValue(dkuProjectsReport.datasetsByProject, Optional.ofNullable(datasets).filter(List.class::isInstance).map(f -> (List<?>)f).orElse(new ArrayList<>()).size());
                        Object bundles = a.artifact.fields.get("daltetra_bundles");
                        dkuProjectsReport.bundlesByProject = addValue(dkuProjectsReport.bundlesByProject, Optional.ofNullable(bundles).filter(List.class::isInstance).map(f -> (List<?>)f).orElse(new ArrayList<>()).size());
                        // Seeds the project with 0 so projects with no governed bundles still add
                        // a 0 later. computeIfAbsent keeps any count already made by bundles seen
                        // earlier in the stream.
                        governedBundlesByProject.computeIfAbsent(a.artifact.id, aid -> 0);
                        Object models = a.artifact.fields.get("daltetra_saved_models");
                        dkuProjectsReport.modelsByProject = addValue(dkuProjectsReport.modelsByProject, Optional.ofNullable(models).filter(List.class::isInstance).map(f -> (List<?>)f).orElse(new ArrayList<>()).size());
                        governedModelsByProject.computeIfAbsent(a.artifact.id, aid -> 0);
                        Object retrievableKnowledges = a.artifact.fields.get("daltetra_retrievable_knowledges");
                        dkuProjectsReport.retrievableKnowledgesByProject = addValue(dkuProjectsReport.retrievableKnowledgesByProject, Optional.ofNullable(retrievableKnowledges).filter(List.class::isInstance).map(f -> (List<?>)f).orElse(new ArrayList<>()).size());
                    }
                } else if (SystemProvidedConstants.DALTETRA_DATASET.matchBlueprint(a.artifact.blueprintVersionId)) {
                    // General stats on DKU datasets artifacts
                    // Note that we do not limit to the non-archived artifacts
                    addArtifactStats(dkuDatasetsReport.artifacts, a);
                    if (isNonArchivedDkuItem(a)) {
                        dkuDatasetsReport.nbDatasets++;
                    }
                } else if (SystemProvidedConstants.DALTETRA_BUNDLE.matchBlueprint(a.artifact.blueprintVersionId)) {
                    // General stats on DKU bundles artifacts
                    // Note that we do not limit to the non-archived artifacts
                    addArtifactStats(dkuBundlesReport.artifacts, a);
                    if (isNonArchivedDkuItem(a)) {
                        dkuBundlesReport.nbBundles++;
                        Object parentArtifactId = a.artifact.fields.get("daltetra_project");
                        if (parentArtifactId instanceof String && StringUtils.isNotBlank((String) parentArtifactId)) {
                            // Keys are parent project ids read from the bundle, so they line up
                            // with the artifact ids seeded at the project branch. A parent never
                            // seen as a project still gets its own entry.
                            if (isGoverned(a))
                                inc(governedBundlesByProject, (String) parentArtifactId);
                        }
                    }
                } else if (SystemProvidedConstants.DALTETRA_SAVED_MODEL.matchBlueprint(a.artifact.blueprintVersionId)) {
                    // General stats on DKU saved models artifacts
                    // Note that we do not limit to the non-archived artifacts
                    addArtifactStats(dkuSavedModelsReport.artifacts, a);
                    if (isNonArchivedDkuItem(a)) {
                        dkuSavedModelsReport.nbSavedModels++;
                        Object parentArtifactId = a.artifact.fields.get("daltetra_project");
                        if (parentArtifactId instanceof String && StringUtils.isNotBlank((String) parentArtifactId)) {
                            if (isGoverned(a)) {
                                inc(governedModelsByProject, (String) parentArtifactId);
                            }
                        }

                        Object versions = a.artifact.fields.get("daltetra_saved_model_versions");
                        dkuSavedModelsReport.modelVersionsByModel = addValue(dkuSavedModelsReport.modelVersionsByModel, Optional.ofNullable(versions).filter(List.class::isInstance).map(f -> (List<?>)f).orElse(new ArrayList<>()).size());
                        // Same seeding as for projects, so models without governed versions
                        // contribute a 0.
                        governedModelVersionsByModel.computeIfAbsent(a.artifact.id, aid -> 0);
                    }
                } else if (SystemProvidedConstants.DALTETRA_SAVED_MODEL_VERSION.matchBlueprint(a.artifact.blueprintVersionId)) {
                    // General stats on DKU saved model versions artifacts
                    // Note that we do not limit to the non-archived artifacts
                    addArtifactStats(dkuSavedModelVersionsReport.artifacts, a);
                    if (isNonArchivedDkuItem(a)) {
                        dkuSavedModelVersionsReport.nbSavedModelVersions++;
                        // Counts are keyed by the raw version id string, not by a derived source.
                        inc(dkuSavedModelVersionsReport.savedModelVersionsByBPV, a.artifact.blueprintVersionId.versionId);
                        Object parentArtifactId = a.artifact.fields.get("daltetra_saved_model");
                        if (parentArtifactId instanceof String && StringUtils.isNotBlank((String) parentArtifactId)) {
                            if (isGoverned(a))
                                inc(governedModelVersionsByModel, (String) parentArtifactId);
                        }
                    }
                } else if (SystemProvidedConstants.DALTETRA_RETRIEVABLE_KNOWLEDGE.matchBlueprint(a.artifact.blueprintVersionId)) {
                    // General stats on DKU retrievable knowledges artifacts
                    // Note that we do not limit to the non-archived artifacts
                    addArtifactStats(dkuRetrievableKnowledgesReport.artifacts, a);
                    if (isNonArchivedDkuItem(a)) {
                        dkuRetrievableKnowledgesReport.nbRetrievableKnowledges++;
                    }
                } else if (SystemProvidedConstants.API_DEPLOYER_INFRA.matchBlueprint(a.artifact.blueprintVersionId)) {
                    // General stats on DKU API Deployer infra artifacts
                    // Note that we do not limit to the non-archived artifacts
                    addArtifactStats(dkuAPIDeployerInfrasReport.artifacts, a);
                    if (isNonArchivedDkuItem(a)) {
                        dkuAPIDeployerInfrasReport.nbAPIDeployerInfras++;
                        Object depl = a.artifact.fields.get("deployments");
                        dkuAPIDeployerInfrasReport.apiDeployerDeploymentsByInfra = addValue(dkuAPIDeployerInfrasReport.apiDeployerDeploymentsByInfra, Optional.ofNullable(depl).filter(List.class::isInstance).map(f -> (List<?>)f).orElse(new ArrayList<>()).size());
                    }
                } else if (SystemProvidedConstants.API_DEPLOYER_DEPLOYMENT.matchBlueprint(a.artifact.blueprintVersionId)) {
                    // General stats on DKU API Deployer deployment artifacts
                    // Note that we do not limit to the non-archived artifacts
                    addArtifactStats(dkuAPIDeployerDeploymentsReport.artifacts, a);
                    if (isNonArchivedDkuItem(a)) {
                        dkuAPIDeployerDeploymentsReport.nbAPIDeployerDeployments++;
                    }
                } else if (SystemProvidedConstants.PROJECT_DEPLOYER_INFRA.matchBlueprint(a.artifact.blueprintVersionId)) {
                    // General stats on DKU Project Deployer infra artifacts
                    // Note that we do not limit to the non-archived artifacts
                    addArtifactStats(dkuProjectDeployerInfrasReport.artifacts, a);
                    if (isNonArchivedDkuItem(a)) {
                        dkuProjectDeployerInfrasReport.nbProjectDeployerInfras++;
                        Object deployments = a.artifact.fields.get("deployments");
                        dkuProjectDeployerInfrasReport.projectDeployerDeploymentsByInfra = addValue(dkuProjectDeployerInfrasReport.projectDeployerDeploymentsByInfra,  Optional.ofNullable(deployments).filter(List.class::isInstance).map(f -> (List<?>)f).orElse(new ArrayList<>()).size());
                    }
                } else if (SystemProvidedConstants.PROJECT_DEPLOYER_DEPLOYMENT.matchBlueprint(a.artifact.blueprintVersionId)) {
                    // General stats on DKU Project Deployer deployment artifacts
                    // Note that we do not limit to the non-archived artifacts
                    addArtifactStats(dkuProjectDeployerDeploymentsReport.artifacts, a);
                    if (isNonArchivedDkuItem(a)) {
                        dkuProjectDeployerDeploymentsReport.nbProjectDeployerDeployments++;
                    }
                }

                // <DKU> + Govern blueprints stats computation
                if (SystemProvidedConstants.BUSINESS_INITIATIVE.matchBlueprint(a.artifact.blueprintVersionId)) {
                    // This chain is independent of the one above, so one artifact can feed
                    // allArtifactsReport, one branch of each chain and the custom report below.
                    addArtifactStats(businessInitiativesReport.artifacts, a);
                    inc(businessInitiativesReport.nbArtifactsBySource, bpvSource);
                } else if (SystemProvidedConstants.GOVERN_PROJECT.matchBlueprint(a.artifact.blueprintVersionId.blueprintId)) {
                    // A project artifact here also feeds the bundle and model reports, adding one
                    // per-project count of the linked items in each list field.
                    addArtifactStats(governProjectsReport.artifacts, a);
                    inc(governProjectsReport.nbArtifactsBySource, bpvSource);
                    Object dkuProjects = a.artifact.fields.get("daltetra_item");
                    governProjectsReport.dkuProjectsByGovernProject = addValue(governProjectsReport.dkuProjectsByGovernProject, Optional.ofNullable(dkuProjects).filter(List.class::isInstance).map(f -> (List<?>)f).orElse(new ArrayList<>()).size());
                    Object bundles = a.artifact.fields.get("govern_bundles");
                    governBundlesReport.governBundlesByProject = addValue(governBundlesReport.governBundlesByProject, Optional.ofNullable(bundles).filter(List.class::isInstance).map(f -> (List<?>)f).orElse(new ArrayList<>()).size());
                    Object models = a.artifact.fields.get("govern_models");
                    governModelsReport.governModelsByProject = addValue(governModelsReport.governModelsByProject, Optional.ofNullable(models).filter(List.class::isInstance).map(f -> (List<?>)f).orElse(new ArrayList<>()).size());
                } else if (SystemProvidedConstants.GOVERN_BUNDLE.matchBlueprint(a.artifact.blueprintVersionId)) {
                    addArtifactStats(governBundlesReport.artifacts, a);
                    inc(governBundlesReport.nbArtifactsBySource, bpvSource);
                } else if (SystemProvidedConstants.GOVERN_MODEL.matchBlueprint(a.artifact.blueprintVersionId)) {
                    addArtifactStats(governModelsReport.artifacts, a);
                    inc(governModelsReport.nbArtifactsBySource, bpvSource);
                    Object versions = a.artifact.fields.get("govern_model_versions");
                    governModelVersionsReport.governModelVersionsByModel = addValue(governModelVersionsReport.governModelVersionsByModel, Optional.ofNullable(versions).filter(List.class::isInstance).map(f -> (List<?>)f).orElse(new ArrayList<>()).size());
                } else if (SystemProvidedConstants.GOVERN_MODEL_VERSION.matchBlueprint(a.artifact.blueprintVersionId)) {
                    addArtifactStats(governModelVersionsReport.artifacts, a);
                    inc(governModelVersionsReport.nbArtifactsBySource, bpvSource);
                }

                // Stats for artifacts using custom blueprints
                if (bpSource == ItemSource.CUSTOM) {
                    // Based on the blueprint source, so every artifact of a custom blueprint is
                    // included whatever its version's source.
                    addArtifactStats(customBlueprintsReport.artifacts, a);
                }
            });

            // Computed after the stream, when the set holds every non-blank node id from
            // non-archived projects.
            dkuProjectsReport.nbDistinctNodeIds = nodeIds.size();
            // Each map entry becomes one value: projects P1 with 2 governed bundles and P2 with
            // none add the values 2 and 0.
            for (Integer value : governedBundlesByProject.values()) dkuProjectsReport.governedBundlesByProject = addValue(dkuProjectsReport.governedBundlesByProject, value);
            for (Integer value : governedModelsByProject.values()) dkuProjectsReport.governedModelsByProject = addValue(dkuProjectsReport.governedModelsByProject, value);
            for (Integer value : governedModelVersionsByModel.values()) dkuSavedModelsReport.governedModelVersionsByModel = addValue(dkuSavedModelsReport.governedModelVersionsByModel, value);
        }
    }

    // <DKU> stats helpers
    private boolean isDkuItem(PartialEnrichedArtifact partialEnrichedArtifact) {
        // An item counts as a DKU item when its blueprint id is a key of either system blueprint
        // map.
        return DALTETRA_PROJECT_ITEMS_SYSTEM_BLUEPRINT_BY_ID.containsKey(partialEnrichedArtifact.artifact.blueprintVersionId.blueprintId)
                || DEPLOYER_ITEMS_SYSTEM_BLUEPRINT_BY_ID.containsKey(partialEnrichedArtifact.artifact.blueprintVersionId.blueprintId);
    }
    private boolean isNonArchivedDkuItem(PartialEnrichedArtifact partialEnrichedArtifact) {
        return isDkuItem(partialEnrichedArtifact) && !partialEnrichedArtifact.artifact.status.archived;
    }

    /**
     * Only non-archived Daltetra items can count as governed, and only when governed_by holds a
     * non-blank string.
     */
    private boolean isGoverned(PartialEnrichedArtifact partialEnrichedArtifact) {
        if (!isNonArchivedDkuItem(partialEnrichedArtifact)) return false;

        Object governedBy = partialEnrichedArtifact.artifact.fields.get("governed_by");

        return governedBy instanceof String && StringUtils.isNotBlank((String) governedBy);
    }

    private void buildHistoryReport(HistoryReport historyReport) throws IOException {
        // Replaces the whole map with the service result rather than merging into an existing one.
        historyReport.actionsByType = historyDataService.getActionCounts();
    }

    private void buildDBTablesReport(DBTablesReport dbTablesReport) throws IOException {
        // Same replacement for the per-table counts returned by the monitoring service.
        dbTablesReport.countByTable = monitoringDataService.getTableCounts();
    }

}
