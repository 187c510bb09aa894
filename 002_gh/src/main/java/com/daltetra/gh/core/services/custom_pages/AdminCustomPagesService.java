/*
 * Handles admin-side create, save, delete, import and ordering of custom pages. Every public
 * method first requires the caller to be a Govern architect. All but getCustomPage and
 * listCustomPages then also check the blueprint-designer permission, using a creation-specific
 * variant for create and import. Creation flows through performCustomPageCreationWithNewId (create
 * only), then performCustomPageCreation, then storeCustomPage; save flows through
 * performCustomPageSave, then storeCustomPage, so the kanban rejection and the validation service
 * apply to both. The DAO is used only for existence checks and to load the stored page before a
 * save; everything else goes through the data service.
 */
package com.daltetra.gh.core.services.custom_pages;

import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.exceptions.UnauthorizedException;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.controllers.NotFoundException;
import com.daltetra.dip.server.services.licensing.LimitsStatusComputer.LicenseLimitException;
import com.daltetra.gh.core.models.custom_pages.ArtifactKanbanViewCustomPage;
import com.daltetra.gh.core.models.custom_pages.CustomPage;
import com.daltetra.gh.core.models.custom_pages.StandardCustomPage;
import com.daltetra.gh.core.models.import_export.CustomPageVisibilityImportBehavior;
import com.daltetra.gh.core.services.roles_and_permissions.ICheckPermissionsService;
import com.daltetra.gh.core.services.utils.GHReadonlyTransaction;
import com.daltetra.gh.core.services.utils.GHWriteTransaction;
import com.daltetra.gh.core.services.validation.ICustomPageValidationService;
import com.daltetra.gh.core.services.validation.errors.ValidationException;
import com.daltetra.gh.core.storage.custom_pages.ICustomPageDAO;
import com.daltetra.gh.core.utils.IdentifiersUtils;
import com.daltetra.gh.core.utils.IdentifiersUtils.ItemSource;
import com.daltetra.gh.core.utils.ValidatorUtils;
import com.daltetra.gh.security.IPermissionsService;

