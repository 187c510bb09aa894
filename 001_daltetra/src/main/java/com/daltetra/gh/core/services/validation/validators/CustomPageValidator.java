/*
 * Validates custom page configurations and their parts as a visitor; each check hands
 * ValidatorUtils.validateThat a condition and the message for when it is false. Every page kind
 * needs an id, and all but the standard page also need a name and an icon. Instance action page
 * components must reference an id from the set of known instance action ids given to the
 * constructor. Matrix chart settings need strictly increasing bounds on both axes. Search, table
 * and matrix settings and search sources have no rules here.
 */
package com.daltetra.gh.core.services.validation.validators;

import com.daltetra.gh.core.models.commons.ArtifactMatrixChartSettings;
import com.daltetra.gh.core.models.commons.ArtifactMatrixSettings;
import com.daltetra.gh.core.models.commons.ArtifactTableSettings;
import com.daltetra.gh.core.models.commons.BlueprintIdViewIdPair;
import com.daltetra.gh.core.models.custom_pages.ArtifactKanbanViewCustomPage;
import com.daltetra.gh.core.models.custom_pages.ArtifactMatrixCustomPage;
import com.daltetra.gh.core.models.custom_pages.ArtifactSearchSettings;
import com.daltetra.gh.core.models.custom_pages.ArtifactTableCustomPage;
import com.daltetra.gh.core.models.custom_pages.CustomHTMLCustomPage;
import com.daltetra.gh.core.models.custom_pages.CustomPage;
import com.daltetra.gh.core.models.custom_pages.InstanceActionPageComponent;
import com.daltetra.gh.core.models.custom_pages.StandardCustomPage;
import com.daltetra.gh.core.models.search.ArtifactSearchSourceConfig;
import com.daltetra.gh.core.utils.IdentifiersUtils;
import com.daltetra.gh.core.utils.ValidatorUtils;
import com.daltetra.gh.core.visitors.ICustomPageVisitor;

import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public class CustomPageValidator extends ArtifactFilterValidator implements ICustomPageVisitor {

    /**
     * Ids of the instance actions that page components may reference; only
     * visit(InstanceActionPageComponent) reads it.
     */
    private Set<String> instanceActionsIds;

    public CustomPageValidator(Set<String> instanceActionsIds) {
        this.instanceActionsIds = instanceActionsIds;
    }

    @Override
    public void visit(ArtifactTableCustomPage customPage) {
        // Validate base page attributes
        validateBasicCustomPageAttributes(customPage);
    }

    @Override
    public void visit(ArtifactSearchSettings artifactSearchSettings) {
        // Nothing to validate
    }

    @Override
    public void visit(ArtifactTableSettings artifactTableSettings) {
        // Nothing to validate
    }

    @Override
    public void visit(ArtifactMatrixCustomPage customPage) {
        // Validate base page attributes
        validateBasicCustomPageAttributes(customPage);
    }

    @Override
    public void visit(ArtifactKanbanViewCustomPage customPage) {
        validateBasicCustomPageAttributes(customPage);
    }

    @Override
    public void visit(CustomHTMLCustomPage customPage) {
        // Validate base page attributes
        validateBasicCustomPageAttributes(customPage);
    }

    /**
     * Standard pages pass true, so only the id is required and the name and icon may be blank.
     */
    @Override
    public void visit(StandardCustomPage standardPage) {
        // Validate base page attributes
        validateBasicCustomPageAttributes(standardPage, true);
    }

    @Override
    public void visit(ArtifactSearchSourceConfig.ArtifactSearchSource artifactSearchSource) {
        // Nothing to validate
    }

    /**
     * blueprintId must pass the blueprint id format rule, while viewId only has to be non-blank
     * and is not resolved against any blueprint.
     */
    @Override
    public void visit(BlueprintIdViewIdPair blueprintIdViewIdPair) {
        ValidatorUtils.validateThat(IdentifiersUtils.isValidBlueprintId(blueprintIdViewIdPair.blueprintId), "Field 'blueprintId' is not valid on BlueprintIdViewIdPair");
        ValidatorUtils.validateThat(!StringUtils.isBlank(blueprintIdViewIdPair.viewId), "Field 'viewId' is required on BlueprintIdViewIdPair");
    }

    @Override
    public void visit(ArtifactMatrixSettings artifactMatrixSettings) {
        // Nothing to validate
    }

    /**
     * The comparison is strict, so equal bounds fail: xMin 0 with xMax 0 is rejected, while xMin 0
     * with xMax 10 passes. The x axis is checked before the y axis.
     */
    @Override
    public void visit(ArtifactMatrixChartSettings artifactMatrixChartSettings) {
        // Verify max is greater than min on both axes
        ValidatorUtils.validateThat(artifactMatrixChartSettings.xMaxValue > artifactMatrixChartSettings.xMinValue, "Field 'xMaxValue' must be greater than 'xMinValue' on 'ArtifactMatrixChartSettings'");
        ValidatorUtils.validateThat(artifactMatrixChartSettings.yMaxValue > artifactMatrixChartSettings.yMinValue, "Field 'yMaxValue' must be greater than 'yMinValue' on 'ArtifactMatrixChartSettings'");
    }

    /**
     * The blank check comes first, so a missing id is reported as required rather than as unknown.
     * The label and icon messages include the id.
     */
    @Override
    public void visit(InstanceActionPageComponent instanceActionPageComponent) {
        ValidatorUtils.validateThat(StringUtils.isNotBlank(instanceActionPageComponent.id), "Action id is required");
        ValidatorUtils.validateThat(instanceActionsIds.contains(instanceActionPageComponent.id), "Action id `" + instanceActionPageComponent.id + "` does not exist");
        ValidatorUtils.validateThat(StringUtils.isNotBlank(instanceActionPageComponent.label), "Action page component `" + instanceActionPageComponent.id + "` label is required");
        ValidatorUtils.validateThat(StringUtils.isNotBlank(instanceActionPageComponent.icon), "Action page component `" + instanceActionPageComponent.id + "` icon is required");
    }

    /**
     * Default for every page kind except the standard page: id, name and icon are all required.
     */
    private void validateBasicCustomPageAttributes(CustomPage customPage) {
        validateBasicCustomPageAttributes(customPage, false);
    }

    /**
     * With ignoreNameAndIcon true, the check is limited to the id.
     */
    private void validateBasicCustomPageAttributes(CustomPage customPage, boolean ignoreNameAndIcon) {
        ValidatorUtils.validateThat(!StringUtils.isBlank(customPage.id), "Custom page id is required");

        if (!ignoreNameAndIcon) {
            ValidatorUtils.validateThat(!StringUtils.isBlank(customPage.name), "Custom page name is required");
            ValidatorUtils.validateThat(!StringUtils.isBlank(customPage.icon), "Custom page icon is required");
        }
    }
}
