/*
 * Spring service that reacts to the deletion of a user, role, group or global API key by removing
 * every SignoffUser that points at it. These users are removed from the step configurations that
 * the data service lists and from the configuration copies held inside signoffs. Each handler
 * builds a matching predicate from SignoffUtils and passes the deleted id both as that predicate's
 * key and as a text token that pre-selects signoffs. Lists are edited in place. Only
 * configurations or signoffs whose lists actually shrank are written back.
 */
package com.daltetra.gh.core.services.signoff;

import com.daltetra.gh.core.models.signoff.EnrichedSignoff;
import com.daltetra.gh.core.models.signoff.SignoffConfiguration;
import com.daltetra.gh.core.models.signoff.SignoffUser;
import com.daltetra.gh.core.models.signoff.SignoffUsersGroup;
import com.daltetra.gh.core.services.utils.GHMandatoryTransaction;

import java.io.IOException;
import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class SignoffsEventService implements ISignoffsEventService {

    @Autowired
    private ISignoffsDataService signoffsDataService;

    @Override
    @GHMandatoryTransaction
    public void onUserDelete(String login) throws IOException {

        // The login also serves as the search token that narrows which signoffs are loaded.
        removeSignoffUsersFromAllSignoffItems(
                SignoffUtils.userUsersContainerContainsUser(login),
                login
        );

    }

    @Override
    @GHMandatoryTransaction
    public void onRoleDelete(String roleId) throws IOException {

        removeSignoffUsersFromAllSignoffItems(
                SignoffUtils.roleUsersContainerContainsRoleId(roleId),
                roleId
        );

    }

    @Override
    @GHMandatoryTransaction
    public void onGroupDelete(String groupName) throws IOException {

        removeSignoffUsersFromAllSignoffItems(
                SignoffUtils.groupUsersContainerContainsGroupName(groupName),
                groupName
        );

    }

    @Override
    @GHMandatoryTransaction
    public void onGlobalAPIKeyDelete(String globalAPIKeyId) throws IOException {

        removeSignoffUsersFromAllSignoffItems(
                SignoffUtils.globalApikeyUsersContainerContainsApiKeyId(globalAPIKeyId),
                globalAPIKeyId
        );

    }


    private void removeSignoffUsersFromAllSignoffItems(Predicate<SignoffUser> shouldRemoveUser, String keywordArtifactFilter) throws IOException {
        // step configs
        List<SignoffConfiguration> allSignoffConfigurations = signoffsDataService.listSignoffsConfigurations();

        if (CollectionUtils.isNotEmpty(allSignoffConfigurations)) {
            // The filter's predicate has a side effect: it rewrites each configuration's lists. It
            // keeps only the configurations where something was removed, and those are saved with
            // creation set to false.
            List<SignoffConfiguration> modified = allSignoffConfigurations.stream().filter(
                    configuration -> removePotentialSignoffUserFromSignoffConfiguration(configuration, shouldRemoveUser)
            ).collect(Collectors.toList());

            if (CollectionUtils.isNotEmpty(modified)) {
                signoffsDataService.storeSignoffsConfigurations(modified, false);
            }
        }

        // sign offs
        List<EnrichedSignoff> signoffs = signoffsDataService.fastListSignoffsContaining(keywordArtifactFilter);

        // The token search can return signoffs that mention the id without holding a matching
        // user. Each one is therefore checked with the predicate, and only changed signoffs are
        // stored.
        for (EnrichedSignoff enrichedSignoff : signoffs) {
            boolean signoffModified = removePotentialSignoffUserFromSignoffConfiguration(enrichedSignoff.signoff.configuration, shouldRemoveUser);
            if (signoffModified) {
                signoffsDataService.storeSignoff(enrichedSignoff.signoff);
            }
        }
    }

    private boolean removePotentialSignoffUserFromSignoffConfiguration(SignoffConfiguration signoffConfiguration, Predicate<SignoffUser> shouldRemoveUser) {
        boolean modified = false;

        // Keeps the users the predicate rejects, and a size change marks a removal. For example,
        // approvers A, B, C with B matching become A, C, and 2 != 3 sets modified. The approvers
        // and feedbackUsersGroups lists must be non-null, since they are streamed and iterated
        // directly.
        List<SignoffUser> filteredApprovers = signoffConfiguration.approvers.stream().filter(shouldRemoveUser.negate()).collect(Collectors.toList());
        modified |= (filteredApprovers.size() != signoffConfiguration.approvers.size());
        signoffConfiguration.approvers = filteredApprovers;

        for (SignoffUsersGroup feedbackUser : signoffConfiguration.feedbackUsersGroups) {
            List<SignoffUser> filteredUsers = feedbackUser.users.stream().filter(shouldRemoveUser.negate()).collect(Collectors.toList());
            // The |= keeps modified true once any approver or group has lost a user.
            modified |= (filteredUsers.size() != feedbackUser.users.size());
            feedbackUser.users = filteredUsers;
        }
        return modified;
    }


}
