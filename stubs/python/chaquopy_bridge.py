"""Python side of the stand-in for Chaquopy's runtime (stubs/com/chaquo/python): reads one call
a line from stdin as JSON {"module", "attr", "args"}, makes it, and writes {"value"} or
{"error": "Type: message"} a line to stdout."""
import importlib
import json
import sys

replies = sys.stdout
sys.stdout = sys.stderr  # what the modules print must not mix with the replies

for line in sys.stdin:
    call = json.loads(line)
    try:
        module = importlib.import_module(call["module"])
        reply = {"value": getattr(module, call["attr"])(*call["args"])}
    except Exception as e:
        reply = {"error": "%s: %s" % (type(e).__name__, e)}
    replies.write(json.dumps(reply, default=str) + "\n")
    replies.flush()
