/*
 * Manages sign-off configurations, each tied to one workflow step of a blueprint version. Save,
 * create and import all go through createOrSaveSignoffConfiguration. That method checks the
 * architect role, loads the blueprint version, and confirms the step exists in its workflow. It
 * then finds any configuration already on that step, merges old and new, validates the merge and
 * stores it. Structural changes need the designer permission and an editable version, but an
 * update that only touches approver and feedback-user lists skips that gate. Merging keeps stored
 * user entries for containers that remain and stamps the caller as adder only on new ones.
 */
package com.daltetra.gh.core.services.signoff;

import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.exceptions.UnauthorizedException;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.services.licensing.LimitsStatusComputer.LicenseLimitException;
import com.daltetra.dip.utils.JSON;
import com.daltetra.gh.core.models.blueprints.BlueprintVersionId;
import com.daltetra.gh.core.models.enriched.EnrichedBlueprintVersion;
import com.daltetra.gh.core.models.security.UsersContainer;
import com.daltetra.gh.core.models.security.UsersContainersValidationConfig;
import com.daltetra.gh.core.models.security.UsersContainersValidationConfig.ValidationBehavior;
import com.daltetra.gh.core.models.signoff.SignoffConfiguration;
import com.daltetra.gh.core.models.signoff.SignoffConfigurationId;
import com.daltetra.gh.core.models.signoff.SignoffUser;
import com.daltetra.gh.core.models.signoff.SignoffUsersGroup;
import com.daltetra.gh.core.services.blueprints.BlueprintVersionsUtils;
import com.daltetra.gh.core.services.blueprints.IBlueprintsDataService;
import com.daltetra.gh.core.services.roles_and_permissions.ICheckPermissionsService;
import com.daltetra.gh.core.services.utils.GHReadonlyTransaction;
import com.daltetra.gh.core.services.utils.GHWriteTransaction;
import com.daltetra.gh.core.services.validation.ISignoffsValidationService;
import com.daltetra.gh.core.services.validation.errors.ValidationException;
import com.daltetra.gh.core.utils.ValidatorUtils;
import com.daltetra.gh.core.visitors.ISignoffConfigurationVisitor;
import com.daltetra.gh.security.IPermissionsService;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.directory.api.util.Strings;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Here we have the business logic around the CRUD actions on the signoff configurations
 */
@Service
public class AdminSignoffConfigurationsService implements IAdminBlueprintVersionSignoffConfigurationsService {

    /**
     * Lists, reads, stores and deletes configurations; storage is told whether the call is a
     * creation.
     */
    @Autowired
    private ISignoffsDataService signoffsDataService;

    @Autowired
    private ISignoffsValidationService signoffsValidationService;

    /**
     * Provides the blueprint version whose workflow and existing configurations drive the step and
     * duplicate checks.
     */
    @Autowired
    private IBlueprintsDataService blueprintsDataService;

    @Autowired
    private IPermissionsService permissionsService;

    /**
     * Provides the designer check that gates structural changes and deletion; it can raise
     * LicenseLimitException.
     */
    @Autowired
    private ICheckPermissionsService checkPermissionsService;

    @Override
    @GHReadonlyTransaction
    public List<SignoffConfiguration> getBlueprintVersionSignoffsConfigurations(
        final AuthCtx authCtx,
        final BlueprintVersionId blueprintVersionId
    ) throws IOException, DKUSecurityException {
        permissionsService.checkIsGovernArchitect(authCtx);
        return signoffsDataService.listSignoffsConfigurationsByBlueprintVersion(blueprintVersionId);
    }

    @Override
    @GHReadonlyTransaction
    public SignoffConfiguration getSignoffConfiguration(
        final AuthCtx authCtx,
        final SignoffConfigurationId signoffConfigurationId
    ) throws IOException, DKUSecurityException {
        permissionsService.checkIsGovernArchitect(authCtx);
        return signoffsDataService.getSignoffConfiguration(signoffConfigurationId);
    }

