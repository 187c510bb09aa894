/*
 * Single admin endpoint that triggers a resynchronisation of all user mappings. The caller is
 * resolved and passed to checkAdmin first, then syncAllMappings runs inside a write transaction
 * from beginWriteAsDSS, which try-with-resources closes before an empty JSON object is written
 * back.
 */
package com.daltetra.gh.core.publicapi.admin;

import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.api.PublicAPIControllerBase;
import com.daltetra.dip.server.controllers.AuditedCall;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.gh.core.context.GovernAction;
import com.daltetra.gh.core.models.history.ActionType;
import com.daltetra.gh.core.services.security.mappings.IUsersMappingsService;
import com.daltetra.gh.security.IPermissionsService;
import com.daltetra.gh.security.auth.MetaAuthService;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

@Controller public class PublicAPIAdminUsersMappingsController extends PublicAPIControllerBase {

	@Autowired private MetaAuthService authService;
	
	@Autowired private IUsersMappingsService usersMappingsService;
	@Autowired private IPermissionsService permissionsService;
	@Autowired private TransactionService transactionService;
	
	@AuditedCall({
		"msgType", "users-mappings-sync"
	})
	@RequestMapping(value="/publicapi/admin/users-mappings/sync", method=RequestMethod.POST)
	@GovernAction(ActionType.USERS_MAPPING_SYNC)
	public void get(HttpServletRequest req, HttpServletResponse resp) throws Exception {
		AuthCtx authCtx = authService.getTicketOrKey_NT(req);
		permissionsService.checkAdmin(authCtx);
		// syncAllMappings receives no caller context; resolving the caller and the admin check
		// above are the only steps tied to the requesting user.
		try (RWTransaction t = transactionService.beginWriteAsDSS()) {
			usersMappingsService.syncAllMappings();
		}
		writeEmptyJSONObj(resp);
	}
	
}
