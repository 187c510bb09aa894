/*
 * Storage-level custom page service that keeps the "custom-page-order" configuration item in step
 * with the set of stored pages. Creation and deletion lock that item, change the page through the
 * DAO, then rewrite the order with the page's id added or removed. saveOrder checks that the order
 * lists every stored page exactly once before upserting it. Because that check compares against
 * the DAO's current list, the page write has to happen before the order is rewritten.
 */
package com.daltetra.gh.core.services.custom_pages;

import com.daltetra.gh.core.models.configuration.CustomPageOrderGovernConfiguration;
import com.daltetra.gh.core.models.custom_pages.CustomPage;
import com.daltetra.gh.core.services.configuration.IGovernConfigurationDataService;
import com.daltetra.gh.core.services.utils.GHReadonlyTransaction;
import com.daltetra.gh.core.services.utils.GHWriteTransaction;
import com.daltetra.gh.core.services.validation.errors.ValidationException;
import com.daltetra.gh.core.storage.custom_pages.ICustomPageDAO;

import java.io.IOException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class CustomPagesDataService implements ICustomPagesDataService {
    @Autowired private ICustomPageDAO customPageDao;
    @Autowired private IGovernConfigurationDataService governConfigurationDataService;

    @Override
    @GHReadonlyTransaction
    public CustomPage getCustomPage(String customPageId) throws IOException {
        return customPageDao.getMandatory(customPageId);
    }

    @Override
    @GHReadonlyTransaction
    public List<CustomPage> listCustomPages() throws IOException {
        return customPageDao.list();
    }

    @Override
    @GHWriteTransaction
    public CustomPage storeCustomPage(CustomPage customPage, boolean creation) throws IOException {
        if (creation) {
            // The create comes before the order update because saveOrder checks the order against
            // the stored pages, so appending the id of a page not yet created would fail as not
            // found.
            governConfigurationDataService.lockConfigurationItem("custom-page-order");
            customPageDao.create(customPage);

            // Automatically add to order
            CustomPageOrderGovernConfiguration customPageOrderGovernConfiguration = getOrder();
            customPageOrderGovernConfiguration.customPageIds.add(customPage.id);
            saveOrder(customPageOrderGovernConfiguration.customPageIds);

        } else {
            // Updates leave the order untouched, since the set of ids does not change.
            customPageDao.save(customPage);
        }
        // Returns the page as re-read from the DAO after the write.
        return customPageDao.getMandatory(customPage.id);
    }

    @Override
    @GHWriteTransaction
    public void deleteCustomPage(String customPageId) throws IOException {
        governConfigurationDataService.lockConfigurationItem("custom-page-order");
        // The delete runs first for the same reason: removing the id from the order while the page
        // still exists would fail as missing. List.remove drops only the first occurrence of the
        // id.
        customPageDao.delete(customPageId);

        // We delete the page from the custom page order
        CustomPageOrderGovernConfiguration customPageOrderGovernConfiguration = getOrder();
        customPageOrderGovernConfiguration.customPageIds.remove(customPageId);
        saveOrder(customPageOrderGovernConfiguration.customPageIds);
    }
    
    @Override
    @GHWriteTransaction
    public void upsertCustomPage(CustomPage customPage) throws IOException {
        // Creation is chosen when the DAO has no page with this id, so a new page is also appended
        // to the order.
        storeCustomPage(
                customPage, 
                !customPageDao.exists(customPage.id)
        );
    }

    @Override
    @GHWriteTransaction
    public CustomPageOrderGovernConfiguration saveOrder(List<String> customPageOrder) throws IOException {
        // Locks before validating and upserting; storeCustomPage and deleteCustomPage reach this
        // after taking the same lock themselves.
        governConfigurationDataService.lockConfigurationItem("custom-page-order");

        CustomPageOrderGovernConfiguration customPageOrderGovernConfiguration = CustomPageOrderGovernConfiguration.build(customPageOrder);
        validateCustomPageOrder(customPageOrderGovernConfiguration);
        return (CustomPageOrderGovernConfiguration) governConfigurationDataService.upsertConfigurationItem(customPageOrderGovernConfiguration);
    }

    @Override
    @GHReadonlyTransaction
    public CustomPageOrderGovernConfiguration getOrder() throws IOException {
        // Uses getConfigurationItem rather than the nullable variant, unlike CustomPagesService,
        // which accepts a missing order item.
        return (CustomPageOrderGovernConfiguration) governConfigurationDataService.getConfigurationItem("custom-page-order");
    }

    private void validateCustomPageOrder(CustomPageOrderGovernConfiguration customPageOrderGovernConfiguration) throws IOException {
        // With stored pages {a, b, c}, the order [a, b] fails with c missing. With stored {a, b},
        // the order [a, b, d] fails with d not found. The missing check runs first.
        Set<String> existingPages = customPageDao.list().stream().map(item -> item.id).collect(Collectors.toSet());
        Set<String> customPagesFromOrder = new HashSet<>(customPageOrderGovernConfiguration.customPageIds);

        if (!existingPages.equals(customPagesFromOrder)) {
            Set<String> missingFromOrder = new HashSet<>(existingPages);
            missingFromOrder.removeAll(customPagesFromOrder);
            if (!missingFromOrder.isEmpty()) {
                throw new ValidationException("Custom page order invalid: missing some custom pages: " + missingFromOrder);
            }

            Set<String> nonExistingPages = new HashSet<>(customPagesFromOrder);
            nonExistingPages.removeAll(existingPages);
            if (!nonExistingPages.isEmpty()) {
                throw new ValidationException("Custom page order invalid: custom pages not found: " + nonExistingPages);
            }
        }

        // Runs even when the sets match. For order [a, a, b] with stored {a, b}, the sets are
        // equal, but add returns false for the second a, giving duplicates [a].
        Set<String> singleIds = new HashSet<>();
        List<String> duplicates = customPageOrderGovernConfiguration.customPageIds.stream()
                .filter(id -> !singleIds.add(id))
                .collect(Collectors.toList());

        if (!duplicates.isEmpty()) {
            throw new ValidationException("Custom page order invalid: custom pages at multiple positions: " + duplicates);
        }
    }

}
