/*
 * Binds a matrix view to the field ids used for its x and y axes, a label and optional chart
 * settings. accept walks the chart settings first, when they are present, and then visits this
 * object.
 */
package com.daltetra.gh.core.models.commons;

import com.daltetra.gh.core.visitors.IArtifactMatrixSettingsVisitor;
import com.daltetra.j2ts.annotations.UIModel;
import com.daltetra.j2ts.annotations.UINullable;

import java.util.Objects;

@UIModel
public class ArtifactMatrixSettings {

    @UINullable
    public String xAxisFieldId;

    @UINullable
    public String yAxisFieldId;

    @UINullable
    public String matrixLabel;
    
    /**
     * This field has no initializer, so it is null by default; accept guards against that case.
     */
    public ArtifactMatrixChartSettings artifactMatrixChartSettings;

    public void accept(IArtifactMatrixSettingsVisitor customPageVisitor) {
        if(artifactMatrixChartSettings != null) {
            // This call compiles only because the matrix settings visitor type is also an
            // IArtifactMatrixChartSettingsVisitor, so one visitor sees both levels.
            artifactMatrixChartSettings.accept(customPageVisitor);
        }
        customPageVisitor.visit(this);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ArtifactMatrixSettings that = (ArtifactMatrixSettings) o;
        return Objects.equals(xAxisFieldId, that.xAxisFieldId) && Objects.equals(yAxisFieldId, that.yAxisFieldId) &&
                Objects.equals(matrixLabel, that.matrixLabel) &&
                Objects.equals(artifactMatrixChartSettings, that.artifactMatrixChartSettings);
    }

    @Override
    public int hashCode() {
        return Objects.hash(xAxisFieldId, yAxisFieldId, matrixLabel, artifactMatrixChartSettings);
    }
}
