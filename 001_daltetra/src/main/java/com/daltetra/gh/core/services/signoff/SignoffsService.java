/*
 * Runs the sign-off lifecycle of an artifact's workflow step. It reads sign-offs and their
 * resolved participants, creates them, records feedback and approval responses, delegates to extra
 * users, moves status through two fixed transition tables and resets recurring sign-offs on
 * schedule. Each authenticated operation loads the enriched artifact, checks read or write
 * permission, requires the sign-off's step to be the artifact's current step, mutates the Signoff
 * in memory, then validates and persists it and auto-subscribes the caller. Participant lists
 * mixing logins, global API keys, roles and groups are expanded through lazily memoized lookups
 * whose IOExceptions travel wrapped in UncheckedIOException and are unwrapped at method
 * boundaries. E-mail notifications are queued to run after commit, and their failures are only
 * logged.
 */
package com.daltetra.gh.core.services.signoff;

import static com.daltetra.gh.core.utils.ValidatorUtils.validateThat;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.server.services.licensing.LimitsStatusComputer.LicenseLimitException;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.gh.core.models.blueprints.BlueprintVersionId;
import com.daltetra.gh.core.models.enriched.EnrichedArtifact;
import com.daltetra.gh.core.models.notifications.signoff.AbandonSignoffNotificationContext;
import com.daltetra.gh.core.models.notifications.signoff.AddApprovalSignoffNotificationContext;
import com.daltetra.gh.core.models.notifications.signoff.AddFeedbackSignoffNotificationContext;
import com.daltetra.gh.core.models.notifications.signoff.CancelAbandonSignoffNotificationContext;
import com.daltetra.gh.core.models.notifications.signoff.DeleteApprovalSignoffNotificationContext;
import com.daltetra.gh.core.models.notifications.signoff.EditApprovalSignoffNotificationContext;
import com.daltetra.gh.core.models.notifications.signoff.RequestApprovalSignoffNotificationContext;
import com.daltetra.gh.core.models.notifications.signoff.RequestFeedbackSignoffNotificationContext;
import com.daltetra.gh.core.models.notifications.signoff.SignoffGroupData;
import com.daltetra.gh.core.models.notifications.signoff.SignoffNotificationContext;
import com.daltetra.gh.core.models.roles.AssignedRolesAndPermissionsCtx;
import com.daltetra.gh.core.models.security.GlobalAPIKeyUsersContainer;
import com.daltetra.gh.core.models.security.GroupUsersContainer;
import com.daltetra.gh.core.models.security.RoleUsersContainer;
import com.daltetra.gh.core.models.security.UserUsersContainer;
import com.daltetra.gh.core.models.security.UsersContainer;
import com.daltetra.gh.core.models.security.UsersContainersExtraction;
import com.daltetra.gh.core.models.signoff.EnrichedSignoff;
import com.daltetra.gh.core.models.signoff.Signoff;
import com.daltetra.gh.core.models.signoff.Signoff.SignoffStatus;
import com.daltetra.gh.core.models.signoff.SignoffApproval;
import com.daltetra.gh.core.models.signoff.SignoffConfiguration;
import com.daltetra.gh.core.models.signoff.SignoffConfigurationId;
import com.daltetra.gh.core.models.signoff.SignoffDetails;
import com.daltetra.gh.core.models.signoff.SignoffFeedback;
import com.daltetra.gh.core.models.signoff.SignoffId;
import com.daltetra.gh.core.models.signoff.SignoffIdAndBPVId;
import com.daltetra.gh.core.models.signoff.SignoffRecurrenceConfiguration;
import com.daltetra.gh.core.models.signoff.SignoffUser;
import com.daltetra.gh.core.models.signoff.SignoffUserAndGroupId;
import com.daltetra.gh.core.models.signoff.SignoffUsersContainerRelation;
import com.daltetra.gh.core.models.signoff.SignoffUsersGroup;
import com.daltetra.gh.core.models.signoff.SignoffUsersGroupDetails;
import com.daltetra.gh.core.models.ui.UISignoffApprovalData;
import com.daltetra.gh.core.models.ui.UISignoffFeedbackData;
import com.daltetra.gh.core.services.artifacts.IArtifactsDataService;
import com.daltetra.gh.core.services.notifications.INotificationsService;
import com.daltetra.gh.core.services.roles_and_permissions.ICheckPermissionsService;
import com.daltetra.gh.core.services.roles_and_permissions.IRolesAndPermissionsService;
import com.daltetra.gh.core.services.roles_and_permissions.computation.assigned_roles.IUserBlueprintRoleAssignmentsComputationService;
import com.daltetra.gh.core.services.roles_and_permissions.computation.assigned_roles.IUserBlueprintRoleAssignmentsComputationService.UserLoginsAndAPIKeyIdsForRole;
import com.daltetra.gh.core.services.roles_and_permissions.computation.assigned_roles.IUsersAndAPIKeysBlueprintRoleAssignmentsComputationService;
import com.daltetra.gh.core.services.roles_and_permissions.context.UserRolesCacheContext;
import com.daltetra.gh.core.services.subscriptions.ISubscriptionsService;
import com.daltetra.gh.core.services.utils.GHReadonlyTransaction;
import com.daltetra.gh.core.services.utils.GHWriteTransaction;
import com.daltetra.gh.core.services.utils.ITransactionHandler;
import com.daltetra.gh.core.services.utils.TransactionUtils;
import com.daltetra.gh.core.services.validation.ISignoffsValidationService;
import com.daltetra.gh.core.services.validation.errors.ValidationException;
import com.daltetra.gh.core.services.validation.extractor.UsersContainerExtractor;
import com.daltetra.gh.core.storage.signoff.ISignoffsConfigurationsDAO;
import com.daltetra.gh.dao.UsersDAO;
import com.daltetra.gh.dao.UsersDAO.User;
import com.google.common.base.Suppliers;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.Nullable;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Serves both the authenticated sign-off API and the no-auth entry point used for scheduled
 * resets; apart from the injected services it holds only the two immutable transition tables, so
 * no per-call state is shared between requests.
 */
@Service
public class SignoffsService implements ISignoffsService, ISignoffsNoAuthService {

    /**
     * Used only by the scheduled reset, to give each sign-off its own transaction so that one
     * failing reset does not undo the others.
     */
    @Autowired
    private ITransactionHandler transactionHandler;
    /**
     * Persists sign-offs: create, store, delete and lock, plus listing configurations by blueprint
     * version and finding sign-offs whose recurrence is due.
     */
    @Autowired
    private ISignoffsDataService signoffsDataService;
    /**
     * Source of the enriched artifact whose sign-off list, blueprint version and current workflow
     * step drive every check in this class.
     */
    @Autowired
    private IArtifactsDataService artifactsDataService;
    /**
     * Run on every Signoff right before it is created or stored, so an invalid in-memory change is
     * never persisted.
     */
    @Autowired
    private ISignoffsValidationService signoffsValidationService;

    /**
     * Computes the caller's assigned roles and effective permissions on an existing artifact; the
     * result feeds the read, write and admin checks.
     */
    @Autowired
    private IRolesAndPermissionsService rolesAndPermissionsService;
    /**
     * Gives the role ids the caller holds on an artifact, used to decide whether a role entry in a
     * participant list covers the caller.
     */
    @Autowired
    private IUserBlueprintRoleAssignmentsComputationService userBlueprintRoleAssignmentsComputationService;
    /**
     * Gives, for each role on an artifact, the user logins and global API key ids holding it, used
     * to expand role entries into concrete participants.
     */
    @Autowired
    private IUsersAndAPIKeysBlueprintRoleAssignmentsComputationService usersAndAPIKeysBlueprintRoleAssignmentsComputationService;

    @Autowired
    private INotificationsService notificationService;

    /**
     * Read inside its own read transaction to list every user when a participant list names
     * groups, so group membership can be resolved to logins.
     */
    @Autowired
    private UsersDAO usersDAO; // TODO remove direct dependency to DAO
    /**
     * Decides read, write and admin permission on an artifact and whether the licence allows the
     * blueprint designer features that recurrence depends on.
     */
    @Autowired
    private ICheckPermissionsService checkPermissionsService;
    /**
     * Opens the read transaction wrapped around the user listing in
     * listUsersUnsafe_UncheckedIOException.
     */
    @Autowired
    private TransactionService transactionService;

    /**
     * Read directly when a sign-off must be built from the blueprint version's stored
     * configuration for a step, on create and on reset with reload.
     */
    @Autowired
    private ISignoffsConfigurationsDAO signoffsConfigurationsDAO;
    /**
     * Each authenticated write path calls automaticSubscribe for the caller on the artifact,
     * whatever the action.
     */
    @Autowired
    private ISubscriptionsService subscriptionsService;


    /***********************************************************************
     * Read APIs
     */

    @GHReadonlyTransaction
    @Override
    public Signoff getSignoff(AuthCtx authCtx, SignoffId signoffId) throws IOException, DKUSecurityException {
        // Read permission on the artifact is all that is required; the sign-off is then picked by
        // step id from the artifact's own list.
        EnrichedArtifact enrichedArtifact = getArtifactAndCheckReadPermissions(authCtx, signoffId.artifactId);
        return enrichedArtifact.findMandatorySignoffByStepId(signoffId.stepId);
    }

