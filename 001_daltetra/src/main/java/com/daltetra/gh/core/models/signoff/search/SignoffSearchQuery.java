/*
 * Bundles a search config with optional pagination into one signoff search query, built through a
 * static factory.
 */
package com.daltetra.gh.core.models.signoff.search;

import com.daltetra.j2ts.annotations.UIModel;
import com.daltetra.j2ts.annotations.UINullable;

import javax.annotation.Nullable;

@UIModel
public class SignoffSearchQuery {

    public SignoffSearchConfig signoffSearchConfig;

    @UINullable
    public SignoffPagination signoffPagination;

    /**
     * Assigns both arguments as given with no checks, so a null pagination stays null, as its
     * UINullable field allows.
     */
    public static SignoffSearchQuery build(SignoffSearchConfig signoffSearchConfig, @Nullable SignoffPagination signoffPagination) {
        SignoffSearchQuery signoffSearchQuery = new SignoffSearchQuery();
        signoffSearchQuery.signoffSearchConfig = signoffSearchConfig;
        signoffSearchQuery.signoffPagination = signoffPagination;
        return signoffSearchQuery;
    }

}
