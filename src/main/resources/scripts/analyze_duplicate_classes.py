#!/usr/bin/env python3
"""Duplicate-class usage analysis over dependency-analysis (DAGP 2.8) intermediates.

Single module:  analyze_duplicate_classes.py --build-dir BUILD   (reports go to the working dir)
Multi-module:   analyze_duplicate_classes.py --build-dirs A,B --output-dir OUT --multi-module

Writes duplicate-class-usage-stats.{json,md,html}. A conflict is a set of libraries providing
the same classes. Like DAGP, only duplicates that project code uses are reported.
Scopes: "compile"/"runtime" (single), "<module>:compile"/"<module>:runtime" and
"cross-module" (multi: libraries that no single module has together on its compile classpath).
Class names are dotted (com.x.Y$Z).
"""
import argparse
import html
import json
import os
import sys
from collections import defaultdict

INTERMEDIATES = os.path.join("reports", "dependency-analysis", "main", "intermediates")
CROSS = "cross-module"
CLASSPATHS = ("compile", "runtime")
OUT_NAME = "duplicate-class-usage-stats"


def coord(c):
    """DAGP coordinates -> group:artifact:version (projects/included builds: identifier)."""
    ident = c.get("identifier", "?")
    return ident + ":" + c["resolvedVersion"] if c.get("resolvedVersion") else ident


def dotted(name):
    return name.replace("/", ".")


def artifact(lib):
    """Coordinate without its version, to tell versions of one artifact apart from others."""
    parts = lib.split(":")
    return ":".join(parts[:2]) if len(parts) == 3 else lib


def read_json(directory, name):
    path = os.path.join(directory, name)
    if not os.path.exists(path):
        return []
    with open(path, encoding="utf-8") as f:
        return json.load(f)


def load_module(name, directory):
    """Reads one module's intermediates into plain sets and dicts."""
    mod = {"name": name, "jars": {}, "dups": {}, "usage": defaultdict(list)}
    for e in read_json(directory, "exploded-jars.json"):
        mod["jars"][coord(e["coordinates"])] = {b["className"] for b in e.get("binaryClasses", [])}
    for cp in CLASSPATHS:
        # class -> libraries that provide it, on this classpath
        mod["dups"][cp] = {dotted(d["className"]): frozenset(coord(x) for x in d["dependencies"])
                           for d in read_json(directory, "duplicate-classes-%s.json" % cp)}
    for pc in read_json(directory, "exploding-bytecode.json"):
        methods = defaultdict(set)
        for owner, accesses in (pc.get("binaryClassAccesses") or {}).items():
            for a in accesses:
                if a.get("type") == "method":
                    methods[dotted(owner)].add((a.get("name", "?"), a.get("descriptor")))
        annotations = set(pc.get("annotationClasses", [])) | set(pc.get("invisibleAnnotationClasses", []))
        referenced = set(pc.get("nonAnnotationClasses", [])) | annotations | set(methods)
        for cls in referenced:
            loc = {"project_class": pc["className"]}
            if pc.get("sourceFile"):
                loc["source_file"] = pc["sourceFile"]
            if methods.get(cls):
                loc["usage_type"] = "method_call"
                loc["methods"] = [{"name": n, "descriptor": d} for n, d in sorted(methods[cls], key=str)]
            else:
                loc["usage_type"] = "annotation" if cls in annotations else "type_reference"
            mod["usage"][cls].append(loc)
    return mod


def dominance(stats, used_union):
    """'clear' when exactly one library provides every used class of the conflict."""
    if not used_union:
        return {"status": "none", "reason": "no class of these libraries is used in this scope"}
    n = len(used_union)
    full = [lib for lib, s in stats.items() if s["used_classes"] == n]
    if len(full) == 1:
        others = max((s["used_classes"] for lib, s in stats.items() if lib != full[0]), default=0)
        return {"status": "clear", "dominant_library": full[0], "dominant_share": 1.0,
                "reason": "only %s provides all %d used classes (others at most %d)"
                          % (full[0], n, others)}
    if full:
        return {"status": "tied",
                "reason": "%d libraries each provide all %d used classes" % (len(full), n)}
    return {"status": "contested",
            "reason": "no library provides all %d used classes; each lacks some the others have" % n}