    @GHReadonlyTransaction
    @Override
    public List<Signoff> getSignoffs(AuthCtx authCtx, String artifactId) throws IOException, DKUSecurityException {
        // Returns the sign-off list held by the enriched artifact as is, after the read check.
        EnrichedArtifact enrichedArtifact = getArtifactAndCheckReadPermissions(authCtx, artifactId);
        return enrichedArtifact.signoffs;
    }

    @GHReadonlyTransaction
    @Override
    public SignoffDetails getSignoffDetails(AuthCtx authCtx, SignoffId signoffId) throws IOException, DKUSecurityException {
        EnrichedArtifact enrichedArtifact = getArtifactAndCheckReadPermissions(authCtx, signoffId.artifactId);
        SignoffDetails signoffDetails = new SignoffDetails();
        // deactivate chain exception as Supplier method cannot throw checked exception
        try {
            // Both suppliers are memoized and shared by every group below, so the artifact's role
            // mapping and the full user list are each computed at most once per call, and only
            // when some entry actually names a role or a group.
            Signoff signoff = enrichedArtifact.findMandatorySignoffByStepId(signoffId.stepId);
            Supplier<Map<String, UserLoginsAndAPIKeyIdsForRole>> allRolesMappingComputer = allRolesMappingForArtifactComputer_UncheckedIOException(enrichedArtifact);
            Supplier<List<User>> allUsersComputer = listUsersUnsafe_UncheckedIOException();

            // Each configured feedback group becomes one details entry keeping its id, with its
            // participants expanded into relations that record through which roles or groups each
            // user or API key was reached.
            signoffDetails.feedbackGroups.addAll(signoff.configuration.feedbackUsersGroups.stream()
                    .map(signoffUsersGroup -> SignoffUsersGroupDetails.build(signoffUsersGroup.id,
                            unwrapSignoffUsersToSignoffUsersContainerRelation_UncheckedIOException(signoffUsersGroup.users, allRolesMappingComputer, allUsersComputer)))
                    .collect(Collectors.toList()));

            // Approvers are expanded the same way but land in a single flat list of relations, not
            // grouped.
            signoffDetails.approvalUsersRelations.addAll(unwrapSignoffUsersToSignoffUsersContainerRelation_UncheckedIOException(signoff.configuration.approvers, allRolesMappingComputer, allUsersComputer));
            return signoffDetails;
        } catch (UncheckedIOException uncheckedIOException) {
            // Supplier lambdas cannot throw checked exceptions, so the lookups wrap IOException in
            // UncheckedIOException; rethrowing the cause here restores the IOException declared by
            // this method.
            throw uncheckedIOException.getCause();
        }
    }

    /***********************************************************************
     * Write APIs
     */

    /************************************
     * Sign-off
     ************************************/

    @GHWriteTransaction
    @Override
    public Signoff createSignoff(AuthCtx authCtx, SignoffId signoffId) throws IOException, DKUSecurityException {
        // Creating a sign-off needs write permission on the artifact, whereas responding to one
        // only needs read permission plus membership in the relevant participant list.
        EnrichedArtifact enrichedArtifact = getArtifactAndCheckWritePermissions(authCtx, signoffId.artifactId);

        // One sign-off per step: a second create for a step that already has one is refused rather
        // than overwriting its responses.
        if (enrichedArtifact.findSignoffByStepId(signoffId.stepId).isPresent()) {
            throw new ValidationException("A sign-off already exists for id " + signoffId);
        }

        // A sign-off can only be created on the step the artifact is currently at.
        validateThatSignoffWorkflowStepIsOnGoing(signoffId, enrichedArtifact);

        // Built from the blueprint version's stored configuration for this step and starting at
        // cycle 0; a null result means no configuration exists for the step.
        Signoff signoff = buildNewSignoffReloadConfOrNull(enrichedArtifact.blueprintVersion.id, signoffId, 0);
        if (signoff == null) {
            throw new ValidationException("No sign-off configuration exists for bpvId " + enrichedArtifact.blueprintVersion.id + " and stepId " + signoffId.stepId);
        }

        // The caller is subscribed, then the new sign-off goes through createSignoff instead of
        // storeSignoff because nothing is stored for this step yet.
        subscriptionsService.automaticSubscribe(authCtx, enrichedArtifact.artifact.id);
        return validateAndCreateSignoff(signoff);
    }

    /************************************
     * Feedback
     ************************************/

    @GHWriteTransaction
    @Override
    public SignoffFeedback addFeedback(AuthCtx authCtx, SignoffId signoffId, String groupId, UISignoffFeedbackData signoffFeedbackData) throws IOException, DKUSecurityException {
        // A fresh roles cache context is attached for the whole call and closed by
        // try-with-resources on every exit, validation failures included.
        try (UserRolesCacheContext.ContextContainer rolesCache = UserRolesCacheContext.attachNewContext()) {
            // Only read permission is checked here; the right to answer comes from membership in
            // the feedback group, tested below.
            EnrichedArtifact enrichedArtifact = getArtifactAndCheckReadPermissions(authCtx, signoffId.artifactId);
            Signoff signoff = enrichedArtifact.findMandatorySignoffByStepId(signoffId.stepId);

            String userIdentifier = authCtx.getIdentifier();

            validateThatSignoffWorkflowStepIsOnGoing(signoff.signoffId, enrichedArtifact);
            // The sign-off's status must report that it accepts feedback; otherwise the call fails
            // with a validation error before anything changes.
            validateThat(signoff.status.acceptsFeedback(), "The sign-off must be waiting for feedback");


            // The group id must name one of the configured feedback groups; an unknown id fails
            // with a validation error naming it.
            SignoffUsersGroup feedbackGroup = signoff.configuration.findFeedbackGroupById(groupId)
                    .orElseThrow(() -> new ValidationException(String.format("Cannot find group '%s'", groupId)));

            // The caller counts as a member if any entry of the group matches them by login,
            // global API key, a role held on this artifact, or an authentication group.
            validateThatLoggedUserIsWithinTheGroup(authCtx, feedbackGroup.users, signoffId.artifactId, "User '%s' is not part of the group '%s'", userIdentifier, feedbackGroup.id);

            // The ids already used by existing responses are passed to SignoffFeedback.build
            // together with the group, author, comment and status of the new response.
            Set<String> uuids = signoff.feedbackResponses.stream().map(fr -> fr.id).collect(Collectors.toSet());
            SignoffFeedback feedbackResponse = SignoffFeedback.build(uuids, groupId, userIdentifier, signoffFeedbackData.comment, signoffFeedbackData.status);
            // Nothing prevents the same user answering more than once for the same group; each
            // call appends one more response.
            signoff.feedbackResponses.add(feedbackResponse);

            // Group data resolves the configuration's participants to logins; it is handed to the
            // notification context.
            SignoffGroupData groupData = retrieveGroupData(enrichedArtifact, signoff.configuration);
            AddFeedbackSignoffNotificationContext notification = new AddFeedbackSignoffNotificationContext(enrichedArtifact, signoff,
                    groupData, feedbackResponse, authCtx.getIdentifier());
            // Subscribers of the artifact are mailed after commit, except the author of the
            // feedback.
            scheduleSubscriberNotification(notification, enrichedArtifact.artifact.id, Collections.singleton(authCtx.getIdentifier()));
            // The sign-off already exists, so it is validated and persisted with storeSignoff.
            validateAndStoreSignoff(signoff);
            subscriptionsService.automaticSubscribe(authCtx, enrichedArtifact.artifact.id);
            return feedbackResponse;
        }
    }

    @GHWriteTransaction
    @Override
    public SignoffFeedback editFeedback(AuthCtx authCtx, SignoffId signoffId, String feedbackId, UISignoffFeedbackData signoffFeedbackData) throws IOException, DKUSecurityException {

        // Unlike addFeedback, no group membership is tested; being the author, checked below, is
        // what grants the edit.
        EnrichedArtifact enrichedArtifact = getArtifactAndCheckReadPermissions(authCtx, signoffId.artifactId);
        Signoff signoff = enrichedArtifact.findMandatorySignoffByStepId(signoffId.stepId);

        String userIdentifier = authCtx.getIdentifier();

        validateThatSignoffWorkflowStepIsOnGoing(signoff.signoffId, enrichedArtifact);
        validateThat(signoff.status.acceptsFeedback(), "The sign-off must be waiting for feedback to edit a feedback");

        // The feedback is looked up by id among the responses; a missing id fails with a
        // validation error naming it.
        SignoffFeedback editedFeedback = signoff.feedbackResponses
                .stream()
                .filter(feedbackResponse -> StringUtils.equals(feedbackId, feedbackResponse.id))
                .findFirst()
                .orElseThrow(() -> new ValidationException(String.format("Cannot find a feedback with id: '%s'", feedbackId)));

        // Only the author, compared by identifier, may edit; artifact admins get no exception
        // here, unlike deleteFeedback.
        boolean userCanEditFeedback = StringUtils.equals(userIdentifier, editedFeedback.user);
        validateThat(userCanEditFeedback, "User '%s' cannot edit this feedback", userIdentifier);

        // The response object inside signoff.feedbackResponses is updated in place, so storing the
        // sign-off persists the change; no notification is sent for an edit.
        editedFeedback.updateCommentAndStatus(signoffFeedbackData.comment, signoffFeedbackData.status);

        validateAndStoreSignoff(signoff);
        subscriptionsService.automaticSubscribe(authCtx, enrichedArtifact.artifact.id);
        return editedFeedback;
    }

