/*
 * Defines plain data holders for a usage report: SummaryReport and MonitoringReport each group
 * many nested section objects built from public fields. SimpleStats holds the one real piece of
 * logic here: it folds integer values, one at a time, into min, max, sum, mean and an estimated
 * median. UserDetailedReport seeds a zero count for every user source type so that inc can add to
 * it. Most sections extend one of two abstract bases that each carry an ArtifactsStats. Map and
 * section fields are created eagerly, while SimpleStats and enum-typed fields stay null until a
 * filler assigns them.
 */
package com.daltetra.gh.activity;

import com.daltetra.dip.security.SSOSettings;
import com.daltetra.dip.security.auth.UserSourceType;
import com.daltetra.dip.server.services.CloudStacksCloud;
import com.daltetra.dip.server.services.DeploymentMode;
import com.daltetra.dip.server.services.licensing.LimitsStatusComputer;
import com.daltetra.gh.ApplicationConfigurator;
import com.daltetra.gh.core.models.blueprints.BlueprintVersionStatus;
import com.daltetra.gh.core.models.blueprints.HookPhase;
import com.daltetra.gh.core.models.fields.FieldType;
import com.daltetra.gh.core.models.fields.SourceType;
import com.daltetra.gh.core.models.history.ActionType;
import com.daltetra.gh.core.models.migration_paths.BlueprintVersionMigrationPathStatus;
import com.daltetra.gh.core.models.signoff.Signoff;
import com.daltetra.gh.core.utils.IdentifiersUtils;
import com.daltetra.j2ts.annotations.UIModel;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.math3.stat.descriptive.rank.PSquarePercentile;

public class UsageSummaryModel {

    /**
     * Running summary of a stream of ints. Only addValue updates it, and every derived field is
     * refreshed on each call, so the object can be read at any point during filling.
     */
    public static class SimpleStats {
        /**
         * With no values added, min stays at Integer.MAX_VALUE, max stays at -Integer.MAX_VALUE,
         * and median and mean stay 0.0. Readers see those markers rather than nulls. sum is an
         * int, so totals past Integer.MAX_VALUE wrap around.
         */
        public int min = Integer.MAX_VALUE, max = -Integer.MAX_VALUE, sum = 0;
        public double median, mean;

        /**
         * The P-square estimator keeps a fixed number of markers instead of storing every value,
         * so median is an estimate and not an exact sorted middle. Marked transient so Java
         * serialization, and serializers that honour the modifier, skip it and emit only the plain
         * median field.
         */
        transient PSquarePercentile medianPSQuare = new PSquarePercentile(50);

        /**
         * Worked example: adding 3 and then 7 gives min 3, max 7, sum 10, an estimator count of 2
         * and a mean of 10 / 2 = 5.0. The median is whatever the estimator reports after the
         * second increment.
         */
        public void addValue(int value) {
            this.min = Math.min(this.min, value);
            this.max = Math.max(this.max, value);
            this.sum += value;
            // The estimator is incremented before getResult and getN are read, so both already
            // include this value. Moving this line below them would leave median and mean one
            // value behind.
            this.medianPSQuare.increment((double) value);
            this.median = this.medianPSQuare.getResult();
            // getN counts the increments made so far and is at least 1 at this point, so the
            // division never divides by zero. Both operands are cast to double, so the mean keeps
            // its fraction.
            this.mean = (double) this.sum / (double) this.medianPSQuare.getN();
        }
    }

    /**
     * Flat set of settings flags and values. Booleans default to false, apiKeysLifetimeDays to 0
     * and ssoProtocol to null until a filler sets them.
     */
    public static class GeneralSettingsSummaryReport {
        public boolean sso;
        public SSOSettings.SSOProtocol ssoProtocol;
        public boolean ssoProvisioningEnabled;
        public boolean ldap;
        public boolean ldapAuthEnabled;
        public boolean ldapProvisioningEnabled;
        public boolean azureADSupplierEnabled;
        public boolean azureADProvisioningEnabled;
        public boolean pamAuthenticatorEnabled;
        public boolean customAuthenticatorEnabled;
        public boolean customUserSupplierEnabled;

