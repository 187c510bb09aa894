/*
 * Holds one page of history for the UI as groups of entries keyed by action, plus whether a
 * further page exists.
 */
package com.daltetra.gh.core.models.ui;

import com.daltetra.j2ts.annotations.UIModel;

import java.util.ArrayList;
import java.util.List;

@UIModel
public class UIHistoryEntries {
    public List<UIHistoryEntriesGroupedByAction> historyEntriesGroupedByActions = new ArrayList<>();
    public boolean hasNextPage;

    /**
     * Replaces the default empty list with the given one as is, so passing null leaves the field
     * null.
     */
    public static UIHistoryEntries build(List<UIHistoryEntriesGroupedByAction> historyEntriesGroupedByActions, boolean hasNextPage) {
        UIHistoryEntries uiHistoryEntries = new UIHistoryEntries();
        uiHistoryEntries.historyEntriesGroupedByActions = historyEntriesGroupedByActions;
        uiHistoryEntries.hasNextPage = hasNextPage;
        return uiHistoryEntries;
    }
}