    @Override
    @GHWriteTransaction
    public SignoffConfiguration saveSignoffConfiguration(
        final AuthCtx authCtx,
        final SignoffConfiguration wantedConfiguration
    ) throws IOException, UnauthorizedException, LicenseLimitException {
        // Update path: creation is false, so a configuration must already exist on the step, and
        // every users-container kind is fully validated.
        return createOrSaveSignoffConfiguration(authCtx, wantedConfiguration, false, UsersContainersValidationConfig.buildValidateAll());
    }

    @Override
    @GHWriteTransaction
    public SignoffConfiguration importSignoffConfiguration(
        final AuthCtx authCtx,
        final SignoffConfiguration signoffConfiguration,
        final ValidationBehavior rolesImportValidationBehavior
    ) throws UnauthorizedException, LicenseLimitException, IOException {
        // Checked here before prepareSignoffConfigurationForImport mutates the input, and checked
        // again inside createOrSaveSignoffConfiguration.
        permissionsService.checkIsGovernArchitect(authCtx);

        final String authCtxIdentifier = authCtx.getIdentifier();
        // Every approver and feedback user is stamped with the importing caller as adder,
        // replacing whatever the imported data carried.
        prepareSignoffConfigurationForImport(signoffConfiguration, authCtxIdentifier);

        // Import counts as a creation, so it fails if the step already has a configuration. Only
        // the first validation behavior comes from the caller; the other three are NONE.
        return createOrSaveSignoffConfiguration(
            authCtx,
            signoffConfiguration,
            true,
            UsersContainersValidationConfig.build(
                rolesImportValidationBehavior,
                ValidationBehavior.NONE,
                ValidationBehavior.NONE,
                ValidationBehavior.NONE
            )
        );
    }

    @Override
    @GHWriteTransaction
    public SignoffConfiguration createSignoffConfiguration(
        final AuthCtx authCtx,
        final SignoffConfiguration signoffConfiguration
    ) throws UnauthorizedException, LicenseLimitException, IOException {
        return createOrSaveSignoffConfiguration(authCtx, signoffConfiguration, true, UsersContainersValidationConfig.buildValidateAll());
    }

    private SignoffConfiguration createOrSaveSignoffConfiguration(
        final AuthCtx authCtx,
        final SignoffConfiguration signoffConfiguration,
        final boolean creation,
        final UsersContainersValidationConfig usersContainersValidationConfig
    ) throws UnauthorizedException, LicenseLimitException, IOException {
        permissionsService.checkIsGovernArchitect(authCtx);

        final SignoffConfigurationId signoffConfigurationId = signoffConfiguration.id;

        // For a creation, the designer and editable-version gate runs up front, before the
        // blueprint version is even loaded.
        if (creation) {
            checkAllowedToModifySignoffConfigMoreThanPermissions(signoffConfigurationId);
        }

        final String authCtxIdentifier = authCtx.getIdentifier();

        final EnrichedBlueprintVersion enrichedBlueprintVersion = blueprintsDataService.getBlueprintVersion(signoffConfigurationId.blueprintVersionId);
        // A configuration can only attach to a step that is defined in this version's workflow
        // definition.
        ValidatorUtils.validateThat(
            enrichedBlueprintVersion.blueprintVersion.workflowDefinition.findStepDefinitionById(signoffConfigurationId.stepId).isPresent(),
            "Unable to find the step with id '%s'",
            signoffConfigurationId
        );

        // Matches on stepId alone among the loaded version's configurations; a null configuration
        // list counts as no previous configuration.
        final Optional<SignoffConfiguration> previousConfiguration =
            Optional
                .ofNullable(enrichedBlueprintVersion.signoffsConfigurations).flatMap(signoffsConfigurations ->
                    signoffsConfigurations.stream().filter(sc ->
                        Strings.equals(sc.id.stepId, signoffConfigurationId.stepId)
                    ).findAny()
                );

        // Creation requires the step to have no configuration, and update requires one, so neither
        // path can do the other's job.
        if (creation) {
            ValidatorUtils.validateThat(previousConfiguration.isEmpty(), "Sign-off configuration already exists: " + signoffConfigurationId);
        } else {
            ValidatorUtils.validateThat(previousConfiguration.isPresent(), "Sign-off configuration for step not found: " + signoffConfigurationId);
            // An update that differs only in approvers or feedback users, as judged by
            // SignoffConfiguration.equals on stripped copies, skips the designer and
            // editable-version gate. Changes to title, mandatory flag or groups do not.
            if (!areSignoffConfigurationsEqualsExceptPermissions(previousConfiguration.get(), signoffConfiguration)) {
                checkAllowedToModifySignoffConfigMoreThanPermissions(signoffConfigurationId);
            }
        }

        final SignoffConfiguration newConfiguration = mergeSignoffConfigurations(
            previousConfiguration.orElse(new SignoffConfiguration()), signoffConfiguration, authCtxIdentifier);

        return validateAndStoreBlueprintVersionSignoffConfigurations(newConfiguration, creation, usersContainersValidationConfig);
    }

