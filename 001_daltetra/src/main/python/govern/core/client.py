"""Tiny client for the server's public API, authenticated by the ticket of the running script.

Calls go to http://127.0.0.1:$DKU_GOVERNSERVER_PORT/dip/publicapi with the header
x-dku-apiticket. Only the standard library (urllib) is used.
"""
import json
import os
import urllib.error
import urllib.parse
import urllib.request


class GovernAPIError(Exception):
    """A call to the public API answered with an HTTP error."""

    def __init__(self, status, message, body=None):
        super().__init__("HTTP %s: %s" % (status, message))
        self.status = status
        self.body = body


class GovernClient(object):
    def __init__(self, ticket_secret, port=None, host="127.0.0.1", timeout=60):
        if port is None:
            port = os.environ.get("DKU_GOVERNSERVER_PORT")
        self.ticket_secret = ticket_secret
        self.base_url = "http://%s:%s/dip/publicapi" % (host, port)
        self.timeout = timeout

    def request(self, method, path, params=None, body=None):
        """Calls <base>/<path>; body is sent as JSON; returns the parsed JSON answer (or the text
        when it is not JSON, None when empty)."""
        url = self.base_url + "/" + path.lstrip("/")
        if params:
            url += "?" + urllib.parse.urlencode(params)
        data = None
        headers = {"Accept": "application/json"}
        if self.ticket_secret:
            headers["x-dku-apiticket"] = self.ticket_secret
        if body is not None:
            data = json.dumps(body).encode("utf-8")
            headers["Content-Type"] = "application/json"
        req = urllib.request.Request(url, data=data, headers=headers, method=method)
        try:
            with urllib.request.urlopen(req, timeout=self.timeout) as resp:
                text = resp.read().decode("utf-8")
        except urllib.error.HTTPError as e:
            err_body = e.read().decode("utf-8", "replace")
            message = err_body
            try:
                parsed = json.loads(err_body)
                if isinstance(parsed, dict) and parsed.get("message"):
                    message = parsed["message"]
            except ValueError:
                pass
            raise GovernAPIError(e.code, message, err_body)
        if not text:
            return None
        try:
            return json.loads(text)
        except ValueError:
            return text

    def get(self, path, params=None):
        return self.request("GET", path, params=params)

    def post(self, path, body=None, params=None):
        return self.request("POST", path, params=params, body=body)

    def put(self, path, body=None, params=None):
        return self.request("PUT", path, params=params, body=body)

    def delete(self, path, params=None):
        return self.request("DELETE", path, params=params)

    def get_artifact(self, artifact_id):
        return GovernArtifact(self, artifact_id)

    def search_artifacts(self, query):
        """POST /artifacts/search with the given search request (a dict)."""
        return self.post("artifacts/search", query)


class GovernDefinition(object):
    """Raw JSON of an object, with save() when the object can be written back."""

    def __init__(self, raw, saver=None):
        self._raw = raw
        self._saver = saver

    def get_raw(self):
        return self._raw

    def save(self):
        if self._saver is None:
            raise Exception("This definition cannot be saved")
        return self._saver(self._raw)


class GovernArtifact(object):
    def __init__(self, client, artifact_id):
        self.client = client
        self.artifact_id = artifact_id

    def _path(self):
        return "artifact/" + urllib.parse.quote(self.artifact_id, safe="")

    def get_definition(self):
        ui_artifact = self.client.get(self._path())
        raw = ui_artifact.get("artifact", ui_artifact) if isinstance(ui_artifact, dict) else ui_artifact
        return GovernDefinition(raw, lambda r: self.client.put(self._path(), r))

    def get_signoff(self, step_id):
        return GovernSignoff(self.client, self.artifact_id, step_id)

    def delete(self):
        return self.client.delete(self._path())


class GovernSignoff(object):
    def __init__(self, client, artifact_id, step_id):
        self.client = client
        self.artifact_id = artifact_id
        self.step_id = step_id

    def get_definition(self):
        path = "artifact/%s/workflow/step/%s/signoff" % (urllib.parse.quote(self.artifact_id, safe=""),
                                                        urllib.parse.quote(self.step_id, safe=""))
        return GovernDefinition(self.client.get(path))
