/*
 * Checks signoffs and signoff configurations against the users containers they mention.
 * validateSignoff only checks: it walks the signoff, then passes the users containers that its
 * nested configuration validator exposes to the users container service. The configuration method
 * also repairs. The service returns an extraction of containers to delete, and a second visitor
 * walk then removes matching SignoffUser entries from the approvers list and from each visited
 * SignoffUsersGroup. The configuration object is changed in place, so callers must treat it as
 * modified once this method returns.
 */
package com.daltetra.gh.core.services.validation;

import com.daltetra.gh.core.models.security.GlobalAPIKeyUsersContainer;
import com.daltetra.gh.core.models.security.GroupUsersContainer;
import com.daltetra.gh.core.models.security.RoleUsersContainer;
import com.daltetra.gh.core.models.security.UserUsersContainer;
import com.daltetra.gh.core.models.security.UsersContainersExtraction;
import com.daltetra.gh.core.models.security.UsersContainersValidationConfig;
import com.daltetra.gh.core.models.signoff.Signoff;
import com.daltetra.gh.core.models.signoff.SignoffConfiguration;
import com.daltetra.gh.core.models.signoff.SignoffUser;
import com.daltetra.gh.core.models.signoff.SignoffUsersGroup;
import com.daltetra.gh.core.services.validation.validators.SignoffConfigurationValidator;
import com.daltetra.gh.core.services.validation.validators.SignoffValidator;
import com.daltetra.gh.core.visitors.ISignoffConfigurationVisitor;
import com.daltetra.gh.core.visitors.IUsersContainerVisitor;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class SignoffsValidationService implements ISignoffsValidationService {

    @Autowired
    private IUsersContainerValidationService usersContainerValidationService;

    @Override
    public void validateSignoff(Signoff signoff) throws IOException {
        SignoffValidator validator = new SignoffValidator();
        signoff.accept(validator);

        // The containers are read from the configuration validator nested in SignoffValidator, so
        // they are available only after accept has finished.
        usersContainerValidationService.validate(validator.signoffConfigurationValidator.usersContainersExtraction);
    }

    @Override
    public void validateSignoffConfigurationAndFixUsersContainers(SignoffConfiguration signoffConfiguration, UsersContainersValidationConfig usersContainersValidationConfig) throws IOException {
        SignoffConfigurationValidator validator = new SignoffConfigurationValidator();
        signoffConfiguration.accept(validator);

        // The config is passed through, so the extraction that comes back depends on it. Here it
        // is treated as the set of containers to remove.
        UsersContainersExtraction toDelete = usersContainerValidationService.validate(validator.usersContainersExtraction, usersContainersValidationConfig);

        // The repair runs only if the validation above returned without throwing.
        fixUsersContainers(signoffConfiguration, toDelete);
    }

    private void fixUsersContainers(SignoffConfiguration signoffConfiguration, UsersContainersExtraction toDelete) {
        // A visitor is used so that the approvers on the configuration and the users of each group
        // it visits are filtered by the same rule.
        signoffConfiguration.accept(new ISignoffConfigurationVisitor() {
            @Override
            public void visit(SignoffConfiguration signoffConfiguration) {
                signoffConfiguration.approvers = deleteMissingSignoffUsers(signoffConfiguration.approvers, toDelete);
            }

            @Override
            public void visit(SignoffUsersGroup signoffUsersGroup) {
                signoffUsersGroup.users = deleteMissingSignoffUsers(signoffUsersGroup.users, toDelete);
            }
        });
    }

    /**
     * Returns a new filtered list instead of changing the list it is given. A null or empty input
     * gives Collections.emptyList(), which cannot be added to later.
     */
    private List<SignoffUser> deleteMissingSignoffUsers(List<SignoffUser> signoffUserList, UsersContainersExtraction toDelete) {
        if (CollectionUtils.isNotEmpty(signoffUserList)) {
            return signoffUserList.stream().filter(signoffUser -> {
                // Null entries and entries without a users container are always dropped.
                if (signoffUser != null && signoffUser.usersContainer != null) {
                    // The visit callbacks inside the lambda cannot assign a local boolean, so the
                    // result goes into an AtomicBoolean. It starts as false, so a container that
                    // reaches none of the four visit methods is dropped.
                    AtomicBoolean keep = new AtomicBoolean(false);

                    signoffUser.usersContainer.accept(new IUsersContainerVisitor() {
                        @Override
                        public void visit(UserUsersContainer userUsersContainer) {
                            // For example, if toDelete.logins holds "u1", a user container with
                            // login "u1" is dropped and one with login "u2" is kept. Groups,
                            // global API keys and roles follow the same rule using their own sets.
                            keep.set(!toDelete.logins.contains(userUsersContainer.login));
                        }

                        @Override
                        public void visit(GroupUsersContainer groupUsersContainer) {
                            keep.set(!toDelete.groupNames.contains(groupUsersContainer.groupName));
                        }

                        @Override
                        public void visit(GlobalAPIKeyUsersContainer globalAPIKeyUsersContainer) {
                            keep.set(!toDelete.globalAPIKeyIds.contains(globalAPIKeyUsersContainer.globalAPIKeyId));
                        }

                        @Override
                        public void visit(RoleUsersContainer roleUsersContainer) {
                            keep.set(!toDelete.roleIds.contains(roleUsersContainer.roleId));
                        }
                    });

                    return keep.get();
                }

                return false;
            }).collect(Collectors.toList());
        }

        return Collections.emptyList();
    }
}
