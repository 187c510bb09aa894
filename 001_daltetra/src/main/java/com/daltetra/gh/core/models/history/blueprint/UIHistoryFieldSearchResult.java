/*
 * One page of history field search results; hasNextPage signals whether another page is available.
 */
package com.daltetra.gh.core.models.history.blueprint;

import com.daltetra.gh.core.models.history.HistoryField;
import com.daltetra.j2ts.annotations.UIModel;

import java.util.List;

@UIModel
public class UIHistoryFieldSearchResult {
    public List<HistoryField> fields;
    public boolean hasNextPage;

    /**
     * The fields list is stored by reference, not copied, so the caller must not mutate it
     * afterwards.
     */
    public static UIHistoryFieldSearchResult build(List<HistoryField> fields, boolean hasNextPage) {
        UIHistoryFieldSearchResult historyFieldSearchResult = new UIHistoryFieldSearchResult();
        historyFieldSearchResult.fields = fields;
        historyFieldSearchResult.hasNextPage = hasNextPage;
        return historyFieldSearchResult;
    }
}
