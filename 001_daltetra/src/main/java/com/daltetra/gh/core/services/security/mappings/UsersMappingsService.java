/*
 * Keeps stored mapping rows in step with the users, groups and global API keys known to the
 * server, each row pointing at a system artifact. A full sync diffs the listed users, groups and
 * keys against the stored rows: rows whose principal is gone are deleted and their artifacts
 * archived, and the others are created or patched. Event handlers do the same work for one
 * principal at a time, and the delete handlers also clear that principal's references held by
 * other services. Every write path expects an attached read-write transaction, and group artifact
 * ids are resolved before user and key artifacts so those can list their groups' artifact ids
 * under a "groups" field.
 */
package com.daltetra.gh.core.services.security.mappings;

import com.daltetra.dip.DSSMetrics;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.TransactionContext;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.gh.core.context.GovernActionContext;
import com.daltetra.gh.core.models.enriched.EnrichedArtifact;
import com.daltetra.gh.core.models.enriched.EnrichedArtifactDetails;
import com.daltetra.gh.core.models.history.ActionType;
import com.daltetra.gh.core.models.security.GlobalAPIKeyUsersContainer;
import com.daltetra.gh.core.models.security.GroupUsersContainer;
import com.daltetra.gh.core.models.security.PublicGlobalAPIKey;
import com.daltetra.gh.core.models.security.PublicGroup;
import com.daltetra.gh.core.models.security.UserUsersContainer;
import com.daltetra.gh.core.models.security.mappings.GlobalAPIKeyMapping;
import com.daltetra.gh.core.models.security.mappings.GroupMapping;
import com.daltetra.gh.core.models.security.mappings.UserMapping;
import com.daltetra.gh.core.models.ui.UIArtifact;
import com.daltetra.gh.core.services.artifacts.IArtifactsDataService;
import com.daltetra.gh.core.services.artifacts.context.EnrichedBlueprintVersionContext;
import com.daltetra.gh.core.services.roles_and_permissions.assignments.IBlueprintRoleAssignmentsDataService;
import com.daltetra.gh.core.services.signoff.ISignoffsEventService;
import com.daltetra.gh.core.services.subscriptions.ISubscriptionsDataService;
import com.daltetra.gh.core.services.system.ISystemArtifactService;
import com.daltetra.gh.core.services.system.SystemProvidedConstants;
import com.daltetra.gh.core.services.time_series.ITimeSeriesDataService;
import com.daltetra.gh.core.services.uploaded_files.IUploadedFilesService;
import com.daltetra.gh.core.services.user_config.IUserConfigurationDataService;
import com.daltetra.gh.core.services.utils.GHWriteTransaction;
import com.daltetra.gh.core.services.utils.ITransactionHandler;
import com.daltetra.gh.core.services.utils.ITransactionScope;
import com.daltetra.gh.core.storage.security.mappings.IGlobalAPIKeyMappingDAO;
import com.daltetra.gh.core.storage.security.mappings.IGroupMappingDAO;
import com.daltetra.gh.core.storage.security.mappings.IUserMappingDAO;
import com.daltetra.gh.dao.UsersDAO;
import com.daltetra.gh.dao.UsersDAO.Group;
import com.daltetra.gh.dao.UsersDAO.User;
import com.daltetra.gh.security.model.AbstractGlobalScopePublicAPIKey;
import com.daltetra.gh.security.model.GlobalScopePublicAPIKeyWithGroups;
import com.daltetra.gh.server.api.auth.PublicAPIKeysService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Stateless apart from its injected collaborators, so calls share nothing but the data they read
 * and write through the DAOs and services within the caller's transaction.
 */
@Service
public class UsersMappingsService implements IUsersMappingsService {

    private static final DKULogger logger = DKULogger.getLogger("gh.service.users-mappings");

    /**
     * Shared by both failure paths of the startup sync: the logged message and the message of the
     * IOException that syncAll throws.
     */
    private static final String LOG_MSG = "Failed to sync all user, group, global-api-key mappings";

    @Autowired private IArtifactsDataService artifactsDataService;
    @Autowired private TransactionService transactionService;
    @Autowired private UsersDAO usersDAO;
    @Autowired private PublicAPIKeysService publicAPIKeysService;
    /**
     * Each of the three mapping DAOs stores pairs of a principal key (user login, group name, API
     * key id) and an artifact id. They are listed, deleted and created in batches here.
     */
    @Autowired private IUserMappingDAO userMappingDAO;
    @Autowired private IGroupMappingDAO groupMappingDAO;
    @Autowired private IGlobalAPIKeyMappingDAO globalAPIKeyMappingDAO;
    @Autowired private IBlueprintRoleAssignmentsDataService blueprintRoleAssignmentsDataService;
    /**
     * Creates or patches the system artifacts that stand for users, groups and keys. It is reached
     * only through the three update helpers at the bottom of the class.
     */
    @Autowired private ISystemArtifactService systemArtifactService;
    @Autowired private ISignoffsEventService signoffsEventService;
    @Autowired private ISubscriptionsDataService subscriptionsDataService;
    @Autowired private IUploadedFilesService uploadedFilesService;
    @Autowired private ITimeSeriesDataService timeSeriesDataService;
    @Autowired private IUserConfigurationDataService userConfigurationDataService;
    @Autowired private ITransactionHandler transactionHandler;

    /**
     * Catches only IOException, which syncAll uses for every failure raised inside its try block,
     * so a failed startup sync is logged and server start goes on. Anything thrown before that try
     * block still propagates.
     */
    @Override
    public void startUpSyncAll() {
        logger.info("Govern server started: triggering a users mappings sync");
        try {
            syncAll();
        } catch (IOException e) {
            logger.error(LOG_MSG, e);
        }
    }

