#!/usr/bin/env python3
"""Lays out the sources a compiler sees: the given source roots, hard-linked into <out>, less the .N parts
(A.2.java, A.3.kt ...) and the paths listed in excluded-sources.txt (a file or a folder a line; '#' starts a
comment). <out>.index maps each laid-out file back to its path in the repo.

usage: source-set.py <basedir> <out> <root>...     (main: src/main/java stubs/main; test: src/test/java stubs/test)
"""
import os, re, shutil, sys

base, out, roots = sys.argv[1], sys.argv[2], sys.argv[3:]
excluded = set()
for line in open(os.path.join(base, "excluded-sources.txt"), encoding="utf-8"):
    line = line.split("#", 1)[0].strip()
    if line:
        excluded.add(line.rstrip("/"))
part = re.compile(r"\.\d+\.(java|kt)$")
index = []
for root in roots:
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
            index.append(f"{os.path.relpath(dst, out)} {rel}\n")
with open(out.rstrip("/") + ".index", "w", encoding="utf-8") as f:
    f.writelines(index)
print(f"source-set: {len(index)} files from {' '.join(roots)} ({len(excluded)} exclusions)")
