/*
 * Admin operations on the per-step sign-off configurations of a blueprint version: read, create,
 * save, import and delete. Each public method first checks that the caller may manage Govern.
 * Creates, saves and imports all go through createOrSaveSignoffConfiguration. It checks that the
 * step exists and looks up the stored configuration for that step. It then merges the incoming
 * configuration onto the stored one, so users already present keep their recorded entries, and
 * finally validates and stores the result. Creating, deleting, or changing anything beyond the
 * user lists also requires the blueprint designer check and an editable blueprint version.
 */
package com.daltetra.gh.core.services.signoff;

import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.exceptions.UnauthorizedException;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.services.licensing.LimitsStatusComputer;
import com.daltetra.dip.utils.JSON;
import com.daltetra.gh.core.models.blueprints.BlueprintVersionId;
import com.daltetra.gh.core.models.enriched.EnrichedBlueprintVersion;
import com.daltetra.gh.core.models.security.UsersContainer;
import com.daltetra.gh.core.models.security.UsersContainersValidationConfig;
import com.daltetra.gh.core.models.signoff.SignoffConfiguration;
import com.daltetra.gh.core.models.signoff.SignoffConfigurationId;
import com.daltetra.gh.core.models.signoff.SignoffRecurrenceConfiguration;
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

@Service
public class AdminSignoffConfigurationsService implements IAdminBlueprintVersionSignoffConfigurationsService {

    @Autowired
    private ISignoffsDataService signoffsDataService;
    @Autowired
    private ISignoffsValidationService signoffsValidationService;
    @Autowired
    private IBlueprintsDataService blueprintsDataService;
    @Autowired
    private IPermissionsService permissionsService;
    @Autowired
    private ICheckPermissionsService checkPermissionsService;

    /**
     * Read-only listing of every sign-off configuration stored for one blueprint version, gated
     * only by the manage-Govern check.
     */
    @Override
    @GHReadonlyTransaction
    public List<SignoffConfiguration> getBlueprintVersionSignoffsConfigurations(AuthCtx authCtx, BlueprintVersionId blueprintVersionId) throws IOException, DKUSecurityException {
        permissionsService.checkMayManageGovern(authCtx);
        return signoffsDataService.listSignoffsConfigurationsByBlueprintVersion(blueprintVersionId);
    }

    /**
     * Read-only fetch of a single configuration by id, under the same manage-Govern check as the
     * listing.
     */
    @Override
    @GHReadonlyTransaction
    public SignoffConfiguration getSignoffConfiguration(AuthCtx authCtx, SignoffConfigurationId signoffConfigurationId) throws IOException, DKUSecurityException {
        permissionsService.checkMayManageGovern(authCtx);
        return signoffsDataService.getSignoffConfiguration(signoffConfigurationId);
    }


    /**
     * Update path: creation is false, so a configuration must already exist for the step, and
     * every users-container kind is validated.
     */
    @Override
    @GHWriteTransaction
    public SignoffConfiguration saveSignoffConfiguration(AuthCtx authCtx, SignoffConfiguration wantedConfiguration) throws IOException, UnauthorizedException, LimitsStatusComputer.LicenseLimitException {
        return createOrSaveSignoffConfiguration(authCtx, wantedConfiguration, false, UsersContainersValidationConfig.buildValidateAll());
    }

    /**
     * Import runs as a creation, so importing onto a step that already has a configuration fails
     * validation.
     */
    @Override
    @GHWriteTransaction
    public SignoffConfiguration importSignoffConfiguration(AuthCtx authCtx, SignoffConfiguration signoffConfiguration, UsersContainersValidationConfig.ValidationBehavior rolesImportValidationBehavior) throws UnauthorizedException, LimitsStatusComputer.LicenseLimitException, IOException {
        permissionsService.checkMayManageGovern(authCtx);
        String userIdentifier = authCtx.getIdentifier();
        // Every approver and feedback user is stamped as added by the importer before merging, so
        // imported entries do not carry over the source's addedBy values.
        prepareSignoffConfigurationForImport(signoffConfiguration, userIdentifier);
        // Only the first validation slot takes the caller's behaviour, and the other three are set
        // to NONE. This lets imports relax one kind of check without touching the others.
        return createOrSaveSignoffConfiguration(authCtx, signoffConfiguration, true, UsersContainersValidationConfig.build(
                rolesImportValidationBehavior,
                UsersContainersValidationConfig.ValidationBehavior.NONE,
                UsersContainersValidationConfig.ValidationBehavior.NONE,
                UsersContainersValidationConfig.ValidationBehavior.NONE
        ));
    }