    /**
     * Runs a full sync from a state where no transaction is attached. It opens its own write
     * transaction and commits only if syncAllInternal returns normally.
     */
    @Override
    public void syncAll() throws IOException {
        logger.info("Syncing all users, groups, and global api keys...");
        // This check sits outside the try, so whatever it throws reaches the caller unwrapped
        // rather than as the IOException built below.
        TransactionContext.assertNoAttachedTransaction();
        // Resources close in reverse order: the transaction scope first, then the metrics timer,
        // the blueprint version cache, the write transaction and the action context. So commit
        // happens while all of them are still open.
        try (GovernActionContext.ContextContainer ignored = GovernActionContext
                .attachReuseCurrentContextOrCreateIfNone(ActionType.USERS_MAPPING_SYNC, null);
                RWTransaction rw = transactionService.beginWriteAsDSS();
                EnrichedBlueprintVersionContext.EnrichedBlueprintVersionContextContainer blueprintVersionCache = EnrichedBlueprintVersionContext
                        .attachNewContextOrKeepExistingOne();
                DSSMetrics.TimeCtx ignored2 = DSSMetrics.timeCtx("dku.gh.service.users-mappings.sync-all");
                ITransactionScope ts = transactionHandler.openNewWriteTransaction()) {
            // Needs the write transaction opened above, since syncAllInternal asserts one is
            // attached.
            syncAllInternal();
            // Reached only after the whole sync succeeds. An exception skips the commit, and the
            // scope is closed without it.
            ts.commit();
        } catch (Exception e) {
            logger.error(LOG_MSG, e);
            throw new IOException(LOG_MSG, e);
        }
    }

    /** For callers that already hold the write transaction (the admin sync endpoints): syncAll would open a second one. */
    @Override
    public void syncAllMappings() throws IOException {
        // Unlike syncAll, it opens no DSS write transaction and does not assert that none is
        // attached. It relies on the caller's transaction for the assertion in syncAllInternal,
        // and lets exceptions propagate unwrapped.
        try (GovernActionContext.ContextContainer ignored = GovernActionContext.attachReuseCurrentContextOrCreateIfNone(ActionType.USERS_MAPPING_SYNC, null);
                EnrichedBlueprintVersionContext.EnrichedBlueprintVersionContextContainer blueprintVersionCache = EnrichedBlueprintVersionContext.attachNewContextOrKeepExistingOne();
                ITransactionScope ts = transactionHandler.openNewWriteTransaction()) {
            syncAllInternal();
            ts.commit();
        }
    }

