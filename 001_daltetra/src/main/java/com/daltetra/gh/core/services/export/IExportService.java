package com.daltetra.gh.core.services.export;

import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.gh.core.models.export.ExportFile;
import com.daltetra.gh.core.models.export.ExportType;
import com.daltetra.gh.core.models.search.ArtifactFilter;

import java.io.IOException;
import java.util.List;

/**
 * Service entry points that produce downloadable export files; both check permissions through the
 * given auth context.
 */
public interface IExportService {

    /**
     * Export an artifact to a file
     * @param authCtx the context of the user performing the export
     * @param artifactId the ID of the artifact to export
     * @param exportType the format of the export
     * @return an export file wrapper
     * @throws DKUSecurityException
     * @throws IOException
     */
    ExportFile exportArtifact(AuthCtx authCtx, String artifactId, ExportType exportType) throws DKUSecurityException, IOException;

    /**
     * Export a custom page to a file
     * @param authCtx the context of the user performing the export
     * @param globalViewId the ID of the custom page to export
     * @param artifactFilters filters added to the page's own filters
     * @return an export file wrapper
     * @throws IOException
     * @throws DKUSecurityException
     */
    ExportFile exportCustomPage(AuthCtx authCtx, String globalViewId, List<ArtifactFilter> artifactFilters) throws IOException, DKUSecurityException;

}
