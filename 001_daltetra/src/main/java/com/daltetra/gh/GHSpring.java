/*
 * Lists the application's component classes in static arrays grouped by layer, and registers
 * chosen groups into a Spring AnnotationConfigWebApplicationContext for three start modes. The
 * command-line mode registers one transaction service and the core group, then refreshes at once.
 * Its database variant also adds the database configuration and migration groups before
 * refreshing. The server mode is split between registerServerServices and
 * registerServerControllers, which only register classes and leave the refresh to the caller.
 * Separate static helpers set Log4j levels and record, in a package-level flag, that the minimal
 * setup has run.
 */
package com.daltetra.gh;

import com.daltetra.dip.dao.UsersActivityDAO;
import com.daltetra.dip.futures.NoRemoteFutureService;
import com.daltetra.dip.integrations.mail.factory.MailSenderFactory;
import com.daltetra.dip.reports.ReportsManagementService;
import com.daltetra.dip.security.ConfigFileSymmetricKeyBasedPasswordEncryptionProvider;
import com.daltetra.dip.security.IntegrationChannelPermissionsService;
import com.daltetra.dip.security.RegularPasswordEncryptionService;
import com.daltetra.dip.security.audit.AuditTrailBufferService;
import com.daltetra.dip.security.audit.AuditTrailService;
import com.daltetra.dip.security.auth.LocalUserCredentialsAuthenticator;
import com.daltetra.dip.security.auth.SharedSecretAuthService;
import com.daltetra.dip.security.auth.TicketAuthService;
import com.daltetra.dip.security.aws.AWSClientBrokerService;
import com.daltetra.dip.security.jwt.JwtVerificationService;
import com.daltetra.dip.security.ldap.LDAPConnectionFactory;
import com.daltetra.dip.security.pam.PAMService;
import com.daltetra.dip.security.tickets.BackendAPITicketService;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.controllers.AuditedCallAspect;
import com.daltetra.dip.server.controllers.EmptyRequiredRequestBodyAdvice;
import com.daltetra.gh.server.services.InternalAPIKeysService;
import com.daltetra.dip.server.services.LdapTestService;
import com.daltetra.gh.activity.GlobalUsageSummaryBuilder;
import com.daltetra.gh.core.context.GovernActionContextAspect;
import com.daltetra.gh.core.controllers.ActionsController;
import com.daltetra.gh.core.controllers.ArtifactAutoGovernanceConfigurationController;
import com.daltetra.gh.core.controllers.ArtifactRoleAssignmentsController;
import com.daltetra.gh.core.controllers.ArtifactsController;
import com.daltetra.gh.core.controllers.ArtifactsTimelineController;
import com.daltetra.gh.core.controllers.BlueprintVersionMigrationPathsController;
import com.daltetra.gh.core.controllers.BlueprintVersionsController;
import com.daltetra.gh.core.controllers.BlueprintsController;
import com.daltetra.gh.core.controllers.CustomPagesController;
import com.daltetra.gh.core.controllers.DSSIntegrationController;
import com.daltetra.gh.core.controllers.GovernanceController;
import com.daltetra.gh.core.controllers.PluginsController;
import com.daltetra.gh.core.controllers.RolesController;
import com.daltetra.gh.core.controllers.SignoffsController;
import com.daltetra.gh.core.controllers.SubscriptionsController;
import com.daltetra.gh.core.controllers.TimeSeriesController;
import com.daltetra.gh.core.controllers.UploadedFilesController;
import com.daltetra.gh.core.controllers.UserConfigurationController;
import com.daltetra.gh.core.controllers.admin.AdminActionsController;
import com.daltetra.gh.core.controllers.admin.AdminAutoGovernanceConfigurationController;
import com.daltetra.gh.core.controllers.admin.AdminBlueprintPermissionsController;
import com.daltetra.gh.core.controllers.admin.AdminBlueprintRoleAssignmentsController;
import com.daltetra.gh.core.controllers.admin.AdminBlueprintVersionMigrationPathController;
import com.daltetra.gh.core.controllers.admin.AdminBlueprintVersionsController;
import com.daltetra.gh.core.controllers.admin.AdminBlueprintsController;
import com.daltetra.gh.core.controllers.admin.AdminCustomPagesController;
import com.daltetra.gh.core.controllers.admin.AdminRolesController;
import com.daltetra.gh.core.controllers.admin.AdminSignoffConfigurationsController;
import com.daltetra.gh.core.controllers.admin.AdminUsersMappingsController;
import com.daltetra.gh.core.models.governance.GovernanceSettingsValidationService;
import com.daltetra.gh.core.publicapi.PublicAPIArtifactRoleAssignmentsController;
import com.daltetra.gh.core.publicapi.PublicAPIArtifactsController;
import com.daltetra.gh.core.publicapi.PublicAPIBlueprintVersionsController;
import com.daltetra.gh.core.publicapi.PublicAPIBlueprintsController;
import com.daltetra.gh.core.publicapi.PublicAPICustomPagesController;
import com.daltetra.gh.core.publicapi.PublicAPIDSSController;
import com.daltetra.gh.core.publicapi.PublicAPIPluginsController;
import com.daltetra.gh.core.publicapi.PublicAPIRolesController;
import com.daltetra.gh.core.publicapi.PublicAPISignoffsController;
import com.daltetra.gh.core.publicapi.PublicAPITimeSeriesController;
import com.daltetra.gh.core.publicapi.PublicAPIUploadedFilesController;
import com.daltetra.gh.core.publicapi.admin.PublicAPIAdminBlueprintPermissionsController;
import com.daltetra.gh.core.publicapi.admin.PublicAPIAdminBlueprintRoleAssignmentsController;
import com.daltetra.gh.core.publicapi.admin.PublicAPIAdminBlueprintVersionsController;
import com.daltetra.gh.core.publicapi.admin.PublicAPIAdminBlueprintsController;
import com.daltetra.gh.core.publicapi.admin.PublicAPIAdminCustomPagesController;
import com.daltetra.gh.core.publicapi.admin.PublicAPIAdminRolesAuditController;
import com.daltetra.gh.core.publicapi.admin.PublicAPIAdminRolesController;
import com.daltetra.gh.core.publicapi.admin.PublicAPIAdminSignoffConfigurationsController;
import com.daltetra.gh.core.publicapi.admin.PublicAPIAdminUsersMappingsController;
import com.daltetra.gh.core.server.intercom.p.UsersMappingPrivilegedIntercomController;
import com.daltetra.gh.core.services.actions.ActionService;
import com.daltetra.gh.core.services.actions.AdminActionService;
import com.daltetra.gh.core.services.actions.InstanceActionsDataService;
import com.daltetra.gh.core.services.admin.MigrationService;
import com.daltetra.gh.core.services.admin.ServerStartupDatabaseService;
import com.daltetra.gh.core.services.artifacts.ArtifactHistoryAwareService;
import com.daltetra.gh.core.services.artifacts.ArtifactHistoryService;
import com.daltetra.gh.core.services.artifacts.ArtifactPatchupService;
import com.daltetra.gh.core.services.artifacts.ArtifactPostFilterService;
import com.daltetra.gh.core.services.artifacts.ArtifactWorkflowService;
import com.daltetra.gh.core.services.artifacts.ArtifactsDataService;
import com.daltetra.gh.core.services.artifacts.ArtifactsService;
import com.daltetra.gh.core.services.artifacts.migrator.ArtifactFixStrategy;
import com.daltetra.gh.core.services.artifacts.migrator.ArtifactMigrator;
import com.daltetra.gh.core.services.blueprints.AdminBlueprintsAnalysisService;
import com.daltetra.gh.core.services.blueprints.AdminBlueprintsService;
import com.daltetra.gh.core.services.blueprints.BlueprintsDataService;
import com.daltetra.gh.core.services.blueprints.BlueprintsService;
import com.daltetra.gh.core.services.configuration.GovernConfigurationDataService;
import com.daltetra.gh.core.services.custom_pages.AdminCustomPagesService;
import com.daltetra.gh.core.services.custom_pages.CustomPagesDataService;
import com.daltetra.gh.core.services.custom_pages.CustomPagesService;
import com.daltetra.gh.core.services.dss.govern.DSSIntegrationService;
import com.daltetra.gh.core.services.dss.search_artifacts.DSSIntegrationSearchArtifactsService;
import com.daltetra.gh.core.services.dss.status.DSSIntegrationStatusService;
import com.daltetra.gh.core.services.dss.sync.DSSArtifactsDiffSolverService;
import com.daltetra.gh.core.services.dss.sync.DSSIntegrationSyncService;
import com.daltetra.gh.core.services.dss.sync.DSSObjectsToArtifactMapperService;
import com.daltetra.gh.core.services.export.ExportService;
import com.daltetra.gh.core.services.governance.GovernanceCoordinatorService;
import com.daltetra.gh.core.services.governance.GovernanceExecutorService;
import com.daltetra.gh.core.services.governance.GovernancePermissionService;
import com.daltetra.gh.core.services.governance.GovernanceQueueCoordinatorService;
import com.daltetra.gh.core.services.governance.GovernanceQueueExecutorService;
import com.daltetra.gh.core.services.governance.config.AutoGovernanceConfigurationDataService;
import com.daltetra.gh.core.services.governance.config.AdminAutoGovernanceConfigurationService;
import com.daltetra.gh.core.services.governance.config.AutoGovernanceConfigurationService;
import com.daltetra.gh.core.services.governance.hide.GovernanceHideService;
import com.daltetra.gh.core.services.governance.script.AutoGovernanceScriptService;
import com.daltetra.gh.core.services.history.ArtifactHistoryDiffService;
import com.daltetra.gh.core.services.history.HistoryDataService;
import com.daltetra.gh.core.services.import_export.ExportedEntityMigrationService;
import com.daltetra.gh.core.services.import_export.configs.BlueprintVersionMigrationConfigurationService;
import com.daltetra.gh.core.services.import_export.configs.BlueprintWithVersionsMigrationConfigurationService;
import com.daltetra.gh.core.services.mail.EmailService;
import com.daltetra.gh.core.services.mappers.AdminUIModelsMapperService;
import com.daltetra.gh.core.services.mappers.UIModelsMapperService;
import com.daltetra.gh.core.services.migration_paths.AdminBlueprintVersionMigrationPathsService;
import com.daltetra.gh.core.services.migration_paths.BlueprintVersionMigrationPathService;
import com.daltetra.gh.core.services.migration_paths.BlueprintVersionMigrationPathsDataService;
import com.daltetra.gh.core.services.monitoring.MonitoringDataService;
import com.daltetra.gh.core.services.notifications.NotificationsService;
import com.daltetra.gh.core.services.plugins.PluginsLoadService;
import com.daltetra.gh.core.services.plugins.PluginsRegistryService;
import com.daltetra.gh.core.services.python_execution.PythonExecutionKernelPool;
import com.daltetra.gh.core.services.python_execution_factory.PythonExecutionServiceConfigFactory;
import com.daltetra.gh.core.services.relationships.RelationshipsService;
import com.daltetra.gh.core.services.relationships.handlers.ReferenceRelationshipHandler;
import com.daltetra.gh.core.services.relationships.handlers.TimeSeriesRelationshipHandler;
import com.daltetra.gh.core.services.relationships.handlers.UploadedFileRelationshipHandler;
import com.daltetra.gh.core.services.relationships.permissions.TimeSeriesRelationshipPermissionService;
import com.daltetra.gh.core.services.relationships.permissions.UploadedFileRelationshipPermissionService;
import com.daltetra.gh.core.services.roles_and_permissions.CheckPermissionsService;
import com.daltetra.gh.core.services.roles_and_permissions.RolesAndPermissionsService;
import com.daltetra.gh.core.services.roles_and_permissions.assignments.AdminBlueprintRoleAssignmentsService;
import com.daltetra.gh.core.services.roles_and_permissions.assignments.ArtifactRoleAssignmentsDataService;
import com.daltetra.gh.core.services.roles_and_permissions.assignments.ArtifactRoleAssignmentsService;
import com.daltetra.gh.core.services.roles_and_permissions.assignments.BlueprintRoleAssignmentsDataService;
import com.daltetra.gh.core.services.roles_and_permissions.computation.assigned_roles.UserBlueprintRoleAssignmentsComputationService;
import com.daltetra.gh.core.services.roles_and_permissions.computation.assigned_roles.UsersAndAPIKeysBlueprintRoleAssignmentsComputationService;
import com.daltetra.gh.core.services.roles_and_permissions.computation.effective_permissions.EffectivePermissionsComputationService;
import com.daltetra.gh.core.services.roles_and_permissions.permissions.AdminBlueprintPermissionsService;
import com.daltetra.gh.core.services.roles_and_permissions.permissions.BlueprintPermissionsDataService;
import com.daltetra.gh.core.services.roles_and_permissions.roles.AdminRolesService;
import com.daltetra.gh.core.services.roles_and_permissions.roles.RolesDataService;
import com.daltetra.gh.core.services.roles_and_permissions.roles.RolesService;
import com.daltetra.gh.core.services.security.mappings.UsersMappingsService;
import com.daltetra.gh.core.services.signoff.AdminSignoffConfigurationsService;
import com.daltetra.gh.core.services.signoff.SignoffsDataService;
import com.daltetra.gh.core.services.signoff.SignoffsEventService;
import com.daltetra.gh.core.services.signoff.SignoffsService;
import com.daltetra.gh.core.services.subscriptions.SubscriptionsDataService;
import com.daltetra.gh.core.services.subscriptions.SubscriptionsService;
import com.daltetra.gh.core.services.system.SystemArtifactService;
import com.daltetra.gh.core.services.system.SystemProvidedBlueprintVersionsCacheService;
import com.daltetra.gh.core.services.time_series.TimeSeriesDataService;
import com.daltetra.gh.core.services.time_series.TimeSeriesService;
import com.daltetra.gh.core.services.uploaded_files.UploadedFilesService;
import com.daltetra.gh.core.services.user_config.UserConfigurationDataService;
import com.daltetra.gh.core.services.user_config.UserConfigurationService;
import com.daltetra.gh.core.services.utils.TransactionHandler;
import com.daltetra.gh.core.services.validation.ArtifactSearchQueryValidationService;
import com.daltetra.gh.core.services.validation.ArtifactValidationService;
import com.daltetra.gh.core.services.validation.AutomaticConfigurationValidationService;
import com.daltetra.gh.core.services.validation.BlueprintPermissionsValidationService;
import com.daltetra.gh.core.services.validation.BlueprintValidationService;
import com.daltetra.gh.core.services.validation.BlueprintVersionMigrationPathValidationService;
import com.daltetra.gh.core.services.validation.BlueprintVersionValidationService;
import com.daltetra.gh.core.services.validation.CustomPageValidationService;
import com.daltetra.gh.core.services.validation.InstanceActionValidationService;
import com.daltetra.gh.core.services.validation.RoleAssignmentsValidationService;
import com.daltetra.gh.core.services.validation.RoleValidationService;
import com.daltetra.gh.core.services.validation.SignoffsValidationService;
import com.daltetra.gh.core.services.validation.SubscriptionValidationService;
import com.daltetra.gh.core.services.validation.UserConfigurationValidationService;
import com.daltetra.gh.core.services.validation.UsersContainerValidationService;
import com.daltetra.gh.core.services.view_component_registry.ViewComponentRegistryService;
import com.daltetra.gh.core.storage.sql.DatabaseConfiguration;
import com.daltetra.gh.core.storage.sql.admin.DBDumpDAO;
import com.daltetra.gh.core.storage.sql.admin.DBMigrationDAO;
import com.daltetra.gh.core.storage.sql.artifacts.ArtifactDAO;
import com.daltetra.gh.core.storage.sql.artifacts.ArtifactIDDAO;
import com.daltetra.gh.core.storage.sql.artifacts.PartialEnrichedArtifactRowMapper;
import com.daltetra.gh.core.storage.sql.artifacts.relationships.ReferenceRelationshipDAO;
import com.daltetra.gh.core.storage.sql.artifacts.relationships.ReferenceRelationshipsRowMapper;
import com.daltetra.gh.core.storage.sql.auto_govern.ArtifactGovernanceSettingsDAO;
import com.daltetra.gh.core.storage.sql.auto_govern.ArtifactGovernanceSettingsRowMapper;
import com.daltetra.gh.core.storage.sql.blueprints.BlueprintDAO;
import com.daltetra.gh.core.storage.sql.blueprints.BlueprintVersionDAO;
import com.daltetra.gh.core.storage.sql.blueprints.BlueprintVersionTraceDAO;
import com.daltetra.gh.core.storage.sql.blueprints.BlueprintVersionTraceRowMapper;
import com.daltetra.gh.core.storage.sql.blueprints.EnrichedBlueprintRowMapper;
import com.daltetra.gh.core.storage.sql.blueprints.EnrichedBlueprintVersionRowMapper;
import com.daltetra.gh.core.storage.sql.configuration.GovernConfigurationDAO;
import com.daltetra.gh.core.storage.sql.configuration.GovernConfigurationRowMapper;
import com.daltetra.gh.core.storage.sql.custom_pages.CustomPageDAO;
import com.daltetra.gh.core.storage.sql.custom_pages.CustomPageRowMapper;
import com.daltetra.gh.core.storage.sql.history.HistorySearchDAO;
import com.daltetra.gh.core.storage.sql.history.RevisionDAO;
import com.daltetra.gh.core.storage.sql.instance_actions.InstanceActionDAO;
import com.daltetra.gh.core.storage.sql.instance_actions.InstanceActionRowMapper;
import com.daltetra.gh.core.storage.sql.migration_paths.BlueprintVersionMigrationPathDAO;
import com.daltetra.gh.core.storage.sql.migration_paths.BlueprintVersionMigrationPathRowMapper;
import com.daltetra.gh.core.storage.sql.monitoring.MonitoringDAO;
import com.daltetra.gh.core.storage.sql.roles.RoleDAO;
import com.daltetra.gh.core.storage.sql.roles.RoleRowMapper;
import com.daltetra.gh.core.storage.sql.roles.assignments.ArtifactRoleAssignmentsDAO;
import com.daltetra.gh.core.storage.sql.roles.assignments.ArtifactRoleAssignmentsRowMapper;
import com.daltetra.gh.core.storage.sql.roles.assignments.BlueprintRoleAssignmentsDAO;
import com.daltetra.gh.core.storage.sql.roles.assignments.BlueprintRoleAssignmentsRowMapper;
import com.daltetra.gh.core.storage.sql.roles.permissions.BlueprintPermissionsDAO;
import com.daltetra.gh.core.storage.sql.roles.permissions.BlueprintPermissionsRowMapper;
import com.daltetra.gh.core.storage.sql.search.ArtifactAtTimestampSearchDAO;
import com.daltetra.gh.core.storage.sql.search.ArtifactSearchDAO;
import com.daltetra.gh.core.storage.sql.search.governance.GovernanceArtifactSearchDAO;
import com.daltetra.gh.core.storage.sql.security.mappings.GlobalAPIKeyMappingDAO;
import com.daltetra.gh.core.storage.sql.security.mappings.GroupMappingDAO;
import com.daltetra.gh.core.storage.sql.security.mappings.UserMappingDAO;
import com.daltetra.gh.core.storage.sql.signoff.EnrichedSignoffRowMapper;
import com.daltetra.gh.core.storage.sql.signoff.SignoffConfigurationRowMapper;
import com.daltetra.gh.core.storage.sql.signoff.SignoffDAO;
import com.daltetra.gh.core.storage.sql.signoff.SignoffsConfigurationsDAO;
import com.daltetra.gh.core.storage.sql.subscriptions.SubscriptionDAO;
import com.daltetra.gh.core.storage.sql.subscriptions.SubscriptionRowMapper;
import com.daltetra.gh.core.storage.sql.time_series.TimeSeriesDAO;
import com.daltetra.gh.core.storage.sql.time_series.TimeSeriesHeadDAO;
import com.daltetra.gh.core.storage.sql.time_series.TimeSeriesRowMapper;
import com.daltetra.gh.core.storage.sql.time_series.relationships.TimeSeriesRelationshipDAO;
import com.daltetra.gh.core.storage.sql.time_series.relationships.TimeSeriesRelationshipsRowMapper;
import com.daltetra.gh.core.storage.sql.uploaded_files.UploadedFileDAO;
import com.daltetra.gh.core.storage.sql.uploaded_files.UploadedFileDescRowMapper;
import com.daltetra.gh.core.storage.sql.uploaded_files.relationships.UploadedFileRelationshipDAO;
import com.daltetra.gh.core.storage.sql.uploaded_files.relationships.UploadedFileRelationshipsRowMapper;
import com.daltetra.gh.core.storage.sql.user_config.UserConfigurationDAO;
import com.daltetra.gh.core.storage.sql.user_config.UserConfigurationRowMapper;
import com.daltetra.gh.dao.GHAuditTrailSettingsProvider;
import com.daltetra.gh.dao.GeneralSettingsDAO;
import com.daltetra.gh.dao.ImagesDAO;
import com.daltetra.gh.dao.ProfilingDAO;
import com.daltetra.gh.dao.SessionsDAOProvider;
import com.daltetra.gh.dao.impl.FilesBasedUsersDAO;
import com.daltetra.gh.directory.NodesDirectoryAuditConfigurationService;
import com.daltetra.gh.directory.NodesDirectoryService;
import com.daltetra.gh.license.BackendLicenseStatusService;
import com.daltetra.gh.maintainance.GenericUsageSummaryReportsService;
import com.daltetra.gh.maintainance.InstanceInfoService;
import com.daltetra.gh.maintainance.ScheduledTasksService;
import com.daltetra.gh.reports.ReflectedEventsService;
import com.daltetra.gh.security.AuthCtxCreationService;
import com.daltetra.gh.security.PermissionsService;
import com.daltetra.gh.security.SecurityAuditService;
import com.daltetra.gh.security.UserBasicService;
import com.daltetra.gh.security.audit.targets.GHAuditTrailTargetFactory;
import com.daltetra.gh.security.auth.GHCustomUserAuthenticatorDelegator;
import com.daltetra.gh.security.auth.GHCustomUserSupplierDelegator;
import com.daltetra.gh.security.auth.GHLoginEventService;
import com.daltetra.gh.security.auth.GHUserAuthenticationService;
import com.daltetra.gh.security.auth.MetaAuthService;
import com.daltetra.gh.security.auth.PublicAPIKeyAuthService;
import com.daltetra.gh.security.auth.UIAuthService;
import com.daltetra.gh.security.azure.GHAzureADUserSupplier;
import com.daltetra.gh.security.ldap.GHLdapCredentialsAuthenticatorAndSupplier;
import com.daltetra.gh.security.pam.GHPamCredentialsAuthenticator;
import com.daltetra.gh.security.sso.GHSSOService;
import com.daltetra.gh.security.sso.GHSSOUserSupplier;
import com.daltetra.gh.server.CorsFilter;
import com.daltetra.gh.server.api.PublicAPIFuturesController;
import com.daltetra.gh.server.api.PublicAPILicensingController;
import com.daltetra.gh.server.api.PublicAPIMetricsController;
import com.daltetra.gh.server.api.PublicApiAdminController;
import com.daltetra.gh.server.api.admin.PublicAPIIAMController;
import com.daltetra.gh.server.api.admin.PublicAPIMonitoringController;
import com.daltetra.gh.server.api.admin.PublicAPIUsersController;
import com.daltetra.gh.server.api.auth.PublicAPIAuthCtxController;
import com.daltetra.gh.server.api.auth.PublicAPIKeysService;
import com.daltetra.gh.server.controllers.AuthController;
import com.daltetra.gh.server.controllers.CallTracingAspect;
import com.daltetra.gh.server.controllers.ConfigurationController;
import com.daltetra.gh.server.controllers.DebugController;
import com.daltetra.gh.server.controllers.DiagnosticsController;
import com.daltetra.gh.server.controllers.FutureController;
import com.daltetra.gh.server.controllers.ImageController;
import com.daltetra.gh.server.controllers.LicenseStatusController;
import com.daltetra.gh.server.controllers.LogsController;
import com.daltetra.gh.server.controllers.RegistrationController;
import com.daltetra.gh.server.controllers.UsersController;
import com.daltetra.gh.server.controllers.admin.AdminMonitoringController;
import com.daltetra.gh.server.controllers.admin.AdminProfilingController;
import com.daltetra.gh.server.controllers.admin.AdminSecurityController;
import com.daltetra.gh.server.controllers.admin.ScheduledTasksController;
import com.daltetra.gh.server.intercom.p.AdminApiKeysPrivilegedIntercomController;
import com.daltetra.gh.server.services.BackendProfilingService;
import com.daltetra.gh.server.services.BackendTransactionService;
import com.daltetra.gh.server.services.DKUTransactionService;
import com.daltetra.gh.server.services.DiagnosticsService;
import com.daltetra.gh.server.services.GeneralSettingsService;
import com.daltetra.gh.server.services.GraphiteReportingService;
import com.daltetra.gh.server.services.ImageService;
import com.daltetra.gh.server.services.LogsService;
import com.daltetra.gh.server.services.PubSubService;
import com.daltetra.gh.server.services.UsersService;
import com.daltetra.gh.server.services.licensing.LicenseEnforcementService;
import com.daltetra.gh.server.services.licensing.RegistrationService;
import com.daltetra.gh.server.services.licensing.RemoteLicenseService;
import com.daltetra.gh.server.services.licensing.SAASInstanceService;

