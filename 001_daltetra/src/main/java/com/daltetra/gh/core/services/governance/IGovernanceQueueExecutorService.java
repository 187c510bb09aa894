/*
 * Declares one operation that adds a list of artifact IDs to the governance queue.
 */
package com.daltetra.gh.core.services.governance;

import java.util.List;

public interface IGovernanceQueueExecutorService {
    void addToGovernanceQueue(List<String> artifactIds);
}
