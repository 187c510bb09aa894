// Stand-in for the platform's ticket authentication: resolves the x-dku-apiticket header to the ticket's AuthCtx.
package com.daltetra.dip.security.auth;

import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.exceptions.NotAuthenticatedException;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.tickets.APITicketService;

import jakarta.servlet.http.HttpServletRequest;

import java.io.IOException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class TicketAuthService {
    public static final String TICKET_HEADER = "x-dku-apiticket";

    @Autowired
    private APITicketService ticketService;

    private APITicketService.Ticket getMandTicket(HttpServletRequest req) throws DKUSecurityException {
        String secret = req.getHeader(TICKET_HEADER);
        if (secret == null) {
            throw new NotAuthenticatedException("API ticket not provided", "no-authentication");
        }
        APITicketService.Ticket t = ticketService.getTicketBySecret(secret.trim());
        if (t == null) {
            throw new NotAuthenticatedException("Invalid or expired API ticket", "invalid-api-ticket");
        }
        return t;
    }

    public AuthCtx getMandTicketAuthCtx(HttpServletRequest req) throws DKUSecurityException, IOException {
        return getMandTicket(req).getAuthCtx();
    }

    public APITicketService.TicketUsage getAndUseMandTicket(HttpServletRequest req) throws DKUSecurityException, IOException {
        APITicketService.Ticket t = getMandTicket(req);
        return new APITicketService.TicketUsage(t, t.getAuthCtx());
    }
}