    /**
     * Processes groups, then users, then global API keys, each in two steps: drop rows whose
     * principal no longer exists and archive their artifacts, then upsert an artifact for every
     * current principal and create rows for the new ones. Groups come first because the user and
     * key steps read groupMappingsToAdd to find artifact ids for groups created in this same run.
     * Example: rows exist for groups A and B, and the datadir lists B and C. A's row is deleted
     * and its artifact archived, B's artifact is patched, and C gets a new artifact and a new row.
     */
    private void syncAllInternal() throws IOException {
        // Every DAO call below writes, so an attached read-write transaction is a precondition. A
        // missing one fails here before anything is read.
        TransactionContext.assertAttachedRWTransaction();
        // Retrieve existing users, groups, and API keys + existing mappings in DB
        logger.debug("Retrieving all users, groups, and global api keys from the datadir");
        // Collectors.toMap throws IllegalStateException on a duplicate key. So two groups with the
        // same name, or two users or keys or stored rows sharing a key, abort the whole sync.
        Map<String, Group> groupsMap = usersDAO.listGroupsUnsafe().stream()
                .collect(Collectors.toMap(group -> group.name, Function.identity()));
        Map<String, User> usersMap = usersDAO.listUsersUnsafe().stream()
                .collect(Collectors.toMap(user -> user.login, Function.identity()));
        Map<String, AbstractGlobalScopePublicAPIKey> globalAPIKeysMap = publicAPIKeysService.listGlobalAPIKeys().stream()
                .collect(Collectors.toMap(apiKey -> apiKey.id, Function.identity()));
        logger.debug("Retrieving all user, group, and global api key mappings from the DB");
        // Stored rows are keyed the same way as the live principals (group name, user login, API
        // key id), so membership tests between the maps decide what to delete and what to create.
        Map<String, GroupMapping> existingGroupMappingsMap = groupMappingDAO.listGroupMappings().stream()
                .collect(Collectors.toMap(gm -> gm.groupName, Function.identity()));
        Map<String, UserMapping> existingUserMappingsMap = userMappingDAO.listUserMappings().stream()
                .collect(Collectors.toMap(um -> um.userLogin, Function.identity()));
        Map<String, GlobalAPIKeyMapping> existingGlobalAPIKeyMappingMap = globalAPIKeyMappingDAO
                .listGlobalAPIKeyMappings()
                .stream()
                .collect(Collectors.toMap(keyMapping -> keyMapping.apiKeyId, Function.identity()));
        // Map groups to artifacts
        Map<String, GroupMapping> groupMappingsToDelete = existingGroupMappingsMap.values().stream()
                .filter(gm -> !groupsMap.containsKey(gm.groupName))
                .collect(Collectors.toMap(gm -> gm.groupName, Function.identity()));
        // A stored group row whose name no longer matches a listed group is treated as deleted.
        logger.debug("Deleting group mappings and archiving their corresponding artifacts: " + groupMappingsToDelete.values());
        // The rows are removed in one batch before the archive loop. The archive step does not
        // depend on them.
        groupMappingDAO.deleteGroupMappings(new ArrayList<>(groupMappingsToDelete.values()));
        // Archiving sets the artifact's archived status instead of removing it.
        for (GroupMapping gm : groupMappingsToDelete.values()) {
            archivedArtifact(gm.artifactId);
        }
        logger.debug("Upserting groups to artifacts, count: " + groupsMap.size());
        // Holds only the rows created in this run. The user and key steps consult it alongside
        // existingGroupMappingsMap to resolve group artifact ids.
        Map<String, GroupMapping> groupMappingsToAdd = new HashMap<>();
        for (Group group : groupsMap.values()) {
            GroupMapping matchingGroupMapping = existingGroupMappingsMap.get(group.name);
            // With a null artifact id the helper creates a new artifact; otherwise it patches the
            // existing one. Either way it returns the id to store.
            String artifactId = updateGroupArtifact(
                    Optional.ofNullable(matchingGroupMapping).map(gm -> gm.artifactId).orElse(null),
                    group);
            // Groups that already had a row keep it unchanged; only the artifact is patched.
            if (matchingGroupMapping == null) {
                groupMappingsToAdd.put(group.name, GroupMapping.build(group.name, artifactId));
            }
        }
        logger.debug("Creating group mappings for new artifacts: " + groupMappingsToAdd.values());
        // Called even when nothing is new, with an empty list.
        groupMappingDAO.createGroupMappings(new ArrayList<>(groupMappingsToAdd.values()));
        // Map users to artifacts
        Map<String, UserMapping> userMappingsToDelete = existingUserMappingsMap.values().stream()
                .filter(userMapping -> !usersMap.containsKey(userMapping.userLogin))
                .collect(Collectors.toMap(keyMapping -> keyMapping.userLogin, Function.identity()));
        // Same delete-then-archive step as for groups, keyed on user login.
        logger.debug("Deleting user mappings and archiving their corresponding artifacts: " + userMappingsToDelete.values());
        userMappingDAO.deleteUserMappings(new ArrayList<>(userMappingsToDelete.values()));
        for (UserMapping um : userMappingsToDelete.values()) {
            archivedArtifact(um.artifactId);
        }
        // Every listed user is upserted on each sync, whether or not anything changed.
        logger.debug("Upserting users to artifacts, count: " + usersMap.size());
        Map<String, UserMapping> userMappingsToAdd = new HashMap<>();
        for (User user : usersMap.values()) {
            UserMapping matchingUserMapping = existingUserMappingsMap.get(user.login);
            // Resolves the user's group names to artifact ids. Names in the delete set are
            // dropped, then existing rows are tried, then rows created above, and names found in
            // neither are filtered out as null. Example: groups [A, B, C] with A being deleted, B
            // already mapped to artifact b1, and C just created as c1 gives {b1, c1}.
            Set<String> userGroupsArtifactIds = user.groups.stream()
                    .filter(groupName -> !groupMappingsToDelete.containsKey(groupName))
                    .map(groupName -> existingGroupMappingsMap.getOrDefault(groupName,
                            groupMappingsToAdd.get(groupName)))
                    .filter(Objects::nonNull)
                    .map(gm -> gm.artifactId)
                    .collect(Collectors.toSet());
            // The resolved set becomes the artifact's "groups" field. If it is empty, the field is
            // removed.
            String artifactId = updateUserArtifact(
                    Optional.ofNullable(matchingUserMapping).map(um -> um.artifactId).orElse(null),
                    user,
                    userGroupsArtifactIds);
            if (matchingUserMapping == null) {
                userMappingsToAdd.put(user.login, UserMapping.build(user.login, artifactId));
            }
        }
        logger.debug("Creating user mappings for new artifacts: " + userMappingsToAdd.values());
        // New user rows are written only after every user artifact has been upserted.
        userMappingDAO.createUserMappings(new ArrayList<>(userMappingsToAdd.values()));
        // Map global API keys to artifacts
        Map<String, GlobalAPIKeyMapping> apiKeyMappingsToDelete = existingGlobalAPIKeyMappingMap.values().stream()
                .filter(globalAPIKeyMapping -> !globalAPIKeysMap.containsKey(globalAPIKeyMapping.apiKeyId))
                .collect(Collectors.toMap(keyMapping -> keyMapping.apiKeyId, Function.identity()));
        // Same delete-then-archive step, keyed on global API key id.
        logger.debug("Deleting global api key mappings and archiving their corresponding artifacts: " + apiKeyMappingsToDelete.values());
        globalAPIKeyMappingDAO.deleteGlobalAPIKeyMappings(new ArrayList<>(apiKeyMappingsToDelete.values()));
        for (GlobalAPIKeyMapping akm : apiKeyMappingsToDelete.values()) {
            archivedArtifact(akm.artifactId);
        }
        logger.debug("Upserting global api keys to artifacts, count: " + globalAPIKeysMap.size());
        Map<String, GlobalAPIKeyMapping> globalAPIKeyMappingsToAdd = new HashMap<>();
        // Keys are resolved against the same group maps as users, so group rows created or deleted
        // earlier in this run are already taken into account.
        for (AbstractGlobalScopePublicAPIKey apiKey : globalAPIKeysMap.values()) {
            GlobalAPIKeyMapping matchingGlobalAPIKeyMapping = existingGlobalAPIKeyMappingMap.get(apiKey.id);
            Set<String> apiKeysGroupsArtifactIds;
            // Only keys of the grouped subtype carry group names. For them the lookup follows the
            // same rule as for users.
            if (apiKey instanceof GlobalScopePublicAPIKeyWithGroups groupedApiKey) {
                apiKeysGroupsArtifactIds = groupedApiKey.getGroups().stream()
                        .filter(groupName -> !groupMappingsToDelete.containsKey(groupName))
                        .map(groupName -> existingGroupMappingsMap.getOrDefault(groupName,
                                groupMappingsToAdd.get(groupName)))
                        .filter(Objects::nonNull)
                        .map(gm -> gm.artifactId)
                        .collect(Collectors.toSet());
            } else {
                // A key without groups gets an empty set, so its artifact ends up with no "groups"
                // field.
                apiKeysGroupsArtifactIds = Collections.emptySet();
            }
            String artifactId = updateGlobalAPIKeyArtifact(
                    Optional.ofNullable(matchingGlobalAPIKeyMapping).map(am -> am.artifactId).orElse(null),
                    apiKey,
                    apiKeysGroupsArtifactIds);
            if (matchingGlobalAPIKeyMapping == null) {
                globalAPIKeyMappingsToAdd.put(apiKey.id,
                        GlobalAPIKeyMapping.build(apiKey.id, artifactId));
            }
        }
        logger.debug("Creating global api key mappings for new artifacts: " + globalAPIKeyMappingsToAdd.values());
        // Written last, so every mapping of the three kinds is in place before the caller commits.
        globalAPIKeyMappingDAO.createGlobalAPIKeyMappings(new ArrayList<>(globalAPIKeyMappingsToAdd.values()));
    }

