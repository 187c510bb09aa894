-- Sign-offs and sign-off configurations now live in signoffs and signoff_configurations (copied by
-- MigrationV12200); the per-artifact and per-version tables are gone.
DROP TABLE artifact_signoffs_history;
DROP TABLE artifact_signoffs;
DROP TABLE blueprint_version_signoff_configurations_history;
DROP TABLE blueprint_version_signoff_configurations;
