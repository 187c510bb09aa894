// Stand-in for the platform's base of the events published inside the backend.
package com.daltetra.dip.server.notifications.backend;

import com.daltetra.dip.server.notifications.DSSEvent;

public abstract class BackendEvent extends DSSEvent {
}
