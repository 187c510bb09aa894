/*
 * Storage-level access to sign-offs and their per-step configurations, without an authentication
 * context. Configurations can be read, stored and deleted singly or per blueprint version, and
 * both kinds of record can be pruned to a list of surviving step ids. It also exposes the queries
 * and locking used to reset scheduled sign-offs.
 */
package com.daltetra.gh.core.services.signoff;

import com.daltetra.gh.core.models.blueprints.BlueprintVersionId;
import com.daltetra.gh.core.models.signoff.EnrichedSignoff;
import com.daltetra.gh.core.models.signoff.Signoff;
import com.daltetra.gh.core.models.signoff.SignoffConfiguration;
import com.daltetra.gh.core.models.signoff.SignoffConfigurationId;
import com.daltetra.gh.core.models.signoff.SignoffId;
import com.daltetra.gh.core.models.signoff.SignoffIdAndBPVId;

import java.io.IOException;
import java.util.List;

public interface ISignoffsDataService {
    EnrichedSignoff getSignoff(SignoffId signoffId) throws IOException;
    EnrichedSignoff createSignoff(Signoff signoff) throws IOException;
    EnrichedSignoff storeSignoff(Signoff signoff) throws IOException;
    void deleteSignoff(SignoffId signoffId) throws IOException;
    /**
     * Lookup by free text, for search-style listing.
     */
    List<EnrichedSignoff> fastListSignoffsContaining(String text) throws IOException;

    SignoffConfiguration getSignoffConfiguration(SignoffConfigurationId signoffConfigurationId) throws IOException;
    List<SignoffConfiguration> listSignoffsConfigurations() throws IOException;
    List<SignoffConfiguration> listSignoffsConfigurationsByBlueprintVersion(BlueprintVersionId blueprintVersionId) throws IOException;
    /**
     * The creation flag tells the store whether this is a new record or a replacement. The
     * returned object is the stored form.
     */
    SignoffConfiguration storeSignoffConfiguration(SignoffConfiguration signoffConfiguration, boolean creation) throws IOException;
    void storeSignoffsConfigurations(List<SignoffConfiguration> signoffConfigurations, boolean creation) throws IOException;
    void deleteSignoffConfiguration(SignoffConfigurationId signoffConfigurationId) throws IOException;
    void deleteSignoffConfigurationsByBlueprintVersion(BlueprintVersionId blueprintVersionId) throws IOException;
    /**
     * Removes configurations whose step id is not in existingStepsIds, for use after a workflow's
     * steps change.
     */
    void deleteSignoffConfigurationsForNonExistingSteps(BlueprintVersionId blueprintVersionId, List<String> existingStepsIds) throws IOException;
    void deleteSignoffsForNonExistingSteps(BlueprintVersionId blueprintVersionId, List<String> existingStepsIds) throws IOException;

    /**
     * Lists the sign-offs currently due for reset, with their blueprint version ids, for the
     * scheduled reset task.
     */
    List<SignoffIdAndBPVId> findScheduledSignoffsToReset() throws IOException;
    boolean isSignoffScheduledToReset(SignoffId signoffId) throws IOException;
    /**
     * Takes a lock on one sign-off, keyed by both its id and its blueprint version id.
     */
    void lockSignoff(SignoffIdAndBPVId signoffIdAndBPVId) throws IOException;
}