import org.apache.commons.cli.CommandLine;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.springframework.context.annotation.CommonAnnotationBeanPostProcessor;
import org.springframework.web.context.support.AnnotationConfigWebApplicationContext;

/**
 * Holds no instance state; every member is static. The class-literal arrays are where a component
 * must be listed for Spring to create it in a given mode. A class left out of every array a mode
 * registers does not exist as a bean in that context. If some registered bean requires it for
 * injection, refresh throws.
 */
public class GHSpring {
    
    /**
     * Registered in every mode that builds a context. registerCLIServices puts it in both
     * command-line contexts, and registerServerServices puts it in the server context. Anything
     * added here therefore has to be satisfiable by the smallest mode, which is this group plus
     * DKUTransactionService. A required dependency on a server-only bean would make doCLISetup's
     * refresh throw.
     */
    public static final Class<?> DKU_CORE_SERVICES[] = {
        SpringUtils.class,
        GeneralSettingsDAO.class,
        ConfigFileSymmetricKeyBasedPasswordEncryptionProvider.class,
        RegularPasswordEncryptionService.class,
    };
    
    /**
     * Registered only by registerServerServices, so none of these beans exist in either
     * command-line context. Blank lines split the list into loose clusters: futures; nodes, logs
     * and audit trail; reports; users, tickets and API keys; images and login; licensing; the
     * LDAP, SSO, PAM, Azure and custom authentication chain; and diagnostics and settings. The
     * clusters are only for reading. Spring resolves each dependency when the dependent bean is
     * built, not by where a class sits in this array.
     */
    public static final Class<?> DKU_BASE_SERVICES[] = {
        NoRemoteFutureService.class,
        
    	NodesDirectoryService.class, LogsService.class,
        GHAuditTrailSettingsProvider.class, GHAuditTrailTargetFactory.class, AuditTrailBufferService.class, AuditTrailService.class,
        PubSubService.class,
        ReflectedEventsService.class,
        ReportsManagementService.class,
        GenericUsageSummaryReportsService.class, GlobalUsageSummaryBuilder.class,
        
        FilesBasedUsersDAO.class, UsersActivityDAO.class, UserBasicService.class,
        BackendAPITicketService.class, InternalAPIKeysService.class,
        PublicAPIKeysService.class, PublicAPIKeyAuthService.class,
        
        ImagesDAO.class,  ImageService.class,
        GHLoginEventService.class, UsersService.class,
        
        SAASInstanceService.class,
        BackendLicenseStatusService.class, RemoteLicenseService.class, RegistrationService.class,
        LicenseEnforcementService.class, 

        LDAPConnectionFactory.class, LdapTestService.class, GHLdapCredentialsAuthenticatorAndSupplier.class,
        JwtVerificationService.class, GHSSOUserSupplier.class, GHSSOService.class,
        PAMService.class, GHPamCredentialsAuthenticator.class,
        GHAzureADUserSupplier.class,
        GHCustomUserAuthenticatorDelegator.class, GHCustomUserSupplierDelegator.class,
        GHUserAuthenticationService.class, LocalUserCredentialsAuthenticator.class,
        UIAuthService.class,
        SessionsDAOProvider.class, 
        
        DiagnosticsService.class,
        InstanceInfoService.class,
        GeneralSettingsService.class,
        PermissionsService.class,
        SecurityAuditService.class,
        ScheduledTasksService.class,
        GraphiteReportingService.class,
    };

