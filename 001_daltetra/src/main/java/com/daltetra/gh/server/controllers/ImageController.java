/*
 * Spring controller with three endpoints to set, remove and fetch an image for an entity named by
 * a type and an id. In all three, a blank or "undefined" project key is turned into null before it
 * reaches ImageService. Set and remove work inside a write transaction: they resolve the caller,
 * allow only type "USER" and only the admin or that same user, call the service, then commit.
 * Fetch looks the image up inside a read transaction, then writes the PNG with caching headers
 * after that transaction has closed.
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
import com.daltetra.dss.shadelib.org.apache.commons.io.IOUtils;
import com.daltetra.gh.security.auth.UIAuthService;
import com.daltetra.gh.server.services.ImageService;

import java.io.IOException;
import java.io.InputStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.mutable.MutableLong;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;

@Controller
public class ImageController extends DIPInternalControllerBase {

	private static final int THUMBNAIL_IMAGE_HEIGHT = 150;

	@Autowired
	ImageService service;

	@Autowired
	UIAuthService authService;

	@Autowired
	TransactionService transactionService;

	/**
	 * Expects a data URL whose payload follows "base64,"; the decoded bytes are stored and the id
	 * is echoed back as JSON.
	 */
	@AuditNotNeeded
	@RequestMapping(value = "/api/image/set-image")
	public void setTotem(HttpServletRequest req, HttpServletResponse resp,
			@RequestParam(required = true) String projectKey, // required, even
																// if null or
																// "undefined"
			@RequestParam(required = true) String type, @RequestParam(required = true) String id, @RequestParam(required = true) String dataUrl)
			throws IOException, DKUSecurityException {
		if (StringUtils.isBlank(projectKey) || "undefined".equals(projectKey)) {
			projectKey = null;
		}
		try (RWTransaction transaction = transactionService.beginWriteForUI(req, false)) {
			AuthCtx user = authService.getMandatoryUser(req);
			if("USER".equals(type)) {
				// A non-admin passes only when the id matches the DSS user tied to their own
				// session.
				if(!user.isAdmin() && !user.getAssociatedDSSUser().equals(id)) {
					throw new DKUSecurityException("You are not allowed to change another user's image");
				}
			} else {
				// Every type other than "USER" is rejected here, before any image data is read or
				// stored.
				throw new IllegalArgumentException("Failed to check permissions with type=" + type + "; projectKey=" + projectKey);
			}

			String encodingPrefix = "base64,";
			// For "data:image/png;base64,AAAA", indexOf gives 15, plus 7 gives 22, the first
			// payload character. If the marker is absent, indexOf returns -1 and the substring
			// starts at 6.
			int contentStartIndex = dataUrl.indexOf(encodingPrefix) + encodingPrefix.length();
			byte[] imageData = Base64.decodeBase64(dataUrl.substring(contentStartIndex));
			service.setImage(projectKey, type, id, imageData);
			// The JSON reply is written before the commit, so a failing commit happens after the
			// body has been sent.
			writeJSON(resp, new Id(id));
			transaction.commit("Updated image for " + type + " " + id);
		}
	}
	
	@AuditNotNeeded
	@RequestMapping(value = "/api/image/remove-image")
	public void removeTotem(HttpServletRequest req, HttpServletResponse resp,
			@RequestParam(required = false, value="projectKey") String projectKey,
			@RequestParam(required = true) String type, @RequestParam(required = true) String id)
			throws IOException, DKUSecurityException {
		if (StringUtils.isBlank(projectKey) || "undefined".equals(projectKey)) {
			projectKey = null;
		}
		try (RWTransaction transaction = transactionService.beginWriteForUI(req, true)) {
			// Unlike set, this uses the NoXSRF lookup of the caller.
			AuthCtx user = authService.getMandatoryUserNoXSRF(req);
			if("USER".equals(type)) {
				if(!user.isAdmin() && !user.getAssociatedDSSUser().equals(id)) {
					throw new DKUSecurityException("You are not allowed to remove another user's image");
				}
			} else {
				throw new IllegalArgumentException("Failed to check permissions with type=" + type + "; projectKey=" + projectKey);
			}

			service.removeImage(projectKey, type, id);
			transaction.commit("Removed image for user " + id);
		}
	}

	/**
	 * Returns 404 when the service has no image, 304 when the client's copy is current, and
	 * otherwise the PNG bytes.
	 */
	@AuditNotNeeded
	@RequestMapping(value = "/api/image/get-image")
	public void anyTotem(HttpServletRequest req, HttpServletResponse resp, @RequestParam(required = false, value = "size") String requestedSize,
			@RequestParam(required = false, value = "projectKey") String projectKey,
			@RequestParam(required = true, value = "type") String type,
			@RequestParam(required = true, value = "id") String id,
			@RequestParam(required = false, value = "hash") String hash,
			@RequestParam(required = false, value = "color") String color,
			@RequestParam(required = false, value = "pattern") Integer pattern,
			@RequestParam(required = false, value = "initials") String initials,
			@RequestParam(required = false, value = "dashboardId") String dashboardId) throws IOException, DKUSecurityException {
		if (StringUtils.isBlank(projectKey) || "undefined".equals(projectKey)) {
			projectKey = null;
		}


		final long ifModifiedSince;
		final MutableLong lastModified;
		final InputStream picData;
		// The transaction covers only the auth check and the lookup; the returned stream is read
		// after the transaction has closed.
		try (Transaction transaction = transactionService.beginRead()) {
			authService.getMandatoryUserNoXSRF(req);
			// getDateHeader returns -1 when the header is absent, so the 304 branch below then
			// needs a lastModified of -1 or less.
			ifModifiedSince = req.getDateHeader("If-Modified-Since");
			lastModified = new MutableLong();
			// The service reports the image's modification time by setting the MutableLong passed
			// in.
			picData = service.getImage(projectKey, type, id, requestedSize, lastModified, color, pattern, initials);
		}
		if (picData == null) {
			resp.setStatus(HttpServletResponse.SC_NOT_FOUND);
			return;
		}

		resp.setDateHeader("Last-Modified", lastModified.longValue());
		resp.setContentType("image/png");
		if (!StringUtils.isBlank(hash) && !"undefined".equals(hash)) {
			// With a hash, allow caching for a day
			resp.addDateHeader("Expires", System.currentTimeMillis() + 86400000L);
		} else {
			// Without a hash, only cache for a minute
			resp.addDateHeader("Expires", System.currentTimeMillis() + 60000L);
		}

		try {
			// A lastModified equal to the client's date still counts as unchanged and gets 304
			// with no body.
			if (lastModified.longValue() <= ifModifiedSince) {
				resp.setStatus(HttpServletResponse.SC_NOT_MODIFIED);
			} else {
				IOUtils.copy(picData, resp.getOutputStream());
			}
		} finally {
			// The stream is closed in both branches, including the 304 one where it is never read.
			picData.close();
		}
	}
}
