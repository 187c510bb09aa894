/*
 * Carries optional paging input for a signoff search: a last signoff id and a page size, both
 * nullable in the UI model.
 */
package com.daltetra.gh.core.models.signoff.search;

import com.daltetra.gh.core.models.signoff.SignoffId;
import com.daltetra.j2ts.annotations.UIModel;
import com.daltetra.j2ts.annotations.UINullable;

@UIModel
public class SignoffPagination {

    public static final int DEFAULT_PAGE_SIZE = 10;

    @UINullable
    public SignoffId lastSignoffId;

    @UINullable
    public Integer pageSize;

}
