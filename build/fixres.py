"""Rewrites unpacked AAR resources that aapt v1 (with the API 29 framework) rejects."""
import os, re, shutil, sys

root = sys.argv[1]
ids = set()
for lib in sorted(os.listdir(root)):
    res = os.path.join(root, lib, "res")
    if not os.path.isdir(res):
        continue
    for sub in os.listdir(res):
        m = re.search(r"-v(\d+)$", sub)
        if m and int(m.group(1)) > 29:
            shutil.rmtree(os.path.join(res, sub))
    for dirpath, _, files in os.walk(res):
        for f in files:
            if not f.endswith(".xml"):
                continue
            p = os.path.join(dirpath, f)
            s = open(p, encoding="utf-8").read()
            ids.update(re.findall(r'"@\+?id/([\w.]+)"', s))
            t = re.sub(r'<id name="([\w.]+)"\s*/>', r'<item type="id" name="\1"/>', s)
            t = re.sub(r'<attr [^>]*name="android:[^>]*>',
                       lambda m: re.sub(r'\s+format="[^"]*"', "", m.group(0)), t)
            t = re.sub(r'<dimen name="([\w.]+)">([\d.]+%)</dimen>',
                       r'<item name="\1" type="dimen" format="fraction">\2</item>', t)
            if t != s:
                open(p, "w", encoding="utf-8").write(t)
os.makedirs(os.path.join(root, "zz-ids", "res", "values"), exist_ok=True)
with open(os.path.join(root, "zz-ids", "res", "values", "ids.xml"), "w") as out:
    out.write("<resources>\n")
    out.writelines('<item type="id" name="%s"/>\n' % i for i in sorted(ids))
    out.write("</resources>\n")