    /**
     * Server-only group, registered last among the shared services by registerServerServices. It
     * holds a request-body advice, two aspects, a CORS filter, an audit configuration service and
     * several authentication services. It is kept apart from DKU_BASE_SERVICES and never enters
     * either command-line context, which also register no controllers.
     */
    public static final Class<?> DKU_SERVER_SERVICES[] = {
        EmptyRequiredRequestBodyAdvice.class,
    	CallTracingAspect.class, AuditedCallAspect.class, CorsFilter.class, NodesDirectoryAuditConfigurationService.class,
        AuthCtxCreationService.class,
        TicketAuthService.class, MetaAuthService.class, SharedSecretAuthService.class,
    };
    
    /**
     * One-class group for the database configuration. It is registered by doCLISetupWithDB and
     * registerServerServices but not by doCLISetup, so only those two contexts contain it.
     */
    public static final Class<?> GOV_DB_CONFIG[] = {
    	DatabaseConfiguration.class,
    };

    /**
     * Row mappers, DAOs and the data services over them, plus TransactionHandler and an
     * action-context aspect, registered only by registerServerServices. Most lines group a mapper
     * and DAO with the data service or relationship handler of the same entity, but that grouping
     * has no effect on wiring. None of these beans exist in the database command-line mode, even
     * though that mode has the database configuration.
     */
    public static final Class<?> GOV_DAO_AND_DATA_SERVICES[] = {
    	TransactionHandler.class,
    	GovernActionContextAspect.class,
    	MonitoringDAO.class, MonitoringDataService.class, 
    	ProfilingDAO.class, BackendProfilingService.class,
    	GovernConfigurationRowMapper.class, GovernConfigurationDAO.class, GovernConfigurationDataService.class,
    	ArtifactGovernanceSettingsRowMapper.class, ArtifactGovernanceSettingsDAO.class, AutoGovernanceConfigurationDataService.class,
    	UserMappingDAO.class, GroupMappingDAO.class, GlobalAPIKeyMappingDAO.class,
    	EnrichedBlueprintRowMapper.class, BlueprintDAO.class, EnrichedBlueprintVersionRowMapper.class, BlueprintVersionDAO.class, BlueprintVersionTraceRowMapper.class, BlueprintVersionTraceDAO.class, 
    	SignoffConfigurationRowMapper.class, SignoffsConfigurationsDAO.class, BlueprintsDataService.class, 
    	RoleRowMapper.class, RoleDAO.class, RolesDataService.class,
    	BlueprintRoleAssignmentsRowMapper.class, BlueprintRoleAssignmentsDAO.class, BlueprintRoleAssignmentsDataService.class,
    	BlueprintPermissionsRowMapper.class, BlueprintPermissionsDAO.class, BlueprintPermissionsDataService.class,
        ArtifactRoleAssignmentsDAO.class, ArtifactRoleAssignmentsRowMapper.class, ArtifactRoleAssignmentsDataService.class,
    	CustomPageRowMapper.class, CustomPageDAO.class, CustomPagesDataService.class,
    	ArtifactIDDAO.class, PartialEnrichedArtifactRowMapper.class, ArtifactDAO.class,
    	EnrichedSignoffRowMapper.class, SignoffDAO.class, SignoffsDataService.class,
    	SubscriptionDAO.class, SubscriptionRowMapper.class, SubscriptionsDataService.class,
    	UploadedFileDescRowMapper.class, UploadedFileDAO.class, UploadedFileRelationshipsRowMapper.class, UploadedFileRelationshipDAO.class, UploadedFileRelationshipHandler.class,
    	TimeSeriesHeadDAO.class, TimeSeriesRowMapper.class, TimeSeriesDAO.class, TimeSeriesRelationshipsRowMapper.class, TimeSeriesRelationshipDAO.class, TimeSeriesRelationshipHandler.class, TimeSeriesDataService.class,
    	ReferenceRelationshipsRowMapper.class, ReferenceRelationshipDAO.class, ReferenceRelationshipHandler.class, RelationshipsService.class,
    	ArtifactSearchDAO.class, ArtifactAtTimestampSearchDAO.class, ArtifactsDataService.class, GovernanceArtifactSearchDAO.class,
    	RevisionDAO.class, ArtifactHistoryDiffService.class, HistorySearchDAO.class, HistoryDataService.class,
    	BlueprintVersionMigrationPathsDataService.class, BlueprintVersionMigrationPathDAO.class, BlueprintVersionMigrationPathRowMapper.class,
    	UserConfigurationDAO.class, UserConfigurationRowMapper.class, UserConfigurationDataService.class, InstanceActionDAO.class, InstanceActionsDataService.class, InstanceActionRowMapper.class
    };
    
