#!/usr/bin/env python3
"""Rewrite AAR res/ folders (written for aapt2) into something Debian's aapt1 accepts.

usage: normalize-res.py <out-root> <res-dir>...     -> <out-root>/<index>-<libname>/ (same layout as res/)

aapt2-only constructs handled:
  * <id name="x"/> shorthand in values        -> <item type="id" name="x"/>
  * <macro name="m">value</macro> (Material)  -> dropped; every @macro/m reference inlined with its value
  * a framework attr with a format inside a styleable (<attr format=.. name="android:x"/>) -> format dropped
  * <dimen name="x">30%</dimen>                               -> <item name="x" type="dimen">30%</item>
  * <dimen name="x">0.12</dimen>                              -> <item name="x" type="dimen" format="float">0.12</item>
  * folders for API 31 and newer                              -> dropped (the link framework is API 29)
  * forward "@id/x" references in layouts/xml                -> "@+id/x"
  * the same <attr> listed twice in one <declare-styleable> (ConstraintLayout) -> de-duplicated
  * inline <aapt:attr name="..."><child/></aapt:attr> in XML files -> child extracted to its own file
    <type>/<file>__inlineN.xml and referenced as @<type>/<file>__inlineN
"""
import os, re, shutil, sys, xml.etree.ElementTree as ET

AAPT_NS = "http://schemas.android.com/aapt"
for p, u in {"android": "http://schemas.android.com/apk/res/android",
             "app": "http://schemas.android.com/apk/res-auto",
             "aapt": AAPT_NS,
             "tools": "http://schemas.android.com/tools"}.items():
    ET.register_namespace(p, u)

ID_TAG = re.compile(r"<id\s+name=\"([^\"]+)\"\s*(?:/>|>\s*</id>)")
MACRO = re.compile(r"<macro\s+name=\"([^\"]+)\"\s*>(.*?)</macro>\s*", re.S)


def dedupe_styleables(text):
    def fix(m):
        seen, out = set(), []
        for line in m.group(0).split("\n"):
            a = re.search(r"<attr\s+(?:format=\"[^\"]*\"\s+)?name=\"([^\"]+)\"", line)
            if a and a.group(1) in seen and "/>" in line:
                continue
            if a:
                seen.add(a.group(1))
            out.append(line)
        return "\n".join(out)
    return re.sub(r"<declare-styleable\b.*?</declare-styleable>", fix, text, flags=re.S)


def extract_inline(path, res_root, type_dir):
    """Pull <aapt:attr> children out into their own files. Returns True if the file changed."""
    with open(path, "rb") as f:
        data = f.read()
    if b"aapt:attr" not in data:
        return False
    tree = ET.parse(path)
    base = os.path.splitext(os.path.basename(path))[0]
    rtype = type_dir.split("-")[0]
    counter = [0]

    def walk(el):
        for child in list(el):
            if child.tag == f"{{{AAPT_NS}}}attr":
                attr = child.get("name")  # e.g. android:drawable
                inner = [c for c in child if isinstance(c.tag, str)][0]
                walk(inner)
                name = f"{base}__inline{counter[0]}"
                counter[0] += 1
                ET.ElementTree(inner).write(os.path.join(res_root, type_dir, name + ".xml"),
                                            encoding="utf-8", xml_declaration=True)
                pfx, local = attr.split(":", 1) if ":" in attr else (None, attr)
                key = f"{{http://schemas.android.com/apk/res/android}}{local}" if pfx == "android" else \
                      f"{{http://schemas.android.com/apk/res-auto}}{local}" if pfx else local
                el.set(key, f"@{rtype}/{name}")
                el.remove(child)
            else:
                walk(child)
    walk(tree.getroot())
    tree.write(path, encoding="utf-8", xml_declaration=True)
    return True


def main():
    out_root, res_dirs = sys.argv[1], sys.argv[2:]
    shutil.rmtree(out_root, ignore_errors=True)
    # pass 1: copy, fix values, collect macros
    macros, copies = {}, []
    for i, src in enumerate(res_dirs):
        lib = os.path.basename(os.path.dirname(src.rstrip("/")))
        dst = os.path.join(out_root, f"{i:03d}-{lib}")
        shutil.copytree(src, dst)
        copies.append(dst)
        # linked against Debian's framework-res.apk (API 29): folders for API 31 and newer can't link
        for d in os.listdir(dst):
            if re.search(r"-v(3[1-9]|[4-9][0-9])$", d):
                shutil.rmtree(os.path.join(dst, d))
        for d in os.listdir(dst):
            if not d.startswith("values"):
                continue
            for fn in os.listdir(os.path.join(dst, d)):
                p = os.path.join(dst, d, fn)
                t = open(p, encoding="utf-8").read()
                t2 = ID_TAG.sub(r'<item type="id" name="\1"/>', t)
                for m in MACRO.finditer(t2):
                    macros[m.group(1)] = m.group(2).strip()
                t2 = MACRO.sub("", t2)
                t2 = dedupe_styleables(t2)
                # aapt1: "Fraction types not allowed" in <dimen>; <item type="dimen"> takes them
                t2 = re.sub(r'<dimen\s+name="([^"]+)"\s*>\s*([-0-9.]+%p?)\s*</dimen>', r'<item name="\1" type="dimen">\2</item>', t2)
                # aapt1 links against API 29: attributes the framework added later can't be named
                t2 = re.sub(r'\s*<attr name="android:(lStar)"\s*/>', "", t2)
                # aapt1: "Float types not allowed" in <dimen>; a plain number goes in a float <item>
                t2 = re.sub(r'<dimen\s+name="([^"]+)"\s*>\s*([-0-9.]+)\s*</dimen>', r'<item name="\1" type="dimen" format="float">\2</item>', t2)
                # aapt1: a framework attr given a format inside a styleable counts as a redefinition
                t2 = re.sub(r'<attr\s+format="[^"]*"\s+name="(android:[^"]+)"', r'<attr name="\1"', t2)
                t2 = re.sub(r'<attr\s+name="(android:[^"]+)"\s+format="[^"]*"', r'<attr name="\1"', t2)
                if t2 != t:
                    open(p, "w", encoding="utf-8").write(t2)
    # resolve macros that point at macros
    for _ in range(5):
        for k, v in macros.items():
            if v.startswith("@macro/"):
                macros[k] = macros.get(v[len("@macro/"):], v)
    ref = re.compile(r"@macro/([A-Za-z0-9_.]+)")
    inline_count = 0
    # pass 2: inline macro references, extract aapt:attr
    for dst in copies:
        for d in os.listdir(dst):
            for fn in os.listdir(os.path.join(dst, d)):
                p = os.path.join(dst, d, fn)
                if not fn.endswith(".xml"):
                    continue
                t = open(p, encoding="utf-8").read()
                t0 = t
                if "@macro/" in t:
                    t = ref.sub(lambda m: macros[m.group(1)], t)
                if not d.startswith("values"):
                    t = re.sub(r'\s+android:lStar="[^"]*"', "", t)
                    # aapt1 rejects a forward @id/x whose @+id/x comes later; @+id declares-or-references
                    t = t.replace('"@id/', '"@+id/')
                if t != t0:
                    open(p, "w", encoding="utf-8").write(t)
                if not d.startswith("values") and extract_inline(p, dst, d):
                    inline_count += 1
    print(f"normalize-res: {len(copies)} res dirs, {len(macros)} macros inlined, "
          f"{inline_count} files with inline aapt:attr split")


if __name__ == "__main__":
    main()
