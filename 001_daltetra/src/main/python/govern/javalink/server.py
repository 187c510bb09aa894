"""Python kernel of the governance server: runs the Python scripts the server asks for.

Started by the server as ``python -m govern.javalink.server <port> <secret>`` (cwd = DIP_HOME,
env DKU_GOVERNSERVER_PORT = the server's HTTP port). PYTHONPATH must hold the directory that
contains the ``govern`` package.

Wire format
-----------
The kernel connects to 127.0.0.1:<port> and sends ``<secret>\\n``. Then every message is one line
of UTF-8 JSON ending with ``\\n``:

* server -> kernel: ``{"id": <long>, "request": <request>}``; the request is tagged by ``type``:
  ``logical-hook-request``, ``migration-path-request``, ``action-script-request``,
  ``artifact-action-script-request`` or ``autogovernance-script-request``. An optional time
  limit is read from ``timeout`` (seconds) or ``timeoutMs``, in the message or in the request.
* kernel -> server: ``{"id": <long>, "response": <response>}``, where the response always holds
  ``status`` (``SUCCESS`` or ``ERROR``) and ``message``, plus per type:
  logical hook: ``artifact`` (the artifact as a JSON string), ``fieldMessages`` ({fieldId:
  message}), ``artifactIdsToUpdate`` (list); migration path: ``migratedArtifact`` (JSON string);
  auto-governance: ``scriptOutput`` (JSON string); actions: nothing more.
  A failure of the kernel itself (unreadable message, unknown type) is answered with
  ``{"id": <long>, "error": {"message": "...", "stackTrace": "..."}}``.

Requests are served one at a time. Each script runs in a forked child process, so an error, an
exit or a crash of the script becomes an ERROR response with its message. The server enforces
its own time limit per kernel type (dku.govern.python-execution.<type>.executionTimeoutMs): past
it, it kills this kernel with the script and reports a time-out. A request that carries a time
limit is also stopped here (ERROR "... did not finish within N seconds").

Script API
----------
The script is plain Python code run as a module body. It finds its input on a *handler* object,
edits it in place, and the kernel reads the result back from it when the script ends. The
handler is the global name ``handler``, or is returned by the function of its kind:

* logical hook: ``from govern.core.logical_hook_handler import get_logical_hook_handler``
  ``handler.enrichedArtifact`` (artifact being saved; None in DELETE; edit
  ``handler.enrichedArtifact.artifact`` in place, e.g. ``.fields["f"] = 1``),
  ``handler.existingEnrichedArtifact`` (stored artifact; None in CREATE), ``handler.hookPhase``
  (CREATE|UPDATE|DELETE), ``handler.hook``, ``handler.fieldMessages`` (dict fieldId -> message),
  ``handler.artifactIdsToUpdate`` (list of artifact ids whose UPDATE hooks must run after).
* migration path: ``from govern.core.migration_path_handler import get_migration_path_handler``
  ``handler.sourceEnrichedArtifact``, ``handler.targetEnrichedBlueprintVersion``,
  ``handler.migrationPath``, ``handler.artifact`` (starts as a copy of the source artifact; edit
  or replace it: it is the migrated artifact).
* instance action: ``from govern.core.action_handler import get_action_handler``
  ``handler.actionId``, ``handler.params``; ``handler.message`` is shown to the user.
* artifact action: ``from govern.core.artifact_action_handler import
  get_artifact_action_handler``; as an instance action plus ``handler.enrichedArtifact``.
* auto-governance: ``from govern.core.autogovernance_handler import get_autogovernance_handler``
  ``handler.enrichedArtifact``, ``handler.script_output`` with ``action``, ``status``,
  ``blueprintVersionId``, ``childrenConfiguration``, ``projectExistingArtifactId``,
  ``projectBusinessInitiativeArtifactId``, ``artifactPrefill.fields``.

All handlers have ``status`` (set "ERROR" to fail), ``message``, ``authCtxIdentifier`` (who
triggered the script) and ``client``, a small public API client (govern.core.client) calling
http://127.0.0.1:$DKU_GOVERNSERVER_PORT/dip/publicapi with the script's ticket in the header
``x-dku-apiticket``: ``client.get/post/put/delete(path, ...)``, ``client.get_artifact(id)
.get_definition().get_raw()``, ``.get_signoff(stepId).get_definition().get_raw()``.
JSON objects given to scripts are dicts whose keys can also be used as attributes
(``artifact.fields.get("x")``).

Logs
----
What a script prints or logs goes to the kernel's stdout/stderr (the server's log) and to
``$DIP_HOME/run/python-scripts/<kind>/<name>.log`` (kinds: logical-hooks, migration-paths,
actions, artifact-actions, autogovernance), where the server's script-log pages read it. A file
over 5 MB is moved to ``<name>.log.1`` before a new run is written.
"""
import builtins
import datetime
import json
import logging
import os
import re
import select
import signal
import socket
import sys
import time
import traceback