    /**
     * Migration and dump classes, registered by both doCLISetupWithDB and registerServerServices.
     * The command-line database mode registers this group next to only GOV_DB_CONFIG, the core
     * group and DKUTransactionService. Any required dependency of these three classes must come
     * from those groups. A new dependency on a DAO or data service from GOV_DAO_AND_DATA_SERVICES
     * would still resolve on the server, but would make doCLISetupWithDB throw at refresh.
     */
    public static final Class<?> GOV_DB_MIGRATIONS[] = {
    	DBMigrationDAO.class, MigrationService.class,
    	
    	DBDumpDAO.class,
    };
    
	/**
	 * The domain services, registered only by registerServerServices, right after the data layer
	 * and the migration group. They do not exist in any command-line context. Validation services
	 * are listed beside the services of the same entity. The Python execution pool, artifact
	 * migrator, DSS integration, auto-governance, governance queue, export and plugin services
	 * fill the rest. As with every group here, the listing order has no effect on which bean
	 * receives which dependency.
	 */
	public static final Class<?> GOV_BUSINESS_SERVICES[] = {
    	
		ExportedEntityMigrationService.class,
		BlueprintVersionMigrationConfigurationService.class, BlueprintWithVersionsMigrationConfigurationService.class,
		UsersMappingsService.class,
    	AdminBlueprintsService.class, BlueprintValidationService.class, BlueprintVersionMigrationPathValidationService.class, BlueprintVersionValidationService.class, AdminSignoffConfigurationsService.class, SignoffsValidationService.class,
    	AdminRolesService.class, RoleValidationService.class, AdminBlueprintRoleAssignmentsService.class, AdminBlueprintPermissionsService.class, AdminCustomPagesService.class, CustomPageValidationService.class,
    	AdminBlueprintVersionMigrationPathsService.class,
    	AdminBlueprintsAnalysisService.class,
    	ViewComponentRegistryService.class, 
    	BlueprintsService.class, RolesService.class, CustomPagesService.class, SystemArtifactService.class, 
    	ArtifactsService.class, ActionService.class, AdminActionService.class, InstanceActionValidationService.class, ArtifactWorkflowService.class,
    	BlueprintVersionMigrationPathService.class,
    	PythonExecutionKernelPool.class, PythonExecutionServiceConfigFactory.class,
    	ArtifactFixStrategy.class,
    	ArtifactMigrator.class,
    	ArtifactSearchQueryValidationService.class, ArtifactPostFilterService.class, 
    	ArtifactHistoryService.class, ArtifactHistoryAwareService.class, 
    	UploadedFileRelationshipPermissionService.class, UploadedFilesService.class,
    	TimeSeriesRelationshipPermissionService.class, TimeSeriesService.class,
    	UserConfigurationService.class, UserConfigurationValidationService.class,
    	UserBlueprintRoleAssignmentsComputationService.class, UsersAndAPIKeysBlueprintRoleAssignmentsComputationService.class, EffectivePermissionsComputationService.class, RolesAndPermissionsService.class, CheckPermissionsService.class,
    	ArtifactValidationService.class, ArtifactPatchupService.class, RoleAssignmentsValidationService.class, BlueprintPermissionsValidationService.class, UsersContainerValidationService.class,
    	SignoffsService.class, SignoffsEventService.class,
    	UIModelsMapperService.class, AdminUIModelsMapperService.class,
    	ArtifactRoleAssignmentsService.class,
    	SubscriptionsService.class, SubscriptionValidationService.class,
    	NotificationsService.class,
    	EmailService.class,
    	AWSClientBrokerService.class,  MailSenderFactory.class,
    	IntegrationChannelPermissionsService.class,
    	SystemProvidedBlueprintVersionsCacheService.class,
    	DSSObjectsToArtifactMapperService.class, DSSIntegrationSearchArtifactsService.class,
    	DSSArtifactsDiffSolverService.class,  DSSIntegrationSyncService.class, 
    	DSSIntegrationService.class, DSSIntegrationStatusService.class,
    	AutomaticConfigurationValidationService.class,
    	AutoGovernanceScriptService.class,
    	GovernancePermissionService.class,
    	GovernanceSettingsValidationService.class,
    	AutoGovernanceConfigurationService.class, AdminAutoGovernanceConfigurationService.class,
    	GovernanceHideService.class,
    	GovernanceCoordinatorService.class,
    	GovernanceExecutorService.class,
    	GovernanceQueueCoordinatorService.class,
    	GovernanceQueueExecutorService.class,
    	ExportService.class,
    	PluginsRegistryService.class, PluginsLoadService.class,
	};
	
