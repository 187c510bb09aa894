/*
 * Marks whether a field's value is stored or computed.
 */
package com.daltetra.gh.core.models.fields;

public enum SourceType {
    STORE,
    COMPUTE
}
