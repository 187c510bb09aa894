/*
 * Stores, removes and serves images through ImageService, with a type and an id selecting each
 * image. Writes accept only type USER, and only for an admin or for the user whose associated user
 * matches the id. Any other type is rejected with IllegalArgumentException before the service is
 * called. Reads require an authenticated user and support HTTP caching through Last-Modified,
 * If-Modified-Since and Expires. Every endpoint turns a blank or literal "undefined" projectKey
 * into null before use.
 */
package com.daltetra.gh.server.controllers;

import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.controllers.AuditNotNeeded;
import com.daltetra.dip.server.controllers.DIPInternalControllerBase;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.Id;
import org.apache.commons.io.IOUtils;
import com.daltetra.gh.security.auth.UIAuthService;
import com.daltetra.gh.server.services.ImageService;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.mutable.MutableLong;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;

@Controller
public class ImageController extends DIPInternalControllerBase {

    @AuditNotNeeded
    @RequestMapping("/api/image/set-image")
    public void setTotem(
            HttpServletRequest req,
            HttpServletResponse resp,
            @RequestParam String projectKey,
            @RequestParam String type,
            @RequestParam String id,
            @RequestParam String dataUrl) throws IOException, DKUSecurityException {
        // A blank projectKey or the literal text "undefined" both reach the service as null.
        if (StringUtils.isBlank(projectKey) || "undefined".equals(projectKey))
            projectKey = null;
        // The permission check and the image write share one write transaction. A throw before
        // commit closes it without committing.
        try (RWTransaction t = transactionService.beginWriteForUI(req, false)) {
            AuthCtx u = authService.getMandatoryUser(req);
            if ("USER".equals(type)) {
                // The empty branch is the allowed path. For example, a non-admin sending id equal
                // to their own associated user passes, while any other id throws.
                if (u.isAdmin() || u.getAssociatedDSSUser().equals(id)) {}
                else {
                    throw new DKUSecurityException("You are not allowed to change another user's image");
                }
            } else {
                throw new IllegalArgumentException("Failed to check permissions with type=" + type + "; projectKey=" + projectKey);
            }

            String encodingPrefix = "base64,";
            // For "data:image/png;base64,AAAA", indexOf finds "base64," at 15, and adding its
            // length 7 gives 22, the first character of the payload. If the prefix is absent,
            // indexOf gives -1 and decoding starts at index 6.
            int contentStartIndex = dataUrl.indexOf(encodingPrefix) + encodingPrefix.length();
            byte[] imageData = Base64.decodeBase64(dataUrl.substring(contentStartIndex));
            service.setImage(projectKey, type, id, imageData);
            // The id is echoed back as JSON before the commit.
            writeJSON(resp, new Id(id));
            t.commit("Updated image for " + type + " " + id);
        }
    }

    @AuditNotNeeded
    @RequestMapping("/api/image/remove-image")
    public void removeTotem(
            HttpServletRequest req,
            HttpServletResponse resp,
            @RequestParam(value ="projectKey", required=false) String projectKey,
            @RequestParam String type,
            @RequestParam String id) throws IOException, DKUSecurityException {

        if (StringUtils.isBlank(projectKey) || "undefined".equals(projectKey))
            projectKey = null;
        
        try (RWTransaction t = transactionService.beginWriteForUI(req, true)) {
            // Authenticates with the NoXSRF variant, unlike setTotem.
            AuthCtx u = authService.getMandatoryUserNoXSRF(req);
            if ("USER".equals(type)) {
                if (u.isAdmin() || u.getAssociatedDSSUser().equals(id)) {}
                else {
                    throw new DKUSecurityException("You are not allowed to remove another user's image");
                }
            } else {
                throw new IllegalArgumentException("Failed to check permissions with type=" + type + "; projectKey=" + projectKey);
            }
            service.removeImage(projectKey, type, id);
            // Every type other than USER has already thrown above, so this condition always holds
            // here and every successful removal is committed.
            if ("USER".equals(type)) {
                t.commit("Removed image for user " + id);
            }
        }
    }

    @AuditNotNeeded
    @RequestMapping("/api/image/get-image")
    public void anyTotem(HttpServletRequest req, HttpServletResponse resp,
            @RequestParam(value= "size", required=false) String requestedSize,
            @RequestParam(value = "projectKey", required=false) String projectKey,
            @RequestParam(value = "type", required=true) String type,
            @RequestParam(value = "id", required=true) String id,
            @RequestParam(value = "hash", required=false) String hash,
            @RequestParam(value = "color", required=false) String color,
            @RequestParam(value = "pattern", required=false) Integer pattern,
            @RequestParam(value = "initials", required=false) String initials,
            @RequestParam(value = "dashboardId", required=false) String dashboardId
            ) throws IOException, DKUSecurityException {

        if (StringUtils.isBlank(projectKey) || "undefined".equals(projectKey))
            projectKey = null;
        
        // These are declared outside the try so they can be used after the read transaction
        // closes. lastModified is handed to getImage as a mutable holder and read afterwards for
        // the headers.
        long ifModifiedSince;
        MutableLong lastModified;
        InputStream picData;
        try (Transaction t = transactionService.beginRead()) {
            authService.getMandatoryUserNoXSRF(req);

            // Per the servlet API, getDateHeader returns -1 when the header is absent. The
            // comparison below then yields 304 only if lastModified is -1 or less.
            ifModifiedSince = req.getDateHeader("If-Modified-Since");
            lastModified = new MutableLong();
            picData = service.getImage(projectKey, type, id, requestedSize, lastModified, color, pattern, initials);
        }

        // A null stream from the service becomes a bodiless 404.
        if (picData == null) {
            resp.setStatus(HttpServletResponse.SC_NOT_FOUND);
            return; //no picture found
        }

        resp.setDateHeader("Last-Modified", lastModified.longValue());
        resp.setContentType("image/png");
        // With a usable hash, the response may be cached for a day, 24*3600*1000 = 86,400,000 ms,
        // which still fits in an int. Otherwise it may be cached for 60,000 ms.
        if (!StringUtils.isBlank(hash) && !"undefined".equals(hash)) {
            resp.addDateHeader("Expires", System.currentTimeMillis() + 24 * 3600 * 1000);
        } else {
            resp.addDateHeader("Expires", System.currentTimeMillis() + 60 * 1000);
        }
        try {
            // An image not modified after the client's copy gets 304 with no body. For example,
            // lastModified 5000 against If-Modified-Since 5000 gives 304, while 6000 sends the
            // bytes.
            if (lastModified.longValue() <= ifModifiedSince) {
                resp.setStatus(HttpServletResponse.SC_NOT_MODIFIED);
            } else {
                IOUtils.copy(picData, resp.getOutputStream());
            }
        } finally {
            // The stream is closed in both the 304 and the copy paths, and also when the copy
            // throws.
            picData.close();
        }
    }

    @Autowired
    ImageService service;

    @Autowired
    UIAuthService authService;

    @Autowired
    TransactionService transactionService;

}