    @Override
    @GHWriteTransaction
    public SignoffConfiguration createSignoffConfiguration(AuthCtx authCtx, SignoffConfiguration signoffConfiguration) throws UnauthorizedException, LimitsStatusComputer.LicenseLimitException, IOException {
        return createOrSaveSignoffConfiguration(authCtx, signoffConfiguration, true, UsersContainersValidationConfig.buildValidateAll());
    }

    /**
     * Shared write path. With creation true, the designer/editable check runs up front and no
     * stored configuration may exist for the step. With creation false, one must exist, and the
     * designer/editable check runs only when something other than the user lists changed.
     */
    private SignoffConfiguration createOrSaveSignoffConfiguration(AuthCtx authCtx, SignoffConfiguration signoffConfiguration, boolean creation, UsersContainersValidationConfig usersContainersValidationConfig) throws UnauthorizedException, LimitsStatusComputer.LicenseLimitException, IOException {
        permissionsService.checkMayManageGovern(authCtx);
        SignoffConfigurationId signoffConfigurationId = signoffConfiguration.id;
        if (creation) {
            checkAllowedToModifySignoffConfigMoreThanPermissions(signoffConfigurationId);
        }
        String userIdentifier = authCtx.getIdentifier();
        // The enriched version supplies both the workflow definition, used for the step check, and
        // the stored configurations, used to find the previous one.
        EnrichedBlueprintVersion enrichedBlueprintVersion = blueprintsDataService.getBlueprintVersion(signoffConfigurationId.blueprintVersionId);

        // Rejects ids whose stepId is not a step of this version's workflow, before any existing
        // configuration is consulted.
        ValidatorUtils.validateThat(enrichedBlueprintVersion.blueprintVersion.workflowDefinition.findStepDefinitionById(signoffConfigurationId.stepId).isPresent(),
                "Unable to find the step with id '%s'", signoffConfigurationId);

        // find previous configuration if it exists
        Optional<SignoffConfiguration> previousConfiguration;
        // The configurations come from the enriched version, so they are matched on stepId alone.
        // A null list is treated as having no previous configuration.
        previousConfiguration = Optional.ofNullable(enrichedBlueprintVersion.signoffsConfigurations)
                .flatMap(signoffsConfigurations -> signoffsConfigurations.stream().filter(sc -> Strings.equals(sc.id.stepId, signoffConfigurationId.stepId)).findAny());

        if (creation) {
            ValidatorUtils.validateThat(previousConfiguration.isEmpty(), "Sign-off configuration already exists: " + signoffConfigurationId);
        } else {
            ValidatorUtils.validateThat(previousConfiguration.isPresent(), "Sign-off configuration for step not found: " + signoffConfigurationId);
            // Editing only approvers or feedback-group users needs just manage-Govern. Any other
            // difference, such as title, mandatory, recurrence or the set of groups, also needs
            // designer rights and an editable version.
            if (!areSignoffConfigurationsEqualsExceptPermissions(previousConfiguration.get(), signoffConfiguration)) {
                checkAllowedToModifySignoffConfigMoreThanPermissions(signoffConfigurationId);
            }
        }

        // merge previous and wanted configurations
        SignoffConfiguration newConfiguration = mergeSignoffConfigurations(previousConfiguration.orElse(new SignoffConfiguration()), signoffConfiguration, userIdentifier);

        // The merged object, not the caller's, is validated and stored, and its stored form is
        // what gets returned.
        return validateAndStoreBlueprintVersionSignoffConfigurations(newConfiguration, creation, usersContainersValidationConfig);
    }


