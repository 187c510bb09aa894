/*
 * Bundles the history entries of one action id with a flag telling whether that action has more
 * entries beyond this page.
 */
package com.daltetra.gh.core.models.ui;

import com.daltetra.j2ts.annotations.UIModel;

import java.util.ArrayList;
import java.util.List;

@UIModel
public class UIHistoryEntriesGroupedByAction {
    public long actionId;
    public List<UIHistoryEntry> historyEntries = new ArrayList<>();
    public boolean hasNextPage;

    /**
     * Stores the given list directly in place of the default empty one; a null argument leaves
     * historyEntries null.
     */
    public static UIHistoryEntriesGroupedByAction build(long actionId, List<UIHistoryEntry> historyEntries, boolean hasNextPage) {
        UIHistoryEntriesGroupedByAction uiHistoryEntriesGroupedByAction = new UIHistoryEntriesGroupedByAction();
        uiHistoryEntriesGroupedByAction.actionId = actionId;
        uiHistoryEntriesGroupedByAction.historyEntries = historyEntries;
        uiHistoryEntriesGroupedByAction.hasNextPage = hasNextPage;
        return uiHistoryEntriesGroupedByAction;
    }
}
