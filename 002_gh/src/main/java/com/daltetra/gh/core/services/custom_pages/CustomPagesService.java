/*
 * Provides the read side for custom pages, and both methods first check Govern read access through
 * the licence service. Listing loads the stored pages and reorders them from the
 * "custom-page-order" configuration when one exists. It then reduces them to the standard-licence
 * set when blueprint design is not licensed, and finally hides invisible pages from
 * non-architects. The order of these steps matters: the downgrade sets system pages visible, so it
 * has to run before the visibility filter for those pages to be shown.
 */
package com.daltetra.gh.core.services.custom_pages;

import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.gh.core.models.configuration.CustomPageOrderGovernConfiguration;
import com.daltetra.gh.core.models.custom_pages.CustomPage;
import com.daltetra.gh.core.services.configuration.IGovernConfigurationDataService;
import com.daltetra.gh.core.services.utils.GHReadonlyTransaction;
import com.daltetra.gh.core.utils.IdentifiersUtils;
import com.daltetra.gh.core.utils.IdentifiersUtils.ItemSource;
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

@Service
public class CustomPagesService implements ICustomPagesService {
    // What order to put standard pages in when downgrading to standard license
    private static final List<String> DEFAULT_STANDARD_ORDER = Arrays.asList(
        "cp.system.governable-items",
        "cp.system.model-registry",
        "cp.system.gen-ai-registry",
        "cp.system.bundle-registry",
        "cp.system.business-initiatives",
        "cp.system.governed-projects"
    );
    /**
     * This is the only system page the downgrade drops.
     */
    private static final String GEN_AI_REGISTRY = "cp.system.gen-ai-registry";
    private static final Set<String> STANDARD_PAGE_HIDDEN_WITH_STANDARD_LICENSE = Set.of(GEN_AI_REGISTRY);

    @Autowired
    private ICustomPagesDataService customPagesDataService;
    @Autowired
    private LicenseEnforcementService licenseEnforcementService;
    @Autowired
    private IGovernConfigurationDataService governConfigurationDataService;
    @Autowired
    private IPermissionsService permissionsService;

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

        // When this configuration item is absent, the list order from the data service is kept.
        CustomPageOrderGovernConfiguration configuration = (CustomPageOrderGovernConfiguration) governConfigurationDataService.getConfigurationItemOrNull("custom-page-order");
        if (configuration != null) {
            // toMap throws an IllegalStateException if two pages share an id.
            Map<String, CustomPage> mappedPages = customPages.stream()
                    .collect(Collectors.toMap(customPage -> customPage.id, customPage -> customPage));
            // distinct keeps the first occurrence of a repeated configured id. For example,
            // configuration [b, a, b] with pages a, b and c gives b, a from this step, and c is
            // appended below.
            List<CustomPage> orderedCustomPages = configuration.customPageIds.stream().distinct()
                    .map(mappedPages::get)
                    .collect(Collectors.toList());
            // append pages that are missing from the configuration
            Set<String> missingPagesFromConfiguration = customPages.stream().map(customPage -> customPage.id).collect(Collectors.toSet());
            // Removing every configured id leaves the pages the configuration does not mention.
            // They are appended after the configured ones in no defined order, since they come
            // from a set.
            missingPagesFromConfiguration.removeAll(new HashSet<>(configuration.customPageIds));
            orderedCustomPages.addAll(missingPagesFromConfiguration.stream().map(mappedPages::get).collect(Collectors.toList()));
            customPages = orderedCustomPages;
        }

        if (!licenseEnforcementService.isGovernBlueprintDesignerAllowed()) {
            customPages = downgradeCustomPagesToStandardLicense(customPages);
        }
        // Architects also see hidden pages; everyone else gets only pages whose visible flag is
        // true.
        if (!permissionsService.isGovernArchitect(authCtx)) {
            customPages = customPages.stream().filter(customPage -> customPage.visible).collect(Collectors.toList());
        }
        return customPages;
    }

    /**
     * System pages come first, sorted by their position in DEFAULT_STANDARD_ORDER. An id absent
     * from that list gets indexOf -1 and so sorts ahead of all listed ones, and the stable sort
     * keeps such pages in their incoming order. For example, model-registry (1), governable-items
     * (0) and an unlisted system page (-1) come out as unlisted, governable-items, model-registry.
     * The visible flag is set on the page objects themselves, not on copies, and non-system pages
     * follow in the order given.
     */
    private List<CustomPage> downgradeCustomPagesToStandardLicense(List<CustomPage> customPages) {
        List<CustomPage> downgraded = new ArrayList<>();
        // Only keep system pages
            // Ensure systems pages are visibles
            // Ensure a standard order for pages
        downgraded.addAll(customPages.stream()
                .filter(cp -> IdentifiersUtils.getSourceFromCustomPageId(cp.id) == ItemSource.SYSTEM)
                // Gen AI is not part of the standard license
                .filter(cp -> !STANDARD_PAGE_HIDDEN_WITH_STANDARD_LICENSE.contains(cp.id))
                .peek(cp -> cp.visible = true)
                .sorted(Comparator.comparingInt(cp -> DEFAULT_STANDARD_ORDER.indexOf(cp.id)))
                .collect(Collectors.toList()));
        // Add non-system pages
        downgraded.addAll(customPages.stream()
                .filter(cp -> IdentifiersUtils.getSourceFromCustomPageId((cp.id)) != ItemSource.SYSTEM)
                .collect(Collectors.toList()));
        return downgraded;
    }
}
