#!/usr/bin/env python3
"""Lays out the sources the compilers see: src/main/java and stubs/main, hard-linked into <out>, less the
.N parts (A.2.java, A.3.kt ...) and the paths listed in excluded-sources.txt (a file or a folder a line;
'#' starts a comment).

usage: source-set.py <basedir> <out>
"""
import os, re, shutil, sys

base, out = sys.argv[1], sys.argv[2]
excluded = set()
for line in open(os.path.join(base, "excluded-sources.txt"), encoding="utf-8"):
    line = line.split("#", 1)[0].strip()
    if line:
        excluded.add(line.rstrip("/"))
part = re.compile(r"\.\d+\.(java|kt)$")
count = 0
for root in ("src/main/java", "stubs/main"):
    top = os.path.join(base, root)
    for d, _, files in os.walk(top):
        for fn in files:
            rel = os.path.relpath(os.path.join(d, fn), base)
            if part.search(fn) or any(rel == e or rel.startswith(e + "/") for e in excluded):
                continue
            dst = os.path.join(out, os.path.relpath(os.path.join(d, fn), top))
            os.makedirs(os.path.dirname(dst), exist_ok=True)
            try:
                os.link(os.path.join(d, fn), dst)
            except OSError:
                shutil.copy2(os.path.join(d, fn), dst)
            count += 1
print(f"source-set: {count} files ({len(excluded)} exclusions)")