    /**
     * Throws if the designer feature is not allowed. It also throws a ValidationException when
     * BlueprintVersionsUtils reports the blueprint version as not editable.
     */
    private void checkAllowedToModifySignoffConfigMoreThanPermissions(SignoffConfigurationId signoffConfigurationId) throws LimitsStatusComputer.LicenseLimitException {
        checkPermissionsService.checkGovernBlueprintDesignerAllowed();
        if (BlueprintVersionsUtils.blueprintVersionIsNotEditable(signoffConfigurationId.blueprintVersionId)) {
            throw new ValidationException("Cannot edit a sign-off configuration with ID `" + signoffConfigurationId + "` for a non-custom blueprint version `" + signoffConfigurationId.blueprintVersionId + "`");
        }
    }
    /**
     * Works on JSON deep copies so that blanking users and defaulting recurrence never alter the
     * stored or incoming objects. For example, two configurations that differ only in their
     * approvers compare as equal.
     */
    private static boolean areSignoffConfigurationsEqualsExceptPermissions(SignoffConfiguration conf1, SignoffConfiguration conf2) {
        SignoffConfiguration conf1Copy = JSON.deepCopy(conf1);
        removePermissionsFromSignoffConfiguration(conf1Copy);
        fallbackRecurrenceConfig(conf1Copy);
        SignoffConfiguration conf2Copy = JSON.deepCopy(conf2);
        removePermissionsFromSignoffConfiguration(conf2Copy);
        fallbackRecurrenceConfig(conf2Copy);
        return Objects.equals(conf1Copy, conf2Copy);
    }

    /**
     * Group ids and titles are kept, so adding, removing or renaming a feedback group still counts
     * as a difference. Only the users inside the groups and the approvers are cleared.
     */
    private static void removePermissionsFromSignoffConfiguration(SignoffConfiguration conf) {
        conf.feedbackUsersGroups.forEach(fug -> fug.users = Collections.emptyList());
        conf.approvers = Collections.emptyList();
    }

    /**
     * Replaces a null recurrence with an inactive, all-zero one. This way a configuration without
     * recurrence and one with that explicit value produce the same copy.
     */
    private static void fallbackRecurrenceConfig(SignoffConfiguration conf) {
        conf.recurrenceConfiguration = Optional.ofNullable(conf.recurrenceConfiguration).orElseGet(() -> {
            SignoffRecurrenceConfiguration sr = new SignoffRecurrenceConfiguration();
            sr.activated = false;
            sr.days = 0;
            sr.months = 0;
            sr.weeks = 0;
            sr.years = 0;
            sr.reloadConf = false;
            return sr;
        });
    }

    /**
     * Runs the same designer and editable checks as
     * checkAllowedToModifySignoffConfigMoreThanPermissions, but with a delete-specific message. It
     * does not first verify that the configuration exists.
     */
    @Override
    @GHWriteTransaction
    public void deleteSignoffConfiguration(AuthCtx authCtx, SignoffConfigurationId signoffConfigurationId) throws IOException, UnauthorizedException, LimitsStatusComputer.LicenseLimitException {
        permissionsService.checkMayManageGovern(authCtx);
        checkPermissionsService.checkGovernBlueprintDesignerAllowed();
        if (BlueprintVersionsUtils.blueprintVersionIsNotEditable(signoffConfigurationId.blueprintVersionId)) {
            throw new ValidationException("Cannot delete a sign-off configuration with ID `" + signoffConfigurationId + "` for a non-custom blueprint version `" + signoffConfigurationId.blueprintVersionId + "`");
        }
        signoffsDataService.deleteSignoffConfiguration(signoffConfigurationId);
    }