from govern.core import handler as handlers

logger = logging.getLogger("govern.javalink")

MAX_LOG_SIZE = 5 * 1024 * 1024
SCRIPT_FILENAME = "<script>"


class KernelError(Exception):
    """A request the kernel itself cannot serve (answered with "error", not with a response)."""


# ---------------------------------------------------------------------------------------------
# Requests


def get_script(request):
    req_type = request.get("type")
    if req_type == "logical-hook-request":
        script = (request.get("hook") or {}).get("script")
    elif req_type == "migration-path-request":
        script = (request.get("migrationPath") or {}).get("script")
    else:
        script = request.get("script")
    return script or ""


def get_timeout(message, request):
    for holder in (message, request):
        if holder.get("timeoutMs") is not None:
            return float(holder["timeoutMs"]) / 1000.0
        if holder.get("timeout") is not None:
            return float(holder["timeout"])
    return None


def _safe(part):
    return re.sub(r"[^A-Za-z0-9._-]", "_", str(part if part is not None else "unknown"))[:150] or "unknown"


def _bv_name(enriched_artifact):
    bv = ((enriched_artifact or {}).get("artifact") or {}).get("blueprintVersionId") or {}
    return "%s__%s" % (bv.get("blueprintId"), bv.get("versionId"))


def describe(request):
    """(log sub-directory, log file name without extension, description) of a request."""
    req_type = request.get("type")
    if req_type == "logical-hook-request":
        ea = request.get("newEnrichedArtifact") or request.get("existingEnrichedArtifact")
        hook_name = (request.get("hook") or {}).get("name")
        return ("logical-hooks", _bv_name(ea) + "__" + _safe(hook_name),
                "logical hook %s (%s) on %s" % (hook_name, request.get("hookPhase"), _artifact_id(ea)))
    if req_type == "migration-path-request":
        mp_id = (request.get("migrationPath") or {}).get("id")
        return ("migration-paths", _safe(mp_id),
                "migration path %s on %s" % (mp_id, _artifact_id(request.get("sourceEnrichedArtifact"))))
    if req_type == "action-script-request":
        return ("actions", _safe(request.get("actionId")), "action %s" % request.get("actionId"))
    if req_type == "artifact-action-script-request":
        ea = request.get("enrichedArtifact")
        return ("artifact-actions", _bv_name(ea) + "__" + _safe(request.get("actionId")),
                "artifact action %s on %s" % (request.get("actionId"), _artifact_id(ea)))
    if req_type == "autogovernance-script-request":
        return ("autogovernance", "autogovernance-script",
                "auto-governance script on %s" % _artifact_id(request.get("enrichedArtifact")))
    return ("other", _safe(req_type), str(req_type))


def _artifact_id(enriched_artifact):
    return ((enriched_artifact or {}).get("artifact") or {}).get("id")


def open_script_log(request):
    sub_dir, name, description = describe(request)
    base = os.path.join(os.environ.get("DIP_HOME") or os.getcwd(), "run", "python-scripts", sub_dir)
    path = os.path.join(base, _safe(name) + ".log")
    try:
        os.makedirs(base, exist_ok=True)
        if os.path.exists(path) and os.path.getsize(path) > MAX_LOG_SIZE:
            os.replace(path, path + ".1")
        log_file = open(path, "a", encoding="utf-8")
    except OSError as e:
        logger.warning("Cannot open script log %s: %s", path, e)
        return None, description
    return log_file, description


