/*
 * History write contract. It hands out new action and revision ids as longs, stores a
 * HistoryAction, and reports a count per ActionType. Every method throws DataStoreIOException
 * rather than IOException.
 */
package com.daltetra.gh.core.storage.history;

import com.daltetra.dip.exceptions.DataStoreIOException;
import com.daltetra.gh.core.models.history.ActionType;
import com.daltetra.gh.core.models.history.HistoryAction;

import java.util.Map;

public interface IRevisionDAO {

    long newActionId() throws DataStoreIOException;
    long newRevisionId() throws DataStoreIOException;

    void createHistoryAction(HistoryAction historyAction) throws DataStoreIOException;

    Map<ActionType, Long> getActionCounts() throws DataStoreIOException;
}
