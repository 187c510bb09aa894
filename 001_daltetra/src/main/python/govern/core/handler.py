"""Handlers: the objects a script reads its input from and writes its result into.

The kernel builds one handler per request, makes it current, then runs the script. A script
gets it with the get_*_handler() function of its kind (or through the global name `handler`)
and edits it in place; after the script the kernel reads the result back from it.
"""
import copy
import json

from govern.core.client import GovernClient

_current_handler = None


class JSONObject(dict):
    """A JSON object (dict) whose keys can also be read and written as attributes:
    artifact.fields.get("x") == artifact["fields"].get("x")."""

    def __getattr__(self, name):
        try:
            return self[name]
        except KeyError:
            raise AttributeError(name)

    def __setattr__(self, name, value):
        self[name] = value

    def __delattr__(self, name):
        try:
            del self[name]
        except KeyError:
            raise AttributeError(name)

    def __deepcopy__(self, memo):
        return JSONObject((k, copy.deepcopy(v, memo)) for k, v in self.items())


def to_json_objects(value):
    """Converts parsed JSON (dicts, lists) into JSONObjects, recursively."""
    if isinstance(value, dict):
        return JSONObject((k, to_json_objects(v)) for k, v in value.items())
    if isinstance(value, list):
        return [to_json_objects(v) for v in value]
    return value


def dumps(value):
    return json.dumps(value, ensure_ascii=False)


class BaseHandler(object):
    """What every script sees: status ("SUCCESS" or "ERROR"), message (the error, or for actions
    the message shown to the user), client (public API client acting with the script's ticket)."""
    kind = None

    def __init__(self, request):
        self.request = request
        self.status = "SUCCESS"
        self.message = None
        self.ticketSecret = request.get("ticketSecret")
        self.authCtxIdentifier = request.get("authCtxIdentifier")
        self.client = GovernClient(self.ticketSecret)

    def build_response(self):
        return {"status": self.status, "message": None if self.message is None else str(self.message)}


class LogicalHookHandler(BaseHandler):
    """enrichedArtifact: the artifact being saved (None in DELETE); edit enrichedArtifact.artifact
    in place. existingEnrichedArtifact: the stored one (None in CREATE). hookPhase: CREATE, UPDATE
    or DELETE. fieldMessages: {fieldId: message}. artifactIdsToUpdate: ids of other artifacts whose
    UPDATE hooks must run afterwards."""
    kind = "logical-hook"

    def __init__(self, request):
        super().__init__(request)
        self.hook = to_json_objects(request.get("hook") or {})
        self.hookPhase = request.get("hookPhase")
        self.enrichedArtifact = to_json_objects(request.get("newEnrichedArtifact"))
        self.existingEnrichedArtifact = to_json_objects(request.get("existingEnrichedArtifact"))
        self.fieldMessages = {}
        self.artifactIdsToUpdate = []

    @property
    def artifact(self):
        return self.enrichedArtifact.artifact if self.enrichedArtifact is not None else None

    def build_response(self):
        resp = super().build_response()
        artifact = self.artifact
        resp["artifact"] = dumps(artifact) if artifact is not None else None
        resp["fieldMessages"] = {str(k): str(v) for k, v in (self.fieldMessages or {}).items() if v is not None}
        resp["artifactIdsToUpdate"] = [str(i) for i in (self.artifactIdsToUpdate or []) if i]
        return resp


class MigrationPathHandler(BaseHandler):
    """sourceEnrichedArtifact: the artifact in its source blueprint version (read only).
    targetEnrichedBlueprintVersion: the blueprint version to migrate to. artifact: starts as a copy
    of the source artifact; edit it (or replace it) to give the migrated artifact."""
    kind = "migration-path"

    def __init__(self, request):
        super().__init__(request)
        self.migrationPath = to_json_objects(request.get("migrationPath") or {})
        self.sourceEnrichedArtifact = to_json_objects(request.get("sourceEnrichedArtifact"))
        self.targetEnrichedBlueprintVersion = to_json_objects(request.get("targetEnrichedBlueprintVersion"))
        source = self.sourceEnrichedArtifact.get("artifact") if self.sourceEnrichedArtifact else None
        self.artifact = copy.deepcopy(source)

    def build_response(self):
        resp = super().build_response()
        resp["migratedArtifact"] = dumps(self.artifact) if self.artifact is not None else None
        return resp


class ActionHandler(BaseHandler):
    """actionId and params (the JSON object the caller sent). message is shown to the user."""
    kind = "action"

    def __init__(self, request):
        super().__init__(request)
        self.actionId = request.get("actionId")
        self.params = to_json_objects(request.get("params") or {})


class ArtifactActionHandler(ActionHandler):
    """Like ActionHandler, plus enrichedArtifact: the artifact the action runs on."""
    kind = "artifact-action"

    def __init__(self, request):
        super().__init__(request)
        self.enrichedArtifact = to_json_objects(request.get("enrichedArtifact"))


class AutoGovernanceHandler(BaseHandler):
    """enrichedArtifact: the item to govern. script_output: what to do with it (action DO_NOTHING,
    HIDE or GOVERN; status AUTO (default), ENABLED or DISABLED; blueprintVersionId;
    childrenConfiguration; projectExistingArtifactId; projectBusinessInitiativeArtifactId;
    artifactPrefill.fields)."""
    kind = "autogovernance"

    def __init__(self, request):
        super().__init__(request)
        self.enrichedArtifact = to_json_objects(request.get("enrichedArtifact"))
        self.script_output = JSONObject(action=None, status=None, blueprintVersionId=None,
                                        childrenConfiguration=None, projectExistingArtifactId=None,
                                        projectBusinessInitiativeArtifactId=None,
                                        artifactPrefill=JSONObject(fields=JSONObject()))

    def build_response(self):
        resp = super().build_response()
        out = self.script_output
        if out is None:
            resp["scriptOutput"] = None
            return resp
        out = {k: v for k, v in dict(out).items() if v is not None}
        prefill = out.get("artifactPrefill")
        if isinstance(prefill, dict) and not any(v for v in prefill.values()):
            del out["artifactPrefill"]
        resp["scriptOutput"] = dumps(out)
        return resp


HANDLER_BY_REQUEST_TYPE = {
    "logical-hook-request": LogicalHookHandler,
    "migration-path-request": MigrationPathHandler,
    "action-script-request": ActionHandler,
    "artifact-action-script-request": ArtifactActionHandler,
    "autogovernance-script-request": AutoGovernanceHandler,
}


def set_current_handler(handler):
    global _current_handler
    _current_handler = handler


def get_current_handler(expected_class=None):
    if _current_handler is None:
        raise Exception("No script is running")
    if expected_class is not None and not isinstance(_current_handler, expected_class):
        raise Exception("This script runs as %s, not as %s" % (_current_handler.kind, expected_class.kind))
    return _current_handler
