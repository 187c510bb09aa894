// Stand-in for the platform's API tickets: short-lived secrets (header x-dku-apiticket) that carry an AuthCtx, e.g. for Python scripts calling the public API.
package com.daltetra.dip.security.tickets;

import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.security.AuthCtx;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public abstract class APITicketService {
    /** A ticket not expired explicitly stops working after this time anyway. */
    public static final long MAX_TICKET_LIFETIME_MS = 24L * 3600 * 1000;
    private static final SecureRandom RANDOM = new SecureRandom();

    public static class Ticket {
        public String id;
        public String name;
        public long creationTime;
        private transient String secret;
        private transient Object owner;
        private final AuthCtx originalUser;
        private boolean refreshableAuthCtx = true;
        private volatile boolean expired;

        Ticket(String id, String secret, String name, AuthCtx originalUser, Object owner) {
            this.id = id;
            this.secret = secret;
            this.name = name;
            this.originalUser = originalUser;
            this.owner = owner;
            this.creationTime = System.currentTimeMillis();
        }

        public String getSecret() {
            return secret;
        }

        public AuthCtx getOriginalUser() {
            return originalUser;
        }

        public Object getOwner() {
            return owner;
        }

        /** A refreshable ticket re-reads the user or key state at each use; a non-refreshable one keeps the original context. */
        public Ticket withRefreshableAuthCtx(boolean refreshable) {
            this.refreshableAuthCtx = refreshable;
            return this;
        }

        public boolean isRefreshableAuthCtx() {
            return refreshableAuthCtx;
        }

        public boolean isExpired() {
            return expired || System.currentTimeMillis() - creationTime > MAX_TICKET_LIFETIME_MS;
        }

        public AuthCtx getAuthCtx() throws IOException, DKUSecurityException {
            return refreshableAuthCtx ? originalUser.refresh() : originalUser;
        }
    }

    /** One use of a ticket, for the duration of a request. */
    public static class TicketUsage implements AutoCloseable {
        private final Ticket ticket;
        private final AuthCtx authCtx;

        public TicketUsage(Ticket ticket, AuthCtx authCtx) {
            this.ticket = ticket;
            this.authCtx = authCtx;
        }

        public Ticket getTicket() {
            return ticket;
        }

        public AuthCtx getAuthCtx() {
            return authCtx;
        }

        @Override
        public void close() {
        }
    }

    private final Map<String, Ticket> ticketsById = new ConcurrentHashMap<>();

    public Ticket createTicket(AuthCtx authCtx, String name, Object owner) {
        if (authCtx == null) throw new IllegalArgumentException("A ticket needs an auth context");
        byte[] b = new byte[32];
        RANDOM.nextBytes(b);
        String secret = "tk-" + Base64.getUrlEncoder().withoutPadding().encodeToString(b);
        byte[] idb = new byte[9];
        RANDOM.nextBytes(idb);
        String id = Base64.getUrlEncoder().withoutPadding().encodeToString(idb);
        Ticket t = new Ticket(id, secret, name, authCtx, owner);
        ticketsById.put(id, t);
        purgeExpired();
        return t;
    }

    public void expireTicket(Ticket ticket) {
        if (ticket == null) return;
        ticket.expired = true;
        ticketsById.remove(ticket.id);
    }

    /** The active ticket with this secret, or null. */
    public Ticket getTicketBySecret(String secret) {
        if (secret == null) return null;
        byte[] s = secret.getBytes(StandardCharsets.UTF_8);
        for (Ticket t : ticketsById.values()) {
            if (!t.isExpired() && MessageDigest.isEqual(s, t.secret.getBytes(StandardCharsets.UTF_8))) {
                return t;
            }
        }
        return null;
    }

    public List<Ticket> getAllActiveTickets() {
        purgeExpired();
        return new ArrayList<>(ticketsById.values());
    }

    private void purgeExpired() {
        ticketsById.values().removeIf(Ticket::isExpired);
    }
}
