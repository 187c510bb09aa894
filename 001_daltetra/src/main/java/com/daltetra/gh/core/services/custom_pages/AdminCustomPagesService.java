/*
 * Admin-side custom page operations. Every public method first calls checkMayManageGovern on the
 * caller, and the write paths plus getOrder also pass a blueprint designer check before touching
 * storage. Creation, save and deletion each go through a private perform step that enforces type
 * and identifier rules, then a shared store step that rejects kanban views and runs the page
 * validator before handing off to the data service. The order is read through the user-facing
 * listing and written back through the data service, which validates it.
 */
package com.daltetra.gh.core.services.custom_pages;

import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.exceptions.UnauthorizedException;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.controllers.NotFoundException;
import com.daltetra.dip.server.services.licensing.LimitsStatusComputer;
import com.daltetra.gh.core.models.custom_pages.ArtifactKanbanViewCustomPage;
import com.daltetra.gh.core.models.custom_pages.CustomPage;
import com.daltetra.gh.core.models.custom_pages.StandardCustomPage;
import com.daltetra.gh.core.services.roles_and_permissions.ICheckPermissionsService;
import com.daltetra.gh.core.services.utils.GHReadonlyTransaction;
import com.daltetra.gh.core.services.utils.GHWriteTransaction;
import com.daltetra.gh.core.services.validation.ICustomPageValidationService;
import com.daltetra.gh.core.services.validation.errors.ValidationException;
import com.daltetra.gh.core.storage.custom_pages.ICustomPageDAO;
import com.daltetra.gh.core.utils.IdentifiersUtils;
import com.daltetra.gh.security.IPermissionsService;

import java.io.IOException;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Only Admin stuff; takes into consideration whether the user is an admin or not.
 */
@Service
public class AdminCustomPagesService implements IAdminCustomPagesService {
    @Autowired private IPermissionsService permissionsService;
    @Autowired private ICustomPageDAO customPageDAO;
    @Autowired private ICustomPagesDataService customPagesDataService;
    @Autowired private ICheckPermissionsService checkPermissionsService;
    @Autowired private ICustomPageValidationService customPageValidationService;
    @Autowired private ICustomPagesService customPagesService;

    @Override
    @GHWriteTransaction
    public CustomPage createCustomPage(AuthCtx authCtx, CustomPage customPage, String newIdentifier) throws IOException, UnauthorizedException, LimitsStatusComputer.LicenseLimitException {
        permissionsService.checkMayManageGovern(authCtx);
        // Creation uses the creation-specific designer check instead of
        // checkGovernBlueprintDesignerAllowed, which the other writes use.
        checkPermissionsService.checkGovernBlueprintDesignerAllowedInCreation("create custom page");
        return performCustomPageCreation(customPage, newIdentifier);
    }

    @Override
    @GHWriteTransaction
    public CustomPage saveCustomPage(AuthCtx authCtx, CustomPage customPage) throws IOException, UnauthorizedException, LimitsStatusComputer.LicenseLimitException {
        permissionsService.checkMayManageGovern(authCtx);
        checkPermissionsService.checkGovernBlueprintDesignerAllowed();
        return performCustomPageSave(customPage);
    }

    /**
     * Retrieve the order in which custom pages should appear, including any new custom pages that are not yet in the list
     */
    @Override
    @GHReadonlyTransaction
    public List<String> getOrder(AuthCtx authCtx) throws IOException, DKUSecurityException, LimitsStatusComputer.LicenseLimitException {
        permissionsService.checkMayManageGovern(authCtx);
        checkPermissionsService.checkGovernBlueprintDesignerAllowed();
        // Ids come from the ordered listing, so a page missing from the saved order still appears
        // after the ordered ones; for example, saved order [b, a] with pages a, b, c gives [b, a,
        // c].
        return customPagesService
                .listCustomPages(authCtx)
                .stream()
                .map(
                        item -> item.id
                ).collect(Collectors.toList());
    }

    @Override
    @GHWriteTransaction
    public List<String> saveOrder(AuthCtx authCtx, List<String> customPageOrder) throws IOException, UnauthorizedException, LimitsStatusComputer.LicenseLimitException {
        permissionsService.checkMayManageGovern(authCtx);
        checkPermissionsService.checkGovernBlueprintDesignerAllowed();
        // Returns the ids as stored after validation and upsert, not the list passed in; the data
        // service rejects a list that misses a page, names an unknown one or repeats one.
        return customPagesDataService.saveOrder(customPageOrder).customPageIds;
    }