    /**
     * Builds a new configuration. Id, title, description, mandatory flag and recurrence come from
     * the target. Users follow the target's order, and users missing from the target are dropped.
     * A user whose users container was already present keeps its previous entry. For example,
     * previous approvers [A added by x] and target [A, B] give [A added by x, B added by the
     * current user].
     */
    private SignoffConfiguration mergeSignoffConfigurations(SignoffConfiguration previousConfiguration, SignoffConfiguration targetConfiguration,
                                                            String userIdentifier) {
        SignoffConfiguration finalConfiguration = new SignoffConfiguration();
        finalConfiguration.id = targetConfiguration.id;
        finalConfiguration.title = targetConfiguration.title;
        finalConfiguration.description = targetConfiguration.description;
        finalConfiguration.mandatory = targetConfiguration.mandatory;
        finalConfiguration.recurrenceConfiguration = targetConfiguration.recurrenceConfiguration;

        for (SignoffUser targetApprover : targetConfiguration.approvers) {
            // Matching uses users-container equality. If several previous approvers share a
            // container, the first one wins.
            Optional<SignoffUser> previousApprover = previousConfiguration.approvers.stream().filter(user -> user.usersContainer.equals(targetApprover.usersContainer)).findFirst();
            if (previousApprover.isPresent()) {
                finalConfiguration.approvers.add(previousApprover.get());
            } else {
                // Only approvers that are new to this step are stamped with the current user.
                // Existing ones keep their original addedBy.
                targetApprover.updateAddedBy(userIdentifier);
                finalConfiguration.approvers.add(targetApprover);
            }
        }

        for (SignoffUsersGroup targetUsersGroup : targetConfiguration.feedbackUsersGroups) {
            SignoffUsersGroup finalUsersGroup = new SignoffUsersGroup();
            finalUsersGroup.id = targetUsersGroup.id;
            finalUsersGroup.title = targetUsersGroup.title;
            // Groups are matched by id. A group id absent from the previous configuration is
            // treated as a brand-new group.
            Optional<SignoffUsersGroup> previousGroup = previousConfiguration.findFeedbackGroupById(targetUsersGroup.id);
            if (previousGroup.isPresent()) {
                // Collectors.toMap throws IllegalStateException if the previous group lists the
                // same users container twice.
                Map<UsersContainer, SignoffUser> previousGroupsUsersContainers = previousGroup.get().users.stream().collect(Collectors.toMap(user -> user.usersContainer, Function.identity()));
                for (SignoffUser targetUser : targetUsersGroup.users) {
                    SignoffUser previousSignoffUser = previousGroupsUsersContainers.get(targetUser.usersContainer);
                    if (previousSignoffUser != null) {
                        finalUsersGroup.users.add(previousSignoffUser);
                    } else {
                        targetUser.updateAddedBy(userIdentifier);
                        finalUsersGroup.users.add(targetUser);
                    }
                }
            } else {
                // In a new group every user is new, so all of them are stamped before being added.
                targetUsersGroup.users.forEach(user -> user.updateAddedBy(userIdentifier));
                finalUsersGroup.users.addAll(targetUsersGroup.users);
            }
            finalConfiguration.feedbackUsersGroups.add(finalUsersGroup);
        }

        return finalConfiguration;
    }

    private SignoffConfiguration validateAndStoreBlueprintVersionSignoffConfigurations(SignoffConfiguration signoffConfiguration, boolean creation, UsersContainersValidationConfig usersContainersValidationConfig) throws IOException {
        // Validation runs on the merged configuration and may adjust its users containers in
        // place, so the stored object can differ from the merge result.
        signoffsValidationService.validateSignoffConfigurationAndFixUsersContainers(signoffConfiguration, usersContainersValidationConfig);
        return signoffsDataService.storeSignoffConfiguration(signoffConfiguration, creation);
    }

    /**
     * The visitor stamps the approvers when it visits the configuration and the users when it
     * visits each feedback group.
     */
    private void prepareSignoffConfigurationForImport(SignoffConfiguration signoffConfiguration, String userIdentifier) {
        signoffConfiguration.accept(new ISignoffConfigurationVisitor() {
            @Override
            public void visit(SignoffConfiguration signoffConfiguration) {
                prepareSignoffUserListForImport(signoffConfiguration.approvers, userIdentifier);
            }

            @Override
            public void visit(SignoffUsersGroup signoffUsersGroup) {
                prepareSignoffUserListForImport(signoffUsersGroup.users, userIdentifier);
            }
        });
    }

    private void prepareSignoffUserListForImport(List<SignoffUser> signoffUserList, String userIdentifier) {
        // Null or empty lists are skipped, so a configuration with no approvers or an empty group
        // needs no special handling.
        if (CollectionUtils.isNotEmpty(signoffUserList)) {
            signoffUserList.forEach(signoffUser -> signoffUser.updateAddedBy(userIdentifier));
        }
    }
}
