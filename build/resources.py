#!/usr/bin/env python3
"""Links the app's resources with Debian's aapt, for the compiler and for Robolectric.

Run by Maven (generate-sources) from the project's root, after the AARs were copied to target/aars:
1. unpacks each AAR: its classes into target/classes (test-only AARs into target/test-classes), its res
   into target/aar/<name>/res, with `<id name="x"/>` rewritten to the form aapt v1 reads;
2. writes target/pins/values/public.xml, which gives every resource named by the given R.java files
   (com.example.jaecooapp.R, ...shared.R, androidx.recyclerview.R) the id they give, where it exists;
3. runs aapt into target/app.ap_ and target/generated-sources/r, whose R for the packages of the
   given R.java files is deleted: the given ones are compiled.
"""
import os
import re
import shutil
import subprocess
import zipfile

TARGET = "target"
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
GIVEN_R = ["src/main/java/com/example/jaecooapp/R.java",
           "src/main/java/com/example/jaecooapp/shared/R.java",
           "src/main/java/androidx/recyclerview/R.java"]
VALUE_TYPES = {"string": "string", "color": "color", "dimen": "dimen", "style": "style", "bool": "bool",
               "integer": "integer", "attr": "attr", "plurals": "plurals", "string-array": "array",
               "integer-array": "array", "array": "array", "drawable": "drawable", "fraction": "fraction"}


def unpack(kind, classes_dir, skip=()):
    """Unpacks target/aars/<kind>/*.aar but those in skip; returns [(res dir, package)] of those with resources."""
    found = []
    folder = os.path.join(TARGET, "aars", kind)
    for aar in sorted(set(os.listdir(folder)) - set(skip)):
        dest = os.path.join(TARGET, "aar", aar[:-4])
        shutil.rmtree(dest, ignore_errors=True)
        with zipfile.ZipFile(os.path.join(folder, aar)) as z:
            z.extractall(dest)
        jars = [os.path.join(dest, "classes.jar")]
        libs = os.path.join(dest, "libs")
        jars += [os.path.join(libs, j) for j in os.listdir(libs)] if os.path.isdir(libs) else []
        for jar in filter(os.path.exists, jars):
            with zipfile.ZipFile(jar) as z:
                z.extractall(classes_dir, [n for n in z.namelist() if not n.startswith("META-INF")])
        res = os.path.join(dest, "res")
        if not os.path.isdir(res):
            continue
        for values in (d for d in os.listdir(res) if d.startswith("values")):
            for name in os.listdir(os.path.join(res, values)):
                path = os.path.join(res, values, name)
                with open(path, encoding="utf-8") as f:
                    text = f.read()
                fixed = re.sub(r"<id\s+name=", '<item type="id" name=', text)
                if fixed != text:
                    with open(path, "w", encoding="utf-8") as f:
                        f.write(fixed)
        with open(os.path.join(dest, "AndroidManifest.xml"), encoding="utf-8") as f:
            package = re.search(r'package="([^"]+)"', f.read()).group(1)
        rtxt = os.path.join(dest, "R.txt")
        if os.path.exists(rtxt) and os.path.getsize(rtxt) > 0:
            found.append((res, package))
    return found


def existing(res_dirs):
    """Every resource the res folders define: {type: {name with '.' as '_': name}}, and the ids only layouts make."""
    have, layout_ids = {}, set()
    for res in filter(os.path.isdir, res_dirs):
        for sub in os.listdir(res):
            folder = os.path.join(res, sub)
            kind = sub.split("-")[0]
            for name in os.listdir(folder):
                path = os.path.join(folder, name)
                if kind == "values":
                    with open(path, encoding="utf-8") as f:
                        text = f.read()
                    text = re.sub(r"<declare-styleable.*?</declare-styleable>",
                                  lambda m: re.sub(r'<attr name="android:[^"]*"[^>]*/>', "", m.group(0)), text, flags=re.S)
                    for tag, attrs in re.findall(r"<([\w-]+)((?:\s+[\w:]+=\"[^\"]*\")+)\s*/?>", text):
                        res_name = re.search(r'\bname="([^"]+)"', attrs)
                        if not res_name or res_name.group(1).startswith("android:"):
                            continue
                        res_type = re.search(r'\btype="([^"]+)"', attrs) if tag == "item" else None
                        res_type = res_type.group(1) if res_type else VALUE_TYPES.get(tag)
                        if res_type:
                            have.setdefault(res_type, {})[res_name.group(1).replace(".", "_")] = res_name.group(1)
                else:
                    have.setdefault(kind, {})[name.split(".")[0]] = name.split(".")[0]
                    if kind == "layout":
                        with open(path, encoding="utf-8") as f:
                            layout_ids.update(re.findall(r'"@\+id/(\w+)"', f.read()))
    for name in layout_ids:
        have.setdefault("id", {}).setdefault(name, name)
    return have, layout_ids


