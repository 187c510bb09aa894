"""API seen by the Python scripts the server runs (logical hooks, migration paths, actions,
auto-governance scripts). See govern.javalink.server for the overview."""