        public boolean hashApiKeys;
        public int apiKeysLifetimeDays;

        public boolean enrichDSSUserFromLdapEnabled;

        public boolean hasDSSURL;
        public boolean hasAdminContact;

        public boolean graphite;

    }

    /**
     * Both maps start empty and are keyed by strings, each mapped to a list of strings. An absent
     * key yields null from get, not an empty list.
     */
    public static class LicensingProfilesDetailedReport {
        public Map<String, List<String>> disabledByLogin = new HashMap<>();
        public Map<String, List<String>> byLogin = new HashMap<>();
    }

    /**
     * Count of users per UserSourceType, stored as Long.
     */
    public static class UserDetailedReport {
        public Map<UserSourceType, Long> byType = new HashMap<>();

        /**
         * Seeds every enum constant with 0L so that inc can always read an existing count.
         * Constants with no users therefore still appear in byType with zero.
         */
        public UserDetailedReport() {
            for (UserSourceType type : UserSourceType.values()) {
                byType.put(type, 0L);
            }
        }

        /**
         * Reads the seeded count and stores it plus one. A null type has no seeded entry, so get
         * returns null and unboxing it throws NullPointerException.
         */
        public void inc(UserSourceType type) {
            byType.put(type, byType.get(type) + 1L);
        }
    }

    public static class ApiKeyReport {
        public int globalScopeApiKeysWithGroupsCount;
        public int globalScopeApiKeysWithoutGroupsCount;
    }

    public static class PythonCodeEnvsSummaryReport {
        public String baseEnvVersion;
    }

    /**
     * Counters and statistics over blueprints and their versions. Every map starts empty and fills
     * only with the keys a filler puts in.
     */
    public static class BlueprintsReport {
        public int nbBlueprints;
        public Map<IdentifiersUtils.ItemSource, Integer> blueprintsBySource = new HashMap<>();
        public int nbBlueprintVersions;
        /**
         * Nested two levels deep on ItemSource values. A caller must create the inner map for an
         * outer key before counting into it.
         */
        public Map<IdentifiersUtils.ItemSource, Map<IdentifiersUtils.ItemSource, Integer>> blueprintVersionsBySource = new HashMap<>();
        public Map<BlueprintVersionStatus, Integer> blueprintVersionsByStatus = new HashMap<>();
        /**
         * Same two-level ItemSource nesting as above, but the inner values are SimpleStats, which
         * a filler must create before calling addValue.
         */
        public Map<IdentifiersUtils.ItemSource, Map<IdentifiersUtils.ItemSource, SimpleStats>> blueprintVersionsByBlueprintBySource = new HashMap<>();
        public Map<BlueprintVersionStatus, SimpleStats> blueprintVersionsByBlueprintByStatus = new HashMap<>();
    }

    public static class MigrationPathsReport {
        public int nbMigrationPaths;
        public Map<BlueprintVersionMigrationPathStatus, Integer> migrationPathsByStatus = new HashMap<>();
        /**
         * Four levels of ItemSource keys, ending in an Integer count. Each intermediate map has to
         * exist before the next level can be written.
         */
        public Map<IdentifiersUtils.ItemSource, Map<IdentifiersUtils.ItemSource, Map<IdentifiersUtils.ItemSource, Map<IdentifiersUtils.ItemSource, Integer>>>> migrationPathsbyFromToSources = new HashMap<>();
    }

    public static class CustomPagesReport {
        public int nbPages;
        public Map<IdentifiersUtils.ItemSource, Integer> pagesBySource = new HashMap<>();
        public int nbVisiblePages;
        public Map<String, Integer> pagesByType = new HashMap<>();
    }

    /**
     * The int counts default to 0, but every SimpleStats field here starts null, so each one must
     * be assigned before addValue is called on it.
     */
    public static class ArtifactsStats {
        public int nbArtifacts;
        public int nbArchivedArtifacts;
        public SimpleStats filledFieldsByArtifact;
        public SimpleStats referenceAttachmentsByArtifact;
        public SimpleStats uploadedFilesAttachmentsByArtifact;
        public SimpleStats signoffsByArtifact;
        /**
         * Starts empty. Each SignoffStatus key needs its own SimpleStats before values can be
         * added under it.
         */
        public Map<Signoff.SignoffStatus, SimpleStats> signoffsByArtifactByStatus = new HashMap<>();
        public SimpleStats cycleIndexByArtifactBySignoff;
        public SimpleStats feedbackCountByArtifactBySignoff;
        public SimpleStats recurrentSignoffsByArtifactBySignoff;
    }