	/**
	 * Private, so only this class uses it. registerServerServices registers it last. It holds the
	 * single startup database service, which therefore never exists in either command-line
	 * context.
	 */
	private static final Class<?> GOV_SERVER_SERVICES[] = {
	    ServerStartupDatabaseService.class,
	};

    /**
     * Private one-class group holding a privileged intercom controller. registerServerControllers
     * registers it first.
     */
    private static final Class<?> DKU_INTERCOM_CONTROLLERS[] = {
        AdminApiKeysPrivilegedIntercomController.class,
    };
    
    /**
     * Public API controllers of the shared platform part: admin, auth context, licensing, users,
     * IAM, futures, metrics and monitoring. registerServerControllers registers them right after
     * the intercom group.
     */
    private static final Class<?> DKU_PUBLIC_API_CONTROLLERS[] = {
        PublicApiAdminController.class, PublicAPIAuthCtxController.class, 
        PublicAPILicensingController.class, PublicAPIUsersController.class, PublicAPIIAMController.class,
        PublicAPIFuturesController.class,
        PublicAPIMetricsController.class,
        PublicAPIMonitoringController.class,
    };

    /**
     * Public API controllers for the governance model. An admin part (users mappings, blueprints
     * and versions, signoff configurations, blueprint role assignments and permissions, roles and
     * their audit, custom pages) is followed by a non-admin part (blueprints, versions, roles,
     * pages, artifacts and their role assignments, signoffs, uploaded files, time series, DSS and
     * plugins). Only the server path registers them.
     */
    private static final Class<?> GOV_PUBLIC_API_CONTROLLERS[] = {
    	PublicAPIAdminUsersMappingsController.class, 
    	PublicAPIAdminBlueprintsController.class, PublicAPIAdminBlueprintVersionsController.class, 
    	PublicAPIAdminSignoffConfigurationsController.class, 
    	PublicAPIAdminBlueprintRoleAssignmentsController.class, PublicAPIAdminBlueprintPermissionsController.class, 
    	PublicAPIAdminRolesController.class, PublicAPIAdminRolesAuditController.class,
    	PublicAPIAdminCustomPagesController.class,
    	
    	PublicAPIBlueprintsController.class, PublicAPIBlueprintVersionsController.class,
    	PublicAPIRolesController.class, PublicAPICustomPagesController.class,
    	PublicAPIArtifactsController.class, PublicAPIArtifactRoleAssignmentsController.class, PublicAPISignoffsController.class,
    	PublicAPIUploadedFilesController.class,
    	PublicAPITimeSeriesController.class,
    	PublicAPIDSSController.class,
    	PublicAPIPluginsController.class,
    };

