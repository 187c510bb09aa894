/*
 * Customizes the Spring MVC dispatcher for the JSON API. On refresh it logs the time elapsed since
 * backend startup. Unmatched routes, and NestedServletException raised during dispatch, are turned
 * into error responses through DIPInternalControllerBase's shared helpers. View rendering is
 * switched off.
 */
package com.daltetra.gh.server.controllers;

import com.daltetra.dip.server.controllers.DIPInternalControllerBase;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.gh.GovernServerMain;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.springframework.context.ApplicationContext;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.servlet.DispatcherServlet;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.util.NestedServletException;

public class DKUDispatcherServlet extends DispatcherServlet {

    private static final long serialVersionUID = 1L;

    public DKUDispatcherServlet(WebApplicationContext applicationContext) {
        super(applicationContext);
    }

    @Override
    protected void onRefresh(ApplicationContext context) {
        super.onRefresh(context);
        long now = System.currentTimeMillis();
        // startup_time is the number of milliseconds between GovernServerMain.BACKEND_STARTUP_TIME
        // and the end of this refresh.
        logger.info("DKUDispatcherServlet refreshed - startup_time=" + (now - GovernServerMain.BACKEND_STARTUP_TIME));
    }

    @Override
    public void noHandlerFound(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        logger.error("Not Found (404): '" + req.getRequestURI() + "'");
        // The error code is "NotFound" with status 404, and the requested URI is both logged and
        // included in the message.
        DIPInternalControllerBase.sendErrorExplicit(404, "NotFound", "Not Found: " + req.getRequestURI(), resp);
    }

    /** The API renders no views: a handler that returns nothing answers with an empty body instead of a forward to a view named after the path. */
    @Override
    protected void render(ModelAndView mv, HttpServletRequest request, HttpServletResponse response) {
    }

    @Override
    protected void doDispatch(HttpServletRequest request, HttpServletResponse response) throws Exception {
        try {
            super.doDispatch(request, response);
        } catch (NestedServletException e) {
            logger.error("Caught ERROR", e);
            DIPInternalControllerBase.sendError(e, request, response);
        }
    }

    private static DKULogger logger = DKULogger.getLogger("dku.dispatcher");
}