    /**
     * Fills the user, group or global API key part of a UI artifact from whichever of the three
     * identifiers is non-blank in the enriched details. More than one can be set, and each is
     * looked up on its own.
     */
    @Override
    public void setUserGroupGlobalAPIKeyInfoToUIArtifact(UIArtifact uiArtifact, EnrichedArtifactDetails enrichedArtifactDetails)
            throws IOException {
        if (StringUtils.isNotBlank(enrichedArtifactDetails.userLogin)) {
            // Each lookup runs inside a transaction obtained from retrieveOrBeginRead, closed when
            // the try block ends. The result is stored directly on the UI details.
            try (Transaction t = transactionService.retrieveOrBeginRead()) {
                uiArtifact.uiArtifactDetails.user = usersDAO.getPublicUser(enrichedArtifactDetails.userLogin);
            }
        }
        if (StringUtils.isNotBlank(enrichedArtifactDetails.groupName)) {
            // Read inside the transaction, then checked after it closes. A group that is not found
            // only logs a warning and leaves the UI group field unset.
            Group group;
            try (Transaction t = transactionService.retrieveOrBeginRead()) {
                group = usersDAO.getGroupUnsafe(enrichedArtifactDetails.groupName);
            }
            if (group == null) {
                logger.warn("Cannot find Group: " + enrichedArtifactDetails.groupName);
            } else {
                uiArtifact.uiArtifactDetails.group = PublicGroup.fromGroup(group);
            }
        }
        // No lookup by id is used here: every global API key is listed, then searched for a
        // matching id.
        if (StringUtils.isNotBlank(enrichedArtifactDetails.globalAPIKeyId)) {
            List<AbstractGlobalScopePublicAPIKey> listGlobalAPIKeys;
            try (Transaction t = transactionService.retrieveOrBeginRead()) {
                listGlobalAPIKeys = publicAPIKeysService.listGlobalAPIKeys();
            }
            // StringUtils.equals handles a null key id without throwing, and findAny takes a match
            // if there is one.
            Optional<AbstractGlobalScopePublicAPIKey> apiKey = listGlobalAPIKeys.stream()
                    .filter(apikey -> StringUtils.equals(apikey.id, enrichedArtifactDetails.globalAPIKeyId)).findAny();
            // A missing key logs a warning and leaves the UI field unset, like the group case.
            if (apiKey.isEmpty()) {
                logger.warn("Cannot find Global API Key: " + enrichedArtifactDetails.globalAPIKeyId);
            } else {
                uiArtifact.uiArtifactDetails.globalAPIKey = PublicGlobalAPIKey
                        .build(apiKey.get());
            }
        }
    }

    /**
     * Treats the user as new: any row already stored for the same login is deleted and its
     * artifact archived, then a fresh artifact and row are created. So a login that is re-created
     * never keeps its old artifact.
     */
    @Override
    @GHWriteTransaction
    public void onUserCreate(User user) throws IOException {
        logger.info("onUserCreate triggered for user: " + user.login);
        try (GovernActionContext.ContextContainer ignored = GovernActionContext
                .attachReuseCurrentContextOrCreateIfNone(ActionType.USER_CREATE, null);
                DSSMetrics.TimeCtx ignored2 = DSSMetrics.timeCtx("dku.gh.service.users-mappings.on-user-create")) {
            // @GHWriteTransaction is expected to have attached the write transaction. This
            // assertion fails fast if it has not.
            TransactionContext.assertAttachedRWTransaction();
            // Sanitise: check if an user mapping is present, and delete it + the corresponding artifact if this
            // is the case
            List<UserMapping> matchingUserMappings = userMappingDAO.listUserMappings(Collections.singletonList(user.login));
            logger.debug("Deleting existing mapping and archiving artifact for same user login: " + matchingUserMappings);
            // The result can be empty for a login seen for the first time, in which case nothing
            // is deleted or archived.
            userMappingDAO.deleteUserMappings(matchingUserMappings);
            for (UserMapping um : matchingUserMappings) {
                archivedArtifact(um.artifactId);
            }
            // Fetch groups artifacts & create new mapping
            Set<String> userGroupsArtifactIds = groupMappingDAO.listGroupMappings(user.groups).stream()
                    .map(gm -> gm.artifactId).collect(Collectors.toSet());
            // Group artifact ids come from the stored rows returned for the user's group names.
            // Unlike the full sync, no delete set or rows pending creation are consulted here.
            logger.debug("Retrieved artifacts IDs matching user's groups: " + userGroupsArtifactIds);
            // A null existing id forces a new artifact to be created.
            String createdArtifactId = updateUserArtifact(null, user, userGroupsArtifactIds);
            logger.debug("Created new user artifact: " + createdArtifactId);
            UserMapping um = UserMapping.build(user.login, createdArtifactId);
            logger.debug("Creating new user mapping: " + um);
            // Stored as a single-element batch through the same DAO call used by the full sync.
            userMappingDAO.createUserMappings(Collections.singletonList(um));
        }
    }

