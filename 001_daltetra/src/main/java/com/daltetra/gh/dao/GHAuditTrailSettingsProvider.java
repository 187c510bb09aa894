/*
 * Spring service that reads the settings from the general settings on each call, opening or
 * joining a read transaction to do so. It wraps any IOException in an unchecked RuntimeException,
 * so callers of get need not handle it.
 */
package com.daltetra.gh.dao;

import com.daltetra.dip.security.audit.AuditTrailSettingsProvider;
import com.daltetra.dip.security.audit.model.AuditTrailSettings;

import java.io.IOException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/*
 * Provides the audit trail settings stored in the Govern general settings
 */
@Service
public class GHAuditTrailSettingsProvider implements AuditTrailSettingsProvider {

	@Autowired
	private GeneralSettingsDAO generalSettingsDAO;

	@Override
	public AuditTrailSettings get() {
		try {
			return generalSettingsDAO.getUnsafeAutoTXN().auditTrailSettings;
		} catch (IOException e) {
			throw new RuntimeException("Failed to get general settings", e);
		}
	}

}
