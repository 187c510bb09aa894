/*
 * Computes feature flags through the inherited `buildFeaturesStatus`. Callers go through the
 * static `getFeaturesStatus`, since the constructor is private.
 */
package com.daltetra.gh.server.services.licensing;

import com.daltetra.dip.license.LicenseStatusService;
import com.daltetra.dip.server.services.licensing.AbstractLicenseFeaturesStatusBuilder;

public class LicenseFeaturesStatusBuilder extends AbstractLicenseFeaturesStatusBuilder {

	private LicenseFeaturesStatusBuilder() {
	}

	/**
	 * Empty override, so the base builder's all-datasets step changes nothing here.
	 */
	@Override
	protected void allowAllDatasets(LicenseFeaturesStatus ret) {
	}

	public static LicenseFeaturesStatus getFeaturesStatus(LicenseStatusService.LicensingStatus ls) {
		LicenseFeaturesStatusBuilder licenseFeaturesStatusBuilder = new LicenseFeaturesStatusBuilder();
		return licenseFeaturesStatusBuilder.buildFeaturesStatus(ls);
	}

}