    /**
     * Patches the artifact of every row stored for the login. If no row exists, it hands over to
     * onUserCreate, which creates one.
     */
    @Override
    @GHWriteTransaction
    public void onUserSave(User user) throws IOException {
        logger.info("onUserSave triggered for user: " + user.login);
        try (GovernActionContext.ContextContainer ignored = GovernActionContext
                .attachReuseCurrentContextOrCreateIfNone(ActionType.USER_SAVE, null);
                DSSMetrics.TimeCtx ignored2 = DSSMetrics.timeCtx("dku.gh.service.users-mappings.on-user-save")) {
            TransactionContext.assertAttachedRWTransaction();
            // Check if a user mapping is present, fallback on creating one if there is none
            List<UserMapping> matchingUserMappings = userMappingDAO.listUserMappings(Collections.singletonList(user.login));
            // Also covers a null result, since CollectionUtils.isEmpty treats null as empty.
            if (CollectionUtils.isEmpty(matchingUserMappings)) {
                logger.warn("User mapping not found for user edition, fallback to user creation: " + user.login);
                // Re-enters the create handler in the same transaction. Its own action context
                // call reuses the current one.
                onUserCreate(user);
            } else {
                logger.debug("User mapping found for user: " + matchingUserMappings);
                // Fetch groups artifacts IDs
                Set<String> userGroupsArtifactIds = groupMappingDAO.listGroupMappings(user.groups).stream()
                        .map(gm -> gm.artifactId).collect(Collectors.toSet());
                logger.debug("Retrieved artifacts IDs matching user's groups: " + userGroupsArtifactIds);
                // Usually one row, but if several share the login, each artifact gets the same
                // name and groups.
                for (UserMapping userMapping : matchingUserMappings) {
                    logger.debug("Upserting user artifact: " + userMapping.artifactId);
                    updateUserArtifact(userMapping.artifactId, user, userGroupsArtifactIds);
                }
            }
        }
    }

    /**
     * Removes the login from role assignments, subscriptions, sign-offs, uploaded file and time
     * series ownerships and user configuration. Only then does it drop the user's row and archive
     * its artifact.
     */
    @Override
    @GHWriteTransaction
    public void onUserDelete(String login) throws IOException {
        logger.info("onUserDelete triggered for user: " + login);
        try (GovernActionContext.ContextContainer ignored = GovernActionContext
                .attachReuseCurrentContextOrCreateIfNone(ActionType.USER_DELETE, null);
                DSSMetrics.TimeCtx ignored2 = DSSMetrics.timeCtx("dku.gh.service.users-mappings.on-user-delete")) {
            // Every cleanup below writes, so the attached read-write transaction is required
            // before any of it starts.
            TransactionContext.assertAttachedRWTransaction();
            // Delete blueprint role assignments
            logger.debug("Deleting all user references in role assignments");
            // The predicate matches only user containers whose login equals the deleted login.
            // Group and API key containers are left alone.
            blueprintRoleAssignmentsDataService.deleteUserContainersFromAllBlueprintRoleAssignments(
                    (userContainer -> userContainer instanceof UserUsersContainer userUsersContainer
                            && StringUtils.equals(login, userUsersContainer.login)));
            // Delete subscriptions
            logger.debug("Deleting all user subscriptions");
            subscriptionsDataService.deleteForUser(login);
            // Delete in sign-offs
            logger.debug("Deleting all user references in sign-offs");
            signoffsEventService.onUserDelete(login);
            // Delete in uploaded files ownerships
            logger.debug("Deleting all user references in uploaded file ownerships");
            // Ownerships are matched on the bare login here, while the API key delete handler
            // passes "api:" followed by the key id.
            uploadedFilesService.deleteOwnersFromUploadedFiles(login);
            // Delete in timeSeries ownerships
            logger.debug("Deleting all user references in timeseries ownerships");
            timeSeriesDataService.deleteOwnersFromTimeSeriesHeads(login);
            // Delete user configuration
            logger.debug("Deleting all user configuration");
            userConfigurationDataService.deleteUserConfigurationIfExists(login);
            // Rows are looked up after the reference cleanup. An absent row just means there is
            // nothing to archive.
            List<UserMapping> matchingUserMappings = userMappingDAO.listUserMappings(Collections.singletonList(login));
            logger.debug("Deleting user mapping and archiving user artifact: " + matchingUserMappings);
            userMappingDAO.deleteUserMappings(matchingUserMappings);
            for (UserMapping um : matchingUserMappings) {
                archivedArtifact(um.artifactId);
            }
        }
    }

