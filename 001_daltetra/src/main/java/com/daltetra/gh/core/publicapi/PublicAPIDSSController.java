/*
 * Receives sync, delete and status calls under /publicapi/dss for projects, project items,
 * saved-model evaluation metrics and deployer items. Each of the eight POST handlers that return
 * FutureResponse<Void> follows the same path. It authenticates the request, parses the JSON body
 * into a model, and wraps the service call in an anonymous GovernActionSimpleFutureThread. That
 * thread is handed to NoRemoteFutureService, and the handler returns what runFuture returns. Audit
 * events are emitted inside compute on success or failure, and also from an outer catch when
 * authentication, parsing or submission throws. The two status handlers answer directly by writing
 * JSON to the response.
 */
package com.daltetra.gh.core.publicapi;

import com.daltetra.dip.futures.FuturePayload;
import com.daltetra.dip.futures.FutureResponse;
import com.daltetra.dip.futures.NoRemoteFutureService;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.audit.AuditTrailService;
import com.daltetra.dip.server.api.PublicAPIControllerBase;
import com.daltetra.dip.server.controllers.AuditInline;
import com.daltetra.dip.server.controllers.AuditedCall;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dss_gh.api.models.GovernInstanceStatus;
import com.daltetra.dss_gh.api.models.governance_status.DSSItemGovernanceStatusList;
import com.daltetra.dss_gh.api.models.identifiers.DSSAPIDeployerDeploymentIdentifier;
import com.daltetra.dss_gh.api.models.identifiers.DSSAPIDeployerInfraIdentifier;
import com.daltetra.dss_gh.api.models.identifiers.DSSBundleIdentifier;
import com.daltetra.dss_gh.api.models.identifiers.DSSDatasetIdentifier;
import com.daltetra.dss_gh.api.models.identifiers.DSSItemIdentifier;
import com.daltetra.dss_gh.api.models.identifiers.DSSItemIdentifierList;
import com.daltetra.dss_gh.api.models.identifiers.DSSProjectDeployerDeploymentIdentifier;
import com.daltetra.dss_gh.api.models.identifiers.DSSProjectDeployerInfraIdentifier;
import com.daltetra.dss_gh.api.models.identifiers.DSSProjectIdentifier;
import com.daltetra.dss_gh.api.models.identifiers.DSSRetrievableKnowledgeIdentifier;
import com.daltetra.dss_gh.api.models.identifiers.DSSSavedModelIdentifier;
import com.daltetra.dss_gh.api.models.identifiers.DSSSavedModelVersionIdentifier;
import com.daltetra.dss_gh.api.models.metrics.DSSSavedModelVersionEvaluationMetrics;
import com.daltetra.dss_gh.api.models.sync.DSSDeployerItems;
import com.daltetra.dss_gh.api.models.sync.DSSProject;
import com.daltetra.dss_gh.api.models.sync.DSSProjectList;
import com.daltetra.gh.core.context.GovernAction;
import com.daltetra.gh.core.futures.GovernActionSimpleFutureThread;
import com.daltetra.gh.core.models.history.ActionType;
import com.daltetra.gh.core.services.dss.status.IDSSIntegrationStatusService;
import com.daltetra.gh.core.services.dss.sync.IDSSIntegrationSyncService;
import com.daltetra.gh.core.services.validation.validators.DSSDeployerItemIdentifierValidator;
import com.daltetra.gh.core.services.validation.validators.DSSProjectItemIdentifierValidator;
import com.daltetra.gh.security.auth.MetaAuthService;
import com.google.gson.reflect.TypeToken;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
public class PublicAPIDSSController extends PublicAPIControllerBase {
    /**
     * Emits the generic success events and the failure events for the handlers marked AuditInline;
     * the two status handlers never touch it.
     */
    @Autowired
    private AuditTrailService auditTrailService;
    /**
     * Builds the caller's AuthCtx from the request through getTicketOrKey_NT. Every handler calls
     * it first, so the same AuthCtx is later passed to the service and to the future thread.
     */
    @Autowired
    private MetaAuthService authService;
    /**
     * Carries out every sync and delete operation. It is called only from inside compute, never
     * directly on the request thread of a handler.
     */
    @Autowired
    private IDSSIntegrationSyncService dssIntegrationService;
    /**
     * Used only by getGovernanceStatus to resolve governance status for a list of item
     * identifiers.
     */
    @Autowired
    private IDSSIntegrationStatusService dssIntegrationStatusService;

