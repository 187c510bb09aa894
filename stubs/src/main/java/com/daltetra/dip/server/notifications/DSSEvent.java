// Stand-in for the platform's event of the in-process publish/subscribe: listeners subscribe to its name.
package com.daltetra.dip.server.notifications;

public abstract class DSSEvent {
    /** When the event was created, in ms since the epoch */
    public long time = System.currentTimeMillis();

    /** The name the listeners subscribe to */
    public abstract String getName();
}