    /**
     * Controllers for the shared UI: configuration, registration, auth, security, debug,
     * diagnostics, logs, users, images, futures, scheduled tasks, monitoring, profiling and
     * license status. Only registerServerControllers registers them.
     */
    private static final Class<?> DKU_UI_CONTROLLERS[] = {
        ConfigurationController.class, RegistrationController.class, AuthController.class, AdminSecurityController.class, 
        DebugController.class,
        DiagnosticsController.class, 
        LogsController.class,
        UsersController.class,
        ImageController.class,
        FutureController.class,
        ScheduledTasksController.class,
        AdminMonitoringController.class, AdminProfilingController.class,
        LicenseStatusController.class,
    };

    /**
     * UI controllers for the governance model, with admin screens first, then end-user screens,
     * then DSS integration, auto-governance, plugins, user configuration and governance. Like
     * every controller group here, they are registered only in the server path.
     */
    private static final Class<?> GOV_UI_CONTROLLERS[] = {
    	AdminUsersMappingsController.class,
    	AdminBlueprintsController.class, AdminBlueprintVersionsController.class, AdminSignoffConfigurationsController.class, AdminCustomPagesController.class,
    	AdminRolesController.class, AdminBlueprintRoleAssignmentsController.class, AdminBlueprintPermissionsController.class,
    	AdminBlueprintVersionMigrationPathController.class, AdminAutoGovernanceConfigurationController.class,
    	BlueprintsController.class, BlueprintVersionsController.class,
    	RolesController.class, CustomPagesController.class,
    	ArtifactsController.class, ActionsController.class, AdminActionsController.class, ArtifactsTimelineController.class, ArtifactRoleAssignmentsController.class,
    	BlueprintVersionMigrationPathsController.class,
    	SignoffsController.class, SubscriptionsController.class,
    	UploadedFilesController.class,
    	TimeSeriesController.class,
    	DSSIntegrationController.class,
    	ArtifactAutoGovernanceConfigurationController.class,
    	PluginsController.class,
    	UserConfigurationController.class,
    	GovernanceController.class,
    };