    /**
     * Receives each future thread through runFuture; the value it returns becomes the HTTP
     * response body of the handler.
     */
    @Autowired
    private NoRemoteFutureService futureService;

    /**
     * Handles a submitted project list. The service decides what the diff removes, and the audit
     * event for this action carries no item fields, only its message type.
     */
    @AuditInline
    @RequestMapping(value = "/publicapi/dss/project-list/delete-diff", method = RequestMethod.POST)
    @ResponseBody
    @GovernAction(ActionType.DSS_PROJECT_LIST_DELETE_DIFF)
    public FutureResponse<Void> projectListDeleteDiff(HttpServletRequest req) throws Exception {
        // The outer try covers authentication, body parsing, thread construction and submission. A
        // failure in any of them is audited under the same message type that compute uses.
        try {
            // Authentication comes before parsing, so the body is only read once getTicketOrKey_NT
            // has returned without throwing.
            AuthCtx authCtx = authService.getTicketOrKey_NT(req);
            DSSProjectList dssProjectList = getRequestBodyAs(req, DSSProjectList.class);

            logger.debugV("Incoming DSS sync (diff-delete-project-list): %s", dssProjectList);
            // authCtx and dssProjectList are captured by the anonymous subclass, so they must stay
            // effectively final; reassigning either one would stop this from compiling.
            GovernActionSimpleFutureThread<Void> futureThread = new GovernActionSimpleFutureThread<Void>(authCtx,
                    ActionType.DSS_PROJECT_LIST_DELETE_DIFF) {
                @Override
                protected Void compute() throws Exception {
                    try {
                        // The service call comes before the success audit, so the generic event is
                        // emitted only when projectListDeleteDiff returns normally.
                        dssIntegrationService.projectListDeleteDiff(authCtx, dssProjectList);
                        auditTrailService.generic("dss-project-list-delete-diff").emit();
                        return null;
                    } catch (Exception e) {
                        // Records the failure and then rethrows, so the exception still leaves
                        // compute instead of being turned into a null result.
                        auditTrailService.failure("dss-project-list-delete-diff", e).emit();
                        throw e;
                    }
                }

                // Supplies the key and readable label that describe this job through
                // FuturePayload.newSimple.
                public FuturePayload getPayload() {
                    return FuturePayload.newSimple("dssProjectListDeleteDiff", "DSS project list delete diff");
                }
            };

            // Logs the jobId of the thread before it is submitted, so the incoming payload logged
            // above can be matched to the job.
            logger.debugV("Future ID: %s, starting DSS sync (diff-delete-project-list)", futureThread.jobId);
            // The anonymous TypeToken subclass keeps the generic type FutureResponse<Void> at
            // runtime for runFuture. The literal 0 is passed through unchanged by every handler
            // here.
            return futureService.runFuture(futureThread, 0, new TypeToken<FutureResponse<Void>>() {
            });
        } catch (Exception e) {
            // Reached only for errors thrown on the request thread. The error is rethrown after
            // auditing, so the caller still sees it.
            auditTrailService.failure("dss-project-list-delete-diff", e).emit();
            throw e;
        }
    }