    /**
     * Same replace-on-create rule as onUserCreate, keyed on group name. A group artifact has no
     * group links to resolve.
     */
    @Override
    @GHWriteTransaction
    public void onGroupCreate(Group group) throws IOException {
        logger.info("onGroupCreate triggered for group: " + group.name);
        try (GovernActionContext.ContextContainer ignored = GovernActionContext
                .attachReuseCurrentContextOrCreateIfNone(ActionType.GROUP_CREATE, null);
                DSSMetrics.TimeCtx ignored2 = DSSMetrics.timeCtx("dku.gh.service.users-mappings.on-group-create")) {
            TransactionContext.assertAttachedRWTransaction();
            // Sanitise: check if a group mapping is present, and delete it + the corresponding artifact if this
            // is the case
            List<GroupMapping> matchingGroupMappings = groupMappingDAO.listGroupMappings(Collections.singletonList(group.name));
            logger.debug("Deleting existing mapping and archiving artifact for same group name: " + matchingGroupMappings);
            // Clears any leftover row for the same name so the new artifact becomes the only one
            // mapped to it.
            groupMappingDAO.deleteGroupMappings(matchingGroupMappings);
            for (GroupMapping gm : matchingGroupMappings) {
                archivedArtifact(gm.artifactId);
            }
            // Create artifact & create new mapping
            String createdArtifactId = updateGroupArtifact(null, group);
            logger.debug("Created new group artifact: " + createdArtifactId);
            GroupMapping gm = GroupMapping.build(group.name, createdArtifactId);
            logger.debug("Creating new group mapping: " + gm);
            groupMappingDAO.createGroupMappings(Collections.singletonList(gm));
        }
    }

    /**
     * Patches every artifact mapped to the group name, or falls back to onGroupCreate when there
     * is no row.
     */
    @Override
    @GHWriteTransaction
    public void onGroupSave(Group group) throws IOException {
        logger.info("onGroupSave triggered for group: " + group.name);
        try (GovernActionContext.ContextContainer ignored = GovernActionContext
                .attachReuseCurrentContextOrCreateIfNone(ActionType.GROUP_SAVE, null);
                DSSMetrics.TimeCtx ignored2 = DSSMetrics.timeCtx("dku.gh.service.users-mappings.on-group-save")) {
            TransactionContext.assertAttachedRWTransaction();
            // Check if a group mapping is present, fallback on creating one if there is none
            List<GroupMapping> matchingGroupMappings = groupMappingDAO.listGroupMappings(Collections.singletonList(group.name));
            // Also covers a null result, since CollectionUtils.isEmpty treats null as empty.
            if (CollectionUtils.isEmpty(matchingGroupMappings)) {
                logger.warn("Group mapping not found for group edition, fallback to group creation: " + group.name);
                onGroupCreate(group);
            } else {
                logger.debug("Group mapping found for group: " + matchingGroupMappings);
                // Only the group artifact's name is rewritten. User and key artifacts that list
                // this group are not touched.
                for (GroupMapping groupMapping : matchingGroupMappings) {
                    logger.debug("Upserting group artifact: " + groupMapping.artifactId);
                    updateGroupArtifact(groupMapping.artifactId, group);
                }
            }
        }
    }

    /**
     * Removes the group from role assignments and sign-offs, then deletes its row and archives its
     * artifact. User and API key artifacts that still list the old group artifact id are left as
     * they are until they are next saved or synced.
     */
    @Override
    @GHWriteTransaction
    public void onGroupDelete(String groupName) throws IOException {
        logger.info("onGroupDelete triggered for group: " + groupName);
        try (GovernActionContext.ContextContainer ignored = GovernActionContext
                .attachReuseCurrentContextOrCreateIfNone(ActionType.GROUP_DELETE, null);
                DSSMetrics.TimeCtx ignored2 = DSSMetrics.timeCtx("dku.gh.service.users-mappings.on-group-delete")) {
            TransactionContext.assertAttachedRWTransaction();
            // Delete in blueprint role assignments
            logger.debug("Deleting all user references in role assignments");
            // Matches only group containers with this exact group name.
            blueprintRoleAssignmentsDataService.deleteUserContainersFromAllBlueprintRoleAssignments(
                    (userContainer -> userContainer instanceof GroupUsersContainer groupUsersContainer
                            && StringUtils.equals(groupName, groupUsersContainer.groupName)));
            // Delete in sign-offs
            logger.debug("Deleting all user references in sign-offs");
            signoffsEventService.onGroupDelete(groupName);
            // Looked up after the reference cleanup, so those cleanups run even when no row
            // exists.
            List<GroupMapping> matchingGroupMappings = groupMappingDAO.listGroupMappings(Collections.singletonList(groupName));
            logger.debug("Deleting group mapping and archiving group artifact: " + matchingGroupMappings);
            groupMappingDAO.deleteGroupMappings(matchingGroupMappings);
            for (GroupMapping gm : matchingGroupMappings) {
                archivedArtifact(gm.artifactId);
            }
        }
    }

