/*
 * Serves admin-only endpoints that read and replace the SSO, LDAP and Azure AD sections of the
 * shared general settings record. Each GET resolves the caller from the request, checks admin
 * rights and reads one section inside a read transaction, then writes that section as JSON after
 * the transaction closes. Each PUT does the same check in its own read transaction, parses the
 * body, then opens a write transaction as that caller. Inside it, it reads the whole settings
 * record, replaces one section, saves, commits and echoes the submitted section back.
 */
package com.daltetra.gh.server.api.admin;

import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.SSOSettings;
import com.daltetra.dip.security.azure.AzureADSettings;
import com.daltetra.dip.security.ldap.LdapSettings;
import com.daltetra.dip.server.api.PublicAPIControllerBase;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.gh.dao.GeneralSettingsDAO;
import com.daltetra.gh.security.IPermissionsService;
import com.daltetra.gh.security.auth.MetaAuthService;
import com.daltetra.gh.security.sso.GHSSOService;
import com.daltetra.gh.server.services.GeneralSettingsService;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

@Controller
public class PublicAPIIAMController extends PublicAPIControllerBase {

    @Autowired
    private MetaAuthService authService;

    @Autowired
    private IPermissionsService permissionsService;

    @Autowired
    private TransactionService transactionService;

    @Autowired
    private GeneralSettingsService generalSettingsService;

    @Autowired
    private GHSSOService dssssoService;

    @RequestMapping(value = "/publicapi/admin/iam/sso-settings", method = RequestMethod.GET)
    public void getSSOSettings(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        SSOSettings ssoSettings;
        // The caller is resolved and checked before any settings are read, and the section is kept
        // in a local so the JSON is written only after the transaction has closed.
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            permissionsService.checkAdmin(authCtx);
            ssoSettings = generalSettingsService.read().ssoSettings;
        }
        writeJSON(resp, ssoSettings);
    }

    @RequestMapping(value = "/publicapi/admin/iam/sso-settings", method = RequestMethod.PUT)
    public void updateSSOSettings(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        AuthCtx authCtx;
        // The admin check runs in a short read transaction before the body is parsed, and the
        // resolved authCtx is kept for opening the write transaction and for the save.
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getTicketOrKey(req);
            permissionsService.checkAdmin(authCtx);
        }
        // Parsing happens between the two transactions, so neither one is held open while the
        // request body is read.
        SSOSettings ssoSettings = getRequestBodyAs(req, SSOSettings.class);
        try (RWTransaction t = transactionService.beginWriteAsLoggedInUser(authCtx)) {
            // The full record is re-read inside the write transaction so that only the SSO section
            // changes and the LDAP and Azure AD sections keep their stored values.
            GeneralSettingsDAO.GeneralSettings generalSettings = generalSettingsService.read();
            generalSettings.ssoSettings = ssoSettings;
            generalSettingsService.save(authCtx, generalSettings);
            // Commit comes after save; an exception from save leaves the try block before this
            // line, so the commit is skipped.
            t.commit("Save SSO settings");
        }
        // The response is the section as parsed from the request, not a fresh read from storage.
        writeJSON(resp, ssoSettings);
    }

    /**
     * Same read pattern as the SSO endpoint, returning the LDAP section of the settings record.
     */
    @RequestMapping(value = "/publicapi/admin/iam/ldap-settings", method = RequestMethod.GET)
    public void getLDAPSettings(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        LdapSettings ldapSettings;
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            permissionsService.checkAdmin(authCtx);
            ldapSettings = generalSettingsService.read().ldapSettings;
        }
        writeJSON(resp, ldapSettings);
    }

    @RequestMapping(value = "/publicapi/admin/iam/ldap-settings", method = RequestMethod.PUT)
    public void updateLDAPSettings(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        AuthCtx authCtx;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getTicketOrKey(req);
            permissionsService.checkAdmin(authCtx);
        }
        // The LDAP body is parsed only after the admin check has passed.
        LdapSettings ldapSettings = getRequestBodyAs(req, LdapSettings.class);
        try (RWTransaction t = transactionService.beginWriteAsLoggedInUser(authCtx)) {
            GeneralSettingsDAO.GeneralSettings generalSettings = generalSettingsService.read();
            // Only the LDAP section is replaced on the freshly read record.
            generalSettings.ldapSettings = ldapSettings;
            generalSettingsService.save(authCtx, generalSettings);
            t.commit("Save LDAP settings");
        }
        writeJSON(resp, ldapSettings);
    }

    /**
     * Same read pattern again, returning the Azure AD section.
     */
    @RequestMapping(value = "/publicapi/admin/iam/azure-ad-settings", method = RequestMethod.GET)
    public void getAzureADSettings(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        AzureADSettings azureADSettings;
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            permissionsService.checkAdmin(authCtx);
            azureADSettings = generalSettingsService.read().azureADSettings;
        }
        writeJSON(resp, azureADSettings);
    }

    @RequestMapping(value = "/publicapi/admin/iam/azure-ad-settings", method = RequestMethod.PUT)
    public void updateAzureADSettings(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        AuthCtx authCtx;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getTicketOrKey(req);
            permissionsService.checkAdmin(authCtx);
        }
        AzureADSettings azureADSettings = getRequestBodyAs(req, AzureADSettings.class);
        try (RWTransaction t = transactionService.beginWriteAsLoggedInUser(authCtx)) {
            GeneralSettingsDAO.GeneralSettings generalSettings = generalSettingsService.read();
            // Only the Azure AD section is replaced; the other sections stay as they were read in
            // this same transaction.
            generalSettings.azureADSettings = azureADSettings;
            generalSettingsService.save(authCtx, generalSettings);
            t.commit("Save Azure AD settings");
        }
        writeJSON(resp, azureADSettings);
    }
}
