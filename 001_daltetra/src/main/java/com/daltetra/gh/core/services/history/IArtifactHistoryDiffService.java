package com.daltetra.gh.core.services.history;

import com.daltetra.gh.core.models.ui.UIArtifact;
import com.daltetra.gh.core.models.ui.UIDiff;

import java.util.List;

/**
 * Computes what changed between two views of an artifact for the history record.
 */
public interface IArtifactHistoryDiffService {

    /**
     * Creates the diff between two UI artifacts.
     * Returns a list of UIDiff, each containing the path of the changed element and the corresponding old and new values.
     * @param newUIArtifact the new artifact
     * @param oldUIArtifact the old artifact
     * @return a list of UIDiff
     */
    List<UIDiff> computeDiff(UIArtifact newUIArtifact, UIArtifact oldUIArtifact);

    /**
     * Lists the initial state of a new artifact as diffs with null old values.
     */
    List<UIDiff> computeCreationDiff(UIArtifact newUIArtifact);

}