    /**
     * Syncs one project from a partial DSSProject payload. The success audit records the nodeId
     * and projectKey of its dssProjectIdentifier.
     */
    @AuditInline
    @RequestMapping(value = "/publicapi/dss/project/partial-sync", method = RequestMethod.POST)
    @ResponseBody
    @GovernAction(ActionType.DSS_PROJECT_PARTIAL_SYNC)
    public FutureResponse<Void> partialSync(HttpServletRequest req) throws Exception {
        try {
            AuthCtx authCtx = authService.getTicketOrKey_NT(req);
            DSSProject partialProject = getRequestBodyAs(req, DSSProject.class);

            // The whole parsed project is logged at debug level before any work starts.
            logger.debugV("Incoming DSS sync (partial-sync-project): %s", partialProject);
            GovernActionSimpleFutureThread<Void> futureThread = new GovernActionSimpleFutureThread<Void>(authCtx,
                    ActionType.DSS_PROJECT_PARTIAL_SYNC) {
                // In this handler getPayload is declared before compute. The order has no effect,
                // since both simply override members of the thread.
                public FuturePayload getPayload() {
                    return FuturePayload.newSimple("dssProjectPartialSync", "Partial Sync DSS project");
                }

                @Override
                protected Void compute() throws Exception {
                    try {
                        // Selects the DSSProject overload of partialSync. The evaluation-metrics
                        // handler below reaches a different overload through the static type of
                        // its argument.
                        dssIntegrationService.partialSync(authCtx, partialProject);
                        // The identifying fields are read from the parsed body after the sync
                        // returns. The event then names the project that was synced, for example
                        // nodeId and projectKey as sent by the caller.
                        auditTrailService.generic("dss-project-partial-sync")
                                .with("nodeId", partialProject.dssProjectIdentifier.nodeId)
                                .with("projectKey", partialProject.dssProjectIdentifier.projectKey)
                                .emit();
                        return null;
                    } catch (Exception e) {
                        // The message type matches the one in the outer catch, so a failure during
                        // setup and a failure during the sync are audited under the same name.
                        auditTrailService.failure("dss-project-partial-sync", e).emit();
                        throw e;
                    }
                }
            };

            logger.debugV("Future ID: %s, starting DSS sync (partial-sync-project)", futureThread.jobId);
            return futureService.runFuture(futureThread, 0, new TypeToken<FutureResponse<Void>>() {
            });
        } catch (Exception e) {
            auditTrailService.failure("dss-project-partial-sync", e).emit();
            throw e;
        }
    }

    /**
     * Identical in structure to partialSync; only the service method (fullSync), the action type,
     * the payload key and the audit message differ.
     */
    @AuditInline
    @RequestMapping(value = "/publicapi/dss/project/full-sync", method = RequestMethod.POST)
    @ResponseBody
    @GovernAction(ActionType.DSS_PROJECT_FULL_SYNC)
    public FutureResponse<Void> fullSync(HttpServletRequest req) throws Exception {
        try {
            AuthCtx authCtx = authService.getTicketOrKey_NT(req);
            DSSProject fullProject = getRequestBodyAs(req, DSSProject.class);

            logger.debugV("Incoming DSS sync (full-sync-project): %s", fullProject);
            GovernActionSimpleFutureThread<Void> futureThread = new GovernActionSimpleFutureThread<Void>(authCtx,
                    ActionType.DSS_PROJECT_FULL_SYNC) {
                public FuturePayload getPayload() {
                    return FuturePayload.newSimple("dssProjectFullSync", "Full Sync DSS project");
                }

                @Override
                protected Void compute() throws Exception {
                    try {
                        // Passes the whole DSSProject to fullSync and leaves the handling of the
                        // full payload to the service.
                        dssIntegrationService.fullSync(authCtx, fullProject);
                        auditTrailService.generic("dss-project-full-sync")
                                .with("nodeId", fullProject.dssProjectIdentifier.nodeId)
                                .with("projectKey", fullProject.dssProjectIdentifier.projectKey)
                                .emit();
                        return null;
                    } catch (Exception e) {
                        auditTrailService.failure("dss-project-full-sync", e).emit();
                        throw e;
                    }
                }
            };

            logger.debugV("Future ID: %s, starting DSS sync (full-sync-project)", futureThread.jobId);
            return futureService.runFuture(futureThread, 0, new TypeToken<FutureResponse<Void>>() {
            });
        } catch (Exception e) {
            auditTrailService.failure("dss-project-full-sync", e).emit();
            throw e;
        }
    }

