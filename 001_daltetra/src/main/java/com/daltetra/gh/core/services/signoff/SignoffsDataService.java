/*
 * Spring service that gives the signoff layer one entry point to persistence: signoffs go through
 * ISignoffDAO and step signoff configurations through ISignoffsConfigurationsDAO, while the
 * blueprint, version, trace and artifact DAOs are used only for locking. Every method carries
 * GHMandatoryTransaction. The single-record create and store methods read the record back before
 * returning, so callers get what the DAO now holds. Bulk deletes first ask a DAO which records of
 * a blueprint version no longer match its current step ids, then delete those records one by one.
 */
package com.daltetra.gh.core.services.signoff;

import com.daltetra.gh.core.models.blueprints.BlueprintVersionId;
import com.daltetra.gh.core.models.signoff.EnrichedSignoff;
import com.daltetra.gh.core.models.signoff.Signoff;
import com.daltetra.gh.core.models.signoff.SignoffConfiguration;
import com.daltetra.gh.core.models.signoff.SignoffConfigurationId;
import com.daltetra.gh.core.models.signoff.SignoffId;
import com.daltetra.gh.core.models.signoff.SignoffIdAndBPVId;
import com.daltetra.gh.core.services.utils.GHMandatoryTransaction;
import com.daltetra.gh.core.storage.artifacts.IArtifactDAO;
import com.daltetra.gh.core.storage.blueprints.IBlueprintDAO;
import com.daltetra.gh.core.storage.blueprints.IBlueprintVersionDAO;
import com.daltetra.gh.core.storage.blueprints.IBlueprintVersionTraceDAO;
import com.daltetra.gh.core.storage.signoff.ISignoffDAO;
import com.daltetra.gh.core.storage.signoff.ISignoffsConfigurationsDAO;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.List;
import java.util.stream.Stream;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class SignoffsDataService implements ISignoffsDataService {

    /**
     * This DAO and the next three are used only by lockSignoff in this class.
     */
    @Autowired
    private IBlueprintDAO blueprintDAO;

    @Autowired
    private IBlueprintVersionDAO blueprintVersionDAO;

    @Autowired
    private IBlueprintVersionTraceDAO blueprintVersionTraceDAO;

    @Autowired
    private IArtifactDAO artifactDAO;


    @Autowired
    private ISignoffDAO signoffDAO;

    @Autowired
    private ISignoffsConfigurationsDAO signoffsConfigurationsDAO;

    @Override
    @GHMandatoryTransaction
    public EnrichedSignoff getSignoff(SignoffId signoffId) throws IOException {
        return signoffDAO.getMandatory(signoffId);
    }

    @Override
    @GHMandatoryTransaction
    public EnrichedSignoff createSignoff(Signoff signoff) throws IOException {
        // Writes the signoff, then reads it back through getSignoff, so the result is the enriched
        // form from the DAO rather than the argument.
        signoffDAO.create(signoff);
        return getSignoff(signoff.signoffId);
    }

    @Override
    @GHMandatoryTransaction
    public EnrichedSignoff storeSignoff(Signoff signoff) throws IOException {
        // Uses the same read-back as createSignoff, but with save for a record that already
        // exists.
        signoffDAO.save(signoff);
        return getSignoff(signoff.signoffId);
    }

    @Override
    @GHMandatoryTransaction
    public void deleteSignoff(SignoffId signoffId) throws IOException {
        signoffDAO.delete(signoffId);
    }

    @Override
    @GHMandatoryTransaction
    public List<EnrichedSignoff> fastListSignoffsContaining(String token) throws IOException {
        // The token is passed straight to a search over stored JSON. The event service treats the
        // result as candidates and checks each signoff itself.
        return signoffDAO.listByJsonContainingJsonToken(token);
    }

    @Override
    @GHMandatoryTransaction
    public SignoffConfiguration getSignoffConfiguration(SignoffConfigurationId signoffConfigurationId) throws IOException {
        return signoffsConfigurationsDAO.getMandatory(signoffConfigurationId);
    }

    @Override
    @GHMandatoryTransaction
    public List<SignoffConfiguration> listSignoffsConfigurations() throws IOException {
        return signoffsConfigurationsDAO.list();
    }

    @Override
    @GHMandatoryTransaction
    public List<SignoffConfiguration> listSignoffsConfigurationsByBlueprintVersion(BlueprintVersionId blueprintVersionId) throws IOException {
        return signoffsConfigurationsDAO.listByBlueprintVersion(blueprintVersionId);
    }

    @Override
    @GHMandatoryTransaction
    public SignoffConfiguration storeSignoffConfiguration(SignoffConfiguration signoffConfiguration, boolean creation) throws IOException {
        // The creation flag picks create for a new configuration and save for an existing one.
        // Either way the result is re-read by its id.
        if (creation) {
            signoffsConfigurationsDAO.create(signoffConfiguration);
        } else {
            signoffsConfigurationsDAO.save(signoffConfiguration);
        }
        return signoffsConfigurationsDAO.getMandatory(signoffConfiguration.id);
    }

    @Override
    @GHMandatoryTransaction
    public void storeSignoffsConfigurations(List<SignoffConfiguration> signoffsConfigurations, boolean creation) throws IOException {
        // Null or empty input is a no-op. Unlike the single-item method, nothing is re-read here
        // and nothing is returned.
        if (CollectionUtils.isEmpty(signoffsConfigurations)) return;
        for (SignoffConfiguration signoffConfiguration : signoffsConfigurations) {
            if (creation) {
                signoffsConfigurationsDAO.create(signoffConfiguration);
            } else {
                signoffsConfigurationsDAO.save(signoffConfiguration);
            }
        }
    }

    @Override
    @GHMandatoryTransaction
    public void deleteSignoffConfiguration(SignoffConfigurationId signoffConfigurationId) throws IOException {
        signoffsConfigurationsDAO.delete(signoffConfigurationId);
    }

    @Override
    @GHMandatoryTransaction
    public void deleteSignoffConfigurationsByBlueprintVersion(BlueprintVersionId blueprintVersionId) throws IOException {
        // Lists the configurations first, then deletes each one by id; an empty list deletes
        // nothing.
        for (SignoffConfiguration signoffConfiguration : signoffsConfigurationsDAO.listByBlueprintVersion(blueprintVersionId)){
            signoffsConfigurationsDAO.delete(signoffConfiguration.id);
        }
    }

    @Override
    @GHMandatoryTransaction
    public void deleteSignoffConfigurationsForNonExistingSteps(BlueprintVersionId blueprintVersionId,
                                                               List<String> existingStepIds) throws IOException {
        // The DAO selects this version's configurations whose step id is not in existingStepIds,
        // and each one is deleted by id.
        for (SignoffConfiguration signoffConfiguration : signoffsConfigurationsDAO.listForNonExistingSteps(blueprintVersionId, existingStepIds)) {
            signoffsConfigurationsDAO.delete(signoffConfiguration.id);
        }
    }

    @Override
    @GHMandatoryTransaction
    public void deleteSignoffsForNonExistingSteps(BlueprintVersionId blueprintVersionId,
                                                  List<String> existingStepIds) throws IOException {
        // The stream is closed by try-with-resources. Because the forEach lambda cannot throw
        // IOException, a failed delete is wrapped in UncheckedIOException, which stops the
        // iteration at the first failure.
        try (Stream<EnrichedSignoff> signoffsToDelete = signoffDAO.listForNonExistingSteps(blueprintVersionId, existingStepIds)) {
            signoffsToDelete.forEach(signoffToDelete -> {
                try {
                    signoffDAO.delete(signoffToDelete.signoff.signoffId);
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            });
        } catch (UncheckedIOException uncheckedIOException) {
            // rethrow the original IOException wrapped inside the lambda
            throw uncheckedIOException.getCause();
        }
    }

    @Override
    @GHMandatoryTransaction
    public List<SignoffIdAndBPVId> findScheduledSignoffsToReset() throws IOException {
        // Delegates directly to the DAO; each returned entry carries both the signoff id and its
        // blueprint version id, which is what lockSignoff takes.
        return signoffDAO.findScheduledSignoffsToReset();
    }

    @Override
    @GHMandatoryTransaction
    public boolean isSignoffScheduledToReset(SignoffId signoffId) throws IOException {
        return signoffDAO.isSignoffScheduledToReset(signoffId);
    }

    @Override
    @GHMandatoryTransaction
    public void lockSignoff(SignoffIdAndBPVId signoffIdAndBPVId) throws IOException {
        // Locks are taken from the broadest record down: blueprint, blueprint version, version
        // trace, artifact, the step's configuration, then the signoff itself.
        blueprintDAO.lock(signoffIdAndBPVId.blueprintVersionId.blueprintId);
        blueprintVersionDAO.lock(signoffIdAndBPVId.blueprintVersionId);
        blueprintVersionTraceDAO.lock(signoffIdAndBPVId.blueprintVersionId);
        artifactDAO.lock(signoffIdAndBPVId.signoffId.artifactId);
        // The configuration id is rebuilt from the blueprint version id and the signoff's step id.
        // For example, version V with step s gives the configuration of step s in V.
        signoffsConfigurationsDAO.lock(SignoffConfigurationId.build(
                signoffIdAndBPVId.blueprintVersionId,
                signoffIdAndBPVId.signoffId.stepId)
        );
        signoffDAO.lock(signoffIdAndBPVId.signoffId);
    }
}
