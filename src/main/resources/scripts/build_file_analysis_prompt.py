#!/usr/bin/env python3
"""Build a migration-plan prompt for one source file and one conflict of the focused report."""
import argparse
import json
import os
import sys

FENCE_LANG = {".java": "java", ".kt": "kotlin", ".kts": "kotlin", ".groovy": "groovy", ".scala": "scala"}


def die(message):
    print(message, file=sys.stderr)
    sys.exit(1)


def load_json(path, what):
    try:
        with open(path, encoding="utf-8") as f:
            return json.load(f)
    except (OSError, ValueError) as e:
        die(f"Cannot read {what} {path}: {e}")


def pick_conflict(report, number):
    conflicts = report.get("conflictsWithVulnerabilities", []) + report.get("conflictsWithoutVulnerabilities", [])
    if not conflicts:
        die(f"Unknown conflict id {number}: the report lists no conflicts")
    if not 1 <= number <= len(conflicts):
        die(f"Unknown conflict id {number}: valid ids are 1 to {len(conflicts)}")
    return conflicts[number - 1]


def dotted(name):
    return name.replace("/", ".")


def package_matches(project_class, file_dir):
    """True when the class's package path ends the file's directory, or when that cannot be told."""
    package = dotted(project_class).rpartition(".")[0].replace(".", "/")
    if not file_dir or not package:
        return True
    return file_dir == package or file_dir.endswith("/" + package)


def file_usages(conflict, rel_path):
    """{coordinates: [(library class, location)]} for locations in this file."""
    base = os.path.basename(rel_path)
    file_dir = os.path.dirname(rel_path.replace(os.sep, "/"))
    by_name, by_path = {}, {}
    for scope in conflict.get("perScopeAnalysis", {}).values():
        for coords, classes in scope.get("usageLocations", {}).items():
            for cls, locs in classes.items():
                for loc in locs:
                    if loc.get("sourceFile") != base:
                        continue
                    item = (dotted(cls), loc)
                    by_name.setdefault(coords, []).append(item)
                    if package_matches(loc.get("projectClass", ""), file_dir):
                        by_path.setdefault(coords, []).append(item)
    return (by_path, True) if by_path else (by_name, not by_name)


def usage_lines(usages):
    out = []
    for coords, items in usages.items():
        out.append(f"### `{coords}`")
        seen = set()
        for cls, loc in items:
            methods = ", ".join(m.get("name", "?") + (m.get("descriptor") or "") for m in loc.get("methods") or [])
            line = f"- `{cls}` used by `{dotted(loc.get('projectClass', '?'))}` [{loc.get('usageType', '?')}]"
            line += f"; methods: {methods}" if methods else ""
            if line not in seen:
                seen.add(line)
                out.append(line)
        out.append("")
    return out


def conflict_lines(number, conflict):
    out = [f"## Conflict {number}", f"Scopes: {', '.join(conflict.get('scopes', []))}", ""]
    for lib in conflict.get("libraries", []):
        cves = ", ".join(f"{v.get('cveId', '?')} ({v.get('severity', '?')})" for v in lib.get("vulnerabilities") or [])
        out.append(f"- `{lib.get('coordinates', '?')}`: {lib.get('usedClasses', 0)} of "
                   f"{lib.get('totalClasses', 0)} classes used; CVEs: {cves or 'none known'}")
    for scope, analysis in conflict.get("perScopeAnalysis", {}).items():
        d = analysis.get("dominance", {})
        out.append(f"- Dominance in {scope}: {d.get('status', '?')} {d.get('dominantLibrary', '')} - {d.get('reason', '')}")
    return out + [""]


def decision_lines(path, number):
    data = load_json(path, "Track B analysis")
    entries = data.get("conflicts", []) if isinstance(data, dict) else []
    entry = next((e for e in entries if isinstance(e, dict) and e.get("conflict_id") == number), None)
    out = ["## Track B decision", ""]
    if entry is None:
        return out + [f"The Track B analysis has no decision for conflict {number}.", ""]
    out.append(f"- Decision: {entry.get('decision', '?')}")
    if entry.get("keep"):
        out.append(f"- Keep: `{entry['keep']}`")
    if entry.get("remove"):
        out.append(f"- Remove: {', '.join(f'`{r}`' for r in entry['remove'])}")
    return out + [f"- Rationale: {entry.get('rationale', '')}", ""]


def source_block(path, text):
    fence = "```"
    while fence in text:
        fence += "`"
    lang = FENCE_LANG.get(os.path.splitext(path)[1], "")
    return [f"{fence}{lang}", text.rstrip("\n"), fence, ""]


def main():
    p = argparse.ArgumentParser(description=__doc__)
    p.add_argument("--report", required=True)
    p.add_argument("--conflict-id", type=int, required=True)
    p.add_argument("--source-file", required=True, help="path relative to --project-root, or absolute")
    p.add_argument("--project-root", required=True)
    p.add_argument("--output", required=True)
    p.add_argument("--track-b-analysis")
    a = p.parse_args()
    conflict = pick_conflict(load_json(a.report, "report"), a.conflict_id)
    path = a.source_file if os.path.isabs(a.source_file) else os.path.join(a.project_root, a.source_file)
    if not os.path.isfile(path):
        die(f"Source file not found: {path}")
    with open(path, encoding="utf-8", errors="replace") as f:
        source = f.read()
    usages, path_checked = file_usages(conflict, a.source_file)
    out = [f"# Migration plan for `{a.source_file}`", "",
           "This file uses libraries that ship duplicate classes. Using the data below, write a",
           "migration plan for this file only: for each usage, say whether it keeps working with the",
           "library that stays, give the code changes (imports, API calls) with before/after snippets,",
           "and list risks and tests to run. If no decision on which library stays is given below,",
           "first say which library this file favors and why.", ""]
    out += conflict_lines(a.conflict_id, conflict)
    out += ["## Usages in this file", ""]
    if not usages:
        out += ["The report records no usage of these libraries in this file.", ""]
    elif not path_checked:
        out += ["(Matched by file name only: the class packages do not match the file's path.)", ""]
    out += usage_lines(usages)
    if a.track_b_analysis:
        out += decision_lines(a.track_b_analysis, a.conflict_id)
    out += ["## Source", ""] + source_block(path, source)
    os.makedirs(os.path.dirname(os.path.abspath(a.output)), exist_ok=True)
    with open(a.output, "w", encoding="utf-8") as f:
        f.write("\n".join(out))
    print(f"File analysis prompt written to {a.output}")


if __name__ == "__main__":
    main()