    /**
     * Deletes one project-level item. The body is parsed as the general DSSItemIdentifier, and its
     * runtime type decides how the audit event is tagged.
     */
    @AuditInline
    @RequestMapping(value = "/publicapi/dss/delete", method = RequestMethod.POST)
    @ResponseBody
    @GovernAction(ActionType.DSS_ITEM_DELETE)
    public FutureResponse<Void> deleteDSSItem(HttpServletRequest req) throws Exception {
        try {
            AuthCtx authCtx = authService.getTicketOrKey_NT(req);
            DSSItemIdentifier dssItemIdentifier = getRequestBodyAs(req, DSSItemIdentifier.class);

            logger.debugV("Incoming DSS sync (delete-item): %s", dssItemIdentifier);
            GovernActionSimpleFutureThread<Void> futureThread = new GovernActionSimpleFutureThread<Void>(authCtx,
                    ActionType.DSS_ITEM_DELETE) {
                @Override
                protected Void compute() throws Exception {
                    try {
                        // Validation runs inside compute and before deleteDSSItem. An identifier
                        // rejected by DSSProjectItemIdentifierValidator throws into the catch
                        // below, is audited as a failure, and nothing is deleted.
                        dssItemIdentifier.accept(new DSSProjectItemIdentifierValidator());
                        dssIntegrationService.deleteDSSItem(authCtx, dssItemIdentifier);
                        // The event is created only after the delete has returned; the branches
                        // below add fields to it before the single emit.
                        AuditTrailService.EmittableAuditObj auditObj = auditTrailService.generic("dss-item-delete");
                        // The first matching instanceof branch wins. If one of these identifier
                        // types extends another, the more specific check must stay above it, or
                        // the event would carry the wrong type and miss fields.
                        if (dssItemIdentifier instanceof DSSSavedModelVersionIdentifier) {
                            DSSSavedModelVersionIdentifier dssSavedModelVersionIdentifier = (DSSSavedModelVersionIdentifier) dssItemIdentifier;
                            // A saved-model version also records fullModelVersionId on top of the
                            // fields used for its saved model.
                            auditObj.with("type", "saved-model-version")
                                    .with("nodeId", dssSavedModelVersionIdentifier.nodeId)
                                    .with("projectKey", dssSavedModelVersionIdentifier.projectKey)
                                    .with("savedModelId", dssSavedModelVersionIdentifier.savedModelId)
                                    .with("fullModelVersionId", dssSavedModelVersionIdentifier.fullModelVersionId);
                        } else if (dssItemIdentifier instanceof DSSSavedModelIdentifier) {
                            DSSSavedModelIdentifier dssSavedModelIdentifier = (DSSSavedModelIdentifier) dssItemIdentifier;
                            auditObj.with("type", "saved-model")
                                    .with("nodeId", dssSavedModelIdentifier.nodeId)
                                    .with("projectKey", dssSavedModelIdentifier.projectKey)
                                    .with("savedModelId", dssSavedModelIdentifier.savedModelId);
                        } else if (dssItemIdentifier instanceof DSSRetrievableKnowledgeIdentifier) {
                            DSSRetrievableKnowledgeIdentifier dssRetrievableKnowledgeIdentifier = (DSSRetrievableKnowledgeIdentifier) dssItemIdentifier;
                            auditObj.with("type", "retrievable-knowledge")
                                    .with("nodeId", dssRetrievableKnowledgeIdentifier.nodeId)
                                    .with("projectKey", dssRetrievableKnowledgeIdentifier.projectKey)
                                    .with("retrievableKnowledgeId", dssRetrievableKnowledgeIdentifier.retrievableKnowledgeId);
                        } else if (dssItemIdentifier instanceof DSSDatasetIdentifier) {
                            DSSDatasetIdentifier dssDatasetIdentifier = (DSSDatasetIdentifier) dssItemIdentifier;
                            auditObj.with("type", "dataset")
                                    .with("nodeId", dssDatasetIdentifier.nodeId)
                                    .with("projectKey", dssDatasetIdentifier.projectKey)
                                    .with("datasetName", dssDatasetIdentifier.datasetName);
                        } else if (dssItemIdentifier instanceof DSSBundleIdentifier) {
                            DSSBundleIdentifier dssBundleIdentifier = (DSSBundleIdentifier) dssItemIdentifier;
                            auditObj.with("type", "bundle")
                                    .with("nodeId", dssBundleIdentifier.nodeId)
                                    .with("projectKey", dssBundleIdentifier.projectKey)
                                    .with("bundleId", dssBundleIdentifier.bundleId);
                        } else if (dssItemIdentifier instanceof DSSProjectIdentifier) {
                            DSSProjectIdentifier dssProjectIdentifier = (DSSProjectIdentifier) dssItemIdentifier;
                            auditObj.with("type", "project")
                                    .with("nodeId", dssProjectIdentifier.nodeId)
                                    .with("projectKey", dssProjectIdentifier.projectKey);
                        }
                        // If no branch matched, the event is still emitted, but with no type or id
                        // fields.
                        auditObj.emit();
                        return null;
                    } catch (Exception e) {
                        // This catch handles both validation and deletion failures, so a rejected
                        // identifier and a failed delete are audited alike.
                        auditTrailService.failure("dss-item-delete", e).emit();
                        throw e;
                    }
                }

                public FuturePayload getPayload() {
                    return FuturePayload.newSimple("dssItemDelete", "Delete DSS item");
                }
            };

            logger.debugV("Future ID: %s, starting DSS sync (delete-item)", futureThread.jobId);
            return futureService.runFuture(futureThread, 0, new TypeToken<FutureResponse<Void>>() {
            });
        } catch (Exception e) {
            auditTrailService.failure("dss-item-delete", e).emit();
            throw e;
        }
    }