def _now():
    return datetime.datetime.now().strftime("%Y-%m-%d %H:%M:%S,%f")[:-3]


# ---------------------------------------------------------------------------------------------
# Running a script


class _Tee(object):
    """Writes to the original stream and to the script log."""

    def __init__(self, stream, log_file):
        self.stream = stream
        self.log_file = log_file
        self.encoding = getattr(stream, "encoding", "utf-8")

    def write(self, s):
        self.stream.write(s)
        if self.log_file is not None:
            try:
                self.log_file.write(s)
            except (OSError, ValueError):
                pass
        return len(s)

    def flush(self):
        self.stream.flush()
        if self.log_file is not None:
            try:
                self.log_file.flush()
            except (OSError, ValueError):
                pass

    def isatty(self):
        return False

    def fileno(self):
        return self.stream.fileno()


def format_script_error(e):
    line = None
    if isinstance(e, SyntaxError) and e.filename == SCRIPT_FILENAME:
        line = e.lineno
    else:
        for frame in traceback.extract_tb(e.__traceback__):
            if frame.filename == SCRIPT_FILENAME:
                line = frame.lineno
    text = str(e)
    message = "%s: %s" % (type(e).__name__, text) if text else type(e).__name__
    if line is not None:
        message += " (script line %s)" % line
    return message


def execute(request):
    """Runs the script of the request in this process and returns the response (a dict)."""
    handler_class = handlers.HANDLER_BY_REQUEST_TYPE[request.get("type")]
    log_file, description = open_script_log(request)
    old_out, old_err = sys.stdout, sys.stderr
    sys.stdout, sys.stderr = _Tee(old_out, log_file), _Tee(old_err, log_file)
    started = time.time()
    try:
        print("[%s] Running %s" % (_now(), description), file=sys.stderr)
        try:
            handler = handler_class(request)
        except Exception as e:
            traceback.print_exc()
            return {"status": "ERROR", "message": "Cannot read the request: " + format_script_error(e)}
        handlers.set_current_handler(handler)
        script_globals = {"__name__": "__main__", "__builtins__": builtins, "handler": handler}
        try:
            code = compile(get_script(request), SCRIPT_FILENAME, "exec")
            exec(code, script_globals)
        except SystemExit as e:
            if e.code not in (None, 0):
                handler.status = "ERROR"
                if not handler.message:
                    handler.message = "The script exited with status %s" % (e.code,)
        except BaseException as e:  # any failure of the script is the script's ERROR
            traceback.print_exc()
            handler.status = "ERROR"
            handler.message = format_script_error(e)
        finally:
            handlers.set_current_handler(None)

        if handler.status not in ("SUCCESS", "ERROR"):
            response = {"status": "ERROR", "message": "The script set an invalid status: %r" % (handler.status,)}
        else:
            try:
                response = handler.build_response()
            except Exception as e:
                traceback.print_exc()
                response = {"status": "ERROR", "message": "Cannot read the script result: " + format_script_error(e)}
        print("[%s] Finished %s in %.3fs: %s%s" % (
            _now(), description, time.time() - started, response.get("status"),
            (" - " + response["message"]) if response.get("message") else ""), file=sys.stderr)
        return response
    finally:
        try:
            sys.stdout.flush()
            sys.stderr.flush()
        except (OSError, ValueError):
            pass
        sys.stdout, sys.stderr = old_out, old_err
        if log_file is not None:
            log_file.close()


def _append_to_log(request, text):
    log_file, _ = open_script_log(request)
    if log_file is not None:
        with log_file:
            log_file.write(text + "\n")


