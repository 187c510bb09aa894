/*
 * Storage contract for InstanceAction items keyed by String, adding identifier listing to the
 * generic item DAO.
 */
package com.daltetra.gh.core.storage.instance_actions;

import com.daltetra.gh.core.models.actions.InstanceAction;
import com.daltetra.gh.core.storage.IItemBasedDAO;

import java.io.IOException;
import java.util.List;

public interface IInstanceActionDAO extends IItemBasedDAO<String, InstanceAction, InstanceAction> {

    /**
     * Returns stored action identifiers, throwing IOException when storage cannot be read.
     */
    List<String> listIds() throws IOException;

}
