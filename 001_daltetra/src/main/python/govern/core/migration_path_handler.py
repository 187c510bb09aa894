"""Gives the running script its handler (see govern.core.handler.MigrationPathHandler)."""
from govern.core.handler import MigrationPathHandler, get_current_handler


def get_migration_path_handler():
    return get_current_handler(MigrationPathHandler)
