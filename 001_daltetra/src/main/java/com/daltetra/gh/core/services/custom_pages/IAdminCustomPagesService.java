/*
 * Admin contract for custom pages: create, save, delete, read and list pages, and read or write
 * the display order. Each method takes the caller's AuthCtx so it can check permissions.
 */
package com.daltetra.gh.core.services.custom_pages;

import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.exceptions.UnauthorizedException;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.services.licensing.LimitsStatusComputer;
import com.daltetra.gh.core.models.custom_pages.CustomPage;

import java.io.IOException;
import java.util.List;

public interface IAdminCustomPagesService {
    // Admin stuff
    CustomPage createCustomPage(AuthCtx authCtx, CustomPage customPage, String newIdentifier) throws IOException, UnauthorizedException, LimitsStatusComputer.LicenseLimitException;
    /**
     * Saving needs an existing page; the page's own id selects which page is saved.
     */
    CustomPage saveCustomPage(AuthCtx authCtx, CustomPage customPage) throws IOException, UnauthorizedException, LimitsStatusComputer.LicenseLimitException;
    void deleteCustomPage(AuthCtx authCtx, String customPageId) throws IOException, UnauthorizedException, LimitsStatusComputer.LicenseLimitException;
    CustomPage getCustomPage(AuthCtx authCtx, String customPageId) throws IOException, UnauthorizedException;
    List<CustomPage> listCustomPages(AuthCtx authCtx) throws IOException, UnauthorizedException;
    /**
     * Returns ids in display order, including pages not yet in the saved order.
     */
    List<String> getOrder(AuthCtx authCtx) throws IOException, DKUSecurityException, LimitsStatusComputer.LicenseLimitException;
    /**
     * The list must name every stored page exactly once; the ids returned are those actually
     * stored.
     */
    List<String> saveOrder(AuthCtx authCtx, List<String> customPageOrder) throws IOException, UnauthorizedException, LimitsStatusComputer.LicenseLimitException;
}