	/**
	 * Private one-class group with the users-mapping privileged intercom controller.
	 * registerServerControllers registers it last.
	 */
	private static final Class<?> GOV_PINTERCOM_CONTROLLERS[] = {
        UsersMappingPrivilegedIntercomController.class,
	};
	
    /**
     * First step shared by both command-line setups. It registers a transaction service and the
     * core group; each caller may then add more groups and must refresh the context itself.
     */
    private static void registerCLIServices(AnnotationConfigWebApplicationContext appContext) {
        // The server path registers BackendTransactionService instead, so each mode's context
        // holds exactly one of these two transaction services.
        appContext.register(DKUTransactionService.class);
    	// register takes Class<?> varargs, so passing the array adds each listed class. The call
    	// only records the classes. They become bean definitions and instances when the caller
    	// calls refresh.
    	appContext.register(DKU_CORE_SERVICES);
    }

    /**
     * Sets an explicit INFO level on three library logger hierarchies. Log4j uses a logger's own
     * level before any level inherited from its parents, so these stay at INFO even when
     * setupVerbose raises the root to DEBUG. For example, with -v given, a DEBUG message from a
     * logger under org.springframework.beans is dropped, while one from a logger with no level of
     * its own is printed.
     */
    private static void cleanupLogging() {
        // Child loggers such as org.apache.hadoop.fs inherit this INFO level unless they set their
        // own.
        Logger.getLogger("org.apache.hadoop").setLevel(Level.INFO);
        Logger.getLogger("org.springframework.beans").setLevel(Level.INFO);
        Logger.getLogger("org.apache.pig").setLevel(Level.INFO);
    }