    @GHWriteTransaction
    @Override
    public void deleteFeedback(AuthCtx authCtx, SignoffId signoffId, String feedbackId) throws IOException, DKUSecurityException {

        // The artifact is loaded directly rather than through getArtifactAndCheckReadPermissions
        // because the permission context is needed again for the admin test below.
        EnrichedArtifact enrichedArtifact = artifactsDataService.getArtifact(signoffId.artifactId);
        AssignedRolesAndPermissionsCtx assignedRolesAndPermissionsCtx = getAssignedRolesAndPermissionsAndCheckReadPermissions(authCtx, enrichedArtifact);
        Signoff signoff = enrichedArtifact.findMandatorySignoffByStepId(signoffId.stepId);

        String userIdentifier = authCtx.getIdentifier();

        validateThatSignoffWorkflowStepIsOnGoing(signoff.signoffId, enrichedArtifact);
        validateThat(signoff.status.acceptsFeedback(), "The sign-off must be waiting for feedback to delete a feedback");

        SignoffFeedback toDeleteFeedback = signoff.feedbackResponses
                .stream()
                .filter(feedback -> StringUtils.equals(feedbackId, feedback.id))
                .findFirst()
                .orElseThrow(() -> new ValidationException(String.format("Cannot find a feedback with id: '%s'", feedbackId)));

        // The author or any user with admin permission on the artifact may delete the feedback.
        boolean userCanDeleteFeedback = StringUtils.equals(userIdentifier, toDeleteFeedback.user) || checkPermissionsService.hasArtifactAdminPermission(authCtx, assignedRolesAndPermissionsCtx.effectivePermissionsItem);
        validateThat(userCanDeleteFeedback, "User '%s' cannot delete this feedback", userIdentifier);

        // removeIf drops every response carrying this id, not only the first one found above.
        signoff.feedbackResponses.removeIf(feedback -> StringUtils.equals(feedbackId, feedback.id));
        subscriptionsService.automaticSubscribe(authCtx, enrichedArtifact.artifact.id);
        validateAndStoreSignoff(signoff);
    }

    @GHWriteTransaction
    @Override
    public Signoff delegateFeedback(AuthCtx authCtx, SignoffId signoffId, String groupId, UserUsersContainer delegatedUser) throws IOException, DKUSecurityException {
        // A blank group id is rejected here because delegateToUser treats a null group id as an
        // approval delegation.
        validateThat(StringUtils.isNotBlank(groupId), "The id of the feedback group is mandatory");

        return delegateToUser(authCtx, signoffId, delegatedUser.login, groupId);
    }

    /************************************
     * Approval
     ************************************/

    @GHWriteTransaction
    @Override
    public SignoffApproval addApproval(AuthCtx authCtx, SignoffId signoffId, UISignoffApprovalData signoffApprovalData) throws IOException, DKUSecurityException {
        // A fresh roles cache context is attached for the whole call and closed by
        // try-with-resources on every exit.
        try (UserRolesCacheContext.ContextContainer rolesCache = UserRolesCacheContext.attachNewContext()) {
            EnrichedArtifact enrichedArtifact = getArtifactAndCheckReadPermissions(authCtx, signoffId.artifactId);
            Signoff signoff = enrichedArtifact.findMandatorySignoffByStepId(signoffId.stepId);

            String userIdentifier = authCtx.getIdentifier();

            validateThatSignoffWorkflowStepIsOnGoing(signoff.signoffId, enrichedArtifact);
            // The sign-off's status must report that it accepts an approval before anything is
            // checked about the caller.
            validateThat(signoff.status.acceptsApproval(), "The sign-off must be waiting for an approval to approve it");
            // The caller must match one of the approvers entries, using the same login, API key,
            // role and group tests as for feedback groups.
            validateThatLoggedUserIsWithinTheGroup(authCtx, signoff.configuration.approvers, signoffId.artifactId, "User '%s' is not an approver", userIdentifier);


            // A sign-off keeps a single approval: building a new one replaces any previous
            // approverResponse.
            SignoffApproval approval = SignoffApproval.build(userIdentifier, signoffApprovalData.comment, signoffApprovalData.status);
            signoff.approverResponse = approval;
            // The sign-off status is re-derived from the approval status through
            // SignoffStatus.from.
            signoff.updateStatus(SignoffStatus.from(approval.status));

            SignoffGroupData groupData = retrieveGroupData(enrichedArtifact, signoff.configuration);
            AddApprovalSignoffNotificationContext notification = new AddApprovalSignoffNotificationContext(enrichedArtifact, signoff, groupData, authCtx.getIdentifier());
            // Subscribers are mailed after commit, except the approver.
            scheduleSubscriberNotification(notification, enrichedArtifact.artifact.id, Collections.singleton(authCtx.getIdentifier()));
            validateAndStoreSignoff(signoff);

            subscriptionsService.automaticSubscribe(authCtx, enrichedArtifact.artifact.id);
            return approval;
        }
    }

    @GHWriteTransaction
    @Override
    public SignoffApproval editApproval(AuthCtx authCtx, SignoffId signoffId, UISignoffApprovalData signoffApprovalData) throws IOException, DKUSecurityException {
        EnrichedArtifact enrichedArtifact = getArtifactAndCheckReadPermissions(authCtx, signoffId.artifactId);
        Signoff signoff = enrichedArtifact.findMandatorySignoffByStepId(signoffId.stepId);

        String userIdentifier = authCtx.getIdentifier();

        validateThatSignoffWorkflowStepIsOnGoing(signoff.signoffId, enrichedArtifact);
        // acceptsApprovalEdition gates the edit; the message names approved, rejected or abandoned
        // as the expected states.
        validateThat(signoff.status.acceptsApprovalEdition(), "The sign-off with id `" + signoffId + "` must be already approved or rejected or abandoned to edit the approval");

        SignoffApproval approverResponse = signoff.approverResponse;
        // The status check alone does not guarantee a stored approval, so a null approverResponse
        // is refused explicitly.
        validateThat(approverResponse != null, "The sign-off with id `" + signoffId + "` must have an approval to edit it");

        // An abandoned sign-off whose approval is still approved or rejected is frozen; only an
        // approval that is itself ABANDONED can be edited in that state.
        if (signoff.status == SignoffStatus.ABANDONED &&
                approverResponse.status != SignoffApproval.SignoffApprovalStatus.ABANDONED) {
            throw new ValidationException("The approval cannot be edited when the sign-off with id `" + signoffId + "` is abandoned with a previous approval approved or rejected");
        }

        // Only the approver who gave the response may edit it, with no admin override.
        boolean userIsApprover = StringUtils.equals(userIdentifier, approverResponse.user);
        validateThat(userIsApprover, "User '%s' cannot edit this approval", userIdentifier);

        // Computed before the update so that a comment-only edit sends no notification, while any
        // change of status does.
        boolean statusHasChanged = approverResponse.status != signoffApprovalData.status;

        approverResponse.updateCommentAndStatus(signoffApprovalData.comment, signoffApprovalData.status);
        // The sign-off status follows the edited approval status through SignoffStatus.from.
        signoff.updateStatus(SignoffStatus.from(approverResponse.status));

        // For an ABANDONED approval the status to return to after abandon is recorded as
        // WAITING_FOR_APPROVAL; updateToBackwardStatus refuses to cancel the abandon while this
        // approval stays ABANDONED, so this value only matters once the approval is edited or
        // deleted.
        if (SignoffApproval.SignoffApprovalStatus.ABANDONED.equals(approverResponse.status)) {
            signoff.statusBeforeAbandoned = SignoffStatus.WAITING_FOR_APPROVAL;
        }

        if (statusHasChanged) {
            SignoffGroupData groupData = retrieveGroupData(enrichedArtifact, signoff.configuration);
            EditApprovalSignoffNotificationContext notification = new EditApprovalSignoffNotificationContext(enrichedArtifact, signoff, groupData, authCtx.getIdentifier());
            scheduleSubscriberNotification(notification, enrichedArtifact.artifact.id, Collections.singleton(authCtx.getIdentifier()));
        }

        validateAndStoreSignoff(signoff);

        subscriptionsService.automaticSubscribe(authCtx, enrichedArtifact.artifact.id);
        return approverResponse;
    }