import java.io.IOException;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class AdminCustomPagesService implements IAdminCustomPagesService {

    @Autowired
    private IPermissionsService permissionsService;
    @Autowired
    private ICustomPageDAO customPageDAO;
    @Autowired
    private ICustomPagesDataService customPagesDataService;
    @Autowired
    private ICheckPermissionsService checkPermissionsService;
    @Autowired
    private ICustomPageValidationService customPageValidationService;
    @Autowired
    private ICustomPagesService customPagesService;

    @Override
    @GHWriteTransaction
    public CustomPage createCustomPage(AuthCtx authCtx, CustomPage customPage, String newIdentifier) throws IOException, UnauthorizedException, LicenseLimitException {
        permissionsService.checkIsGovernArchitect(authCtx);
        checkPermissionsService.checkGovernBlueprintDesignerAllowedInCreation("create custom page");
        return performCustomPageCreationWithNewId(customPage, newIdentifier);
    }

    @Override
    @GHWriteTransaction
    public CustomPage saveCustomPage(AuthCtx authCtx, CustomPage customPage) throws IOException, UnauthorizedException, LicenseLimitException {
        permissionsService.checkIsGovernArchitect(authCtx);
        checkPermissionsService.checkGovernBlueprintDesignerAllowed();
        return performCustomPageSave(customPage);
    }

    @Override
    @GHReadonlyTransaction
    public List<String> getOrder(AuthCtx authCtx) throws IOException, DKUSecurityException, LicenseLimitException {
        permissionsService.checkIsGovernArchitect(authCtx);
        checkPermissionsService.checkGovernBlueprintDesignerAllowed();

        // Ids come out in the order CustomPagesService.listCustomPages builds: ids from the
        // "custom-page-order" configuration first, then pages missing from it. The result
        // therefore reflects that listing, with its licence downgrade and visibility filter,
        // rather than the raw stored order.
        return customPagesService.listCustomPages(authCtx).stream().map(customPage -> customPage.id).collect(Collectors.toList());
    }

    @Override
    @GHWriteTransaction
    public List<String> saveOrder(AuthCtx authCtx, List<String> customPageOrder) throws IOException, UnauthorizedException, LicenseLimitException {
        permissionsService.checkIsGovernArchitect(authCtx);
        checkPermissionsService.checkGovernBlueprintDesignerAllowed();

        // Returns the customPageIds field of what the data service saved, not the input list
        // itself.
        return customPagesDataService.saveOrder(customPageOrder).customPageIds;
    }

    @Override
    @GHWriteTransaction
    public void deleteCustomPage(AuthCtx authCtx, String customPageId) throws IOException, UnauthorizedException, LicenseLimitException {
        permissionsService.checkIsGovernArchitect(authCtx);
        checkPermissionsService.checkGovernBlueprintDesignerAllowed();
        performCustomPageDeletion(customPageId);
    }

    @Override
    @GHReadonlyTransaction
    public CustomPage getCustomPage(AuthCtx authCtx, String customPageId) throws IOException, UnauthorizedException {
        permissionsService.checkIsGovernArchitect(authCtx);
        // no licence check here
        return customPagesDataService.getCustomPage(customPageId);
    }

    @Override
    @GHReadonlyTransaction
    public List<CustomPage> listCustomPages(AuthCtx authCtx) throws IOException, UnauthorizedException {
        // Returns the data service's list as is, without the configured ordering, licence
        // downgrade or visibility filter that CustomPagesService.listCustomPages applies.
        permissionsService.checkIsGovernArchitect(authCtx);
        return customPagesDataService.listCustomPages();
    }

    @Override
    @GHWriteTransaction
    public CustomPage importCustomPage(AuthCtx authCtx, CustomPage customPage, CustomPageVisibilityImportBehavior customPagesVisibility) throws UnauthorizedException, LicenseLimitException, IOException {
        permissionsService.checkIsGovernArchitect(authCtx);
        checkPermissionsService.checkGovernBlueprintDesignerAllowedInCreation("import custom page");
        // Unlike createCustomPage, an import keeps the id the page carries, so the id must be
        // present here. performCustomPageCreation then still requires it to be a custom-source id
        // that is not stored yet.
        ValidatorUtils.validateThat(customPage.id != null, "id is required");
        // HIDDEN forces the page hidden and VISIBLE forces it shown; any other behaviour value
        // keeps the visible flag the imported page came with.
        if (customPagesVisibility == CustomPageVisibilityImportBehavior.HIDDEN) {
            customPage.visible = false;
        } else if (customPagesVisibility == CustomPageVisibilityImportBehavior.VISIBLE) {
            customPage.visible = true;
        }
        return performCustomPageCreation(customPage);
    }

    /**
     * Requires the incoming page to carry no id and assigns one built from newIdentifier, so a
     * caller cannot choose a raw id. For example, a page whose id is already set fails with a
     * ValidationException before any storage is touched.
     */
    private CustomPage performCustomPageCreationWithNewId(CustomPage customPage, String newIdentifier) throws IOException {
        if (customPage.id != null) {
            throw new ValidationException("customPage.id `" + customPage.id + "` cannot be set in creation");
        }
        customPage.id = IdentifiersUtils.buildCustomPageIdForCustom(newIdentifier);

        return performCustomPageCreation(customPage);
    }

    private CustomPage performCustomPageCreation(CustomPage customPage) throws IOException {
        // Checks run in order: the id must resolve to the CUSTOM source, the page must not be a
        // StandardCustomPage, and the id must not already be stored. The first failing check
        // throws a ValidationException.
        if (IdentifiersUtils.getSourceFromCustomPageId(customPage.id) != ItemSource.CUSTOM) {
            throw new ValidationException("Cannot create a non-custom page: " + customPage.id);
        }
        if (customPage instanceof StandardCustomPage) {
            throw new ValidationException("Cannot create a standard custom page");
        }

        if (customPageDAO.exists(customPage.id)) {
            throw new ValidationException("CustomPage ID already exists: " + customPage.id);
        }
        return storeCustomPage(customPage, true);
    }

    private CustomPage performCustomPageSave(CustomPage customPage) throws IOException {
        // Existence is checked first so that a missing page yields a NotFoundException before
        // getMandatory is reached.
        if (!customPageDAO.exists(customPage.id)) {
            throw new NotFoundException("Cannot find customPage: " + customPage.id);
        }

        // The stored copy is loaded only to compare its type with the incoming page; what gets
        // written is the incoming page.
        CustomPage existingCustomPage = customPageDAO.getMandatory(customPage.id);
        // Cannot change custom page type
        validateCustomPageTypeUpdate(existingCustomPage, customPage);

        return storeCustomPage(customPage, false);
    }

    private void performCustomPageDeletion(String customPageId) throws IOException {
        ItemSource itemSource = IdentifiersUtils.getSourceFromCustomPageId(customPageId);
        // Only ids whose source is CUSTOM may be deleted; this check is skipped when the DSS_DEV
        // environment variable is exactly "1".
        if (itemSource != ItemSource.CUSTOM && !"1".equals(System.getenv("DSS_DEV"))) {
            throw new ValidationException("Cannot delete a non-custom customPage with id: " + customPageId);
        }
        customPagesDataService.deleteCustomPage(customPageId);
    }

    /**
     * Shared by creation and save: kanban view pages are rejected first, then the validation
     * service runs, and only then is the page stored. The creation flag tells the data service
     * which of the two cases it is.
     */
    private CustomPage storeCustomPage(CustomPage customPage, boolean creation) throws IOException {
        if (customPage instanceof ArtifactKanbanViewCustomPage) {
            throw new ValidationException("The custom page with " + customPage.id +  " can not be a kanban view yet.");
        }
        customPageValidationService.validateCustomPage(customPage);
        return customPagesDataService.storeCustomPage(customPage, creation);
    }

    /**
     * Enforces two rules. A stored standard page accepts only the changes its own
     * allowModification permits, and a stored non-standard page may not be replaced by a
     * StandardCustomPage. Changes between non-standard types are not checked here.
     */
    private void validateCustomPageTypeUpdate(CustomPage existingCustomPage, CustomPage updatedCustomPage) {
        if (existingCustomPage instanceof StandardCustomPage && !((StandardCustomPage) existingCustomPage).allowModification(updatedCustomPage)) {
            throw new ValidationException("Only the visibility can be changed on a standard page with id " + updatedCustomPage.id);
        }
        if (!(existingCustomPage instanceof StandardCustomPage) && updatedCustomPage instanceof StandardCustomPage) {
            throw new ValidationException("Cannot change type of a custom page with id " + updatedCustomPage.id + " to a standard page");
        }
    }
}