    /**
     * Answers synchronously, with no future and no request body. The response holds only whether
     * the authenticated caller is an admin.
     */
    @AuditedCall({"msgType", "dss-govern-instance-status-get"})
    @RequestMapping(value = "/publicapi/dss/status", method = RequestMethod.GET)
    public void getGovernInstanceStatus(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        // The identity resolved here is the only input; the handler does no other lookup.
        AuthCtx authCtx = authService.getTicketOrKey_NT(req);
        GovernInstanceStatus status = new GovernInstanceStatus();
        // Only isAdmin is set; any other fields of GovernInstanceStatus stay at their defaults
        // when it is serialized.
        status.isAdmin = authCtx.isAdmin();
        // Written straight to the servlet response as JSON. Unlike the future-based handlers, this
        // method carries no ResponseBody annotation.
        writeJSON(resp, status);
    }

    /**
     * Uses POST because the list of item identifiers to look up travels in the request body.
     */
    @AuditedCall({"msgType", "dss-governance-status-get"})
    @RequestMapping(value = "/publicapi/dss/governance-status", method = RequestMethod.POST)
    public void getGovernanceStatus(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        AuthCtx authCtx = authService.getTicketOrKey_NT(req);
        DSSItemIdentifierList dssItemIdentifierList = getRequestBodyAs(req, DSSItemIdentifierList.class);
        // The AuthCtx is passed along with the list, and the status service produces the whole
        // result list in one call.
        DSSItemGovernanceStatusList dssItemGovernanceStatusList = dssIntegrationStatusService.getGovernanceStatusList(authCtx, dssItemIdentifierList);
        writeJSON(resp, dssItemGovernanceStatusList);
    }