    @GHWriteTransaction
    @Override
    public void deleteApproval(AuthCtx authCtx, SignoffId signoffId) throws IOException, DKUSecurityException {

        // The artifact is loaded directly because the permission context is reused for the admin
        // test below.
        EnrichedArtifact enrichedArtifact = artifactsDataService.getArtifact(signoffId.artifactId);
        AssignedRolesAndPermissionsCtx assignedRolesAndPermissionsCtx = getAssignedRolesAndPermissionsAndCheckReadPermissions(authCtx, enrichedArtifact);
        Signoff signoff = enrichedArtifact.findMandatorySignoffByStepId(signoffId.stepId);

        String userIdentifier = authCtx.getIdentifier();

        validateThatSignoffWorkflowStepIsOnGoing(signoff.signoffId, enrichedArtifact);
        // Same status gate as editApproval: an approval can only be deleted once the sign-off is
        // in a state that accepts approval edition.
        validateThat(signoff.status.acceptsApprovalEdition(), "The sign-off must be already approved or rejected or abandoned to delete the approval");

        SignoffApproval approverResponse = signoff.approverResponse;
        validateThat(approverResponse != null, "The sign-off must have an approval to delete it");

        // Same freeze rule as editApproval: an abandoned sign-off keeps an approved or rejected
        // approval untouched.
        if (signoff.status == SignoffStatus.ABANDONED &&
                approverResponse.status != SignoffApproval.SignoffApprovalStatus.ABANDONED) {
            throw new ValidationException("The approval cannot be deleted when the sign-off with id `" + signoffId + "` is abandoned with a previous approval approved or rejected");
        }

        // The approver or any user with admin permission on the artifact may delete the approval.
        boolean userCanDeleteApproval = StringUtils.equals(userIdentifier, approverResponse.user) || checkPermissionsService.hasArtifactAdminPermission(authCtx, assignedRolesAndPermissionsCtx.effectivePermissionsItem);
        validateThat(userCanDeleteApproval, "User '%s' cannot delete this approval", userIdentifier);

        // Clearing the approval puts the sign-off back to WAITING_FOR_APPROVAL, whatever its
        // previous status was, including ABANDONED when the approval was ABANDONED.
        signoff.approverResponse = null;
        signoff.updateStatus(SignoffStatus.WAITING_FOR_APPROVAL);

        SignoffGroupData groupData = retrieveGroupData(enrichedArtifact, signoff.configuration);
        DeleteApprovalSignoffNotificationContext notification = new DeleteApprovalSignoffNotificationContext(enrichedArtifact, signoff, groupData, authCtx.getIdentifier());
        // Subscribers are mailed after commit, except the user who deleted the approval.
        scheduleSubscriberNotification(notification, enrichedArtifact.artifact.id, Collections.singleton(authCtx.getIdentifier()));

        subscriptionsService.automaticSubscribe(authCtx, enrichedArtifact.artifact.id);
        validateAndStoreSignoff(signoff);
    }

    @GHWriteTransaction
    @Override
    public Signoff delegateApproval(AuthCtx authCtx, SignoffId signoffId, UserUsersContainer delegatedUser) throws IOException, DKUSecurityException {

        // A null group id selects approval delegation in delegateToUser.
        return delegateToUser(authCtx, signoffId, delegatedUser.login, null);
    }

    /************************************
     * Status
     ************************************/
    @GHWriteTransaction
    @Nullable
    @Override
    public Signoff updateStatus(AuthCtx authCtx, SignoffId signoffId, SignoffStatus targetStatus, @Nullable Set<SignoffUserAndGroupId> usersToSendEmailTo, @Nullable Boolean reloadConfForReset) throws IOException, DKUSecurityException {

        // Changing status requires write permission on the artifact, unlike responding.
        EnrichedArtifact enrichedArtifact = getArtifactAndCheckWritePermissions(authCtx, signoffId.artifactId);
        Signoff signoff = enrichedArtifact.findMandatorySignoffByStepId(signoffId.stepId);

        String userIdentifier = authCtx.getIdentifier();

        validateThatSignoffWorkflowStepIsOnGoing(signoff.signoffId, enrichedArtifact);

        SignoffStatus sourceStatus = signoff.status;
        // Setting the current status again is refused instead of being a no-op.
        if (sourceStatus.equals(targetStatus)) {
            throw new ValidationException("The sign-off with ID `" + signoff.signoffId + "` is already " + targetStatus);
        }

        // The direction comes from the enum's declaration order via compareTo; each direction then
        // checks its own table, so a move passes only if the table for the chosen direction lists
        // it.
        if (sourceStatus.compareTo(targetStatus) < 0) {
            updateToUpwardStatus(enrichedArtifact, signoff, targetStatus, usersToSendEmailTo, userIdentifier);
        } else {
            // The backward path may return a brand-new Signoff for a reset to NOT_STARTED, or null
            // when the reloaded configuration no longer exists.
            signoff = updateToBackwardStatus(enrichedArtifact, signoff, targetStatus, reloadConfForReset, userIdentifier);
        }
        subscriptionsService.automaticSubscribe(authCtx, enrichedArtifact.artifact.id);

        // A null sign-off means the reset found no configuration for the step, so the stored
        // sign-off is deleted and the caller gets null.
        if (signoff == null) {
            signoffsDataService.deleteSignoff(signoffId);
            return null;
        }

        return validateAndStoreSignoff(signoff);
    }


    @GHWriteTransaction
    @Override
    public Signoff scheduleReset(AuthCtx authCtx, SignoffId signoffId, SignoffRecurrenceConfiguration signoffRecurrenceConfiguration) throws IOException, DKUSecurityException, LicenseLimitException {

        // The licence is checked only when a recurrence is being activated; deactivating it or
        // passing null needs no licence.
        if (signoffRecurrenceConfiguration != null && signoffRecurrenceConfiguration.activated) {
            try {
                checkPermissionsService.checkGovernBlueprintDesignerAllowed();
            } catch (LicenseLimitException e) {
                // The licence failure is rethrown with a sign-off specific message.
                throw new LicenseLimitException("Your license does not allow you to use the sign-off recurrence");
            }
        }

        EnrichedArtifact enrichedArtifact = getArtifactAndCheckWritePermissions(authCtx, signoffId.artifactId);
        Signoff signoff = enrichedArtifact.findMandatorySignoffByStepId(signoffId.stepId);

        validateThatSignoffWorkflowStepIsOnGoing(signoff.signoffId, enrichedArtifact);

        // The recurrence is set on signoff.configuration, the configuration held by this sign-off;
        // passing null removes it.
        signoff.configuration.recurrenceConfiguration = signoffRecurrenceConfiguration;

        subscriptionsService.automaticSubscribe(authCtx, enrichedArtifact.artifact.id);
        return validateAndStoreSignoff(signoff);
    }

    @GHReadonlyTransaction
    @Override
    public List<String> getStepsWithSignoffConfiguration(AuthCtx authCtx, String artifactId) throws IOException, DKUSecurityException {
        EnrichedArtifact enrichedArtifact = getArtifactAndCheckReadPermissions(authCtx, artifactId);
        // Returns the step id of every sign-off configuration of the artifact's blueprint version,
        // whether or not a sign-off was created for it.
        return signoffsDataService.listSignoffsConfigurationsByBlueprintVersion(enrichedArtifact.blueprintVersion.id).stream()
                                                    .map(signoffConfig -> signoffConfig.id.stepId)
                                                    .collect(Collectors.toList());
    }


    /**
     * Handles moves to a status later in declaration order: checks the forward table, sets the
     * status, then decides who is mailed.
     */
    private void updateToUpwardStatus(EnrichedArtifact enrichedArtifact, Signoff signoff, SignoffStatus targetStatus, @Nullable Set<SignoffUserAndGroupId> usersToSendEmailTo, String userWhoDidAction) throws IOException {
        SignoffStatus sourceStatus = signoff.status;
        // A source status missing from the table maps to an empty set, so every target is refused
        // for it.
        boolean canReachTargetStatus = workflowUpward.getOrDefault(sourceStatus, ImmutableSet.of()).contains(targetStatus);
        validateThat(canReachTargetStatus, "Unable to set the status to '%s' when current status is '%s'", targetStatus, sourceStatus);

        // The status is changed before the notification contexts are built, so they see the new
        // status.
        signoff.updateStatus(targetStatus);

        // For running statuses the mail goes to the people asked to act, not to subscribers.
        if (targetStatus.isRunning()) {
            SignoffGroupData groupData = retrieveGroupData(enrichedArtifact, signoff.configuration);
            final SignoffNotificationContext notification;
            final Set<String> recipients;
            if (targetStatus.equals(SignoffStatus.WAITING_FOR_FEEDBACK)) {
                Map<String, List<String>> groupsRequestedPerUser = new HashMap<>();
                // With no explicit list, every resolved feedback participant is asked, together
                // with the titles of all the groups they belong to.
                if (usersToSendEmailTo == null) {
                    groupData.groupsPerUser.forEach((user, groups) -> groupsRequestedPerUser.put(user, groups.stream().map(g -> g.title).collect(Collectors.toList())));
                } else {
                    // With an explicit list each (login, group id) pair adds that group's title
                    // for that login, and unknown group ids are only logged; e.g. pairs (alice,
                    // g1) and (alice, g2) with titles Legal and Risk give alice mapped to [Legal,
                    // Risk].
                    usersToSendEmailTo.forEach(s -> {
                        Optional<SignoffUsersGroup> feedbackGroup = signoff.configuration.findFeedbackGroupById(s.groupId);
                        if (feedbackGroup.isPresent()) {
                            groupsRequestedPerUser.computeIfAbsent(s.userLogin, login -> new ArrayList<>()).add(feedbackGroup.get().title);
                        } else {
                            logger.warnV("Cannot find feedback group for id %s", s.groupId);
                        }
                    });
                }

                notification = new RequestFeedbackSignoffNotificationContext(enrichedArtifact, signoff, groupData, userWhoDidAction, groupsRequestedPerUser);
                // Recipients are the resolved feedback participants that were requested, so a
                // requested login absent from every group's resolution gets no mail; e.g.
                // requested {alice, dave} against resolved {alice, bob} gives {alice}.
                recipients = groupData.groupsPerUser.keySet().stream().filter(groupsRequestedPerUser::containsKey).collect(Collectors.toSet());
            } else {
                // Any other running status sends an approval request.
                notification = new RequestApprovalSignoffNotificationContext(enrichedArtifact, signoff, groupData, userWhoDidAction);
                // Approval requests go to all resolved approvers, or only to the approvers also
                // picked in the explicit list, whose group ids are ignored.
                if (usersToSendEmailTo == null) {
                    recipients = new HashSet<>(groupData.approvers);
                } else {
                    Set<String> userSetFromUI = usersToSendEmailTo.stream()
                            .map(signoffUser -> signoffUser.userLogin)
                            .collect(Collectors.toSet());
                    recipients = groupData.approvers.stream()
                            .filter(userSetFromUI::contains)
                            .collect(Collectors.toSet());
                }
            }
            // Recipients are mailed after commit through the targeted path, so the actor is not
            // excluded here.
            scheduleTargetedNotification(notification, enrichedArtifact.artifact.id, recipients);

        } else if (Objects.equals(targetStatus, SignoffStatus.ABANDONED) &&
                  (Objects.equals(sourceStatus, SignoffStatus.APPROVED) || Objects.equals(sourceStatus, SignoffStatus.REJECTED))) {
            SignoffGroupData groupData = retrieveGroupData(enrichedArtifact, signoff.configuration);

            AbandonSignoffNotificationContext notification = new AbandonSignoffNotificationContext(enrichedArtifact, signoff, groupData, userWhoDidAction);
            scheduleSubscriberNotification(notification, enrichedArtifact.artifact.id, Collections.singleton(userWhoDidAction));
        }
    }

