/*
 * Exposes two POST endpoints that subscribe the calling user to an artifact at a chosen level or
 * remove that subscription. Both follow one sequence: open a read transaction, resolve the
 * mandatory user from the request inside it, close it, then pass the resulting AuthCtx and request
 * parameters to ISubscriptionsService and return its Subscription as the response body. Each
 * endpoint carries an audit annotation and a GovernAction type matching its operation.
 */
package com.daltetra.gh.core.controllers;

import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.controllers.AuditedCall;
import com.daltetra.dip.server.controllers.DIPInternalControllerBase;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.gh.core.context.GovernAction;
import com.daltetra.gh.core.models.history.ActionType;
import com.daltetra.gh.core.models.subscriptions.Subscription;
import com.daltetra.gh.core.services.subscriptions.ISubscriptionsService;
import com.daltetra.gh.security.auth.UIAuthService;

import jakarta.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * Controller for subscriptions
 */
@Controller
public class SubscriptionsController extends DIPInternalControllerBase {
    /**
     * Used here only to scope user resolution in a read transaction; the service calls run after
     * that transaction has closed.
     */
    @Autowired
    private TransactionService transactionService;
    @Autowired
    private UIAuthService authService;

    @Autowired
    private ISubscriptionsService subscriptionsService;


    /**
     * The audit entry records the artifact and requested level through placeholders named after
     * the request parameters.
     */
    @AuditedCall({"msgType", "artifact-subscribe", "artifactId", "${artifactId}",
                  "subscriptionLevel", "${subscriptionLevel}"})
	@RequestMapping(value = "/api/subscriptions/subscribe", method = RequestMethod.POST)
    @GovernAction(ActionType.SUBSCRIPTION_SUBSCRIBE)
    @ResponseBody
    public Subscription subscribe(HttpServletRequest req,
                                  @RequestParam String artifactId,
                                  @RequestParam Subscription.SubscriptionLevel subscriptionLevel) throws Exception {
        AuthCtx authCtx;
        // The try-with-resources closes the transaction as soon as authCtx is set, so subscribe
        // runs outside it.
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);
        }
        return subscriptionsService.subscribe(authCtx, artifactId, subscriptionLevel);
    }

    /**
     * Only the artifact id is recorded, because unsubscribe takes no level.
     */
    @AuditedCall({"msgType", "artifact-unsubscribe", "artifactId", "${artifactId}"})
	@RequestMapping(value = "/api/subscriptions/unsubscribe", method = RequestMethod.POST)
    @GovernAction(ActionType.SUBSCRIPTION_UNSUBSCRIBE)
    @ResponseBody
    public Subscription unsubscribe(HttpServletRequest req,
                                    @RequestParam String artifactId) throws Exception {
        AuthCtx authCtx;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);
        }
        return subscriptionsService.unsubscribe(authCtx, artifactId);
    }

}