    /**
     * Stores evaluation metrics for one saved-model version. The audit event names that version by
     * its node, project, saved model and full version id.
     */
    @AuditInline
    @RequestMapping(value = "/publicapi/dss/saved-model-version/evaluation-metrics/partial-sync", method = RequestMethod.POST)
    @ResponseBody
    @GovernAction(ActionType.DSS_EVALUATION_METRICS_PARTIAL_SYNC)
    public FutureResponse<Void> partialSyncEvaluationMetrics(HttpServletRequest req) throws Exception {
        try {
            AuthCtx authCtx = authService.getTicketOrKey_NT(req);
            // The metrics body carries dssSavedModelVersionIdentifier, which the audit below reads
            // once the sync has succeeded.
            DSSSavedModelVersionEvaluationMetrics dssSavedModelVersionEvaluationMetrics = getRequestBodyAs(req, DSSSavedModelVersionEvaluationMetrics.class);

            logger.debugV("Incoming DSS sync (partial-sync-evaluations): %s", dssSavedModelVersionEvaluationMetrics);
            GovernActionSimpleFutureThread<Void> futureThread = new GovernActionSimpleFutureThread<Void>(authCtx,
                    ActionType.DSS_EVALUATION_METRICS_PARTIAL_SYNC) {
                @Override
                protected Void compute() throws Exception {
                    try {
                        // Resolves to the partialSync overload that takes
                        // DSSSavedModelVersionEvaluationMetrics, not the DSSProject overload used
                        // by the project endpoint.
                        dssIntegrationService.partialSync(authCtx, dssSavedModelVersionEvaluationMetrics);
                        auditTrailService.generic("dss-saved-model-version-evaluation-metrics-partial-sync")
                                .with("nodeId", dssSavedModelVersionEvaluationMetrics.dssSavedModelVersionIdentifier.nodeId)
                                .with("projectKey", dssSavedModelVersionEvaluationMetrics.dssSavedModelVersionIdentifier.projectKey)
                                .with("savedModelId", dssSavedModelVersionEvaluationMetrics.dssSavedModelVersionIdentifier.savedModelId)
                                .with("fullModelVersionId", dssSavedModelVersionEvaluationMetrics.dssSavedModelVersionIdentifier.fullModelVersionId)
                                .emit();
                        return null;
                    } catch (Exception e) {
                        // This message type is longer than the others, and it must match the outer
                        // catch exactly for the two failure paths to be grouped together.
                        auditTrailService.failure("dss-saved-model-version-evaluation-metrics-partial-sync", e).emit();
                        throw e;
                    }
                }

                public FuturePayload getPayload() {
                    return FuturePayload.newSimple("dssEvaluationMetricsPartialSync", "Partial Sync DSS Evaluation Metrics");
                }
            };

            logger.debugV("Future ID: %s, starting DSS sync (partial-sync-evaluations)", futureThread.jobId);
            return futureService.runFuture(futureThread, 0, new TypeToken<FutureResponse<Void>>() {
            });
        } catch (Exception e) {
            auditTrailService.failure("dss-saved-model-version-evaluation-metrics-partial-sync", e).emit();
            throw e;
        }
    }

    /**
     * Full sync of deployer items for one node. The audit records only nodeId from the body, not
     * the individual items.
     */
    @AuditInline
    @RequestMapping(value = "/publicapi/dss/deployer/full-sync", method = RequestMethod.POST)
    @ResponseBody
    @GovernAction(ActionType.DSS_DEPLOYER_FULL_SYNC)
    public FutureResponse<Void> fullSyncDeployer(HttpServletRequest req) throws Exception {
        try {
            AuthCtx authCtx = authService.getTicketOrKey_NT(req);
            DSSDeployerItems dssDeployerItems = getRequestBodyAs(req, DSSDeployerItems.class);

            logger.debugV("Incoming Deployer sync (full-sync-deployer): %s", dssDeployerItems);
            GovernActionSimpleFutureThread<Void> futureThread = new GovernActionSimpleFutureThread<Void>(authCtx,
                    ActionType.DSS_DEPLOYER_FULL_SYNC) {
                public FuturePayload getPayload() {
                    return FuturePayload.newSimple("dssDeployerFullSync", "Full Sync Deployer");
                }

                @Override
                protected Void compute() throws Exception {
                    try {
                        // deployerFullSync gets the whole DSSDeployerItems object; the only
                        // difference from the partial handler is the service method it calls.
                        dssIntegrationService.deployerFullSync(authCtx, dssDeployerItems);
                        auditTrailService.generic("dss-deployer-full-sync")
                                .with("nodeId", dssDeployerItems.nodeId)
                                .emit();
                        return null;
                    } catch (Exception e) {
                        auditTrailService.failure("dss-deployer-full-sync", e).emit();
                        throw e;
                    }
                }
            };

            logger.debugV("Future ID: %s, starting Deployer sync (full-sync-deployer)", futureThread.jobId);
            return futureService.runFuture(futureThread, 0, new TypeToken<FutureResponse<Void>>() {
            });
        } catch (Exception e) {
            auditTrailService.failure("dss-deployer-full-sync", e).emit();
            throw e;
        }
    }