def scope_data(libs, classes, dup_set, usage):
    """Stats, dominance and usage locations of one conflict in one scope."""
    stats, per_lib, used_union = {}, {}, set()
    for lib in libs:
        mine = classes.get(lib, set())
        used = {c for c in mine if c in usage}
        used_union |= used
        dup_used = len(used & dup_set)
        stats[lib] = {"total_classes": len(mine), "used_classes": len(used),
                      "used_pct": round(100.0 * len(used) / len(mine), 2) if mine else 0.0,
                      "duplicate_classes": len(mine & dup_set), "duplicate_used": dup_used,
                      "unique_used": len(used) - dup_used}
        per_lib[lib] = {c: sorted(usage[c], key=lambda l: (l.get("module", ""), l["project_class"]))
                        for c in sorted(used)}
    return {"stats": stats, "dominance": dominance(stats, used_union),
            "per_library_usage": per_lib}, used_union


def analyze(modules, multi):
    # Classes of each library, from all modules' jars, plus what the duplicate lists attribute
    # to it (covers runtime-only libraries, which have no exploded jar).
    classes = defaultdict(set)
    for m in modules:
        for lib, cls in m["jars"].items():
            classes[lib] |= cls
        for cp in CLASSPATHS:
            for cls, libs in m["dups"][cp].items():
                for lib in libs:
                    classes[lib].add(cls)
    # conflict (library set) -> scope -> modules whose project classes count there
    found = defaultdict(dict)
    for m in modules:
        for cp in CLASSPATHS:
            for libs in set(m["dups"][cp].values()):
                found[libs][m["name"] + ":" + cp if multi else cp] = [m]
    if multi:
        providers = defaultdict(set)
        for m in modules:
            for lib, cls in m["jars"].items():
                for c in cls:
                    providers[c].add(lib)
        used_anywhere = set().union(*(m["usage"] for m in modules)) if modules else set()
        groups = {frozenset(p) for c, p in providers.items() if len(p) > 1 and c in used_anywhere}
        for libs in groups:
            together = any(libs <= set(m["jars"]) for m in modules)
            # Versions of one artifact are left to Gradle's version conflict resolution.
            if not together and len({artifact(l) for l in libs}) > 1:
                found[libs][CROSS] = modules
    conflicts = []
    for libs in sorted(found, key=sorted):
        lib_list = sorted(libs)
        counts = defaultdict(int)
        for lib in lib_list:
            for c in classes[lib]:
                counts[c] += 1
        dup_set = {c for c, k in counts.items() if k > 1}
        # cross-module first: it covers every module, and readers take the first scope as summary
        scopes = sorted(found[libs], key=lambda s: (s != CROSS, s))
        per_scope, used_all = {}, set()
        for scope in scopes:
            usage = defaultdict(list)
            for m in found[libs][scope]:
                for cls, locs in m["usage"].items():
                    usage[cls] += [dict(loc, module=m["name"]) if multi else loc for loc in locs]
            per_scope[scope], used = scope_data(lib_list, classes, dup_set, usage)
            used_all |= used
        conflicts.append({"libraries": lib_list, "scopes": scopes,
                          "duplicate_class_names": sorted(dup_set),
                          "duplicate_used_names": sorted(dup_set & used_all),
                          "per_scope": per_scope})
    return conflicts


def blocks(report):
    """The report as simple blocks, rendered to both Markdown and HTML."""
    out = [("h1", "Duplicate class usage"),
           ("p", "Modules: %s. Skipped (no intermediates): %s. Conflicts: %d."
            % (", ".join(report["modules"]) or "-", ", ".join(report["skipped"]) or "-",
               len(report["conflicts"])))]
    for i, c in enumerate(report["conflicts"], 1):
        out.append(("h2", "%d. %s" % (i, " vs ".join(c["libraries"]))))
        out.append(("p", "Scopes: %s. Duplicate classes: %d, used: %d."
                    % (", ".join(c["scopes"]), len(c["duplicate_class_names"]),
                       len(c["duplicate_used_names"]))))
        if c["duplicate_used_names"]:
            out += [("p", "Used duplicate classes:"), ("ul", c["duplicate_used_names"])]
        for scope, s in c["per_scope"].items():
            d = s["dominance"]
            out.append(("h3", "Scope " + scope))
            out.append(("p", "Dominance: %s%s: %s." % (
                d["status"], " (%s)" % d["dominant_library"] if "dominant_library" in d else "",
                d["reason"])))
            out.append(("table", ["Library", "Classes", "Used", "Used %", "Duplicate",
                                  "Duplicate used", "Unique used"],
                        [[lib] + [str(v) for v in st.values()] for lib, st in s["stats"].items()]))
            items = []
            for lib, by_class in s["per_library_usage"].items():
                for cls, locs in by_class.items():
                    for loc in locs:
                        where = ("[%s] " % loc["module"] if "module" in loc else "") + loc[
                            "project_class"] + (" (%s)" % loc["source_file"] if "source_file" in loc else "")
                        calls = ", ".join(m["name"] + (m["descriptor"] or "")
                                          for m in loc.get("methods", []))
                        items.append("%s: %s <- %s, %s%s" % (lib, cls, where, loc["usage_type"],
                                                             ": " + calls if calls else ""))
            if items:
                out.append(("ul", items))
    return out


