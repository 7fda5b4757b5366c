#!/usr/bin/env python3
"""Check a track-b-analysis.json file against track_b_schema.json (next to this script)."""
import argparse
import json
import os
import sys

SCHEMA = os.path.join(os.path.dirname(os.path.abspath(__file__)), "track_b_schema.json")


def is_number(v):
    return isinstance(v, (int, float)) and not isinstance(v, bool)


TYPES = {
    "object": lambda v: isinstance(v, dict),
    "array": lambda v: isinstance(v, list),
    "string": lambda v: isinstance(v, str),
    "boolean": lambda v: isinstance(v, bool),
    "number": is_number,
    "integer": lambda v: is_number(v) and float(v).is_integer(),
    "null": lambda v: v is None,
}


def check(value, schema, path, problems):
    """Append "path: problem" strings for the schema subset used here."""
    wanted = schema.get("type")
    if wanted and not TYPES[wanted](value):
        problems.append(f"{path}: expected {wanted}, got {json.dumps(value)[:40]}")
        return
    if "enum" in schema and value not in schema["enum"]:
        problems.append(f"{path}: {json.dumps(value)} is not one of {', '.join(schema['enum'])}")
    if "minimum" in schema and is_number(value) and value < schema["minimum"]:
        problems.append(f"{path}: {value} is below the minimum {schema['minimum']}")
    if isinstance(value, dict):
        check_object(value, schema, path, problems)
    if isinstance(value, list):
        if len(value) < schema.get("minItems", 0):
            problems.append(f"{path}: needs at least {schema['minItems']} item(s)")
        for i, item in enumerate(value):
            check(item, schema.get("items", {}), f"{path}[{i}]", problems)


def check_object(value, schema, path, problems):
    props = schema.get("properties", {})
    for key in schema.get("required", []):
        if key not in value:
            problems.append(f"{path}: missing required field '{key}'")
    for key, item in value.items():
        if key in props:
            check(item, props[key], f"{path}.{key}", problems)
        elif schema.get("additionalProperties") is False:
            problems.append(f"{path}: unexpected field '{key}'")


def load(path):
    try:
        with open(path, encoding="utf-8") as f:
            return json.load(f)
    except OSError as e:
        sys.exit(f"Cannot read {path}: {e}")
    except ValueError as e:
        sys.exit(f"{path} is not valid JSON ({e}); it must hold only the JSON answer, without Markdown fences")


def main():
    p = argparse.ArgumentParser(description=__doc__)
    p.add_argument("--input", required=True, help="track-b-analysis.json")
    a = p.parse_args()
    schema, data = load(SCHEMA), load(a.input)
    problems = []
    check(data, schema, "$", problems)
    if problems:
        for problem in problems:
            print(problem, file=sys.stderr)
        sys.exit(f"INVALID: {a.input} has {len(problems)} problem(s)")
    print(f"OK: {a.input} follows the Track B schema ({len(data['conflicts'])} decision(s))")


if __name__ == "__main__":
    main()
