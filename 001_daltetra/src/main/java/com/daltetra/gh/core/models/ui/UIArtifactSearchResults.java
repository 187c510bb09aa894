/*
 * One page of artifact search results with a flag for whether a further page exists. build keeps
 * the caller's list itself, not a copy.
 */
package com.daltetra.gh.core.models.ui;

import com.daltetra.j2ts.annotations.UIModel;

import java.util.List;

@UIModel
public class UIArtifactSearchResults {
    public boolean hasNextPage;
    public List<UIArtifact> uiArtifacts;

    public static UIArtifactSearchResults build(boolean hasNextPage, List<UIArtifact> uiArtifacts) {
        UIArtifactSearchResults o = new UIArtifactSearchResults();
        o.hasNextPage = hasNextPage;
        o.uiArtifacts = uiArtifacts;
        return o;
    }
}