    /**
     * Handles moves to a status earlier in declaration order: checks the backward table, validates
     * cancel-abandon rules, then either resets or sets the status.
     */
    private Signoff updateToBackwardStatus(EnrichedArtifact enrichedArtifact, Signoff signoff, SignoffStatus targetStatus, @Nullable Boolean reloadConfForReset, String userWhoDidAction) throws IOException {
        SignoffStatus sourceStatus = signoff.status;
        // A source status missing from the table maps to an empty set, so every target is refused
        // for it.
        boolean canReachTargetStatus = workflowBackward.getOrDefault(sourceStatus, ImmutableSet.of()).contains(targetStatus);
        validateThat(canReachTargetStatus, "Unable to set the status to '%s' when current status is '%s'", targetStatus, sourceStatus);


        // Leaving ABANDONED for anything but NOT_STARTED cancels the abandon; it is refused while
        // the approval itself says ABANDONED, and must return exactly to statusBeforeAbandoned.
        if (Objects.equals(SignoffStatus.ABANDONED, sourceStatus) && !Objects.equals(SignoffStatus.NOT_STARTED, targetStatus)) {
            // When we want to "unabandon"
            if (signoff.approverResponse != null && Objects.equals(SignoffApproval.SignoffApprovalStatus.ABANDONED, signoff.approverResponse.status)) {
                // because we can't cancel abandonment!
                throw new ValidationException("Can't cancel abandon as it would remove the final approval set to ABANDONED, signoff ID: "+signoff.signoffId);
            }

            SignoffStatus previousStatus = signoff.statusBeforeAbandoned;
            // For example a sign-off abandoned from WAITING_FOR_FEEDBACK can only go back to
            // WAITING_FOR_FEEDBACK; asking for APPROVED fails.
            validateThat(Objects.equals(previousStatus, targetStatus), "Unable to reset the status to a different status than it was before the abandon (was '%s', given '%s')", previousStatus, targetStatus);
        }

        // NOT_STARTED starts a new cycle: a fresh Signoff replaces this one with cycleIndex one
        // higher, e.g. cycle 2 becomes 3.
        if (Objects.equals(targetStatus, SignoffStatus.NOT_STARTED)) {
            // The flag is required only for this reset: true rebuilds from the blueprint version's
            // stored configuration, which may be gone and give null; false rebuilds from this
            // sign-off's own configuration, delegated users included.
            validateThat(reloadConfForReset != null, "'reloadConfForReset' is mandatory");

            signoff = reloadConfForReset ?
                    buildNewSignoffReloadConfOrNull(enrichedArtifact.blueprintVersion.id, signoff.signoffId, signoff.cycleIndex + 1) :
                    buildNewSignoffFromConf(signoff.configuration, signoff.signoffId, signoff.cycleIndex + 1);

        } else {
            // Any other backward move keeps the same Signoff and only changes its status.
            signoff.updateStatus(targetStatus);

            // Only cancelling an abandon back to an outcome, approved or rejected, mails
            // subscribers; returning to a waiting status sends nothing.
            if (Objects.equals(sourceStatus, SignoffStatus.ABANDONED) &&
               (Objects.equals(targetStatus, SignoffStatus.APPROVED) || Objects.equals(targetStatus, SignoffStatus.REJECTED))) {
                SignoffGroupData groupData = retrieveGroupData(enrichedArtifact, signoff.configuration);

                CancelAbandonSignoffNotificationContext notification = new CancelAbandonSignoffNotificationContext(enrichedArtifact, signoff, groupData, userWhoDidAction);
                scheduleSubscriberNotification(notification, enrichedArtifact.artifact.id, Collections.singleton(userWhoDidAction));
            }
        }
        // Returns the same object mutated, a new object after a reset, or null after a reset whose
        // configuration is gone.
        return signoff;
    }

    /**
     * Looks up the configuration by blueprint version and step id; an absent configuration yields
     * null instead of an exception, so each caller decides between failing and deleting.
     */
    private Signoff buildNewSignoffReloadConfOrNull(BlueprintVersionId blueprintVersionId, SignoffId signoffId, int cycleIndex) throws IOException {
        return Optional.ofNullable(signoffsConfigurationsDAO.getOrNull(SignoffConfigurationId.build(blueprintVersionId, signoffId.stepId)))
                .map(config -> {
                    Signoff signoff = buildNewSignoffFromConf(config, signoffId, cycleIndex);
                    // When the licence does not allow blueprint designer features, a recurrence
                    // found in the configuration is kept but deactivated on the new sign-off.
                    if(signoff.configuration.recurrenceConfiguration != null && !checkPermissionsService.isGovernBlueprintDesignerAllowed()) {
                        signoff.configuration.recurrenceConfiguration.activated = false;
                    }
                    return signoff;
                }).orElse(null);
    }

    /**
     * Only the cycle index is set here; everything else comes from
     * SignoffUtils.buildSignoffFromConfig.
     */
    private Signoff buildNewSignoffFromConf(SignoffConfiguration signoffConfiguration, SignoffId signoffId, int cycleIndex) {
        Signoff signoff = SignoffUtils.buildSignoffFromConfig(signoffId.artifactId, signoffConfiguration);
        signoff.cycleIndex = cycleIndex;
        return signoff;
    }

    @GHWriteTransaction
    @Override
    public void resetScheduledSignoffs_noAuth() throws IOException {
        // Runs without an AuthCtx: no permission checks, subscriptions or notifications take place
        // on this path.
        List<SignoffIdAndBPVId> signoffIdsToReset = signoffsDataService.findScheduledSignoffsToReset();

        if (CollectionUtils.isEmpty(signoffIdsToReset)) {
            logger.info("Found no scheduled sign-offs to reset");
            return;
        }

        logger.infoV("Found %s scheduled sign-offs to reset", signoffIdsToReset.size());

        // The counters updated inside the lambda below are AtomicInteger because a lambda may only
        // capture effectively final variables; nbError changes only outside the lambda, so a plain
        // int serves.
        AtomicInteger nbReset = new AtomicInteger();
        AtomicInteger nbIgnored = new AtomicInteger();
        int nbError = 0;
        for (SignoffIdAndBPVId signoffIdToReset : signoffIdsToReset) {
            try {
                // Each sign-off gets its own transaction; an exception aborts only that one, is
                // logged, counted as an error, and the loop goes on with the next.
                transactionHandler.runInNewTransaction(() -> {
                    if (resetScheduledSignoff(signoffIdToReset)) {
                        nbReset.getAndIncrement();
                    } else {
                        nbIgnored.getAndIncrement();
                    }
                });
            } catch (Exception e) {
                logger.error("Error during sign-off reset " + signoffIdToReset.signoffId, e);
                nbError++;
                // continue with the other sign-offs even if one fails
            }
        }

        // Reports the three counts; every listed sign-off ends in exactly one of them.
        logger.infoV("Done resetting scheduled sign-offs (%s reset, %s ignored, %s in error)", nbReset, nbIgnored, nbError);
    }

