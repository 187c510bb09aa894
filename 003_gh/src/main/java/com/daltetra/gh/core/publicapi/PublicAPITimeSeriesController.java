/*
 * Exposes time-series operations on the public API: reading and deleting datapoints inside an
 * optional timestamp window, creating a series from an optional body of datapoints, and pushing
 * datapoints into an existing series. Every handler first resolves an AuthCtx from the request
 * through authService. It then hands that context, together with the request values, to
 * timeSeriesService. Finally it writes back either the service's result or an empty JSON object.
 * Auditing is declared with @AuditedCall, whose ${...} entries name the handler's path and query
 * parameters, and only the three mutating handlers also carry @GovernAction.
 */
package com.daltetra.gh.core.publicapi;

import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.audit.AuditTrailService;
import com.daltetra.dip.server.api.PublicAPIControllerBase;
import com.daltetra.dip.server.controllers.AuditedCall;
import com.daltetra.dip.utils.JSON;
import com.daltetra.gh.core.context.GovernAction;
import com.daltetra.gh.core.models.history.ActionType;
import com.daltetra.gh.core.models.time_series.TimeSeriesDatapoint;
import com.daltetra.gh.core.services.time_series.ITimeSeriesService;
import com.daltetra.gh.core.services.validation.errors.ValidationException;
import com.daltetra.gh.security.auth.MetaAuthService;
import com.google.common.collect.Sets;
import com.google.gson.reflect.TypeToken;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.Optional;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;

@Controller
public class PublicAPITimeSeriesController extends PublicAPIControllerBase {

    @Autowired
    private AuditTrailService auditTrailService;

    @Autowired
    private MetaAuthService authService;

    @Autowired
    private ITimeSeriesService timeSeriesService;

    /**
     * Retrieves the datapoints occurring between the specified timestamps for a given time-series.
     *
     * <code>Request</code>: GET /publicapi/time-series/{timeSeriesId}?timestampMin={timestampMin}&timestampMax={timestampMax}
     */
    @AuditedCall(value = {
        "msgType", "time-series-get",
        "timeSeriesId", "${timeSeriesId}",
        "timestampMin", "${timestampMin}",
        "timestampMax", "${timestampMax}",
    })
    @RequestMapping(value = "/publicapi/time-series/{timeSeriesId}", method = RequestMethod.GET)
    public void get(HttpServletRequest req, HttpServletResponse resp,
                    @PathVariable String timeSeriesId,
                    @RequestParam(required = false) Long timestampMin,
                    @RequestParam(required = false) Long timestampMax) throws Exception {
        // Both bounds are optional query parameters and reach the service unchanged, so either may
        // be null; how a missing bound widens the window is decided by the service. The service
        // result is serialised straight into the response body.
        AuthCtx authCtx = authService.getTicketOrKey_NT(req);
        writeJSON(resp, timeSeriesService.get(authCtx, timeSeriesId, timestampMin, timestampMax));
    }

    /**
     * Deletes all datapoints occurring between the specified timestamps for a given time-series.
     *
     * <code>Request</code>: DELETE /publicapi/time-series/{timeSeriesId}?timestampMin={timestampMin}&timestampMax={timestampMax}
     */
    @AuditedCall(value = {
        "msgType", "time-series-delete",
        "timeSeriesId", "${timeSeriesId}",
        "timestampMin", "${timestampMin}",
        "timestampMax", "${timestampMax}",
    })
    @RequestMapping(value = "/publicapi/time-series/{timeSeriesId}", method = RequestMethod.DELETE)
    @GovernAction(ActionType.TIMESERIES_DELETE)
    public void delete(HttpServletRequest req, HttpServletResponse resp,
                       @PathVariable String timeSeriesId,
                       @RequestParam(required = false) Long timestampMin,
                       @RequestParam(required = false) Long timestampMax) throws Exception {
        // Uses the same optional window as get. Nothing from the service call is written back; on
        // success the response is an empty JSON object.
        AuthCtx authCtx = authService.getTicketOrKey_NT(req);
        timeSeriesService.delete(authCtx, timeSeriesId, timestampMin, timestampMax);
        writeEmptyJSONObj(resp);
    }

    /**
     * Creates a new time-series, populated with the provided datapoints (none if the body is empty).<br/>
     *
     * <code>Request</code>: POST /publicapi/time-series<br/>
     *                       body: a JSON array of datapoints
     */
    @AuditedCall(value = {
        "msgType", "time-series-create",
    })
    @RequestMapping(value = "/publicapi/time-series", method = RequestMethod.POST)
    @GovernAction(ActionType.TIMESERIES_CREATE)
    public void create(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        AuthCtx authCtx = authService.getTicketOrKey_NT(req);
        // Unlike push, this reads the body with getRequestBodyAsOrNull, and a null result is then
        // replaced by an empty set, so a series can be created with no datapoints. Reading into a
        // Set collapses datapoints that compare equal.
        Set<TimeSeriesDatapoint> datapoints = getRequestBodyAsOrNull(req, new TypeToken<Set<TimeSeriesDatapoint>>() {});
        String idCreated = timeSeriesService.create(authCtx, Optional.ofNullable(datapoints).orElse(Sets.newHashSet()));
        // The only response content is the new series id, wrapped as a one-key JSON object under
        // "id".
        writeJSON(resp, JSON.kv("id", idCreated).get());
    }

    /**
     * Adds new datapoints to a given time-series; upsert defaults to true when not specified.<br/>
     *
     * <code>Request</code>: PUT /publicapi/time-series/{timeSeriesId}?upsert={upsert}<br/>
     *                       body: a JSON array of datapoints, all with the same timeSeriesId as the path
     */
    @AuditedCall(value = {
        "msgType", "time-series-push",
        "timeSeriesId", "${timeSeriesId}",
    })
    @RequestMapping(value = "/publicapi/time-series/{timeSeriesId}", method = RequestMethod.PUT)
    @GovernAction(ActionType.TIMESERIES_PUSH)
    public void push(HttpServletRequest req, HttpServletResponse resp,
                     @PathVariable String timeSeriesId,
                     @RequestParam(required = false) Boolean upsert) throws Exception {
        AuthCtx authCtx = authService.getTicketOrKey_NT(req);
        // Deserialised as a Set, so datapoints that compare equal collapse into one before the id
        // check below.
        Set<TimeSeriesDatapoint> datapoints = getRequestBodyAs(req, new TypeToken<Set<TimeSeriesDatapoint>>() {});
        // Every datapoint must carry the path's series id. The first mismatch throws
        // ValidationException before the service is called, so nothing from the batch is pushed.
        // StringUtils.equals is null-safe, so a datapoint with no timeSeriesId fails the check
        // instead of raising NullPointerException. Example: path ts-1 with a datapoint for ts-2
        // gives "Time-series IDs do not match: ts-1, ts-2".
        datapoints.forEach(dp -> {
            if (!StringUtils.equals(dp.timeSeriesId, timeSeriesId)) {
                throw new ValidationException("Time-series IDs do not match: " + timeSeriesId + ", " + dp.timeSeriesId);
            }
        });
        // A missing upsert parameter counts as true: null gives true, true gives true, and only an
        // explicit false reaches the service as false.
        timeSeriesService.push(authCtx, datapoints, upsert == null || upsert);
        writeEmptyJSONObj(resp);
    }

}
