/*
 * Stores one internal governance setting, a flag recording whether the database was imported from
 * a diagnosis.
 */
package com.daltetra.gh.core.models.configuration;

public class DkuInternalSettingsGovernConfiguration extends GovernConfiguration
{
    /**
     * The type tag under which GovernConfiguration's PolyJSON mapping registers this class.
     */
    public static final String TYPE = "dku-internal-settings";

    public boolean databaseImportedFromDiagnosis;

    public static DkuInternalSettingsGovernConfiguration build(boolean databaseImportedFromDiagnosis)
    {
        DkuInternalSettingsGovernConfiguration config = new DkuInternalSettingsGovernConfiguration();
        config.databaseImportedFromDiagnosis = databaseImportedFromDiagnosis;
        return config;
    }
}
