/*
 * Carries one page of signoff search results and whether a next page exists, built through a
 * static factory.
 */
package com.daltetra.gh.core.models.ui;

import com.daltetra.gh.core.models.signoff.Signoff;
import com.daltetra.j2ts.annotations.UIModel;

import java.util.ArrayList;
import java.util.List;

@UIModel
public class UISignoffSearchResults {

    public boolean hasNextPage;
    public List<Signoff> signoffs = new ArrayList<>();

    public static UISignoffSearchResults build(boolean hasNextPage, List<Signoff> signoffs) {
        UISignoffSearchResults uiSignoffSearchResults = new UISignoffSearchResults();
        uiSignoffSearchResults.hasNextPage = hasNextPage;
        // Replaces the default empty list with the caller's list as given, so passing null leaves
        // signoffs null.
        uiSignoffSearchResults.signoffs = signoffs;
        return uiSignoffSearchResults;
    }

}
