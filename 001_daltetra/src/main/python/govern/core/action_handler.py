"""Gives the running script its handler (see govern.core.handler.ActionHandler)."""
from govern.core.handler import ActionHandler, get_current_handler


def get_action_handler():
    return get_current_handler(ActionHandler)
