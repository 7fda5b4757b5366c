"""Tests for analyze_duplicate_classes.py on small synthetic DAGP intermediates."""
import importlib.util
import json
import os
import subprocess
import sys
import tempfile
import unittest
from pathlib import Path

SCRIPT = Path(__file__).resolve().parents[2] / "main/resources/scripts/analyze_duplicate_classes.py"
sys.dont_write_bytecode = True  # keep __pycache__ out of the plugin resources
spec = importlib.util.spec_from_file_location("analyze_duplicate_classes", SCRIPT)
adc = importlib.util.module_from_spec(spec)
spec.loader.exec_module(adc)

A, B = ("g", "a", "1"), ("g", "b", "2")


def dep(c):
    return {"type": "module", "identifier": c[0] + ":" + c[1], "resolvedVersion": c[2]}


def make_module(build_dir, jars, dups, classes):
    """jars: {coord: [dotted class]}, dups: {slash class: [coord]} (both classpaths),
    classes: [(project class, {used slash class: [method name]})]."""
    d = Path(build_dir, adc.INTERMEDIATES)
    d.mkdir(parents=True)
    write = lambda name, data: (d / name).write_text(json.dumps(data))
    write("exploded-jars.json", [{"coordinates": dep(c), "binaryClasses": [{"className": n} for n in ns]}
                                 for c, ns in jars.items()])
    for cp in adc.CLASSPATHS:
        write("duplicate-classes-%s.json" % cp,
              [{"classpathName": cp, "className": n, "dependencies": [dep(c) for c in cs]}
               for n, cs in dups.items()])
    write("exploding-bytecode.json", [
        {"className": pc, "sourceFile": pc.split(".")[-1] + ".java",
         "nonAnnotationClasses": [u.replace("/", ".") for u in used],
         "binaryClassAccesses": {u: [{"type": "method", "owner": u, "name": m, "descriptor": "()V"}
                                     for m in ms] for u, ms in used.items() if ms}}
        for pc, used in classes])


def run(args, cwd, out=None):
    """Runs the script as the Gradle tasks do; returns the process and the JSON report."""
    p = subprocess.run([sys.executable, str(SCRIPT)] + args, cwd=cwd, capture_output=True, text=True)
    return p, json.loads(Path(out or cwd, adc.OUT_NAME + ".json").read_text())


class AnalyzeDuplicateClassesTest(unittest.TestCase):
    def setUp(self):
        self.tmp = tempfile.TemporaryDirectory()
        self.root = Path(self.tmp.name)

    def tearDown(self):
        self.tmp.cleanup()

    def test_single_build_dir_writes_reports_to_working_dir(self):
        build = self.root / "proj" / "build"
        make_module(build, {A: ["x.A", "x.B", "x.C"], B: ["x.A", "x.B", "y.D"]},
                    {"x/A": [A, B]}, [("p.Main", {"x/A": ["foo"], "x/C": []})])
        out = self.root / "out"
        out.mkdir()
        proc, report = run(["--build-dir", str(build)], out)
        self.assertEqual(proc.returncode, 0, proc.stdout + proc.stderr)
        for ext in ("md", "html"):
            self.assertTrue((out / (adc.OUT_NAME + "." + ext)).exists())
        self.assertIn("&lt;- p.Main", (out / (adc.OUT_NAME + ".html")).read_text())
        (c,) = report["conflicts"]
        self.assertEqual(c["libraries"], ["g:a:1", "g:b:2"])
        self.assertEqual(c["scopes"], ["compile", "runtime"])
        self.assertEqual(c["duplicate_class_names"], ["x.A", "x.B"])
        self.assertEqual(c["duplicate_used_names"], ["x.A"])
        scope = c["per_scope"]["compile"]
        self.assertEqual(scope["stats"]["g:a:1"], {
            "total_classes": 3, "used_classes": 2, "used_pct": 66.67,
            "duplicate_classes": 2, "duplicate_used": 1, "unique_used": 1})
        self.assertEqual(scope["stats"]["g:b:2"]["used_classes"], 1)
        self.assertEqual(scope["dominance"]["status"], "clear")
        self.assertEqual(scope["dominance"]["dominant_library"], "g:a:1")
        usage = scope["per_library_usage"]["g:a:1"]
        self.assertEqual(usage["x.A"], [{"project_class": "p.Main", "source_file": "Main.java",
                                         "usage_type": "method_call",
                                         "methods": [{"name": "foo", "descriptor": "()V"}]}])
        self.assertEqual(usage["x.C"][0]["usage_type"], "type_reference")

    def test_multi_module_finds_cross_module_conflict(self):
        # like guava in core and google-collections in app: never together in one module
        core, app = self.root / "core" / "build", self.root / "app" / "build"
        make_module(core, {A: ["c.J", "c.S"]}, {}, [("core.Ids", {"c/J": ["on"], "c/S": []})])
        make_module(app, {B: ["c.J", "c.I"]}, {}, [("app.Main", {"c/I": []})])
        out = self.root / "out"
        proc, report = run(["--build-dirs", "%s,%s" % (core, app), "--output-dir", str(out),
                            "--multi-module"], self.root, out)
        self.assertEqual(proc.returncode, 0, proc.stdout + proc.stderr)
        self.assertEqual(report["modules"], ["core", "app"])
        (c,) = report["conflicts"]
        self.assertEqual(c["scopes"], [adc.CROSS])
        self.assertEqual(c["duplicate_used_names"], ["c.J"])
        scope = c["per_scope"][adc.CROSS]
        self.assertEqual(scope["per_library_usage"]["g:a:1"]["c.J"][0]["module"], "core")
        self.assertEqual(scope["per_library_usage"]["g:b:2"]["c.I"][0]["module"], "app")
        # each library provides a used class the other lacks
        self.assertEqual(scope["dominance"]["status"], "contested")
        self.assertIn("g:a:1 vs g:b:2", proc.stdout)

    def test_dominance_clear_vs_not(self):
        stats = lambda *used: {"l%d" % i: {"used_classes": u} for i, u in enumerate(used)}
        clear = adc.dominance(stats(3, 2), {"a", "b", "c"})
        self.assertEqual((clear["status"], clear["dominant_library"]), ("clear", "l0"))
        tied = adc.dominance(stats(2, 2), {"a", "b"})
        contested = adc.dominance(stats(2, 2), {"a", "b", "c"})
        self.assertEqual((tied["status"], contested["status"]), ("tied", "contested"))
        self.assertNotIn("dominant_library", tied)
        self.assertNotIn("dominant_library", contested)
        self.assertEqual(adc.dominance(stats(0, 0), set())["status"], "none")

    def test_missing_intermediates_are_skipped(self):
        app = self.root / "app" / "build"
        make_module(app, {A: ["x.A"], B: ["x.A"]}, {"x/A": [A, B]}, [("p.Main", {"x/A": []})])
        missing = self.root / "legacy" / "build"
        proc, report = run(["--build-dirs", "%s,%s" % (missing, app), "--output-dir", ".",
                            "--multi-module"], self.root)
        self.assertEqual(proc.returncode, 0, proc.stdout + proc.stderr)
        self.assertEqual((report["modules"], report["skipped"]), (["app"], ["legacy"]))
        self.assertEqual(report["conflicts"][0]["scopes"], ["app:compile", "app:runtime"])
        self.assertEqual(report["conflicts"][0]["per_scope"]["app:compile"]["dominance"]["status"], "tied")


if __name__ == "__main__":
    unittest.main()
