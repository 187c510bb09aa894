// Stand-in for the platform's listener of published events.
package com.daltetra.dip.server.notifications;

@FunctionalInterface
public interface DSSEventListener<E> {
    void on(E evt) throws Exception;
}