    /**
     * Same replace-on-create rule as the other create handlers, keyed on API key id. The new
     * artifact lists group artifacts only when the key is of the grouped subtype.
     */
    @Override
    @GHWriteTransaction
    public void onGlobalAPIKeyCreate(AbstractGlobalScopePublicAPIKey apiKey) throws IOException {
        logger.info("onGlobalAPIKeyCreate triggered for global api key: " + apiKey.id);
        try (GovernActionContext.ContextContainer ignored = GovernActionContext
                .attachReuseCurrentContextOrCreateIfNone(ActionType.GLOBAL_API_KEY_CREATE, null);
                DSSMetrics.TimeCtx ignored2 = DSSMetrics.timeCtx("dku.gh.service.users-mappings.on-global-api-key-create")) {
            TransactionContext.assertAttachedRWTransaction();
            // Sanitise: check if an existing api key mapping is present, and delete it + the corresponding artifact
            // if this is the case
            List<GlobalAPIKeyMapping> matchingGlobalAPIKeyMappings = globalAPIKeyMappingDAO
                    .listGlobalAPIKeyMappings(Collections.singletonList(apiKey.id));
            logger.debug("Deleting existing mapping and archiving artifact for same global api key id: " + matchingGlobalAPIKeyMappings);
            // Old rows are deleted first, then their artifacts archived, before the new artifact
            // is made.
            globalAPIKeyMappingDAO.deleteGlobalAPIKeyMappings(matchingGlobalAPIKeyMappings);
            for (GlobalAPIKeyMapping globalAPIKeyMapping : matchingGlobalAPIKeyMappings) {
                archivedArtifact(globalAPIKeyMapping.artifactId);
            }
            // Fetch groups artifacts & create new mapping
            Set<String> apiKeyGroupArtifactIds;
            // Group names are resolved through the stored rows. A key without groups gets an empty
            // set, so no "groups" field is written.
            if (apiKey instanceof GlobalScopePublicAPIKeyWithGroups groupedApiKey) {
                apiKeyGroupArtifactIds = groupMappingDAO.listGroupMappings(groupedApiKey.getGroups()).stream()
                        .map(gm -> gm.artifactId).collect(Collectors.toSet());
                logger.debug("Retrieved artifacts IDs matching global api key's groups: " + apiKeyGroupArtifactIds);
            } else {
                apiKeyGroupArtifactIds = Collections.emptySet();
            }
            // A null existing id makes the helper create the artifact. A blank label is replaced
            // by a fixed name there.
            String createdArtifactId = updateGlobalAPIKeyArtifact(null, apiKey, apiKeyGroupArtifactIds);
            logger.debug("Created new global api key artifact: " + createdArtifactId);
            GlobalAPIKeyMapping km = GlobalAPIKeyMapping.build(apiKey.id, createdArtifactId);
            logger.debug("Creating new global api key mapping: " + km);
            globalAPIKeyMappingDAO.createGlobalAPIKeyMappings(Collections.singletonList(km));
        }
    }

    /**
     * Patches every artifact mapped to the key id with the key's current label and group artifact
     * ids, or falls back to onGlobalAPIKeyCreate when no row is stored.
     */
    @Override
    @GHWriteTransaction
    public void onGlobalAPIKeySave(AbstractGlobalScopePublicAPIKey apiKey) throws IOException {
        logger.info("onGlobalAPIKeySave triggered for global api key: " + apiKey.id);
        try (GovernActionContext.ContextContainer ignored = GovernActionContext
                .attachReuseCurrentContextOrCreateIfNone(ActionType.GLOBAL_API_KEY_SAVE, null);
                DSSMetrics.TimeCtx ignored2 = DSSMetrics.timeCtx("dku.gh.service.users-mappings.on-global-api-key-save")) {
            TransactionContext.assertAttachedRWTransaction();
            // Check if a global api key mapping is present, fallback on creating one if there is none
            List<GlobalAPIKeyMapping> matchingApiKeyMappings = globalAPIKeyMappingDAO
                    .listGlobalAPIKeyMappings(Collections.singletonList(apiKey.id));
            // Also covers a null result, since CollectionUtils.isEmpty treats null as empty.
            if (CollectionUtils.isEmpty(matchingApiKeyMappings)) {
                logger.warn("Global API Key mapping not found for global api key edition, " +
                        "fallback to global api key creation: " + apiKey.id);
                onGlobalAPIKeyCreate(apiKey);
            } else {
                logger.debug("Global API Key mapping found for global api key: " + matchingApiKeyMappings);
                // Fetch groups artifacts if relevant
                Set<String> apiKeyGroupArtifactIds;
                // The group ids are computed once, outside the loop, and shared by every matching
                // row.
                if (apiKey instanceof GlobalScopePublicAPIKeyWithGroups groupedApiKey) {
                    apiKeyGroupArtifactIds = groupMappingDAO.listGroupMappings(groupedApiKey.getGroups()).stream()
                            .map(gm -> gm.artifactId).collect(Collectors.toSet());
                    logger.debug("Retrieved artifacts IDs matching global api key's groups: " + apiKeyGroupArtifactIds);
                } else {
                    apiKeyGroupArtifactIds = Collections.emptySet();
                }
                // Each row for the key id gets the same name and groups.
                for (GlobalAPIKeyMapping globalAPIKeyMapping : matchingApiKeyMappings) {
                    logger.debug("Upserting global api key artifact: " + globalAPIKeyMapping.artifactId);
                    updateGlobalAPIKeyArtifact(globalAPIKeyMapping.artifactId, apiKey, apiKeyGroupArtifactIds);
                }
            }
        }
    }

