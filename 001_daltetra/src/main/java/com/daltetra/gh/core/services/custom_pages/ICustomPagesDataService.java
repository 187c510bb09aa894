/*
 * Storage contract for custom pages and their order, with no caller checks; creation and deletion
 * also keep the saved order in step.
 */
package com.daltetra.gh.core.services.custom_pages;

import com.daltetra.dip.exceptions.UnauthorizedException;
import com.daltetra.dip.server.services.licensing.LimitsStatusComputer;
import com.daltetra.gh.core.models.configuration.CustomPageOrderGovernConfiguration;
import com.daltetra.gh.core.models.custom_pages.CustomPage;

import java.io.IOException;
import java.util.List;

public interface ICustomPagesDataService {
    CustomPage getCustomPage(String customPageId) throws IOException;
    List<CustomPage> listCustomPages() throws IOException;
    /**
     * When creation is true, the page is created and its id appended to the order; when false, the
     * page is only saved.
     */
    CustomPage storeCustomPage(CustomPage customPage, boolean creation) throws IOException;
    void deleteCustomPage(String customPageId) throws IOException;

    void upsertCustomPage(CustomPage customPage) throws IOException;
    /**
     * Validates the full order against the stored pages before saving it.
     */
    CustomPageOrderGovernConfiguration saveOrder(List<String> customPageOrder) throws IOException, UnauthorizedException, LimitsStatusComputer.LicenseLimitException;
    CustomPageOrderGovernConfiguration getOrder() throws IOException;
}
