/*
 * User-facing custom page listing. Pages come from the data service and are reordered by the saved
 * "custom-page-order" item when it exists. Without the blueprint designer license they are
 * rearranged into a system-first standard layout. Finally they are cut down to visible pages for
 * callers who may not manage Govern. Reading one page or the list first passes the read-license
 * check.
 */
package com.daltetra.gh.core.services.custom_pages;

import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.gh.core.models.configuration.CustomPageOrderGovernConfiguration;
import com.daltetra.gh.core.models.custom_pages.CustomPage;
import com.daltetra.gh.core.services.configuration.IGovernConfigurationDataService;
import com.daltetra.gh.core.services.utils.GHReadonlyTransaction;
import com.daltetra.gh.core.utils.IdentifiersUtils;
import com.daltetra.gh.security.IPermissionsService;
import com.daltetra.gh.server.services.licensing.LicenseEnforcementService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Only user stuff; takes into consideration whether the user is an admin or not.
 */
@Service
public class CustomPagesService implements ICustomPagesService {
    /**
     * Sort key for system pages in the downgraded view; an id absent from this list has index -1
     * and sorts ahead of every listed one.
     */
    private final static List<String> DEFAULT_STANDARD_ORDER = Arrays.asList(
            "cp.system.governable-items",
            "cp.system.model-registry",
            "cp.system.bundle-registry",
            "cp.system.business-initiatives",
            "cp.system.governed-projects"
    );

    @Autowired private ICustomPagesDataService customPagesDataService;
    @Autowired private LicenseEnforcementService licenseEnforcementService;
    @Autowired private IGovernConfigurationDataService governConfigurationDataService;
    @Autowired private IPermissionsService permissionsService;

    @Override
    @GHReadonlyTransaction
    public CustomPage getCustomPage(AuthCtx authCtx, String customPageId) throws IOException, DKUSecurityException {
        licenseEnforcementService.checkReadGovernAllowed(authCtx);
        return customPagesDataService.getCustomPage(customPageId);
    }

    @Override
    @GHReadonlyTransaction
    public List<CustomPage> listCustomPages(AuthCtx authCtx) throws IOException, DKUSecurityException {
        licenseEnforcementService.checkReadGovernAllowed(authCtx);

        List<CustomPage> customPages = customPagesDataService.listCustomPages();

        CustomPageOrderGovernConfiguration configuration = (CustomPageOrderGovernConfiguration) governConfigurationDataService.getConfigurationItemOrNull("custom-page-order");
        // Without a saved order, the data service's own order is kept.
        if (configuration != null) {
            Map<String, CustomPage> mappedPages = customPages.stream().collect(Collectors.toMap(item -> item.id, item -> item));
            // distinct keeps only the first position of an id that is repeated in the saved order.
            List<CustomPage> orderedCustomPages = configuration.customPageIds.stream()
                    .distinct() // defensive
                    .map(mappedPages::get)
                    .collect(Collectors.toList());

            // Pages the saved order does not mention are appended after the ordered ones, in
            // HashSet iteration order. For example, order [b, a] over pages a, b, c, d yields b,
            // a, then c and d in no fixed order.
            Set<String> missingPagesFromConfiguration = customPages.stream().map(item -> item.id).collect(Collectors.toSet());
            missingPagesFromConfiguration.removeAll(new HashSet<>(configuration.customPageIds));
            orderedCustomPages.addAll(missingPagesFromConfiguration.stream().map(mappedPages::get).collect(Collectors.toList()));
            
            customPages = orderedCustomPages;
        }

        // The downgrade runs after ordering and re-sorts the system pages by the default order,
        // overriding the saved order for them.
        if (!licenseEnforcementService.isGovernBlueprintDesignerAllowed()) {
            customPages = downgradeCustomPagesToStandardLicense(customPages);
        }

        // This filter runs after the downgrade, so system pages forced visible by it are kept for
        // every caller.
        if (!permissionsService.mayManageGovern(authCtx)) {
            // Users who cannot manage Govern only see visible pages
            customPages = customPages.stream().filter(customPage -> customPage.visible).collect(Collectors.toList());
        }

        return customPages;
    }

    /**
     * Puts SYSTEM-source pages first, forcing each one visible and sorting them by
     * DEFAULT_STANDARD_ORDER, then appends all other pages in their incoming order. peek sets the
     * visible field on the page objects in the list themselves.
     */
    private List<CustomPage> downgradeCustomPagesToStandardLicense(List<CustomPage> customPages) {
        List<CustomPage> downgraded = new ArrayList<>();
        downgraded.addAll(
                customPages.stream()
                        .filter(
                                cp -> IdentifiersUtils.getSourceFromCustomPageId(cp.id) == IdentifiersUtils.ItemSource.SYSTEM
                        )
                        .peek(
                                cp -> cp.visible = true
                        )
                        .sorted(
                                Comparator.comparingInt(
                                        cp -> DEFAULT_STANDARD_ORDER.indexOf(cp.id)
                                )
                        )
                        .collect(Collectors.toList())
        );
        downgraded.addAll(
                customPages.stream()
                        .filter(
                                cp -> IdentifiersUtils.getSourceFromCustomPageId(cp.id) != IdentifiersUtils.ItemSource.SYSTEM
                        )
                        .collect(Collectors.toList())
        );

        return downgraded;
    }
}