def run_request(request, timeout, sock=None):
    """Runs the request in a forked child (or in this process where fork is missing) and returns
    the response."""
    if not isinstance(request, dict):
        raise KernelError("The request is not a JSON object")
    req_type = request.get("type")
    if req_type not in handlers.HANDLER_BY_REQUEST_TYPE:
        raise KernelError("Unknown request type: %r" % (req_type,))

    if not hasattr(os, "fork"):
        return execute(request)

    sys.stdout.flush()
    sys.stderr.flush()
    read_fd, write_fd = os.pipe()
    pid = os.fork()
    if pid == 0:  # child
        status = 0
        try:
            os.close(read_fd)
            try:
                os.setpgid(0, 0)
            except OSError:
                pass
            if sock is not None:
                sock.close()
            signal.signal(signal.SIGTERM, signal.SIG_DFL)
            data = json.dumps(execute(request)).encode("utf-8")
            with os.fdopen(write_fd, "wb") as out:
                out.write(data)
        except BaseException:
            traceback.print_exc()
            status = 1
        finally:
            os._exit(status)

    # parent
    os.close(write_fd)
    try:
        os.setpgid(pid, pid)
    except OSError:
        pass
    chunks = []
    deadline = None if timeout is None or timeout <= 0 else time.time() + timeout
    timed_out = False
    with os.fdopen(read_fd, "rb") as result_pipe:
        while True:
            wait = None if deadline is None else max(0.0, deadline - time.time())
            ready, _, _ = select.select([result_pipe], [], [], wait)
            if not ready:
                timed_out = True
                break
            chunk = os.read(result_pipe.fileno(), 65536)
            if not chunk:
                break
            chunks.append(chunk)
    if timed_out:
        for kill in (lambda: os.killpg(pid, signal.SIGKILL), lambda: os.kill(pid, signal.SIGKILL)):
            try:
                kill()
                break
            except OSError:
                pass
    _, wait_status = os.waitpid(pid, 0)
    if timed_out:
        message = "The script did not finish within %g seconds and was stopped" % timeout
        _append_to_log(request, "[%s] %s" % (_now(), message))
        return {"status": "ERROR", "message": message}
    try:
        return json.loads(b"".join(chunks).decode("utf-8"))
    except ValueError:
        if os.WIFSIGNALED(wait_status):
            how = "was killed by signal %d" % os.WTERMSIG(wait_status)
        else:
            how = "ended with status %d" % os.waitstatus_to_exitcode(wait_status)
        message = "The script process %s before giving a result" % how
        _append_to_log(request, "[%s] %s" % (_now(), message))
        return {"status": "ERROR", "message": message}


# ---------------------------------------------------------------------------------------------
# Link


def serve(port, secret, host="127.0.0.1"):
    sock = socket.create_connection((host, port))
    sock.sendall((secret + "\n").encode("utf-8"))
    reader = sock.makefile("rb")
    logger.info("Connected to %s:%s", host, port)

    def send(obj):
        sock.sendall((json.dumps(obj) + "\n").encode("utf-8"))

    while True:
        line = reader.readline()
        if not line:
            logger.info("Link closed by the server, exiting")
            break
        if not line.strip():
            continue
        msg_id = None
        try:
            message = json.loads(line.decode("utf-8"))
            if not isinstance(message, dict):
                raise KernelError("The message is not a JSON object")
            msg_id = message.get("id")
            request = message.get("request")
            response = run_request(request, get_timeout(message, request if isinstance(request, dict) else {}), sock)
            send({"id": msg_id, "response": response})
        except Exception as e:
            logger.exception("Request %s failed", msg_id)
            send({"id": msg_id, "error": {"message": "%s: %s" % (type(e).__name__, e),
                                          "stackTrace": traceback.format_exc()}})
    sock.close()


def main(argv):
    if len(argv) != 3:
        sys.stderr.write("Usage: python -m govern.javalink.server <port> <secret>\n")
        return 2
    # The kernel logs through its own handler and leaves the root logger alone, so that a
    # script's logging.basicConfig(...) takes effect (and writes to the teed stderr).
    kernel_handler = logging.StreamHandler(sys.stderr)
    kernel_handler.setFormatter(logging.Formatter("[%(asctime)s] [%(process)d] [%(levelname)s] [%(name)s] %(message)s"))
    logger.addHandler(kernel_handler)
    logger.setLevel(logging.INFO)
    logger.propagate = False
    signal.signal(signal.SIGTERM, lambda signum, frame: sys.exit(0))
    serve(int(argv[1]), argv[2])
    return 0


if __name__ == "__main__":
    sys.exit(main(sys.argv))
