package com.daltetra.gh.core.models.fields.computed;

/**
 * Interface representing computed models need a part of the related computation ( please implement this interface for your new computed field )
 */
public interface IComputedFieldDefinition { }