    private boolean resetScheduledSignoff(SignoffIdAndBPVId signoffIdToReset) throws IOException {
        // The sign-off is locked first, and the schedule is read again after the lock because the
        // list being processed was read earlier in a separate transaction.
        signoffsDataService.lockSignoff(signoffIdToReset);

        // Ensure we do not reset a signoff that was scheduled earlier, but is now unscheduled
        if (!signoffsDataService.isSignoffScheduledToReset(signoffIdToReset.signoffId)) {
            logger.debugV("Sign-off %s doesn't need a reset anymore", signoffIdToReset.signoffId);
            return false;
        }

        // The enriched sign-off carries both the sign-off and the blueprint version's current
        // configuration for its step.
        EnrichedSignoff enrichedSignoffToReset = signoffsDataService.getSignoff(signoffIdToReset.signoffId);
        Signoff signoffToReset = enrichedSignoffToReset.signoff;

        SignoffRecurrenceConfiguration artifactRecurrenceConfiguration = signoffToReset.configuration.recurrenceConfiguration;
        if (artifactRecurrenceConfiguration == null) {
            // This signoff should not be scheduled to resend so it's an error management if we are here
            throw new ValidationException("Unexpected sign-off to reset: %s " + signoffToReset.signoffId + ", no 'signoffRecurrenceConfiguration' found in its configuration");
        }

        Signoff resetSignoff;
        if (artifactRecurrenceConfiguration.reloadConf) {
            // we take the last signoffConf
            SignoffConfiguration bpvSignoffConfiguration = enrichedSignoffToReset.signoffConfiguration;
            // If the blueprint version no longer has a configuration for this step, the sign-off
            // is deleted instead of reset.
            if (bpvSignoffConfiguration != null) {
                resetSignoff = buildNewSignoffFromConf(bpvSignoffConfiguration,
                        signoffToReset.signoffId,
                        signoffToReset.cycleIndex + 1);
            } else {
                resetSignoff = null;
            }
        } else {
            // we use the artifact's signoffConfiguration linked to the signoff itself
            resetSignoff = buildNewSignoffFromConf(signoffToReset.configuration,
                    signoffToReset.signoffId,
                    signoffToReset.cycleIndex + 1);
        }

        // The new cycle is validated and stored over the old sign-off; there is no separate create
        // because the id already exists.
        if (resetSignoff != null) {
            validateAndStoreSignoff(resetSignoff);
            logger.debugV("Sign-off %s has been reset", signoffToReset.signoffId);
        } else {
            signoffsDataService.deleteSignoff(signoffToReset.signoffId);
            logger.debugV("Sign-off %s has been removed: reloaded configuration does not exist anymore", enrichedSignoffToReset.signoff.signoffId);
        }
        // True for both a reset and a deletion; only the no-longer-scheduled case returns false
        // and is counted as ignored.
        return true;
    }

    /**
     * Adds a user to a feedback group or to the approvers after checking state and delegation
     * rights, then asks that user to act.
     */
    private Signoff delegateToUser(AuthCtx authCtx, SignoffId signoffId, String delegatedUserLogin, @Nullable String groupId) throws IOException, DKUSecurityException {
        // A fresh roles cache context is attached for the whole call and closed by
        // try-with-resources on every exit.
        try (UserRolesCacheContext.ContextContainer rolesCache = UserRolesCacheContext.attachNewContext()) {
            EnrichedArtifact enrichedArtifact = artifactsDataService.getArtifact(signoffId.artifactId);
            AssignedRolesAndPermissionsCtx assignedRolesAndPermissionsCtx = getAssignedRolesAndPermissionsAndCheckReadPermissions(authCtx, enrichedArtifact);
            Signoff signoff = enrichedArtifact.findMandatorySignoffByStepId(signoffId.stepId);

            String userIdentifier = authCtx.getIdentifier();

            validateThatSignoffWorkflowStepIsOnGoing(signoff.signoffId, enrichedArtifact);

            final List<SignoffUser> users;
            // A null group id selects approval delegation; any non-null id selects feedback
            // delegation.
            boolean isFeedbackDelegation = groupId != null;
            if (isFeedbackDelegation) {
                // Feedback delegation needs a status that accepts it, and the group id must name a
                // configured feedback group.
                validateThat(signoff.status.acceptsFeedbackDelegation(), "The sign-off must not be past waiting for feedback to delegate to a new user");
                users = signoff.configuration.findFeedbackGroupById(groupId)
                        .orElseThrow(() -> new ValidationException(String.format("Cannot find group '%s'", groupId))).users;
            } else {
                // Approval delegation needs a status that accepts it.
                validateThat(signoff.status.acceptsApprovalDelegation(), "The sign-off must not be past waiting for approval to delegate to a new user");
                // users is the configuration's own list, so the add below changes the
                // configuration stored with this sign-off.
                users = signoff.configuration.approvers;
            }

            // Delegation rights are checked against the same list the new user will join.
            validateThatLoggedUserCanDelegate(authCtx, assignedRolesAndPermissionsCtx, users, signoffId.artifactId);

            // Delegating to a login already listed directly returns the sign-off unchanged,
            // without storing, notifying or subscribing.
            boolean newUserIsAlreadyPartOfTheGroup = users.stream().anyMatch(SignoffUtils.userUsersContainerContainsUser(delegatedUserLogin));
            if (newUserIsAlreadyPartOfTheGroup) {
                logger.infoV("User %s is already configured for %s, ignoring the delegation", delegatedUserLogin, isFeedbackDelegation ? "feedback" : "approval");
                return signoff;
            }

            // The added entry is a direct login container marked delegated and tagged with the
            // caller as the user who added it.
            users.add(buildDelegatedSignoffUserWithUsersContainer(delegatedUserLogin, userIdentifier));

            // Group data is resolved after the add so the delegated user is part of it.
            SignoffGroupData groupData = retrieveGroupData(enrichedArtifact, signoff.configuration);
            if (isFeedbackDelegation) {
                Optional<SignoffUsersGroup> feedbackGroup = signoff.configuration.findFeedbackGroupById(groupId);
                if (feedbackGroup.isPresent()) {
                    // Only the delegated user is mailed, asked for this single group's title.
                    Map<String, List<String>> groupsRequestedPerUser = Collections.singletonMap(delegatedUserLogin, Collections.singletonList(feedbackGroup.get().title));
                    RequestFeedbackSignoffNotificationContext notification = new RequestFeedbackSignoffNotificationContext(enrichedArtifact, signoff, groupData, authCtx.getIdentifier(), groupsRequestedPerUser);
                    scheduleTargetedNotification(notification, enrichedArtifact.artifact.id, Collections.singleton(delegatedUserLogin));
                } else {
                    logger.warnV("Cannot find feedback group for id %s", groupId);
                }

            } else {
                // Only the delegated user is mailed, as a new approver.
                RequestApprovalSignoffNotificationContext notification = new RequestApprovalSignoffNotificationContext(enrichedArtifact, signoff, groupData, authCtx.getIdentifier());
                scheduleTargetedNotification(notification, enrichedArtifact.artifact.id, Collections.singleton(delegatedUserLogin));
            }

            subscriptionsService.automaticSubscribe(authCtx, enrichedArtifact.artifact.id);
            // The caller is subscribed, then the sign-off with its enlarged list is validated and
            // stored.
            return validateAndStoreSignoff(signoff);
        }
    }

    /**
     * Loads the artifact and fails with a security exception when the caller cannot read it.
     */
    private EnrichedArtifact getArtifactAndCheckReadPermissions(AuthCtx authCtx, String artifactId) throws IOException, DKUSecurityException {
        EnrichedArtifact enrichedArtifact = artifactsDataService.getArtifact(artifactId);
        getAssignedRolesAndPermissionsAndCheckReadPermissions(authCtx, enrichedArtifact);

        return enrichedArtifact;
    }

    /**
     * Returns the computed permission context so callers can reuse it for admin checks without
     * computing it twice.
     */
    private AssignedRolesAndPermissionsCtx getAssignedRolesAndPermissionsAndCheckReadPermissions(AuthCtx authCtx, EnrichedArtifact enrichedArtifact) throws IOException, DKUSecurityException {
        AssignedRolesAndPermissionsCtx assignedRolesAndPermissionsCtx = rolesAndPermissionsService.computeAssignedRolesAndPermissionsCtxAtExistingArtifactLevel(authCtx, enrichedArtifact);
        checkPermissionsService.checkArtifactReadPermission(authCtx, assignedRolesAndPermissionsCtx.effectivePermissionsItem, enrichedArtifact.artifact.id);

        return assignedRolesAndPermissionsCtx;
    }

    /**
     * Same as the read variant but requires write permission; the permission context is not
     * returned.
     */
    private EnrichedArtifact getArtifactAndCheckWritePermissions(AuthCtx authCtx, String artifactId) throws IOException, DKUSecurityException {
        EnrichedArtifact enrichedArtifact = artifactsDataService.getArtifact(artifactId);
        AssignedRolesAndPermissionsCtx assignedRolesAndPermissionsCtx = rolesAndPermissionsService.computeAssignedRolesAndPermissionsCtxAtExistingArtifactLevel(authCtx, enrichedArtifact);
        checkPermissionsService.checkArtifactWritePermission(authCtx, assignedRolesAndPermissionsCtx.effectivePermissionsItem, artifactId);

        return enrichedArtifact;
    }


    /***********************************************************************
     * Helpers
     */

