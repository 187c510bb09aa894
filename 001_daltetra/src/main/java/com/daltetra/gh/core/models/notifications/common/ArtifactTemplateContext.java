/*
 * Builds the template model for one artifact: its id always, and its name, blueprint labels and
 * fields only when the recipient can read it. Field values go through a lookup that checks
 * field-level read permission on each access and converts raw values by field type. Breadcrumb
 * entries are child contexts of the same type, so they receive the same enrichment and each hides
 * its own details based on its own permissions.
 */
package com.daltetra.gh.core.models.notifications.common;

import com.daltetra.dip.utils.DKULogger;
import com.daltetra.gh.core.models.enriched.EnrichedArtifact;
import com.daltetra.gh.core.models.fields.definitions.FieldDefinition;
import com.daltetra.gh.core.models.notifications.NotificationContextUtils;
import com.daltetra.gh.core.models.notifications.PermissionProtectedTemplateContext;
import com.daltetra.gh.core.models.roles.permissions.EffectivePermissionsItem;
import com.daltetra.gh.core.models.roles.permissions.FieldPermissionsItem;

import freemarker.template.SimpleHash;
import freemarker.template.SimpleNumber;
import freemarker.template.SimpleScalar;
import freemarker.template.SimpleSequence;
import freemarker.template.TemplateBooleanModel;
import freemarker.template.TemplateHashModel;
import freemarker.template.TemplateModel;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

/**
 * Template context for an enriched artifact. Will be included in the names and values fields from the enriched artifact.
 */
public class ArtifactTemplateContext extends PermissionProtectedTemplateContext {

    /**
     * Null until setBreadcrumb runs; until then getChildren returns an empty list and no
     * breadcrumb key is written.
     */
    List<ArtifactTemplateContext> breadcrumbContexts;

    public ArtifactTemplateContext(EnrichedArtifact enrichedArtifact) {
        super(enrichedArtifact);
    }


    @Override
    public List<ArtifactTemplateContext> getChildren() {
        return breadcrumbContexts != null ? breadcrumbContexts : Collections.emptyList();
    }

    public void setBreadcrumb(List<EnrichedArtifact> breadcrumb) {
        // Creates fresh contexts, so this must run before the enrich calls or the breadcrumb
        // entries lack users, permissions and login.
        this.breadcrumbContexts = breadcrumb.stream().map(ArtifactTemplateContext::new).collect(Collectors.toList());
    }

    @Override
    public SimpleHash buildTemplateModel() {
        SimpleHash data = new SimpleHash(WRAPPER_BUILDER.build());

        data.put("id", enrichedArtifact.artifact.id);

        // Fetched before the visibility check, but used only inside the visible branch, where it
        // is known to be non-null.
        EffectivePermissionsItem permissionsForUser = getPermissionsForUser(this.userLogin);
        if (this.userCanSeeContext()) {
            data.put("name", enrichedArtifact.artifact.name);
            // A blank name falls back to "Unnamed", so a blank name with id "bp1" gives "Unnamed
            // (bp1)".
            data.put("blueprintName", StringUtils.defaultIfBlank(enrichedArtifact.blueprint.name, "Unnamed") + " (" + enrichedArtifact.blueprint.id + ")");
            // The system default version id gets a fixed label; other versions show their name, or
            // "Unnamed" when it is blank.
            String blueprintVersionStr = StringUtils.equals("bv.system.default", enrichedArtifact.blueprintVersion.id.versionId) ?
                                          "Daltetra Standard" :
                                          StringUtils.defaultIfBlank(enrichedArtifact.blueprintVersion.name, "Unnamed");
            data.put("blueprintVersionName", blueprintVersionStr);
            FieldsTemplateHashModel fieldsLookup = new FieldsTemplateHashModel(permissionsForUser);
            data.put("fields", fieldsLookup);
            String parentFieldId = enrichedArtifact.blueprintVersion.hierarchicalParentFieldId;
            if (StringUtils.isNotBlank(parentFieldId)) {
                // The parent value is read through the same lookup, so it is null when the parent
                // field is missing or unreadable.
                data.put("parent", fieldsLookup.get(parentFieldId));
            }
        }

        if (this.breadcrumbContexts != null) {
            // Breadcrumb models are built even when this artifact is hidden, each one applying its
            // own visibility rule.
            data.put("breadcrumb", this.breadcrumbContexts.stream().map(ArtifactTemplateContext::buildTemplateModel).collect(Collectors.toList()));
        }

        return data;
    }

    /**
     * Field lookup for templates that resolves values only when they are accessed.
     */
    private class FieldsTemplateHashModel implements TemplateHashModel {
        private final EffectivePermissionsItem permissionsForUser;

        protected FieldsTemplateHashModel(EffectivePermissionsItem permissionsForUser) {
            this.permissionsForUser = permissionsForUser;
        }

        /**
         * Returns null unless the field is defined in the blueprint version, set on the artifact
         * and readable by the recipient.
         */
        @Override
        public TemplateModel get(String fieldId) {
            // We make sure an enriched artifact is properly built with all fields.
            if (ArtifactTemplateContext.this.enrichedArtifact.blueprintVersion.fieldDefinitions.containsKey(fieldId) &&
                    ArtifactTemplateContext.this.enrichedArtifact.artifact.fields.containsKey(fieldId) &&
                    permissionsForUser.fieldPermissionsItems.get(fieldId).hasReadPermission()) {
                Object value = ArtifactTemplateContext.this.enrichedArtifact.artifact.fields.get(fieldId);
                if (value == null) return null;
                FieldDefinition fieldDefinition = ArtifactTemplateContext.this.enrichedArtifact.blueprintVersion.fieldDefinitions.get(fieldId);
                // A list field must hold a List, which is converted element by element: [1, 2] on
                // a number field gives a sequence of two numbers; any other value gives null.
                if (fieldDefinition.listConfig != null) {
                    if (value instanceof List) {
                        return new SimpleSequence(((List<?>) value).stream().map(e -> handleValue(e, fieldDefinition)).collect(Collectors.toList()), WRAPPER_BUILDER.build());
                    }
                    return null;
                }
                return handleValue(value, fieldDefinition);
            } else {
                return null;
            }
        }

        private TemplateModel handleValue(Object value, FieldDefinition fieldDefinition) {
            // Maps the field type to a FreeMarker model; dates that fail to parse and unsupported
            // types both yield null, the latter after logging.
            switch (fieldDefinition.fieldType) {
                case NUMBER:
                    return new SimpleNumber((Number) value);
                case DATE:
                    return NotificationContextUtils.parseDate((String)value);
                case BOOLEAN:
                    return (Boolean) value ? TemplateBooleanModel.TRUE : TemplateBooleanModel.FALSE;
                case TEXT:
                case CATEGORY:
                case REFERENCE:
                    return new SimpleScalar((String) value);
                default:
                    logger.error(String.format("Email templating does not support field type %s.", fieldDefinition.fieldType));
                    return null;
            }
        }

        /**
         * True when the recipient can read none of the fields defined on the blueprint version.
         */
        @Override
        public boolean isEmpty() {
            // Check all field permissions items
            return ArtifactTemplateContext.this.enrichedArtifact.blueprintVersion.fieldDefinitions.keySet().stream().map(permissionsForUser.fieldPermissionsItems::get).noneMatch(FieldPermissionsItem::hasReadPermission);
        }
    }

    private static final DKULogger logger = DKULogger.getLogger("gh.notifications.artifact-template-context");

}