    /**
     * Removes the key from role assignments, sign-offs and file and time series ownerships, then
     * deletes its row and archives its artifact.
     */
    @Override
    @GHWriteTransaction
    public void onGlobalAPIKeyDelete(String globalAPIKeyId) throws IOException {
        logger.info("onGlobalAPIKeyDelete triggered for global api key: " + globalAPIKeyId);
        try (GovernActionContext.ContextContainer ignored = GovernActionContext
                .attachReuseCurrentContextOrCreateIfNone(ActionType.GLOBAL_API_KEY_DELETE, null);
                DSSMetrics.TimeCtx ignored2 = DSSMetrics.timeCtx("dku.gh.service.users-mappings.on-global-api-key-delete")) {
            TransactionContext.assertAttachedRWTransaction();
            // Delete in blueprint role assignments
            logger.debug("Deleting all global api key references in role assignments");
            // Matches only API key containers with this exact key id.
            blueprintRoleAssignmentsDataService.deleteUserContainersFromAllBlueprintRoleAssignments(
                    (userContainer -> userContainer instanceof GlobalAPIKeyUsersContainer globalAPIKeyUsersContainer
                            && StringUtils.equals(globalAPIKeyId, globalAPIKeyUsersContainer.globalAPIKeyId)));
            // Delete in sign-offs
            logger.debug("Deleting all global api key references in sign-offs");
            signoffsEventService.onGlobalAPIKeyDelete(globalAPIKeyId);
            // Delete in uploaded files ownerships
            logger.debug("Deleting all global api key references in uploaded file ownerships");
            // Key ownerships are recorded under "api:" followed by the id, so the prefix is needed
            // for the owner match. The user delete handler passes a bare login.
            uploadedFilesService.deleteOwnersFromUploadedFiles("api:" + globalAPIKeyId);
            // Delete in timeSeries ownerships
            logger.debug("Deleting all global api key references in timeseries ownerships");
            timeSeriesDataService.deleteOwnersFromTimeSeriesHeads("api:" + globalAPIKeyId);
            // Looked up after the reference cleanups have run.
            List<GlobalAPIKeyMapping> matchingGlobalAPIKeyMappings = globalAPIKeyMappingDAO
                    .listGlobalAPIKeyMappings(Collections.singletonList(globalAPIKeyId));
            logger.debug("Deleting global api key mapping and archiving global api key artifact: " + matchingGlobalAPIKeyMappings);
            globalAPIKeyMappingDAO.deleteGlobalAPIKeyMappings(matchingGlobalAPIKeyMappings);
            for (GlobalAPIKeyMapping globalAPIKeyMapping : matchingGlobalAPIKeyMappings) {
                archivedArtifact(globalAPIKeyMapping.artifactId);
            }
        }
    }

    /**
     * Creates the user artifact when existingArtifactId is null, otherwise patches it, and returns
     * the id of the stored artifact. It always uses the user blueprint's single default version.
     * The patch writes the display name and the "groups" field.
     */
    private String updateUserArtifact(@Nullable String existingArtifactId, User user, Set<String> groupsArtifactId)
            throws IOException {
        EnrichedArtifact storedEnrichedArtifact = systemArtifactService.upsertPatchSystemArtifact(
                existingArtifactId, SystemProvidedConstants.USER.getSingleDefaultBlueprintVersionId(), ea -> {
                    ea.name = user.displayName;
                    // An empty or null set removes the field rather than storing an empty list, so
                    // a user who leaves every group ends up with no "groups" field.
                    if (CollectionUtils.isEmpty(groupsArtifactId)) {
                        ea.fields.remove("groups");
                    } else {
                        // Sorting fixes the list order regardless of the set's iteration order.
                        // For example {"g2", "g1"} is stored as ["g1", "g2"].
                        ea.fields.put("groups", groupsArtifactId.stream().sorted().toList());
                    }
                });
        return storedEnrichedArtifact.artifact.id;
    }

    /**
     * Upserts on the group blueprint's single default version and sets only the name.
     */
    private String updateGroupArtifact(@Nullable String existingArtifactId, Group group) throws IOException {
        EnrichedArtifact storedEnrichedArtifact = systemArtifactService.upsertPatchSystemArtifact(
                existingArtifactId, SystemProvidedConstants.GROUP.getSingleDefaultBlueprintVersionId(), ea -> {
                    ea.name = group.name;
                });
        return storedEnrichedArtifact.artifact.id;
    }

    /**
     * Same upsert pattern as updateUserArtifact, on the global API key blueprint, with the same
     * "groups" rules.
     */
    private String updateGlobalAPIKeyArtifact(@Nullable String existingArtifactId, AbstractGlobalScopePublicAPIKey apiKey,
                                              Set<String> groupsArtifactId)
            throws IOException {
        // Computed outside the patch lambda. A null, empty or whitespace-only label falls back to
        // the fixed name.
        var artifactName = StringUtils.isBlank(apiKey.label) ? "Global API Key (not labelled)" : apiKey.label;
        EnrichedArtifact storedEnrichedArtifact = systemArtifactService.upsertPatchSystemArtifact(
                existingArtifactId, SystemProvidedConstants.GLOBAL_API_KEY.getSingleDefaultBlueprintVersionId(), ea -> {
                    ea.name = artifactName;
                    // Same empty-set rule as for users: the field is removed, not left as an empty
                    // list.
                    if (CollectionUtils.isEmpty(groupsArtifactId)) {
                        ea.fields.remove("groups");
                    } else {
                        ea.fields.put("groups", groupsArtifactId.stream().sorted().toList());
                    }
                });
        return storedEnrichedArtifact.artifact.id;
    }

    /**
     * Loads the artifact by id, marks it archived and stores it back, so the artifact stays in
     * storage with archived status.
     */
    private void archivedArtifact(String artifactId) throws IOException {
        EnrichedArtifact enrichedArtifact = artifactsDataService.getArtifact(artifactId);
        // Nothing guards against a missing artifact or one that is already archived. Setting the
        // flag again when it is already set gives the same result.
        enrichedArtifact.artifact.status.archived = true;
        // Written through the artifacts data service in the caller's transaction, passing false as
        // the second argument.
        artifactsDataService.storeArtifact(enrichedArtifact, false);
    }
}