    /**
     * Shared by CustomBlueprintsReport and every AbstractGovernLayerReport as their
     * blueprint-version statistics. Its maps start empty and its SimpleStats fields start null.
     */
    public static class SingleSourceBlueprintVersionsStats {
        public int nbBlueprintVersions;
        public Map<BlueprintVersionStatus, Integer> blueprintVersionsByStatus = new HashMap<>();
        public SimpleStats nbWorkflowSteps;
        public SimpleStats nbConditionalWorkflowSteps;
        public SimpleStats nbSignoffConfigs;
        public SimpleStats feedbackGroupsBySignoffConfig;
        public SimpleStats nbRecurrentSignoffConfigs;
        public SimpleStats nbFields;
        public Map<FieldType, SimpleStats> fieldsByType = new HashMap<>();
        public Map<SourceType, SimpleStats> referenceFieldsBySource = new HashMap<>();
        public SimpleStats nbHooks;
        public Map<HookPhase, SimpleStats> hooksByPhase = new HashMap<>();
        public SimpleStats nbViews;
        public SimpleStats viewComponentsByView;
    }

    /**
     * Also carries the artifacts statistics inherited from AbstractDkuLayerReport, alongside these
     * project-level counts.
     */
    public static class DkuProjectsReport extends AbstractDkuLayerReport {
        public int nbDistinctNodeIds;
        public int nbProjects;
        public int nbGovernedProjects;
        public SimpleStats datasetsByProject;
        public SimpleStats bundlesByProject;
        public SimpleStats governedBundlesByProject;
        public SimpleStats modelsByProject;
        public SimpleStats governedModelsByProject;
        public SimpleStats retrievableKnowledgesByProject;
    }

    public static class DkuDatasetsReport extends AbstractDkuLayerReport {
        public int nbDatasets;
    }

    public static class DkuBundlesReport extends AbstractDkuLayerReport {
        public int nbBundles;
    }

    public static class DkuSavedModelsReport extends AbstractDkuLayerReport {
        public int nbSavedModels;
        public SimpleStats modelVersionsByModel;
        public SimpleStats governedModelVersionsByModel;
    }

    public static class DkuSavedModelVersionsReport extends AbstractDkuLayerReport {
        public int nbSavedModelVersions;
        public Map<String, Integer> savedModelVersionsByBPV = new HashMap<>();
    }

    public static class DkuRetrievableKnowledgesReport extends AbstractDkuLayerReport {
        public int nbRetrievableKnowledges;
    }

    public static class DkuAPIDeployerInfrasReport extends AbstractDkuLayerReport {
        public int nbAPIDeployerInfras;
        public SimpleStats apiDeployerDeploymentsByInfra;
    }

    public static class DkuAPIDeployerDeploymentsReport extends AbstractDkuLayerReport {
        public int nbAPIDeployerDeployments;
    }

    public static class DkuProjectDeployerInfrasReport extends AbstractDkuLayerReport {
        public int nbProjectDeployerInfras;
        public SimpleStats projectDeployerDeploymentsByInfra;
    }

    public static class DkuProjectDeployerDeploymentsReport extends AbstractDkuLayerReport {
        public int nbProjectDeployerDeployments;
    }

    /**
     * Adds no fields of its own; it has exactly the fields of AbstractGovernLayerReport.
     */
    public static class BusinessInitiativesReport extends AbstractGovernLayerReport {}

    public static class GovernProjectsReport extends AbstractGovernLayerReport {
        public SimpleStats dkuProjectsByGovernProject;
    }

    public static class GovernBundlesReport extends AbstractGovernLayerReport {
        public SimpleStats governBundlesByProject;
    }

    public static class GovernModelsReport extends AbstractGovernLayerReport {
        public SimpleStats governModelsByProject;
    }

