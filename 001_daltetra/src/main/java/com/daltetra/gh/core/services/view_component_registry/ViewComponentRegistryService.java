/*
 * Records which field types each field view component class may display, as a lookup table filled
 * when the Spring service is created. The constructor calls one static builder that fills a
 * HashMap keyed by component class. Callers read the public map directly: there is no lookup
 * method, and this class writes to the map only during construction.
 */
package com.daltetra.gh.core.services.view_component_registry;

import com.daltetra.gh.core.models.blueprints.ui.view_components.ViewComponent;
import com.daltetra.gh.core.models.blueprints.ui.view_components.types.field.BooleanFieldViewComponent;
import com.daltetra.gh.core.models.blueprints.ui.view_components.types.field.CategoryFieldViewComponent;
import com.daltetra.gh.core.models.blueprints.ui.view_components.types.field.DateFieldViewComponent;
import com.daltetra.gh.core.models.blueprints.ui.view_components.types.field.NumberFieldViewComponent;
import com.daltetra.gh.core.models.blueprints.ui.view_components.types.field.TextFieldViewComponent;
import com.daltetra.gh.core.models.blueprints.ui.view_components.types.field.TimeSeriesFieldViewComponent;
import com.daltetra.gh.core.models.blueprints.ui.view_components.types.field.UploadedFileFieldViewComponent;
import com.daltetra.gh.core.models.blueprints.ui.view_components.types.field.reference.CardReferenceFieldViewComponent;
import com.daltetra.gh.core.models.blueprints.ui.view_components.types.field.reference.TableReferenceFieldViewComponent;
import com.daltetra.gh.core.models.fields.FieldType;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Service;

import static com.daltetra.gh.core.models.fields.FieldType.BOOLEAN;
import static com.daltetra.gh.core.models.fields.FieldType.CATEGORY;
import static com.daltetra.gh.core.models.fields.FieldType.DATE;
import static com.daltetra.gh.core.models.fields.FieldType.NUMBER;
import static com.daltetra.gh.core.models.fields.FieldType.REFERENCE;
import static com.daltetra.gh.core.models.fields.FieldType.TEXT;
import static com.daltetra.gh.core.models.fields.FieldType.TIME_SERIES;
import static com.daltetra.gh.core.models.fields.FieldType.UPLOADED_FILE;

@Service
public class ViewComponentRegistryService {

    /**
     * Keys are exact Class objects. A lookup with a subclass of a listed component, or with any
     * unlisted ViewComponent class, returns null from the HashMap rather than an empty list. Final
     * fixes only the reference; the map it points to is the builder's HashMap.
     */
    public final Map<Class<? extends ViewComponent>, List<FieldType>> allowedFieldTypesByViewComponent;

    public ViewComponentRegistryService() {
        allowedFieldTypesByViewComponent = buildAllowedViewComponentFieldDefMap();
    }

    /**
     * Every entry maps to a one-element immutable list, so each component accepts exactly one
     * field type here, although the List type allows several. Two components share REFERENCE:
     * looking up CardReferenceFieldViewComponent.class or TableReferenceFieldViewComponent.class
     * both give [REFERENCE], so a reverse search by field type can find more than one component. A
     * second put for a class already listed would replace its list rather than extend it.
     */
    private static Map<Class<? extends ViewComponent>, List<FieldType>> buildAllowedViewComponentFieldDefMap() {
        Map<Class<? extends ViewComponent>, List<FieldType>> map = new HashMap<>();
        map.put(BooleanFieldViewComponent.class, Collections.singletonList(BOOLEAN));
        map.put(CategoryFieldViewComponent.class, Collections.singletonList(CATEGORY));
        map.put(DateFieldViewComponent.class, Collections.singletonList(DATE));
        map.put(UploadedFileFieldViewComponent.class, Collections.singletonList(UPLOADED_FILE));
        map.put(NumberFieldViewComponent.class, Collections.singletonList(NUMBER));
        map.put(CardReferenceFieldViewComponent.class, Collections.singletonList(REFERENCE));
        map.put(TableReferenceFieldViewComponent.class, Collections.singletonList(REFERENCE));
        map.put(TextFieldViewComponent.class, Collections.singletonList(TEXT));
        map.put(TimeSeriesFieldViewComponent.class, Collections.singletonList(TIME_SERIES));
        return map;
    }
}
