/*
 * Backend event carrying no data beyond its fixed name, which getName returns as NAME.
 */
package com.daltetra.gh.server.notifications.backend;

import com.daltetra.dip.server.notifications.backend.BackendEvent;

public class BackendStartedEvent extends BackendEvent {

	public static final String NAME = "backend-started";

	@Override
	public String getName() {
		return NAME;
	}
	
}