    public static class GovernModelVersionsReport extends AbstractGovernLayerReport {
        public SimpleStats governModelVersionsByModel;
    }

    /**
     * Both nested objects are created here, so blueprintVersions and artifacts are never null on a
     * new instance.
     */
    public static class CustomBlueprintsReport {
        public int nbBlueprints;
        public SingleSourceBlueprintVersionsStats blueprintVersions = new SingleSourceBlueprintVersionsStats();
        public ArtifactsStats artifacts = new ArtifactsStats();
    }

    /**
     * Adds nothing to ArtifactsStats and serves only as a distinct type for the all-artifacts
     * section.
     */
    public static class AllArtifactsReport extends ArtifactsStats {

    }

    /**
     * Base for every Dku*Report type, so each of them starts with its own ArtifactsStats instance.
     */
    public abstract static class AbstractDkuLayerReport {
        public ArtifactsStats artifacts = new ArtifactsStats();
    }

    public static class HistoryReport {
        /**
         * Counts are Long and, unlike UserDetailedReport, nothing is seeded. An action type that
         * never occurred is absent from the map rather than present with zero.
         */
        public Map<ActionType, Long> actionsByType = new HashMap<>();
    }

    public static class DBTablesReport {
        /**
         * Keyed by table name as a string. Starts empty.
         */
        public Map<String, Long> countByTable = new HashMap<>();
    }

    /**
     * Base for the Govern-layer reports. Each instance holds its own custom blueprint-version
     * statistics, artifact statistics and per-source artifact counts.
     */
    public abstract static class AbstractGovernLayerReport {
        /**
         * Not initialised, so it stays null until a filler sets it.
         */
        public BlueprintVersionStatus standardBlueprintVersionStatus;
        public SingleSourceBlueprintVersionsStats customBlueprintVersions = new SingleSourceBlueprintVersionsStats();
        public ArtifactsStats artifacts = new ArtifactsStats();
        /**
         * Starts empty. A source with no artifacts has no entry unless a filler writes one.
         */
        public Map<IdentifiersUtils.ItemSource, Integer> nbArtifactsBySource = new HashMap<>();
    }

    /**
     * Top-level report. Version, licensing, user, environment and settings sections come first,
     * followed by the Govern, Dku, audit and debug sections that MonitoringReport also has.
     */
    @UIModel
    public static class SummaryReport {
        /**
         * Defaults to 4 on every new instance. It travels with each SummaryReport, so whatever
         * reads the report can tell which layout produced it.
         */
        public int reportVersion = 4;
        /**
         * This field, along with nodeType, deploymentMode, cloudStacksCloud and
         * governPostgresVersion, starts null and stays null unless assigned.
         */
        public LimitsStatusComputer.LicenseLimitsStatus licenseLimits;
        public LicensingProfilesDetailedReport licenseProfileDetails = new LicensingProfilesDetailedReport();
        public UserDetailedReport userDetailedReport = new UserDetailedReport();
        /**
         * Keyed by string, with Long counts. Starts empty, and no keys are seeded.
         */
        public Map<String, Long> userActivity = new HashMap<>();
        public ApplicationConfigurator.DSSNodeType nodeType;
        public DeploymentMode deploymentMode;
        public CloudStacksCloud cloudStacksCloud;
        public ApiKeyReport apiKeys = new ApiKeyReport();
        public GeneralSettingsSummaryReport generalSettings = new GeneralSettingsSummaryReport();
        public PythonCodeEnvsSummaryReport pythonCodeEnvs = new PythonCodeEnvsSummaryReport();
        public String governPostgresVersion;
        // Govern
        public BlueprintsReport governBlueprints = new BlueprintsReport();
        public MigrationPathsReport governMigrationPaths = new MigrationPathsReport();
        public CustomPagesReport governCustomPages = new CustomPagesReport();
        public AllArtifactsReport governAllArtifacts = new AllArtifactsReport();
        // Daltetra Projects reporting
        public DkuProjectsReport governDkuProjects = new DkuProjectsReport();
        public DkuDatasetsReport governDkuDatasets = new DkuDatasetsReport();
        public DkuBundlesReport governDkuBundles = new DkuBundlesReport();
        public DkuSavedModelsReport governDkuSavedModels = new DkuSavedModelsReport();
        public DkuSavedModelVersionsReport governDkuSavedModelVersions = new DkuSavedModelVersionsReport();
        public DkuRetrievableKnowledgesReport governDkuRetrievableKnowledges = new DkuRetrievableKnowledgesReport();
        public DkuAPIDeployerInfrasReport governDkuAPIDeployerInfras = new DkuAPIDeployerInfrasReport();
        public DkuAPIDeployerDeploymentsReport governDkuAPIDeployerDeployments = new DkuAPIDeployerDeploymentsReport();
        public DkuProjectDeployerInfrasReport governDkuProjectDeployerInfras = new DkuProjectDeployerInfrasReport();
        public DkuProjectDeployerDeploymentsReport governDkuProjectDeployerDeployments = new DkuProjectDeployerDeploymentsReport();
        // Govern project contents
        public BusinessInitiativesReport governBusinessInitiatives = new BusinessInitiativesReport();
        public GovernProjectsReport governGovernProjects = new GovernProjectsReport();
        public GovernBundlesReport governGovernBundles = new GovernBundlesReport();
        public GovernModelsReport governGovernModels = new GovernModelsReport();
        public GovernModelVersionsReport governGovernModelVersions = new GovernModelVersionsReport();
        public CustomBlueprintsReport governCustomBlueprints = new CustomBlueprintsReport();
        // Audit
        public HistoryReport governHistory = new HistoryReport();
        // Debug
        public DBTablesReport governDBTables = new DBTablesReport();
    }

