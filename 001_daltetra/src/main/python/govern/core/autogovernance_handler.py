"""Gives the running script its handler (see govern.core.handler.AutoGovernanceHandler)."""
from govern.core.handler import AutoGovernanceHandler, get_current_handler


def get_autogovernance_handler():
    return get_current_handler(AutoGovernanceHandler)