    /**
     * Same flow as fullSyncDeployer, but it calls deployerPartialSync and uses its own action
     * type, payload key and audit message.
     */
    @AuditInline
    @RequestMapping(value = "/publicapi/dss/deployer/partial-sync", method = RequestMethod.POST)
    @ResponseBody
    @GovernAction(ActionType.DSS_DEPLOYER_PARTIAL_SYNC)
    public FutureResponse<Void> partialSyncDeployer(HttpServletRequest req) throws Exception {
        try {
            AuthCtx authCtx = authService.getTicketOrKey_NT(req);
            DSSDeployerItems dssDeployerItems = getRequestBodyAs(req, DSSDeployerItems.class);

            logger.debugV("Incoming Deployer sync (partial-sync-deployer): %s", dssDeployerItems);
            GovernActionSimpleFutureThread<Void> futureThread = new GovernActionSimpleFutureThread<Void>(authCtx,
                    ActionType.DSS_DEPLOYER_PARTIAL_SYNC) {
                @Override
                protected Void compute() throws Exception {
                    try {
                        // On success the event carries the nodeId of the submitted items; on
                        // failure only the exception is recorded.
                        dssIntegrationService.deployerPartialSync(authCtx, dssDeployerItems);
                        auditTrailService.generic("dss-deployer-partial-sync")
                                .with("nodeId", dssDeployerItems.nodeId)
                                .emit();
                        return null;
                    } catch (Exception e) {
                        auditTrailService.failure("dss-deployer-partial-sync", e).emit();
                        throw e;
                    }
                }

                public FuturePayload getPayload() {
                    return FuturePayload.newSimple("dssDeployerPartialSync", "Partial Sync Deployer");
                }
            };

            logger.debugV("Future ID: %s, starting Deployer sync (partial-sync-deployer)", futureThread.jobId);
            return futureService.runFuture(futureThread, 0, new TypeToken<FutureResponse<Void>>() {
            });
        } catch (Exception e) {
            auditTrailService.failure("dss-deployer-partial-sync", e).emit();
            throw e;
        }
    }

