/*
 * Storage contract for BlueprintVersionTrace records keyed by BlueprintVersionId, with one type
 * for writes and reads. It adds a query that lists traces by an origin version id.
 */
package com.daltetra.gh.core.storage.blueprints;

import com.daltetra.gh.core.models.blueprints.BlueprintVersionId;
import com.daltetra.gh.core.models.blueprints.BlueprintVersionTrace;
import com.daltetra.gh.core.storage.IItemBasedDAO;

import java.io.IOException;
import java.util.List;

public interface IBlueprintVersionTraceDAO extends IItemBasedDAO<BlueprintVersionId, BlueprintVersionTrace, BlueprintVersionTrace> {

    List<BlueprintVersionTrace> listByOriginVersion(BlueprintVersionId originVersionId) throws IOException;
}
