"""Gives the running script its handler (see govern.core.handler.LogicalHookHandler)."""
from govern.core.handler import LogicalHookHandler, get_current_handler


def get_logical_hook_handler():
    return get_current_handler(LogicalHookHandler)