    /**
     * MonitoringReport carries the same Govern, Daltetra and audit sections as SummaryReport, under
     * the same field names. It has no version, licensing, user or settings parts. A section added
     * to one usually belongs in the other as well.
     */
    @UIModel
    public static class MonitoringReport {
        // Govern
        public BlueprintsReport governBlueprints = new BlueprintsReport();
        /**
         * Every section field in MonitoringReport is a new instance created per report and is not
         * shared with any SummaryReport. Data written into one report does not appear in the
         * other.
         */
        public MigrationPathsReport governMigrationPaths = new MigrationPathsReport();
        public CustomPagesReport governCustomPages = new CustomPagesReport();
        public AllArtifactsReport governAllArtifacts = new AllArtifactsReport();
        // Daltetra Projects reporting
        public DkuProjectsReport governDkuProjects = new DkuProjectsReport();
        public DkuDatasetsReport governDkuDatasets = new DkuDatasetsReport();
        public DkuBundlesReport governDkuBundles = new DkuBundlesReport();
        public DkuSavedModelsReport governDkuSavedModels = new DkuSavedModelsReport();
        public DkuSavedModelVersionsReport governDkuSavedModelVersions = new DkuSavedModelVersionsReport();
        public DkuRetrievableKnowledgesReport governDkuRetrievableKnowledges = new DkuRetrievableKnowledgesReport();
        public DkuAPIDeployerInfrasReport governDkuAPIDeployerInfras = new DkuAPIDeployerInfrasReport();
        public DkuAPIDeployerDeploymentsReport governDkuAPIDeployerDeployments = new DkuAPIDeployerDeploymentsReport();
        public DkuProjectDeployerInfrasReport governDkuProjectDeployerInfras = new DkuProjectDeployerInfrasReport();
        public DkuProjectDeployerDeploymentsReport governDkuProjectDeployerDeployments = new DkuProjectDeployerDeploymentsReport();
        // Govern project contents
        public BusinessInitiativesReport governBusinessInitiatives = new BusinessInitiativesReport();
        public GovernProjectsReport governGovernProjects = new GovernProjectsReport();
        public GovernBundlesReport governGovernBundles = new GovernBundlesReport();
        public GovernModelsReport governGovernModels = new GovernModelsReport();
        public GovernModelVersionsReport governGovernModelVersions = new GovernModelVersionsReport();
        public CustomBlueprintsReport governCustomBlueprints = new CustomBlueprintsReport();
        // Audit
        public HistoryReport governHistory = new HistoryReport();
        // Debug
        public DBTablesReport governDBTables = new DBTablesReport();
    }

}