    /**
     * Deletes one deployer item. It parses the same general identifier type as deleteDSSItem but
     * checks it with the deployer validator, and it tags the audit event with the four deployer
     * identifier kinds.
     */
    @AuditInline
    @RequestMapping(value = "/publicapi/dss/delete-deployer", method = RequestMethod.POST)
    @ResponseBody
    @GovernAction(ActionType.DSS_DEPLOYER_ITEM_DELETE)
    public FutureResponse<Void> deleteDeployerItem(HttpServletRequest req) throws Exception {
        try {
            AuthCtx authCtx = authService.getTicketOrKey_NT(req);
            // Parsed as the general DSSItemIdentifier; which deployer kinds are accepted is
            // decided by the validator inside compute, not by the parse.
            DSSItemIdentifier dssDeployerItemIdentifier = getRequestBodyAs(req, DSSItemIdentifier.class);

            logger.debugV("Incoming Deployer sync (delete-item): %s", dssDeployerItemIdentifier);
            GovernActionSimpleFutureThread<Void> futureThread = new GovernActionSimpleFutureThread<Void>(authCtx,
                    ActionType.DSS_DEPLOYER_ITEM_DELETE) {
                public FuturePayload getPayload() {
                    return FuturePayload.newSimple("dssDeployerItemDelete", "Delete deployer item");
                }

                @Override
                protected Void compute() throws Exception {
                    try {
                        // As in deleteDSSItem, validation happens before deleteDeployerItem, so a
                        // rejected identifier never reaches the service and is audited as a
                        // failure.
                        dssDeployerItemIdentifier.accept(new DSSDeployerItemIdentifierValidator());
                        dssIntegrationService.deleteDeployerItem(authCtx, dssDeployerItemIdentifier);
                        AuditTrailService.EmittableAuditObj auditObj = auditTrailService.generic("dss-deployer-item-delete");
                        // Infra identifiers record infraId, and deployment identifiers record
                        // deploymentId. Any other type leaves the event with only its message type
                        // before emit.
                        if (dssDeployerItemIdentifier instanceof DSSAPIDeployerInfraIdentifier) {
                            DSSAPIDeployerInfraIdentifier dssAPIDeployerInfraIdentifier = (DSSAPIDeployerInfraIdentifier) dssDeployerItemIdentifier;
                            auditObj.with("type", "api-deployer-infra")
                                    .with("nodeId", dssAPIDeployerInfraIdentifier.nodeId)
                                    .with("infraId", dssAPIDeployerInfraIdentifier.infraId);
                        } else if (dssDeployerItemIdentifier instanceof DSSAPIDeployerDeploymentIdentifier) {
                            DSSAPIDeployerDeploymentIdentifier dssAPIDeployerDeploymentIdentifier = (DSSAPIDeployerDeploymentIdentifier) dssDeployerItemIdentifier;
                            auditObj.with("type", "api-deployer-deployment")
                                    .with("nodeId", dssAPIDeployerDeploymentIdentifier.nodeId)
                                    .with("deploymentId", dssAPIDeployerDeploymentIdentifier.deploymentId);
                        } else if (dssDeployerItemIdentifier instanceof DSSProjectDeployerInfraIdentifier) {
                            DSSProjectDeployerInfraIdentifier dssProjectDeployerInfraIdentifier = (DSSProjectDeployerInfraIdentifier) dssDeployerItemIdentifier;
                            auditObj.with("type", "project-deployer-infra")
                                    .with("nodeId", dssProjectDeployerInfraIdentifier.nodeId)
                                    .with("infraId", dssProjectDeployerInfraIdentifier.infraId);
                        } else if (dssDeployerItemIdentifier instanceof DSSProjectDeployerDeploymentIdentifier) {
                            DSSProjectDeployerDeploymentIdentifier dssProjectDeployerDeploymentIdentifier = (DSSProjectDeployerDeploymentIdentifier) dssDeployerItemIdentifier;
                            auditObj.with("type", "project-deployer-deployment")
                                    .with("nodeId", dssProjectDeployerDeploymentIdentifier.nodeId)
                                    .with("deploymentId", dssProjectDeployerDeploymentIdentifier.deploymentId);
                        }
                        auditObj.emit();
                        return null;
                    } catch (Exception e) {
                        auditTrailService.failure("dss-deployer-item-delete", e).emit();
                        throw e;
                    }
                }
            };

            // The log wording differs from the other handlers, but it still logs the job id just
            // before submission.
            logger.debugV("Future ID: %s, incoming Deployer sync (delete-item)", futureThread.jobId);
            return futureService.runFuture(futureThread, 0, new TypeToken<FutureResponse<Void>>() {
            });
        } catch (Exception e) {
            auditTrailService.failure("dss-deployer-item-delete", e).emit();
            throw e;
        }
    }

    /**
     * A static logger shared by every handler, used only for debug messages about incoming
     * payloads and job ids.
     */
    private static final DKULogger logger = DKULogger.getLogger("gh.public-controllers.dss");
}