    @Override
    @GHWriteTransaction
    public void deleteCustomPage(AuthCtx authCtx, String customPageId) throws IOException, UnauthorizedException, LimitsStatusComputer.LicenseLimitException {
        permissionsService.checkMayManageGovern(authCtx);
        checkPermissionsService.checkGovernBlueprintDesignerAllowed();
        performCustomPageDeletion(customPageId);
    }

    @Override
    @GHReadonlyTransaction
    public CustomPage getCustomPage(AuthCtx authCtx, String customPageId) throws IOException, UnauthorizedException {
        // Reads need only the manage check; neither this nor listCustomPages makes a designer
        // check.
        permissionsService.checkMayManageGovern(authCtx);
        return customPagesDataService.getCustomPage(customPageId);
    }

    @Override
    @GHReadonlyTransaction
    public List<CustomPage> listCustomPages(AuthCtx authCtx) throws IOException, UnauthorizedException {
        permissionsService.checkMayManageGovern(authCtx);
        return customPagesDataService.listCustomPages();
    }


    /**
     * Only non-standard pages without an id may be created. The id is derived from newIdentifier
     * through IdentifiersUtils and must not already exist, so a second creation with the same
     * identifier fails.
     */
    private CustomPage performCustomPageCreation(CustomPage customPage, String newIdentifier) throws IOException {
        if (customPage instanceof StandardCustomPage) {
            throw new ValidationException("Cannot create a standard custom page");
        }
        if (customPage.id != null) {
            throw new ValidationException("customPage.id `" + customPage.id + "` cannot be set in creation");
        }
        customPage.id = IdentifiersUtils.buildCustomPageIdForCustom(newIdentifier);

        if (customPageDAO.exists(customPage.id)) {
            throw new ValidationException("CustomPage ID already exists: " + customPage.id);
        }
        return storeCustomPage(customPage, true);
    }

    private CustomPage performCustomPageSave(CustomPage customPage) throws IOException {
        // The page must already exist, so saving never creates; the stored copy is loaded so the
        // type change can be checked against it.
        if (!customPageDAO.exists(customPage.id)) {
            throw new NotFoundException("Cannot find customPage: " + customPage.id);
        }

        CustomPage existingCustomPage = customPageDAO.getMandatory(customPage.id);
        validateCustomPageTypeUpdate(existingCustomPage, customPage);

        return storeCustomPage(customPage, false);
    }

    private void performCustomPageDeletion(String customPageId) throws IOException {
        // Only ids whose source is CUSTOM may be deleted, unless the DSS_DEV environment variable
        // is exactly "1", in which case ids from other sources pass too.
        if (
                (IdentifiersUtils.getSourceFromCustomPageId(customPageId) != IdentifiersUtils.ItemSource.CUSTOM)
                &&
                (!"1".equals(System.getenv("DSS_DEV")))
        ) {
            throw new ValidationException("Cannot delete a non-custom customPage with id: "+customPageId);
        }
        customPagesDataService.deleteCustomPage(customPageId);
    }

    private CustomPage storeCustomPage(CustomPage customPage, boolean creation) throws IOException {
        // Runs for both creation and save, so a kanban view page can be neither created nor
        // updated; this check comes before the validator.
        if (customPage instanceof ArtifactKanbanViewCustomPage) {
            throw new ValidationException("The custom page with " +customPage.id + " can not be a kanban view yet.");
        }

        customPageValidationService.validateCustomPage(customPage);

        // In the data service, the creation flag decides between creating the page and appending
        // its id to the order, or doing a plain save.
        return customPagesDataService.storeCustomPage(customPage, creation);
    }

    /**
     * Two rules apply. A stored standard page accepts only the changes its allowModification
     * permits, and a non-standard page can never become a standard one. A standard page replaced
     * by a non-standard one is judged only by allowModification.
     */
    private void validateCustomPageTypeUpdate(CustomPage existingCustomPage, CustomPage updatedCustomPage) {
        if (
            existingCustomPage instanceof StandardCustomPage
            &&
            !((StandardCustomPage) existingCustomPage).allowModification(updatedCustomPage)
        ) {
            throw new ValidationException("Only the visibility can be changed on a standard page with id " + updatedCustomPage.id);
        }

        if (!(existingCustomPage instanceof StandardCustomPage) && (updatedCustomPage instanceof StandardCustomPage)) {
            throw new ValidationException("Cannot change type of a custom page with id " + updatedCustomPage.id + " to a standard page");
        }
    }
}