    public SignoffGroupData retrieveGroupData(EnrichedArtifact enrichedArtifact, SignoffConfiguration signoffConfiguration
    ) throws IOException {
        // Resolves each feedback group and the approvers to concrete logins; global API keys drop
        // out because only logins are kept.
        try {
            Supplier<Map<String, UserLoginsAndAPIKeyIdsForRole>> allRolesMappingForArtifactComputer = allRolesMappingForArtifactComputer_UncheckedIOException(enrichedArtifact);
            Supplier<List<User>> allUsersComputer = listUsersUnsafe_UncheckedIOException();

            Map<String, List<SignoffUsersGroup>> groupsPerUser = new HashMap<>();

            // A login found in several groups is mapped to each of them, e.g. alice in Legal and
            // Risk gives alice mapped to [Legal, Risk].
            for (SignoffUsersGroup signoffUsersGroup : signoffConfiguration.feedbackUsersGroups) {
                unwrapSignoffUsersToUserUsersContainers_UncheckedIOException(signoffUsersGroup.users, allRolesMappingForArtifactComputer, allUsersComputer)
                        .forEach(userContainer -> groupsPerUser.computeIfAbsent(userContainer.login, login -> new ArrayList<>())
                                .add(signoffUsersGroup));
            }

            // Approvers are reduced to a set of logins, so a user reached both directly and
            // through a role appears once.
            Set<String> approvers = unwrapSignoffUsersToUserUsersContainers_UncheckedIOException(signoffConfiguration.approvers, allRolesMappingForArtifactComputer, allUsersComputer)
                    .stream()
                    .map(userContainer -> userContainer.login)
                    .collect(Collectors.toSet());

            return new SignoffGroupData(groupsPerUser, approvers);
        } catch (UncheckedIOException uncheckedIOException) {
            // Restores the IOException wrapped inside the memoized lookups.
            throw uncheckedIOException.getCause();
        }
    }

    /**
     * userBlacklist names logins not to mail; every caller in this class passes the user who
     * performed the action.
     */
    private void scheduleSubscriberNotification(SignoffNotificationContext notification, String artifactId, Set<String> userBlacklist) {
        // The mail runs in the callback given to TransactionUtils.executeAfterCommit; any
        // exception there is caught and logged as a warning instead of reaching the API caller.
        TransactionUtils.executeAfterCommit(() -> {
            try {
                notificationService.sendEmailToSubscribers(notification, artifactId, userBlacklist);
            } catch (Exception e) {
                logger.warnV(e, "Unable to send emails for artifact '%s'", artifactId);
            }
        });
    }

    /**
     * Mails exactly the given logins, independently of artifact subscriptions, after commit;
     * failures are logged as warnings.
     */
    private void scheduleTargetedNotification(SignoffNotificationContext notification, String artifactId, Set<String> userLogins) {
        TransactionUtils.executeAfterCommit(() -> {
            try {
                notificationService.sendEmailToUsers(notification, userLogins);
            } catch (Exception e) {
                logger.warnV(e, "Unable to send emails for artifact '%s'", artifactId);
            }
        });
    }

    private List<UserUsersContainer> unwrapSignoffUsersToUserUsersContainers_UncheckedIOException(
            List<SignoffUser> signoffUsers,
            Supplier<Map<String, UserLoginsAndAPIKeyIdsForRole>> roleIdToUserLoginsAndAPIKeyIds,
            Supplier<List<User>> allUsers
    ) throws UncheckedIOException {
        // UsersContainerExtractor sorts the entries by kind into logins, role ids, group names and
        // global API key ids.
        UsersContainersExtraction extraction = signoffUsers.stream()
                .map(signoffUser -> signoffUser.usersContainer)
                .collect(new UsersContainerExtractor());

        Set<String> userLogins = new HashSet<>();
        userLogins.addAll(extraction.logins);

        // Role ids missing from the artifact's mapping are skipped, and only a role's user logins
        // are kept, not its API keys; the mapping supplier is called only when a role id is
        // present.
        userLogins.addAll(extraction.roleIds.stream()
                .map(roleId -> roleIdToUserLoginsAndAPIKeyIds.get().get(roleId))
                .filter(Objects::nonNull)
                .flatMap(it -> it.userLogins.stream())
                .collect(Collectors.toSet()));

        // The full user list is fetched only when some group is named; a user counts when any of
        // their groups is named.
        if (CollectionUtils.isNotEmpty(extraction.groupNames)) {
            userLogins.addAll(allUsers.get().stream()
                    .filter(user -> user.groups.stream().anyMatch(group -> extraction.groupNames.contains(group)))
                    .map(user -> user.login)
                    .collect(Collectors.toSet()));
        }

        // The set removes duplicates before sorting, e.g. direct bob, a role giving alice and bob,
        // and a group giving carol end as [alice, bob, carol].
        return userLogins.stream()
                .sorted() // to have the same order each time
                .map(userLogin -> UserUsersContainer.build(userLogin))
                .collect(Collectors.toList());
    }

    private List<SignoffUsersContainerRelation> unwrapSignoffUsersToSignoffUsersContainerRelation_UncheckedIOException(
            List<SignoffUser> signoffUsers,
            Supplier<Map<String, UserLoginsAndAPIKeyIdsForRole>> roleIdToUserLoginsAndAPIKeyIds,
            Supplier<List<User>> allUsers
    ) throws UncheckedIOException {
        // Keyed by container so that a user or API key reached several ways ends as one relation
        // whose grantedBy lists every role and group that reached it.
        Map<UsersContainer, SignoffUsersContainerRelation> userRelationsMap = new HashMap<>();
        UsersContainersExtraction extraction = signoffUsers.stream()
                .map(signoffUser -> signoffUser.usersContainer)
                .collect(new UsersContainerExtractor());

        // Add users and global api keys but without grantedBy info yet
        extraction.logins.stream()
                .map(UserUsersContainer::build)
                .map(SignoffUsersContainerRelation::build)
                .forEach(userRelation -> userRelationsMap.put(userRelation.user, userRelation));

        // Global API keys named directly are added the same way, also with no grantedBy entries.
        extraction.globalAPIKeyIds.stream()
                .map(GlobalAPIKeyUsersContainer::build)
                .map(SignoffUsersContainerRelation::build)
                .forEach(userRelation -> userRelationsMap.put(userRelation.user, userRelation));

        // Add users and api keys computed for the roleIds
        Set<UserLoginsAndAPIKeyIdsForRole> computedUsersAndAPIKeysForRoles =
                extraction.roleIds.stream()
                        .map(roleId -> roleIdToUserLoginsAndAPIKeyIds.get().get(roleId))
                        .filter(Objects::nonNull)
                        .collect(Collectors.toSet());

        // computeIfAbsent reuses an existing entry, so a user listed directly and also through
        // role r1 gets one relation with grantedBy [r1].
        for (UserLoginsAndAPIKeyIdsForRole computedUsersAndAPIKeys : computedUsersAndAPIKeysForRoles) {
            // Add roleId as grantedBy info
            computedUsersAndAPIKeys.userLogins.stream()
                    .map(UserUsersContainer::build)
                    .map(userContainer -> userRelationsMap.computeIfAbsent(userContainer, SignoffUsersContainerRelation::build))
                    .forEach(usersContainerRelation -> usersContainerRelation.grantedBy.add(RoleUsersContainer.build(computedUsersAndAPIKeys.role.id)));

            // API keys holding a role are added or reused the same way, with that role recorded as
            // grantedBy.
            computedUsersAndAPIKeys.apiKeyIds.stream()
                    .map(GlobalAPIKeyUsersContainer::build)
                    .map(apiKeyUserContainer -> userRelationsMap.computeIfAbsent(apiKeyUserContainer, SignoffUsersContainerRelation::build))
                    .forEach(apiKeyContainerRelation -> apiKeyContainerRelation.grantedBy.add(RoleUsersContainer.build(computedUsersAndAPIKeys.role.id)));

        }

        // Add users from the groups and groups as grantedBy info
        // Here we should not add global apikeys because they have not any group
        if (CollectionUtils.isNotEmpty(extraction.groupNames)) {
            // The full user list is scanned once; each named group a user belongs to adds a
            // grantedBy entry for that group.
            for (User user : allUsers.get()) {
                UserUsersContainer userContainer = UserUsersContainer.build(user.login);
                user.groups.stream()
                        .filter(groupName -> extraction.groupNames.contains(groupName))
                        .forEach(groupName ->
                                userRelationsMap.computeIfAbsent(userContainer, SignoffUsersContainerRelation::build).grantedBy.add(GroupUsersContainer.build(groupName))
                        );
            }
        }

        // The result follows HashMap order and is not sorted, unlike the login-only variant.
        return new ArrayList<>(userRelationsMap.values());
    }

    /**
     * Fails with the given message and parameters unless at least one entry of the list matches
     * the caller.
     */
    private void validateThatLoggedUserIsWithinTheGroup(AuthCtx authCtx, List<SignoffUser> users, String artifactId, String errorMsg, Object... errorMsgParams) throws IOException {
        try {
            boolean userIsPartOfTheGroup = users.stream().anyMatch(containsUser_UncheckedIOException(authCtx, artifactId));
            validateThat(userIsPartOfTheGroup, errorMsg, errorMsgParams);
        } catch (UncheckedIOException uncheckedIOException) {
            throw uncheckedIOException.getCause();
        }
    }