def to_markdown(bl):
    lines = []
    for b in bl:
        if b[0] == "table":
            cell = lambda v: v.replace("|", "\\|")
            lines += ["| " + " | ".join(b[1]) + " |", "|" + " --- |" * len(b[1])]
            lines += ["| " + " | ".join(cell(v) for v in row) + " |" for row in b[2]]
        elif b[0] == "ul":
            lines += ["- `%s`" % item for item in b[1]]
        else:
            lines.append({"h1": "# ", "h2": "## ", "h3": "### ", "p": ""}[b[0]] + b[1])
        lines.append("")
    return "\n".join(lines)


def to_html(bl):
    e = html.escape
    parts = ["<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>Duplicate class usage"
             "</title><style>table{border-collapse:collapse}td,th{border:1px solid #999;"
             "padding:2px 6px}</style></head><body>"]
    for b in bl:
        if b[0] == "table":
            parts.append("<table><tr>" + "".join("<th>%s</th>" % e(h) for h in b[1]) + "</tr>"
                         + "".join("<tr>" + "".join("<td>%s</td>" % e(v) for v in row) + "</tr>"
                                   for row in b[2]) + "</table>")
        elif b[0] == "ul":
            parts.append("<ul>" + "".join("<li><code>%s</code></li>" % e(i) for i in b[1]) + "</ul>")
        else:
            parts.append("<%s>%s</%s>" % (b[0], e(b[1]), b[0]))
    return "\n".join(parts + ["</body></html>\n"])


def module_names(build_dirs):
    """Module name = name of the build dir's parent (as the Gradle task logs it), made unique."""
    names = []
    for d in build_dirs:
        base = os.path.basename(os.path.dirname(os.path.abspath(d))) or "root"
        name, n = base, 2
        while name in names:
            name, n = "%s#%d" % (base, n), n + 1
        names.append(name)
    return names


def main(argv=None):
    p = argparse.ArgumentParser(description="Duplicate-class usage analysis")
    p.add_argument("--build-dir")
    p.add_argument("--build-dirs", help="comma-separated build dirs (multi-module)")
    p.add_argument("--output-dir", default=".")
    p.add_argument("--multi-module", action="store_true")
    a = p.parse_args(argv)
    dirs = [d for d in (a.build_dirs or "").split(",") if d.strip()] or ([a.build_dir] if a.build_dir else [])
    if not dirs:
        p.error("--build-dir or --build-dirs is required")
    multi = a.multi_module or len(dirs) > 1
    modules, skipped = [], []
    try:
        for name, d in zip(module_names(dirs), dirs):
            inter = os.path.join(d.strip(), INTERMEDIATES)
            if os.path.isdir(inter):
                modules.append(load_module(name, inter))
            else:
                skipped.append(name)
                print("warning: no intermediates in %s, skipped" % inter)
        conflicts = analyze(modules, multi)
    except (OSError, ValueError, KeyError, TypeError, AttributeError) as ex:
        print("error: cannot read intermediates: %r" % ex)
        return 2
    report = {"mode": "multi-module" if multi else "single",
              "modules": [m["name"] for m in modules], "skipped": skipped, "conflicts": conflicts}
    os.makedirs(a.output_dir, exist_ok=True)
    out = os.path.join(a.output_dir, OUT_NAME)
    with open(out + ".json", "w", encoding="utf-8") as f:
        json.dump(report, f, indent=2)
        f.write("\n")
    bl = blocks(report)
    with open(out + ".md", "w", encoding="utf-8") as f:
        f.write(to_markdown(bl))
    with open(out + ".html", "w", encoding="utf-8") as f:
        f.write(to_html(bl))
    print("Duplicate-class conflicts: %d (modules analyzed: %d, skipped: %d)"
          % (len(conflicts), len(modules), len(skipped)))
    for c in conflicts:
        d = next(iter(c["per_scope"].values()))["dominance"]
        print("  %s [%s] %d duplicate classes, %d used; dominance %s%s"
              % (" vs ".join(c["libraries"]), ", ".join(c["scopes"]), len(c["duplicate_class_names"]),
                 len(c["duplicate_used_names"]), d["status"],
                 " (" + d["dominant_library"] + ")" if "dominant_library" in d else ""))
    return 0


if __name__ == "__main__":
    sys.exit(main())
