/*
 * Backend event announcing a change of general settings and holding both versions. The new
 * settings must be non-null and are stored through JSON.deepCopy. The previous settings are stored
 * as the given reference and may be null.
 */
package com.daltetra.gh.server.notifications.backend;

import com.daltetra.dip.server.notifications.backend.BackendEvent;
import com.daltetra.dip.utils.JSON;
import com.daltetra.gh.dao.GeneralSettingsDAO;
import com.google.common.base.Preconditions;

public class GeneralSettingsChangedEvent extends BackendEvent {
	
	public static final String NAME = "general-settings-changed";

	@Override
	public String getName() {
		return NAME;
	}

	public final GeneralSettingsDAO.GeneralSettings newSettings, previousSettings;
	
	public GeneralSettingsChangedEvent(GeneralSettingsDAO.GeneralSettings previous, GeneralSettingsDAO.GeneralSettings gs) {
		previousSettings = previous;
        newSettings = JSON.deepCopy(Preconditions.checkNotNull(gs));
	}


}