    /**
     * There are two gates in sequence: the designer permission, then an editable blueprint
     * version, which is refused with a ValidationException.
     */
    private void checkAllowedToModifySignoffConfigMoreThanPermissions(final SignoffConfigurationId signoffConfigurationId)
        throws LicenseLimitException {
        checkPermissionsService.checkGovernBlueprintDesignerAllowed();
        if (BlueprintVersionsUtils.blueprintVersionIsNotEditable(signoffConfigurationId.blueprintVersionId)) {
            throw new ValidationException(
                "Cannot edit a sign-off configuration with ID `"
                    + signoffConfigurationId
                    + "` for a non-custom blueprint version `"
                    + signoffConfigurationId.blueprintVersionId
                    + "`"
            );
        }
    }

    private static boolean areSignoffConfigurationsEqualsExceptPermissions(
        final SignoffConfiguration conf1,
        final SignoffConfiguration conf2
    ) {
        // Deep copies keep the stripping below from touching the stored configuration or the
        // incoming request.
        final SignoffConfiguration conf1Copy = JSON.deepCopy(conf1);
        removePermissionsFromSignoffConfiguration(conf1Copy);
        final SignoffConfiguration conf2Copy = JSON.deepCopy(conf2);
        removePermissionsFromSignoffConfiguration(conf2Copy);
        return Objects.equals(conf1Copy, conf2Copy);
    }

    private static void removePermissionsFromSignoffConfiguration(final SignoffConfiguration conf) {
        // Group ids and titles are kept, so adding, removing or renaming a feedback group still
        // counts as a non-permission change.
        conf.feedbackUsersGroups.forEach(fug -> fug.users = Collections.emptyList());
        conf.approvers = Collections.emptyList();
    }

    @Override
    @GHWriteTransaction
    public void deleteSignoffConfiguration(
        final AuthCtx authCtx,
        final SignoffConfigurationId signoffConfigurationId
    ) throws IOException, UnauthorizedException, LicenseLimitException {
        permissionsService.checkIsGovernArchitect(authCtx);
        // Deletion always requires the designer gate, unlike an update, which can skip it.
        checkPermissionsService.checkGovernBlueprintDesignerAllowed();
        if (BlueprintVersionsUtils.blueprintVersionIsNotEditable(signoffConfigurationId.blueprintVersionId)) {
            throw new ValidationException(
                "Cannot delete a sign-off configuration with ID `"
                    + signoffConfigurationId
                    + "` for a non-custom blueprint version `"
                    + signoffConfigurationId.blueprintVersionId
                    + "`"
            );
        }

        signoffsDataService.deleteSignoffConfiguration(signoffConfigurationId);
    }

