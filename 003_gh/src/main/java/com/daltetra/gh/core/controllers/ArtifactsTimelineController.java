/*
 * Serves history views of artifacts: artifacts as they were at given timestamps, timeline entries
 * for a search query, and the history fields of one artifact. Each handler resolves the caller's
 * AuthCtx inside a short read transaction, closes it, and then delegates to
 * IArtifactHistoryService with that context. Before delegating, the list handler regroups its
 * (artifactId, timestamp) pairs by timestamp, so the service receives one set of ids for each
 * point in time.
 */
package com.daltetra.gh.core.controllers;

import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.controllers.AuditedCall;
import com.daltetra.dip.server.controllers.DIPInternalControllerBase;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.gh.core.models.history.artifact.UIArtifactIdAndTimestamp;
import com.daltetra.gh.core.models.history.blueprint.UIHistoryFieldSearchResult;
import com.daltetra.gh.core.models.history.timeline.ArtifactTimelineSearchQuery;
import com.daltetra.gh.core.models.ui.UIGetArtifactsAtTimestampResult;
import com.daltetra.gh.core.models.ui.UIHistoryEntries;
import com.daltetra.gh.core.services.artifacts.IArtifactHistoryService;
import com.daltetra.gh.security.auth.UIAuthService;

import jakarta.servlet.http.HttpServletRequest;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
public class ArtifactsTimelineController extends DIPInternalControllerBase {

    @Autowired
    private TransactionService transactionService;
    @Autowired
    private UIAuthService authService;
    @Autowired
    private IArtifactHistoryService artifactHistoryService;

    @AuditedCall({"msgType", "artifact-timeline-list-by-artifact-ids", "artifactIdAndTimestamps", "${artifactIdAndTimestamps}"})
    @RequestMapping(value = "/api/artifacts/timeline/list-by-artifact-ids", method = RequestMethod.POST)
    @ResponseBody
    public UIGetArtifactsAtTimestampResult listByArtifactIdsAtTimestamp(
            HttpServletRequest req,
            @RequestParam List<UIArtifactIdAndTimestamp> artifactIdAndTimestamps
    ) throws Exception {
        AuthCtx authCtx;
        // The transaction spans only the user lookup; the grouping and the history service call
        // below run after it closes.
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);
        }
        // Groups the pairs into sets of ids keyed by timestamp. For example,
        // [(a,100),(b,100),(a,200),(a,100)] becomes {100:{a,b}, 200:{a}}: a repeated pair
        // collapses into one set entry, and an empty list gives an empty map. The default
        // groupingBy and toSet collectors promise no order for timestamps or ids.
        Map<Long, Set<String>> timestampToArtifactIds = artifactIdAndTimestamps.stream()
                .collect(Collectors.groupingBy(
                        uiAr -> uiAr.timestamp,
                        Collectors.mapping(ref -> ref.artifactId, Collectors.toSet())
                ));

        // The service's per-artifact results or exceptions are wrapped by
        // UIGetArtifactsAtTimestampResult.build into the response body.
        return UIGetArtifactsAtTimestampResult.build(
                artifactHistoryService.getArtifactsAtTimestampOrExceptions(authCtx, timestampToArtifactIds)
        );
    }

    /**
     * The audit message carries only its type, not the contents of the search query.
     */
    @AuditedCall({"msgType", "artifact-timeline-entries-get"})
    @RequestMapping(value = "/api/artifacts/timeline/entries", method = RequestMethod.POST)
    @ResponseBody
    public UIHistoryEntries getArtifactTimelineEntries(HttpServletRequest req, @RequestParam ArtifactTimelineSearchQuery artifactTimelineSearchQuery) throws Exception {
        AuthCtx authCtx;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);
        }
        return artifactHistoryService.getArtifactHistoryEntries(authCtx, artifactTimelineSearchQuery);
    }

    /**
     * Unlike the entries endpoint, this one is a GET keyed by a single artifactId, which is also
     * recorded in the audit message.
     */
    @AuditedCall({"msgType", "artifact-timeline-fields-get", "artifactId", "${artifactId}"})
    @RequestMapping(value = "/api/artifacts/timeline/fields", method = RequestMethod.GET)
    @ResponseBody
    public UIHistoryFieldSearchResult getArtifactTimelineFields(HttpServletRequest req, @RequestParam String artifactId) throws Exception {
        AuthCtx authCtx;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);
        }
        return artifactHistoryService.getArtifactHistoryFields(authCtx, artifactId);
    }
}
