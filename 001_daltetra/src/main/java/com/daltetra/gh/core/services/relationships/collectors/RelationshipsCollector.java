/*
 * Visits an enriched artifact's field definitions and attachments to build a CollectorResult of
 * its relationships. Reference, uploaded-file and time-series fields each pass the field value to
 * a matching per-field collector and merge its relationships into the shared result, and those
 * fields, plus backreference fields, are recorded as transient. Attachment references and files
 * are converted inline, each with its list index. The caller reads the public result after
 * enrichedArtifact.accept returns.
 */
package com.daltetra.gh.core.services.relationships.collectors;

import com.daltetra.gh.core.models.artifacts.Artifact;
import com.daltetra.gh.core.models.artifacts.Attachments;
import com.daltetra.gh.core.models.fields.definitions.types.file.StoredUploadedFileFieldDefinition;
import com.daltetra.gh.core.models.fields.definitions.types.reference.StoredReferenceFieldDefinition;
import com.daltetra.gh.core.models.fields.definitions.types.reference.backreference.BackreferenceFieldDefinition;
import com.daltetra.gh.core.models.fields.definitions.types.time_series.StoredTimeSeriesFieldDefinition;
import com.daltetra.gh.core.models.relationships.AttachmentRelationshipData;
import com.daltetra.gh.core.models.relationships.ReferenceRelationship;
import com.daltetra.gh.core.models.relationships.UploadedFileRelationship;
import com.daltetra.gh.core.visitors.IEnrichedArtifactVisitor;

import java.util.stream.IntStream;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

public class RelationshipsCollector implements IEnrichedArtifactVisitor {

    /**
     * The artifact supplies the source ID for every relationship, and the field values are looked
     * up by field ID.
     */
    private final Artifact artifact;

    public final CollectorResult result = new CollectorResult();

    public RelationshipsCollector(Artifact artifact) {
        this.artifact = artifact;
    }

    @Override
    public void visit(StoredReferenceFieldDefinition fieldDefinition, String fieldId) {
        final ReferencesRelationshipFieldCollector collector = new ReferencesRelationshipFieldCollector(artifact.id, fieldId);
        collector.visit(artifact.fields.get(fieldId));

        // Every reference target is paired with the field's allowed blueprints, which feed the
        // validation context; duplicate targets are kept.
        collector.relationships.forEach(relationship -> result.artifactIdsAllowedBlueprintIds.add(Pair.of(relationship.artifactIdTo, fieldDefinition.allowedBlueprints)));
        result.getReferenceRelationships().addAll(collector.relationships);
        result.getTransientFieldIds().add(fieldId);
    }

    @Override
    public void visit(StoredUploadedFileFieldDefinition fieldDefinition, String fieldId) {
        final UploadedFilesRelationshipFieldCollector collector = new UploadedFilesRelationshipFieldCollector(artifact.id, fieldId);
        collector.visit(artifact.fields.get(fieldId));

        result.getUploadedFileRelationships().addAll(collector.relationships);
        result.getTransientFieldIds().add(fieldId);
    }

    @Override
    public void visit(StoredTimeSeriesFieldDefinition fieldDefinition, String fieldId) {
        final TimeSeriesRelationshipFieldCollector collector = new TimeSeriesRelationshipFieldCollector(artifact.id, fieldId);
        collector.visit(artifact.fields.get(fieldId));

        result.getTimeSeriesRelationships().addAll(collector.relationships);
        result.getTransientFieldIds().add(fieldId);
    }

    @Override
    public void visit(BackreferenceFieldDefinition fieldDefinition, String fieldId) {
        // Backreference fields produce no relationships here and are only marked transient.
        result.getTransientFieldIds().add(fieldId);
    }

    @Override
    public void visit(Attachments attachments) {
        // A null or empty list adds nothing.
        if (CollectionUtils.isNotEmpty(attachments.references)) {
            IntStream.range(0, attachments.references.size()).forEach(i -> {
                final String fieldValue = attachments.references.get(i);

                // Blank entries are skipped, but the index still counts them, so references ["",
                // "x"] give one relationship to "x" with index 1.
                if (StringUtils.isBlank(fieldValue)) {
                    return;
                }

                final AttachmentRelationshipData relationshipData = new AttachmentRelationshipData();
                relationshipData.index = i;

                final ReferenceRelationship referenceRelationship = new ReferenceRelationship();
                referenceRelationship.artifactIdFrom = artifact.id;
                referenceRelationship.artifactIdTo = fieldValue;
                referenceRelationship.relationshipData = relationshipData;

                // Attachment references get null allowed blueprints, unlike field references,
                // which pass the field's list.
                result.artifactIdsAllowedBlueprintIds.add(Pair.of(referenceRelationship.artifactIdTo, null));
                result.getReferenceRelationships().add(referenceRelationship);
            });
        }

        if (CollectionUtils.isNotEmpty(attachments.files)) {
            IntStream.range(0, attachments.files.size()).forEach(i -> {
                final String fieldValue = attachments.files.get(i);

                if (StringUtils.isBlank(fieldValue)) {
                    return;
                }

                final AttachmentRelationshipData relationshipData = new AttachmentRelationshipData();
                relationshipData.index = i;

                final UploadedFileRelationship uploadedFileRelationship = new UploadedFileRelationship();
                // Files become uploaded-file relationships keyed by the owning artifact ID and the
                // file ID instead of from/to IDs, with the same blank-skipping and index rule as
                // references.
                uploadedFileRelationship.artifactId = artifact.id;
                uploadedFileRelationship.uploadedFileId = fieldValue;
                uploadedFileRelationship.relationshipData = relationshipData;

                result.getUploadedFileRelationships().add(uploadedFileRelationship);
            });
        }
    }
}
