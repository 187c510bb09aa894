/*
 * Declares storage-level access to instance actions. It covers lookup by id, which returns null
 * when the id is absent, listing the actions or only their ids, and create, save and delete, plus
 * a delete variant that tolerates a missing id.
 */
package com.daltetra.gh.core.services.actions;

import com.daltetra.gh.core.models.actions.InstanceAction;

import java.io.IOException;
import java.util.List;

import javax.annotation.Nullable;

public interface IInstanceActionsDataService {
    @Nullable
    InstanceAction getInstanceActionOrNull(String instanceActionId) throws IOException;
    List<InstanceAction> getInstanceActions() throws IOException;
    List<String> getInstanceActionsIds() throws IOException;

    InstanceAction createInstanceAction(InstanceAction action) throws IOException;
    InstanceAction saveInstanceAction(InstanceAction action) throws IOException;

    void deleteInstanceAction(String actionId) throws IOException;
    void deleteInstanceActionIfExists(String actionId) throws IOException;
}