def write_pins(have, layout_ids):
    """public.xml with the given ids; each other type gets a free type slot (aapt v1 wants attr or nothing at 0x01)."""
    pins, slots, given_slots = [], {}, {}
    for path in GIVEN_R:
        with open(path, encoding="utf-8") as f:
            text = f.read()
        for res_type, body in re.findall(r"static final class (\w+) \{(.*?)\n    \}", text, re.S):
            for field, value in re.findall(r"int (\w+)\s*=\s*(0x[0-9a-fA-F]+|\d+);", body):
                rid = int(value, 0)
                given_slots[res_type] = (rid >> 16) & 0xFF
                real = have.get(res_type, {}).get(field)
                if real and ((rid >> 16) & 0xFF != 1 or res_type == "attr"):
                    pins.append((res_type, real, rid))
                    slots[res_type] = (rid >> 16) & 0xFF
    # A type the given R names keeps its slot even when none of its named resources exists.
    given_slots = {t: s for t, s in given_slots.items() if s != 1 or t == "attr"}
    free = (s for s in range(2, 256) if s not in given_slots.values())
    for res_type in sorted(set(have) - set(slots)):
        slot = given_slots.get(res_type) or next(free)
        pins.append((res_type, sorted(have[res_type].values())[0], 0x7F000000 | slot << 16))
    pinned_ids = {name for res_type, name, _ in pins if res_type == "id"}
    folder = os.path.join(TARGET, "pins", "values")
    os.makedirs(folder, exist_ok=True)
    with open(os.path.join(folder, "public.xml"), "w", encoding="utf-8") as f:
        f.write("<resources>\n")
        f.writelines(f'    <public type="{t}" name="{n}" id="0x{i:08x}"/>\n' for t, n, i in pins)
        # An id pinned here must be defined as a value too, not only by a layout's @+id.
        f.writelines(f'    <item type="id" name="{n}"/>\n' for n in sorted(pinned_ids & layout_ids))
        f.write("</resources>\n")


def main():
    os.makedirs(os.path.join(TARGET, "classes"), exist_ok=True)
    os.makedirs(os.path.join(TARGET, "test-classes"), exist_ok=True)
    libraries = unpack("main", os.path.join(TARGET, "classes"))
    unpack("test", os.path.join(TARGET, "test-classes"), os.listdir(os.path.join(TARGET, "aars", "main")))
    res_dirs = ["src/main/res"] + [res for res, _ in libraries]
    write_pins(*existing(res_dirs))
    generated = os.path.join(TARGET, "generated-sources", "r")
    shutil.rmtree(generated, ignore_errors=True)
    os.makedirs(generated)
    packages = [p for _, p in libraries if p != "androidx.recyclerview"]
    # The API 29 framework that aapt links against has no android:localeConfig (API 33): aapt gets a copy without it.
    with open("src/main/AndroidManifest.xml", encoding="utf-8") as f:
        manifest = re.sub(r'\s+android:localeConfig="[^"]*"', "", f.read())
    with open(os.path.join(TARGET, "AndroidManifest.xml"), "w", encoding="utf-8") as f:
        f.write(manifest)
    command = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "--non-constant-id",
               "-M", os.path.join(TARGET, "AndroidManifest.xml"), "-I", FRAMEWORK, "--extra-packages", ":".join(packages),
               "-S", os.path.join(TARGET, "pins")]
    for res in res_dirs:
        command += ["-S", res]
    subprocess.run(command + ["-J", generated, "-F", os.path.join(TARGET, "app.ap_")], check=True)
    for path in GIVEN_R:
        own = os.path.join(generated, path.split("src/main/java/")[1])
        if os.path.exists(own):
            os.remove(own)


if __name__ == "__main__":
    main()
