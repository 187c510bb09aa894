/*
 * Routes each concrete field definition visit up a fixed ladder of types. A stored or computed
 * variant forwards to its family method (boolean, category, date, number, reference, uploaded
 * file, text), and each family method forwards to visit(FieldDefinition, String), which does
 * nothing here. A subclass overrides whichever level it needs: overriding a family method catches
 * both of its variants, and overriding the root catches all seven families. The stored and
 * backreference methods implement IFieldDefinitionVisitor and are the usual entry points. No state
 * is held; each call carries only the definition and its fieldId.
 */
package com.daltetra.gh.core.visitors;

import com.daltetra.gh.core.models.fields.definitions.FieldDefinition;
import com.daltetra.gh.core.models.fields.definitions.types.bool.BooleanFieldDefinition;
import com.daltetra.gh.core.models.fields.definitions.types.bool.ComputedBooleanFieldDefinition;
import com.daltetra.gh.core.models.fields.definitions.types.bool.StoredBooleanFieldDefinition;
import com.daltetra.gh.core.models.fields.definitions.types.category.CategoryFieldDefinition;
import com.daltetra.gh.core.models.fields.definitions.types.category.ComputedCategoryFieldDefinition;
import com.daltetra.gh.core.models.fields.definitions.types.category.StoredCategoryFieldDefinition;
import com.daltetra.gh.core.models.fields.definitions.types.date.ComputedDateFieldDefinition;
import com.daltetra.gh.core.models.fields.definitions.types.date.DateFieldDefinition;
import com.daltetra.gh.core.models.fields.definitions.types.date.StoredDateFieldDefinition;
import com.daltetra.gh.core.models.fields.definitions.types.file.ComputedUploadedFileFieldDefinition;
import com.daltetra.gh.core.models.fields.definitions.types.file.StoredUploadedFileFieldDefinition;
import com.daltetra.gh.core.models.fields.definitions.types.file.UploadedFileFieldDefinition;
import com.daltetra.gh.core.models.fields.definitions.types.number.ComputedNumberFieldDefinition;
import com.daltetra.gh.core.models.fields.definitions.types.number.NumberFieldDefinition;
import com.daltetra.gh.core.models.fields.definitions.types.number.StoredNumberFieldDefinition;
import com.daltetra.gh.core.models.fields.definitions.types.reference.ComputedReferenceFieldDefinition;
import com.daltetra.gh.core.models.fields.definitions.types.reference.ReferenceFieldDefinition;
import com.daltetra.gh.core.models.fields.definitions.types.reference.StoredReferenceFieldDefinition;
import com.daltetra.gh.core.models.fields.definitions.types.reference.backreference.BackreferenceFieldDefinition;
import com.daltetra.gh.core.models.fields.definitions.types.text.ComputedTextFieldDefinition;
import com.daltetra.gh.core.models.fields.definitions.types.text.StoredTextFieldDefinition;
import com.daltetra.gh.core.models.fields.definitions.types.text.TextFieldDefinition;

/**
 * Abstract although no method is abstract, so it can only be used through a subclass, and that
 * subclass need override only the levels it cares about.
 */
@SuppressWarnings({"unused", "WeakerAccess"})
public abstract class HierarchicalFieldDefinitionVisitor implements IFieldDefinitionVisitor {

    // Root of every chain and empty, so a subclass that overrides nothing sees no effect.
    // Overriding it gives one hook for all seven families, but time-series and JSON definitions
    // never get here: they still land on the empty interface defaults.
    public void visit(FieldDefinition fieldDefinition, String fieldId) {
    }

    // Boolean
    public void visit(BooleanFieldDefinition fieldDefinition, String fieldId) {
        // The cast picks the root overload at compile time. Without it the call would resolve to
        // this same method and recurse until the stack overflows. The same holds for every upcast
        // below.
        visit((FieldDefinition) fieldDefinition, fieldId);
    }

    // Entry from the interface. Trace: a StoredBooleanFieldDefinition comes here, then goes to
    // visit(BooleanFieldDefinition), then to visit(FieldDefinition). A subclass that overrides
    // this method cuts the chain unless it calls super.
    @Override
    public void visit(StoredBooleanFieldDefinition fieldDefinition, String fieldId) {
        visit((BooleanFieldDefinition) fieldDefinition, fieldId);
    }

