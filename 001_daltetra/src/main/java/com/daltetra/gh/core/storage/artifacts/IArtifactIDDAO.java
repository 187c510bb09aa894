/*
 * Contract for producing new artifact ids as strings; may throw IOException.
 */
package com.daltetra.gh.core.storage.artifacts;

import java.io.IOException;

public interface IArtifactIDDAO {
    String newId() throws IOException;
}