    /**
     * Delegation rights: artifact admins may always delegate; other callers must match an entry of
     * the targeted list.
     */
    private void validateThatLoggedUserCanDelegate(AuthCtx authCtx, AssignedRolesAndPermissionsCtx assignedRolesAndPermissionsCtx, List<SignoffUser> users, String artifactId) throws IOException {
        try {
            // && binds tighter than ||, so this reads admin OR (setting off AND member); the
            // setting defaults to false, letting members delegate.
            boolean userCanDelegate = checkPermissionsService.hasArtifactAdminPermission(authCtx, assignedRolesAndPermissionsCtx.effectivePermissionsItem) ||
                    !DKUApp.getParams().getBoolParam("dku.govern.preventSignoffDelegateForNonAdmins",false) &&
                    users.stream().anyMatch(containsUser_UncheckedIOException(authCtx, artifactId));
            validateThat(userCanDelegate, "User '%s' cannot delegate", authCtx.getIdentifier());
        } catch (UncheckedIOException uncheckedIOException) {
            throw uncheckedIOException.getCause();
        }
    }

    /**
     * Stream.of(user).anyMatch(p) simply tests this one entry; the four tests run in order and
     * stop at the first match, so the role lookup runs only when earlier tests fail.
     */
    private Predicate<SignoffUser> containsUser_UncheckedIOException(AuthCtx authCtx, String artifactId) throws UncheckedIOException {
        return user -> user != null && Stream.of(user).anyMatch(
                SignoffUtils.userUsersContainerContainsUser(authCtx.getAssociatedDSSUser())
                        .or(globalApiKeyUsersContainerContainsUser(authCtx))
                        .or(roleUsersContainerContainsUser_UncheckedIOException(authCtx, artifactId))
                        .or(groupUsersContainerContainsUser(authCtx))
        );
    }

    /**
     * The caller's roles are computed once per predicate, on the first role entry met, by loading
     * the artifact again by id.
     */
    private Predicate<SignoffUser> roleUsersContainerContainsUser_UncheckedIOException(AuthCtx authCtx, String artifactId) throws UncheckedIOException {
        Supplier<Set<String>> roles = rolesForUserAndArtifactComputer_UncheckedIOException(authCtx, artifactId);
        return user -> {
            if (user != null && user.usersContainer instanceof RoleUsersContainer) {
                String roleId = ((RoleUsersContainer) user.usersContainer).roleId;
                return roles.get().contains(roleId);
            }
            return false;
        };
    }

    private Predicate<SignoffUser> groupUsersContainerContainsUser(AuthCtx authCtx) {
        return user -> {
            // Group entries match only when the auth context is groups-aware and reports
            // membership in that group name.
            if (user != null && user.usersContainer instanceof GroupUsersContainer && authCtx.isGroupsAware()) {
                String groupName = ((GroupUsersContainer) user.usersContainer).groupName;
                return authCtx.isInGroup(groupName);
            }
            return false;
        };
    }

    private Predicate<SignoffUser> globalApiKeyUsersContainerContainsUser(AuthCtx authCtx) throws UncheckedIOException {
        String userIdentifier = authCtx.getIdentifier();
        // Callers whose identifier starts with api: are matched against global API key entries by
        // the rest of it, e.g. api:k42 matches key id k42; other callers never match such entries.
        Predicate<SignoffUser> globalApiKeyPredicate = StringUtils.startsWith(userIdentifier, "api:")
                    ? SignoffUtils.globalApikeyUsersContainerContainsApiKeyId(StringUtils.substringAfter(userIdentifier, "api:") )
                    : (user -> false);
        return globalApiKeyPredicate;
    }

    private Supplier<Set<String>> rolesForUserAndArtifactComputer_UncheckedIOException(AuthCtx authCtx, String artifactId) {
        // Guava's memoize defers the computation to the first get and caches the result; ::get
        // adapts it to the java.util.function Supplier type.
        return Suppliers.memoize(() -> {
            try {
                EnrichedArtifact enrichedArtifact = artifactsDataService.getArtifact(artifactId);
                return userBlueprintRoleAssignmentsComputationService.computeRolesAtArtifactExistingLevel(authCtx, enrichedArtifact);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        })::get;
    }

    private Supplier<Map<String, UserLoginsAndAPIKeyIdsForRole>> allRolesMappingForArtifactComputer_UncheckedIOException(EnrichedArtifact enrichedArtifact) {
        // Indexed by role id for lookup during expansion; Collectors.toMap throws
        // IllegalStateException if two entries share a role id.
        return Suppliers.memoize(() -> {
            try {
                return usersAndAPIKeysBlueprintRoleAssignmentsComputationService.computeUserLoginsAndAPIKeyIdsForRolesAtArtifactExistingLevel(enrichedArtifact).stream()
                        .collect(Collectors.toMap(it -> it.role.id, Function.identity()));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        })::get;
    }

    private Supplier<List<User>> listUsersUnsafe_UncheckedIOException() {
        return Suppliers.memoize(() -> {
            // The user listing runs inside its own read transaction, closed by try-with-resources.
            try(Transaction t = transactionService.beginRead()) {
                return usersDAO.listUsersUnsafe();
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        })::get;
    }

    /**
     * Used only for a sign-off that does not exist yet; validation runs first so nothing invalid
     * is created.
     */
    private Signoff validateAndCreateSignoff(Signoff signoff) throws IOException {
        signoffsValidationService.validateSignoff(signoff);
        return signoffsDataService.createSignoff(signoff).signoff;
    }

    /**
     * Used for every update of an existing sign-off, including a reset that replaces it with a new
     * cycle.
     */
    private Signoff validateAndStoreSignoff(Signoff signoff) throws IOException {
        signoffsValidationService.validateSignoff(signoff);
        return signoffsDataService.storeSignoff(signoff).signoff;
    }

    /**
     * Builds a direct login entry marked delegated and records which user added it.
     */
    private SignoffUser buildDelegatedSignoffUserWithUsersContainer(String usersContainerLogin, String addedByUser) {
        SignoffUser newSignoffUser = new SignoffUser();

        UserUsersContainer newUserContainer = new UserUsersContainer();
        newSignoffUser.usersContainer = newUserContainer;
        newUserContainer.login = usersContainerLogin;

        newSignoffUser.updateAddedBy(addedByUser);
        newSignoffUser.delegated = true;

        return newSignoffUser;
    }

    private void validateThatSignoffWorkflowStepIsOnGoing(SignoffId signoffId, EnrichedArtifact enrichedArtifact) {
        // The artifact's current step id must equal the sign-off's step id; otherwise any
        // modification fails with a validation error.
        if (!StringUtils.equals(enrichedArtifact.artifact.status.stepId, signoffId.stepId)) {
            throw new ValidationException("Cannot modify a sign-off `" + signoffId + "` on a not active step");
        }
    }

    /**
     * Forward moves: from NOT_STARTED a sign-off can ask for feedback, go straight to approval, or
     * be abandoned; APPROVED and REJECTED can only be abandoned, and ABANDONED has no forward
     * move, so APPROVED and REJECTED are reached only through approvals or by cancelling an
     * abandon.
     */
    private final Map<SignoffStatus, Set<SignoffStatus>> workflowUpward = ImmutableMap.<SignoffStatus, Set<SignoffStatus>>builder()
            .put(SignoffStatus.NOT_STARTED, ImmutableSet.of(SignoffStatus.WAITING_FOR_FEEDBACK, SignoffStatus.WAITING_FOR_APPROVAL, SignoffStatus.ABANDONED))
            .put(SignoffStatus.WAITING_FOR_FEEDBACK, ImmutableSet.of(SignoffStatus.WAITING_FOR_APPROVAL, SignoffStatus.ABANDONED))
            .put(SignoffStatus.WAITING_FOR_APPROVAL, ImmutableSet.of(SignoffStatus.ABANDONED))
            .put(SignoffStatus.APPROVED, ImmutableSet.of(SignoffStatus.ABANDONED))
            .put(SignoffStatus.REJECTED, ImmutableSet.of(SignoffStatus.ABANDONED))
            .put(SignoffStatus.ABANDONED, ImmutableSet.of())
            .build();

    /**
     * Backward moves: only WAITING_FOR_APPROVAL can return to WAITING_FOR_FEEDBACK, and ABANDONED
     * can go to any status, where NOT_STARTED resets the cycle and the others must match
     * statusBeforeAbandoned.
     */
    private final Map<SignoffStatus, Set<SignoffStatus>> workflowBackward = ImmutableMap.<SignoffStatus, Set<SignoffStatus>>builder()
            .put(SignoffStatus.NOT_STARTED, ImmutableSet.of())
            .put(SignoffStatus.WAITING_FOR_FEEDBACK, ImmutableSet.of())
            .put(SignoffStatus.WAITING_FOR_APPROVAL, ImmutableSet.of(SignoffStatus.WAITING_FOR_FEEDBACK))
            .put(SignoffStatus.APPROVED, ImmutableSet.of())
            .put(SignoffStatus.REJECTED, ImmutableSet.of())
            .put(SignoffStatus.ABANDONED, ImmutableSet.of(SignoffStatus.NOT_STARTED, SignoffStatus.WAITING_FOR_FEEDBACK, SignoffStatus.WAITING_FOR_APPROVAL, SignoffStatus.APPROVED, SignoffStatus.REJECTED))
            .build();

    private static final DKULogger logger = DKULogger.getLogger("gh.services.signoff");
}