    // Not declared by IFieldDefinitionVisitor, so it runs only when a caller holds this class
    // type. It shares the boolean family hook with the stored variant.
    public void visit(ComputedBooleanFieldDefinition fieldDefinition, String fieldId) {
        visit((BooleanFieldDefinition) fieldDefinition, fieldId);
    }

    // Category
    public void visit(CategoryFieldDefinition fieldDefinition, String fieldId) {
        visit((FieldDefinition) fieldDefinition, fieldId);
    }

    @Override
    public void visit(StoredCategoryFieldDefinition fieldDefinition, String fieldId) {
        visit((CategoryFieldDefinition) fieldDefinition, fieldId);
    }

    public void visit(ComputedCategoryFieldDefinition fieldDefinition, String fieldId) {
        visit((CategoryFieldDefinition) fieldDefinition, fieldId);
    }

    // Date
    public void visit(DateFieldDefinition fieldDefinition, String fieldId) {
        visit((FieldDefinition) fieldDefinition, fieldId);
    }

    @Override
    public void visit(StoredDateFieldDefinition fieldDefinition, String fieldId) {
        visit((DateFieldDefinition) fieldDefinition, fieldId);
    }

    public void visit(ComputedDateFieldDefinition fieldDefinition, String fieldId) {
        visit((DateFieldDefinition) fieldDefinition, fieldId);
    }

    // Number
    public void visit(NumberFieldDefinition fieldDefinition, String fieldId) {
        visit((FieldDefinition) fieldDefinition, fieldId);
    }

    @Override
    public void visit(StoredNumberFieldDefinition fieldDefinition, String fieldId) {
        visit((NumberFieldDefinition) fieldDefinition, fieldId);
    }

    public void visit(ComputedNumberFieldDefinition fieldDefinition, String fieldId) {
        visit((NumberFieldDefinition) fieldDefinition, fieldId);
    }

    // Reference
    public void visit(ReferenceFieldDefinition fieldDefinition, String fieldId) {
        visit((FieldDefinition) fieldDefinition, fieldId);
    }

    @Override
    public void visit(StoredReferenceFieldDefinition fieldDefinition, String fieldId) {
        visit((ReferenceFieldDefinition) fieldDefinition, fieldId);
    }

    // Besides direct calls, the backreference method below also reaches this one.
    public void visit(ComputedReferenceFieldDefinition fieldDefinition, String fieldId) {
        visit((ReferenceFieldDefinition) fieldDefinition, fieldId);
    }

    // Backreferences take one extra step: backreference, then computed reference, then reference,
    // then the root. Overriding visit(ComputedReferenceFieldDefinition) therefore also catches
    // every backreference.
    @Override
    public void visit(BackreferenceFieldDefinition fieldDefinition, String fieldId) {
        visit((ComputedReferenceFieldDefinition) fieldDefinition, fieldId);
    }

    // UploadedFile
    public void visit(UploadedFileFieldDefinition fieldDefinition, String fieldId) {
        visit((FieldDefinition) fieldDefinition, fieldId);
    }

    @Override
    public void visit(StoredUploadedFileFieldDefinition fieldDefinition, String fieldId) {
        visit((UploadedFileFieldDefinition) fieldDefinition, fieldId);
    }

    public void visit(ComputedUploadedFileFieldDefinition fieldDefinition, String fieldId) {
        visit((UploadedFileFieldDefinition) fieldDefinition, fieldId);
    }

    // Text
    public void visit(TextFieldDefinition fieldDefinition, String fieldId) {
        visit((FieldDefinition) fieldDefinition, fieldId);
    }

    @Override
    public void visit(StoredTextFieldDefinition fieldDefinition, String fieldId) {
        visit((TextFieldDefinition) fieldDefinition, fieldId);
    }

    public void visit(ComputedTextFieldDefinition fieldDefinition, String fieldId) {
        visit((TextFieldDefinition) fieldDefinition, fieldId);
    }
}
