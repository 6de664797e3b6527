#!/usr/bin/env python3
"""Writes src/main/res/values/public.xml: pins each resource that res/ defines to its id in R.java."""
import os, re
root = os.path.join(os.path.dirname(os.path.abspath(__file__)), "..")
res = os.path.join(root, "src/main/res")
r_java = open(os.path.join(root, "src/main/java/com/example/chatty/R.java")).read()
ids = {}
for cls, body in re.findall(r"class (\w+) \{(.*?)\n    \}", r_java, re.S):
    for name, value in re.findall(r"int (\w+) = (\d+);", body):
        ids[(cls, name)] = int(value)
defined = set()
for folder in os.listdir(res):
    kind = folder.split("-")[0]
    for f in os.listdir(os.path.join(res, folder)):
        if kind == "values":
            if f == "public.xml": continue
            text = open(os.path.join(res, folder, f)).read()
            for tag, name in re.findall(r'<(string|color|style)\s+name="([^"]+)"', text):
                defined.add((tag, name.replace(".", "_"), name))
        else:
            name = f.split(".")[0]
            defined.add((kind, name, name))
rows = sorted((ids[(t, n)], t, real) for t, n, real in defined if (t, n) in ids)
with open(os.path.join(res, "values/public.xml"), "w") as out:
    out.write('<?xml version="1.0" encoding="utf-8"?>\n<!-- Written by scripts/public-ids.py: R.java\'s ids. -->\n<resources>\n')
    for value, t, real in rows:
        out.write(f'    <public type="{t}" name="{real}" id="0x{value:08x}" />\n')
    out.write("</resources>\n")