    /**
     * Scalar fields come wholesale from the target. Approvers and groups follow the target's
     * order, and users absent from the target are dropped. Example: stored approvers A (added by
     * u1) and B, target A and C, gives result A with u1 kept, then C stamped with the caller; B is
     * gone.
     */
    private SignoffConfiguration mergeSignoffConfigurations(SignoffConfiguration previousConfiguration, SignoffConfiguration targetConfiguration, String authCtxIdentifier) {
        final SignoffConfiguration finalConfiguration = new SignoffConfiguration();
        finalConfiguration.id = targetConfiguration.id;
        finalConfiguration.title = targetConfiguration.title;
        finalConfiguration.description = targetConfiguration.description;
        finalConfiguration.mandatory = targetConfiguration.mandatory;
        finalConfiguration.recurrenceConfiguration = targetConfiguration.recurrenceConfiguration;

        for (SignoffUser targetApprover: targetConfiguration.approvers) {
            // Approvers are matched on usersContainer equality, taking the first stored match.
            Optional<SignoffUser> previousApprover = previousConfiguration.approvers.stream()
                .filter(user -> user.usersContainer.equals(targetApprover.usersContainer))
                .findFirst();

            if (previousApprover.isPresent()) {
                finalConfiguration.approvers.add(previousApprover.get());
            } else {
                // updateAddedBy changes the incoming target object itself, which is then placed in
                // the result.
                targetApprover.updateAddedBy(authCtxIdentifier);
                finalConfiguration.approvers.add(targetApprover);
            }
        }

        for (SignoffUsersGroup targetUsersGroup: targetConfiguration.feedbackUsersGroups) {
            final SignoffUsersGroup finalUsersGroup = new SignoffUsersGroup();
            finalUsersGroup.id = targetUsersGroup.id;
            finalUsersGroup.title = targetUsersGroup.title;

            // Groups are matched by id, so a group with a new id is treated as entirely new even
            // if its users existed elsewhere.
            final Optional<SignoffUsersGroup> previousGroup = previousConfiguration.findFeedbackGroupById(targetUsersGroup.id);
            if (previousGroup.isPresent()) {
                // Collectors.toMap throws IllegalStateException if the stored group holds two
                // users with equal usersContainer. Lookups rely on UsersContainer equals and
                // hashCode.
                Map<UsersContainer, SignoffUser> previousGroupsUsersContainers = previousGroup.get().users
                    .stream()
                    .collect(Collectors.toMap(user -> user.usersContainer, Function.identity()));
                for (SignoffUser targetUser: targetUsersGroup.users) {
                    SignoffUser previousSignoffUser = previousGroupsUsersContainers.get(targetUser.usersContainer);
                    if (previousSignoffUser != null) {
                        finalUsersGroup.users.add(previousSignoffUser);
                    } else {
                        targetUser.updateAddedBy(authCtxIdentifier);
                        finalUsersGroup.users.add(targetUser);
                    }
                }
            } else {
                // For a group with no stored counterpart, every user is stamped with the caller.
                targetUsersGroup.users.forEach(user -> user.updateAddedBy(authCtxIdentifier));
                finalUsersGroup.users.addAll(targetUsersGroup.users);
            }

            finalConfiguration.feedbackUsersGroups.add(finalUsersGroup);
        }
        return finalConfiguration;
    }

    private SignoffConfiguration validateAndStoreBlueprintVersionSignoffConfigurations(
        SignoffConfiguration signoffConfiguration,
        boolean creation,
        UsersContainersValidationConfig usersContainersValidationConfig
    ) throws IOException {

        // Validation runs on the merged result, not the raw input, using the caller-chosen
        // container validation; the creation flag is then passed on to storage.
        signoffsValidationService.validateSignoffConfigurationAndFixUsersContainers(signoffConfiguration, usersContainersValidationConfig);
        return signoffsDataService.storeSignoffConfiguration(signoffConfiguration, creation);
    }

    private void prepareSignoffConfigurationForImport(final SignoffConfiguration signoffConfiguration, final String authCtxIdentifier) {
        // The visitor stamps the approver list when handed the configuration, and each feedback
        // group's user list when handed a group.
        signoffConfiguration.accept(new ISignoffConfigurationVisitor() {
            @Override
            public void visit(SignoffConfiguration signoffConfiguration) {
                prepareSignoffUserListForImport(signoffConfiguration.approvers, authCtxIdentifier);
            }

            @Override
            public void visit(SignoffUsersGroup signoffUsersGroup) {
                prepareSignoffUserListForImport(signoffUsersGroup.users, authCtxIdentifier);
            }
        });
    }

    private void prepareSignoffUserListForImport(final List<SignoffUser> signoffUserList, final String authCtxIdentifier) {
        // Null or empty lists are skipped, so a configuration without approvers or users passes
        // through unchanged.
        if (CollectionUtils.isNotEmpty(signoffUserList)) {
            signoffUserList.forEach(signoffUser -> signoffUser.updateAddedBy(authCtxIdentifier));
        }
    }
}
