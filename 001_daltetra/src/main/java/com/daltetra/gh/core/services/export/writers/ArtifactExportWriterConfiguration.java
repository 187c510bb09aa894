package com.daltetra.gh.core.services.export.writers;

/**
 * Configuration object to specify which sections should be included in the exported artifact.
 */
public class ArtifactExportWriterConfiguration {
    /**
     * Each flag turns on one section for the writer that returns this configuration; the
     * constructor argument order matters at call sites.
     */
    public boolean attachments;
    public boolean workflow;
    public boolean stepDefinitions;
    public boolean mainView;
    public boolean fields;

    public ArtifactExportWriterConfiguration(boolean attachments, boolean workflow, boolean stepDefinitions, boolean mainView, boolean fields) {
        this.attachments = attachments;
        this.workflow = workflow;
        this.stepDefinitions = stepDefinitions;
        this.mainView = mainView;
        this.fields = fields;
    }
}
