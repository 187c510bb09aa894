"""Gives the running script its handler (see govern.core.handler.ArtifactActionHandler)."""
from govern.core.handler import ArtifactActionHandler, get_current_handler


def get_artifact_action_handler():
    return get_current_handler(ArtifactActionHandler)
