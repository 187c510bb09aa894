/*
 * A migration step that declares nothing beyond its parent Migration.
 */
package com.daltetra.gh.core.services.admin.migrations;

public class MigrationV14430 extends Migration {
}
