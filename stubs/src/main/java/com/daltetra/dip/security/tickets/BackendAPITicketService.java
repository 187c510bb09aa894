// Stand-in for the platform's in-memory API ticket store of the backend.
package com.daltetra.dip.security.tickets;

import org.springframework.stereotype.Service;

@Service
public class BackendAPITicketService extends APITicketService {
}
