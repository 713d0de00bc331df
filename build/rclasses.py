"""Writes an R class for each library package, with the symbols its R.txt lists and the values
aapt gave them in the app's R.txt."""
import os, re, sys

root, app_rtxt, out = sys.argv[1:4]
values = {}
for line in open(app_rtxt):
    typ, kind, name, val = line.rstrip("\n").split(" ", 3)
    values[(kind, name)] = (typ, val)
for lib in sorted(os.listdir(root)):
    manifest, rtxt = os.path.join(root, lib, "AndroidManifest.xml"), os.path.join(root, lib, "R.txt")
    if not (os.path.exists(manifest) and os.path.exists(rtxt)):
        continue
    pkg = re.search(r'package="([\w.]+)"', open(manifest).read()).group(1)
    kinds = {}
    for line in open(rtxt):
        parts = line.split(" ", 3)
        if len(parts) == 4 and (parts[1], parts[2]) in values:
            kinds.setdefault(parts[1], []).append(parts[2])
    d = os.path.join(out, *pkg.split("."))
    if os.path.exists(os.path.join(d, "R.java")) or not kinds:
        continue
    os.makedirs(d, exist_ok=True)
    with open(os.path.join(d, "R.java"), "w") as f:
        f.write("package %s;\n\npublic final class R {\n" % pkg)
        for kind in sorted(kinds):
            f.write("  public static final class %s {\n" % kind)
            for name in kinds[kind]:
                typ, val = values[(kind, name)]
                f.write("    public static %s %s = %s%s;\n" % (typ, name, "new int[]" if typ == "int[]" else "", val))
            f.write("  }\n")
        f.write("}\n")
