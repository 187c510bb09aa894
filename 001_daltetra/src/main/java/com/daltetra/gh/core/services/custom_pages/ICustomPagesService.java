/*
 * User-facing read contract for custom pages: one page by id, or the list ordered, adjusted for
 * the license and filtered to what the caller may see.
 */
package com.daltetra.gh.core.services.custom_pages;

import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.gh.core.models.custom_pages.CustomPage;

import java.io.IOException;
import java.util.List;

public interface ICustomPagesService {
    CustomPage getCustomPage(AuthCtx authCtx, String customPageId) throws IOException, DKUSecurityException;
    List<CustomPage> listCustomPages(AuthCtx authCtx) throws IOException, DKUSecurityException;
}
