/*
 * Mutable UI model for one recorded history action; build copies its four arguments into the
 * public fields without checks.
 */
package com.daltetra.gh.core.models.history;

import com.daltetra.j2ts.annotations.UIModel;
import com.daltetra.j2ts.annotations.UINullable;

import javax.annotation.Nullable;

@UIModel
public class HistoryAction {
    public long id;
    public ActionType type;
    public long timestamp;
    @UINullable
    public String user;

    /**
     * Only user may be null; type is stored as given, so a null type would also pass through
     * unchecked.
     */
    public static HistoryAction build(long id, ActionType type, long timestamp, @Nullable String user) {
        HistoryAction historyAction = new HistoryAction();
        historyAction.id = id;
        historyAction.type = type;
        historyAction.timestamp = timestamp;
        historyAction.user = user;
        return historyAction;
    }
}
