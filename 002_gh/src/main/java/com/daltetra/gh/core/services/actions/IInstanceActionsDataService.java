/*
 * Declares id-based reads and writes of stored instance actions with no license or permission
 * checks. getInstanceActionOrNull returns null for an unknown id, and deleteInstanceActionIfExists
 * is the deletion form that tolerates a missing id.
 */
package com.daltetra.gh.core.services.actions;

import com.daltetra.gh.core.models.actions.InstanceAction;

import java.io.IOException;
import java.util.List;

import javax.annotation.Nullable;

public interface IInstanceActionsDataService {

    @Nullable InstanceAction getInstanceActionOrNull(String insanceActionId) throws IOException;

    List<InstanceAction> getInstanceActions() throws IOException;

    InstanceAction createInstanceAction(InstanceAction instanceAction) throws IOException;

    InstanceAction saveInstanceAction(InstanceAction instanceAction) throws IOException;

    void deleteInstanceAction(String instanceAction) throws IOException;

    void deleteInstanceActionIfExists(String instanceAction) throws IOException;
    
}
