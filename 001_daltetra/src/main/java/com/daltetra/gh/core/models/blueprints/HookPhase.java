/*
 * Three phases, CREATE, UPDATE and DELETE, as plain enum constants.
 */
package com.daltetra.gh.core.models.blueprints;

public enum HookPhase {
    CREATE, UPDATE, DELETE
}
