/*
 * Checks that the user logins, group names, global API key ids and role ids named in an extraction
 * exist. For each kind, a behavior taken from the config decides what happens to them: throw
 * NotFoundException listing the missing ones, add only the missing ones to a to-delete extraction,
 * or add all of them. The to-delete extraction is returned to the caller. Users, groups and global
 * keys are listed inside one read transaction from transactionService, while roles are listed
 * afterwards through roleDAO outside it.
 */
package com.daltetra.gh.core.services.validation;

import com.daltetra.dip.server.controllers.NotFoundException;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.gh.core.models.security.UsersContainersExtraction;
import com.daltetra.gh.core.models.security.UsersContainersValidationConfig;
import com.daltetra.gh.core.storage.roles.IRoleDAO;
import com.daltetra.gh.core.utils.FunctionUtils;
import com.daltetra.gh.dao.UsersDAO;
import com.daltetra.gh.server.api.auth.PublicAPIKeysService;

import java.io.IOException;
import java.util.Collection;
import java.util.HashSet;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class UsersContainerValidationService implements IUsersContainerValidationService {

    @Autowired
    private IRoleDAO roleDAO;

    @Autowired
    private TransactionService transactionService;

    @Autowired
    private UsersDAO usersDAO;

    @Autowired
    private PublicAPIKeysService publicAPIKeysService;

    @Override
    public void validate(final UsersContainersExtraction extraction) throws IOException {
        // Uses the validate-all config and discards the returned to-delete extraction, so callers
        // of this overload see only whether an exception was thrown.
        validate(extraction, UsersContainersValidationConfig.buildValidateAll());
    }

    @Override
    public UsersContainersExtraction validate(final UsersContainersExtraction extraction, final UsersContainersValidationConfig usersContainersValidationConfig) throws IOException {
        final var toDelete = new UsersContainersExtraction();
        // The try-with-resources closes the read transaction when the block ends, even if a
        // NotFoundException is thrown partway through.
        try (final var t = transactionService.beginRead()) {
            validateOrAddToDelete(extraction.logins, () -> usersDAO.listUsersUnsafe().stream().map(user -> user.login), usersContainersValidationConfig.forUsers, toDelete::addLogins,
                "User(s) not found: %s");
            validateOrAddToDelete(extraction.groupNames, () -> usersDAO.listGroupsUnsafe().stream().map(group -> group.name), usersContainersValidationConfig.forGroups, toDelete::addGroupsNames,
                "Group(s) not found: %s");
            validateOrAddToDelete(extraction.globalAPIKeyIds, () -> publicAPIKeysService.listGlobalAPIKeys().stream().map(apiKey -> apiKey.id), usersContainersValidationConfig.forApiKeys, toDelete::addGlobalApiKeys,
                "Global api key(s) not found: %s");
        }
        // Roles are looked up after the transaction has closed, and their check runs last, so a
        // missing user, group or key is reported first.
        validateOrAddToDelete(extraction.roleIds, () -> roleDAO.list().stream().map(role -> role.id), usersContainersValidationConfig.forRoles, toDelete::addRoleIds, "Role(s) not found: %s");
        return toDelete;
    }

    /**
     * Compares the requested values against a lazily supplied stream of existing values and
     * applies one validation behavior to the difference.
     */
    private <T> void validateOrAddToDelete(final Collection<T> collectionToCheck, final FunctionUtils.SupplierWithIoException<Stream<T>> existingCollectionSupplier, final UsersContainersValidationConfig.ValidationBehavior validationBehavior,
        final Consumer<Collection<T>> addToDelete, final String errMsgPattern) throws IOException {
        // Null or empty input returns at once without calling the supplier, so no listing is
        // fetched and nothing is added to the to-delete extraction.
        if (CollectionUtils.isEmpty(collectionToCheck)) {
            return;
        }
        final var existingCollection = existingCollectionSupplier.get().collect(Collectors.toSet());
        // Copying into a new HashSet leaves the caller's collection untouched and collapses
        // duplicates: checking [a, b, b] against existing {a} leaves {b}.
        final var notFoundsCollection = new HashSet<T>(collectionToCheck);
        notFoundsCollection.removeAll(existingCollection);
        switch (validationBehavior) {
            case ALL:
                if (CollectionUtils.isNotEmpty(notFoundsCollection)) {
                    // The pattern receives the set's string form, for example "User(s) not found:
                    // [b]".
                    throw new NotFoundException(String.format(errMsgPattern, notFoundsCollection));
                }
                break;
            case EXISTING:
                addToDelete.accept(notFoundsCollection);
                break;
            case NONE:
                // Passes the original collection, duplicates included, whether or not its values
                // exist.
                addToDelete.accept(collectionToCheck);
                break;
            // A null behavior never gets here, because switching on a null enum throws
            // NullPointerException.
            default:
                break;
        }
    }
}
