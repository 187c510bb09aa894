/*
 * Validates a saved artifact filter configuration when it is visited, throwing ValidationException
 * at the first broken rule: the id and label must be non-blank, and the filter must be present
 * with type "and" or "or".
 */
package com.daltetra.gh.core.services.validation.validators;

import com.daltetra.gh.core.models.user_config.SavedArtifactFilterConfiguration;
import com.daltetra.gh.core.services.validation.errors.ValidationException;
import com.daltetra.gh.core.visitors.ISavedArtifactFilterConfigurationVisitor;

import java.util.Objects;

import org.apache.commons.lang3.StringUtils;

public class SavedArtifactFilterConfigurationValidator implements ISavedArtifactFilterConfigurationVisitor {
    @Override
    public void visit(SavedArtifactFilterConfiguration filterConfig) {
        // Blank means null, empty or whitespace-only. The id is checked first because the later
        // messages include it.
        if (StringUtils.isBlank(filterConfig.id)) {
            throw new ValidationException("Artifact filter configuration has missing id");
        }
        if (StringUtils.isBlank(filterConfig.label)) {
            throw new ValidationException("Artifact filter configuration with id `" + filterConfig.id + "` has missing label");
        }
        // The null check short-circuits before getType() is called. The type comparison is
        // case-sensitive, so "AND" is rejected.
        if (Objects.isNull(filterConfig.artifactFilter) ||
                (!filterConfig.artifactFilter.getType().equals("and") && !filterConfig.artifactFilter.getType().equals("or"))) {
            throw new ValidationException("Artifact filter configuration with id `" + filterConfig.id + "` can only be of type and/or.");
        }
    }
}