    /**
     * Raises the root Log4j logger to DEBUG when the verbose option is given
     */
    public static void setupVerbose(CommandLine line) {
    	// hasOption with a char checks the short option, here -v. Without it, the root level stays
    	// as earlier configuration left it.
    	if (line.hasOption('v')) {
            // Loggers with their own level, such as the three set in cleanupLogging, are not
            // raised by this.
            Logger.getRootLogger().setLevel(Level.DEBUG);
        }
    }
    
    /**
     * Package-level flag that becomes true only after both steps of doMiniSetup finish; if
     * autoconfigure throws, it stays false. It is a plain static field with no synchronization,
     * and nothing in this class reads it.
     */
    static boolean miniSetup = false;
    /**
     * The lightest setup: it runs ApplicationConfigurator and tunes log levels without building
     * any Spring context.
     */
    public static void doMiniSetup() {
        ApplicationConfigurator.autoconfigure();
        // Runs after autoconfigure returns, so the three library levels are the last thing this
        // method sets.
        cleanupLogging();
        // Set last, so it records that both earlier calls completed without throwing.
        miniSetup = true;
    }
    
    /**
     * Builds a context holding only DKUTransactionService and the core group, and refreshes it at
     * once. No database, DAO, business, server or controller classes are present. The context is
     * kept only in a local variable and is not returned.
     */
    public static void doCLISetup() {
        // Each call makes a new context, so calling this twice creates two independent contexts,
        // each with its own singletons.
        AnnotationConfigWebApplicationContext appContext = new AnnotationConfigWebApplicationContext();
        registerCLIServices(appContext);
        // refresh turns the registered classes into bean definitions and creates the non-lazy
        // singletons. Every registration must happen before this line. A required dependency
        // missing from the registered groups makes it throw.
        appContext.refresh();
        // Adds a post-processor for the JSR-250 annotations (@PostConstruct, @PreDestroy,
        // @Resource) to the bean factory after refresh has finished. It acts on beans the factory
        // creates from here on.
        appContext.getBeanFactory().addBeanPostProcessor(new CommonAnnotationBeanPostProcessor());
    }
    
    /**
     * Same as doCLISetup, but it also registers the database configuration and migration groups,
     * so the command-line context holds the migration classes without the server's data and
     * business layers.
     */
    public static void doCLISetupWithDB() {
        AnnotationConfigWebApplicationContext appContext = new AnnotationConfigWebApplicationContext();
        registerCLIServices(appContext);
        // Both extra groups must be registered before the refresh below. A group registered after
        // it would not be created in this already refreshed context.
        appContext.register(GOV_DB_CONFIG);
        appContext.register(GOV_DB_MIGRATIONS);
        // Throws here if a migration class requires a bean outside the core, database
        // configuration and migration groups.
        appContext.refresh();
        // Same post-processor step as in doCLISetup, applied to this context.
        appContext.getBeanFactory().addBeanPostProcessor(new CommonAnnotationBeanPostProcessor());
    }
    
    /**
     * Registers every service group of the server mode but does not refresh. The caller owns the
     * context, may call registerServerControllers on it, and must then refresh. The order runs
     * from core, base and database configuration through data, migrations, business and server
     * services. It covers both groups that doCLISetupWithDB adds, so the migration classes see the
     * same beans here plus many more.
     */
    public static void registerServerServices(AnnotationConfigWebApplicationContext appContext) {
        // Server counterpart of the DKUTransactionService registered in registerCLIServices.
        appContext.register(BackendTransactionService.class);
        appContext.register(DKU_CORE_SERVICES);
        // The only place DKU_BASE_SERVICES is registered.
        appContext.register(DKU_BASE_SERVICES);
        appContext.register(GOV_DB_CONFIG);
        // The data layer exists only in this path, never in a command-line context.
        appContext.register(GOV_DAO_AND_DATA_SERVICES);
        appContext.register(GOV_DB_MIGRATIONS);
        // The business services are registered after the data layer; as noted above, position does
        // not affect injection.
        appContext.register(GOV_BUSINESS_SERVICES);
        appContext.register(DKU_SERVER_SERVICES);
        appContext.register(GOV_SERVER_SERVICES);
    }
    
    /**
     * Registers all six controller groups, intercom first and the privileged intercom last. Like
     * registerServerServices, it leaves refresh to the caller. If any controller requires a
     * service bean, registerServerServices must also run on this same context before it is
     * refreshed, or refresh throws.
     */
    public static void registerServerControllers(AnnotationConfigWebApplicationContext appContext) {
        appContext.register(DKU_INTERCOM_CONTROLLERS);
        appContext.register(DKU_PUBLIC_API_CONTROLLERS);
        appContext.register(GOV_PUBLIC_API_CONTROLLERS);
        appContext.register(DKU_UI_CONTROLLERS);
        // Governance UI controllers are added after the shared UI ones; each group is registered
        // only by this method.
        appContext.register(GOV_UI_CONTROLLERS);
        appContext.register(GOV_PINTERCOM_CONTROLLERS);
    }
}
