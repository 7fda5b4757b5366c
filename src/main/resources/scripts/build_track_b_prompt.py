#!/usr/bin/env python3
"""Build the Track B prompt (one decision per duplicate-class conflict) from the focused report."""
import argparse
import json
import os
import sys

HERE = os.path.dirname(os.path.abspath(__file__))
NAME_CAP = 10

INTRO = """# Track B: resolve duplicate-class conflicts

Project: {project}

In each conflict below, several libraries on the classpath ship classes with the same names,
so which copy loads depends on classpath order. For every conflict, decide which library
to keep, using how much of each library the project uses, who dominates each scope,
and the known vulnerabilities. Libraries marked **PINNED** are kept at several versions
on purpose: never propose removing them.

Decisions: `keep_one` (set `keep`, list the others in `remove`), `keep_all_pinned`
(the pinned libraries stay; `remove` may list non-pinned ones), `needs_review` (the
data is not enough; say what is missing in `rationale`).
"""


def die(message):
    print(message, file=sys.stderr)
    sys.exit(1)


def load_json(path, what):
    try:
        with open(path, encoding="utf-8") as f:
            return json.load(f)
    except (OSError, ValueError) as e:
        die(f"Cannot read {what} {path}: {e}")


def read_pins(path, csv):
    pins = []
    if path:
        data = load_json(path, "pinned dependencies")
        if not isinstance(data, list):
            die(f"{path}: expected a JSON array of \"group:artifact\" strings")
        pins += [str(p) for p in data]
    if csv:
        pins += csv.split(",")
    return [p.strip() for p in pins if p.strip()]


def is_pinned(coords, pins):
    return any(coords == p or coords.startswith(p + ":") for p in pins)


def dotted(name):
    return name.replace("/", ".")


def capped(names):
    shown = ", ".join(f"`{dotted(n)}`" for n in names[:NAME_CAP])
    extra = len(names) - NAME_CAP
    return shown + (f" (+{extra} more)" if extra > 0 else "")


def project_line(report):
    meta = report.get("metadata", {})
    info = meta.get("projectInfo", {})
    name = f"{info.get('group', '?')}:{info.get('name', '?')}:{info.get('version', '?')}"
    return f"{name} (Gradle {info.get('gradleVersion', '?')}), report of {meta.get('generatedAt', '?')}"


def locations(conflict, coords):
    """Unique usage locations of one library across all scopes: (library class, location)."""
    seen, found = set(), []
    for scope in conflict.get("perScopeAnalysis", {}).values():
        for cls, locs in scope.get("usageLocations", {}).get(coords, {}).items():
            for loc in locs:
                key = (dotted(cls), loc.get("projectClass"), loc.get("usageType"))
                if key not in seen:
                    seen.add(key)
                    found.append((dotted(cls), loc))
    return found


def location_line(cls, loc):
    src = f" ({loc['sourceFile']})" if loc.get("sourceFile") else ""
    line = f"  - `{dotted(loc.get('projectClass', '?'))}`{src} uses `{cls}` [{loc.get('usageType', '?')}]"
    methods = [m.get("name", "?") for m in loc.get("methods") or []]
    return line + (f"; methods: {', '.join(methods)}" if methods else "")


def vuln_line(v):
    parts = [v.get("severity", "?")]
    if v.get("cvssScore") is not None:
        parts.append(f"CVSS {v['cvssScore']}")
    if v.get("cvssVector"):
        parts.append(v["cvssVector"])
    return f"  - {v.get('cveId', '?')} ({', '.join(parts)})"


def library_block(conflict, lib, pins, max_locs):
    coords = lib.get("coordinates", "?")
    pct = lib.get("usedPercentage", 0)
    out = [f"### `{coords}`" + (" **PINNED**" if is_pinned(coords, pins) else ""),
           f"- Classes: {lib.get('totalClasses', 0)} total, {lib.get('usedClasses', 0)} used ({pct}%); "
           f"{lib.get('duplicateClasses', 0)} duplicated, {lib.get('duplicateUsed', 0)} duplicated and used, "
           f"{lib.get('uniqueUsed', 0)} used only from this library"]
    vulns = lib.get("vulnerabilities") or []
    out.append("- Vulnerabilities:" + ("" if vulns else " none known"))
    out += [vuln_line(v) for v in vulns]
    locs = locations(conflict, coords)
    out.append(f"- Usage locations ({min(len(locs), max_locs)} of {len(locs)} shown):" if locs
               else "- Usage locations: none recorded")
    out += [location_line(cls, loc) for cls, loc in locs[:max_locs]]
    return out


def conflict_block(number, conflict, has_cves, pins, max_locs):
    summary = conflict.get("summary", {})
    out = [f"## Conflict {number} ({'with' if has_cves else 'without'} known CVEs)",
           f"- Scopes: {', '.join(conflict.get('scopes', [])) or '?'}",
           f"- Duplicate classes: {summary.get('totalDuplicateClasses', len(conflict.get('duplicateClassNames', [])))} "
           f"total, {summary.get('duplicateClassesUsed', 0)} used by the project"]
    if conflict.get("duplicateUsedNames"):
        out.append(f"- Used duplicates: {capped(conflict['duplicateUsedNames'])}")
    out.append("- Dominance:")
    for scope, analysis in conflict.get("perScopeAnalysis", {}).items():
        d = analysis.get("dominance", {})
        who = f", {d['dominantLibrary']} (share {d.get('dominantShare', '?')})" if d.get("dominantLibrary") else ""
        out.append(f"  - {scope}: {d.get('status', '?')}{who} - {d.get('reason', '')}")
    out.append("")
    for lib in conflict.get("libraries", []):
        out += library_block(conflict, lib, pins, max_locs) + [""]
    return out


def build(report, pins, max_locs, schema):
    with_cves = report.get("conflictsWithVulnerabilities", [])
    conflicts = [(c, True) for c in with_cves] + \
                [(c, False) for c in report.get("conflictsWithoutVulnerabilities", [])]
    out = [INTRO.format(project=project_line(report))]
    if pins:
        out.append(f"Pinned entries: {', '.join(f'`{p}`' for p in pins)}\n")
    for number, (conflict, has_cves) in enumerate(conflicts, 1):
        out += conflict_block(number, conflict, has_cves, pins, max_locs)
    if not conflicts:
        return "\n".join(out + ["The report lists no conflicts: nothing to decide.", ""]), 0
    out += ["## Answer format", "",
            f"Answer with JSON only (no prose, no Markdown fences): one entry per conflict, "
            f"`conflict_id` 1 to {len(conflicts)}, valid against this JSON Schema:", "",
            "```json", json.dumps(schema, indent=2), "```", ""]
    return "\n".join(out), len(conflicts)


def main():
    p = argparse.ArgumentParser(description=__doc__)
    p.add_argument("--report", required=True)
    p.add_argument("--output", required=True)
    p.add_argument("--max-locations", type=int, default=5)
    p.add_argument("--pinned", help="pinned-dependencies.json (JSON array of group:artifact)")
    p.add_argument("--pinned-libraries", help="comma-separated group:artifact list")
    a = p.parse_args()
    report = load_json(a.report, "report")
    schema = load_json(os.path.join(HERE, "track_b_schema.json"), "schema")
    text, count = build(report, read_pins(a.pinned, a.pinned_libraries), max(a.max_locations, 0), schema)
    os.makedirs(os.path.dirname(os.path.abspath(a.output)), exist_ok=True)
    with open(a.output, "w", encoding="utf-8") as f:
        f.write(text)
    print(f"Wrote {count} conflict(s) to {a.output}")


if __name__ == "__main__":
    main()
