/*
 * Wraps an entity together with a DSS version number for export. It also tells whether a parsed
 * JSON object has that wrapped shape by checking for both keys.
 */
package com.daltetra.gh.core.models.import_export;

import com.daltetra.j2ts.annotations.UIModel;
import com.google.gson.JsonObject;

/**
 * Additional thin wrapper around a model entity that enables a version control.
 * */
@UIModel
public class ExportedEntity<T>
{
    public long dssVersion;

    public T entity;

    public static <T> ExportedEntity<T> build(long dssVersion, T entity) {
        ExportedEntity<T> export = new ExportedEntity<>();
        export.dssVersion = dssVersion;
        export.entity = entity;
        return export;
    }

    /**
     * True only when both the version key and the entity key are present; their values are not
     * inspected.
     */
    public static boolean matches(JsonObject jsonObject) {
        return jsonObject.has(DSS_VERSION) && jsonObject.has(ENTITY);
    }

    public static final String DSS_VERSION = "dssVersion";
    public static final String ENTITY = "entity";
}
