/*
 * Holds a migration path between two blueprint versions: a named script, its source and target
 * version ids, and a lifecycle status. Equality and hashing cover all seven fields, while logging
 * exposes only the id.
 */
package com.daltetra.gh.core.models.migration_paths;

import com.daltetra.dip.logging.LoggableAPIResource;
import com.daltetra.gh.core.models.blueprints.BlueprintVersionId;
import com.daltetra.j2ts.annotations.UIModel;
import com.daltetra.j2ts.annotations.UINullable;

import java.util.Collections;
import java.util.Map;
import java.util.Objects;

@UIModel
public class BlueprintVersionMigrationPath implements LoggableAPIResource {
    public String id;
    public String name;
    public @UINullable String description;
    public String script;
    public BlueprintVersionId blueprintVersionIdFrom;
    public BlueprintVersionId blueprintVersionIdTo;
    public BlueprintVersionMigrationPathStatus status;

    /**
     * Two paths are equal only if every field matches, including description and script, so two
     * copies with the same id but different scripts are not equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        BlueprintVersionMigrationPath that = (BlueprintVersionMigrationPath) o;
        return Objects.equals(id, that.id) &&
                Objects.equals(name, that.name) &&
                Objects.equals(description, that.description) &&
                Objects.equals(script, that.script) &&
                Objects.equals(blueprintVersionIdFrom, that.blueprintVersionIdFrom) &&
                Objects.equals(blueprintVersionIdTo, that.blueprintVersionIdTo) &&
                status == that.status;
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, name, description, script, blueprintVersionIdFrom, blueprintVersionIdTo, status);
    }

    /**
     * Only the id goes into logs; the script and description are left out.
     */
    @Override
    public Map<String, Object> getLoggableIdentifiers() {
        return Collections.singletonMap("id", id);
    }
}
