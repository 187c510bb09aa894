/*
 * Admin contract for custom pages, implemented by AdminCustomPagesService. Every method takes the
 * caller's AuthCtx, and getCustomPage and listCustomPages are the only ones that do not declare
 * LicenseLimitException.
 */
package com.daltetra.gh.core.services.custom_pages;

import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.exceptions.UnauthorizedException;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.services.licensing.LimitsStatusComputer.LicenseLimitException;
import com.daltetra.gh.core.models.custom_pages.CustomPage;
import com.daltetra.gh.core.models.import_export.CustomPageVisibilityImportBehavior;

import java.io.IOException;
import java.util.List;

public interface IAdminCustomPagesService {
    /**
     * Takes newIdentifier separately because the page's id is built from it; the implementation
     * rejects a page that already has an id.
     */
    CustomPage createCustomPage(AuthCtx authCtx, CustomPage customPage, String newIdentifier) throws IOException, UnauthorizedException, LicenseLimitException;
    CustomPage saveCustomPage(AuthCtx authCtx, CustomPage customPage) throws IOException, UnauthorizedException, LicenseLimitException;
    void deleteCustomPage(AuthCtx authCtx, String customPageId) throws IOException, UnauthorizedException, LicenseLimitException;
    CustomPage getCustomPage(AuthCtx authCtx, String customPageId) throws IOException, UnauthorizedException;
    List<CustomPage> listCustomPages(AuthCtx authCtx) throws IOException, UnauthorizedException;
    List<String> getOrder(AuthCtx authCtx) throws IOException, DKUSecurityException, LicenseLimitException;
    /**
     * Takes the full ordered list of page ids and returns the id list as stored.
     */
    List<String> saveOrder(AuthCtx authCtx, List<String> customPageOrder) throws IOException, UnauthorizedException, LicenseLimitException;
    /**
     * Unlike createCustomPage, the page keeps its own id, and the visibility behaviour may
     * override its visible flag.
     */
    CustomPage importCustomPage(AuthCtx authCtx, CustomPage customPage, CustomPageVisibilityImportBehavior customPagesVisibility) throws UnauthorizedException, LicenseLimitException, IOException;
}
