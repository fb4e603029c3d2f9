#!/usr/bin/env python3
"""Build step run by Maven (generate-sources): prepare.py TARGET_DIR

1. Links src/main/java, stubs/ and the libraries' R into TARGET/main-src.
2. Merges each AAR's classes.jar into TARGET/libs/aar-classes.jar.
3. Copies the AARs' res/, rewritten where Debian's aapt 1 rejects it, and links them with
   src/main/res into TARGET/resources.ap_, generating the libraries' R classes.
4. Compiles the DexKit native stand-in (stubs/native/dexkit.c) into TARGET/libs/libdexkit.so.
5. Writes Robolectric's test_config.properties.
"""
import os, re, shutil, subprocess, sys, zipfile

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"


def link_tree(src, dest):
    for folder, _, files in os.walk(src):
        for name in files:
            path = os.path.join(folder, name)
            rel = os.path.relpath(path, src)
            if not name.endswith((".kt", ".java")):
                continue
            out = os.path.join(dest, rel)
            os.makedirs(os.path.dirname(out), exist_ok=True)
            os.symlink(path, out)


def merge_classes(aars, out):
    seen = set()
    with zipfile.ZipFile(out + ".tmp", "w") as merged:
        for aar in aars:
            with zipfile.ZipFile(aar) as archive:
                if "classes.jar" not in archive.namelist():
                    continue
                with zipfile.ZipFile(archive.open("classes.jar")) as classes:
                    for entry in classes.infolist():
                        if entry.filename in seen or entry.is_dir():
                            continue
                        seen.add(entry.filename)
                        merged.writestr(entry, classes.read(entry))
    os.replace(out + ".tmp", out)


def expand_macros(res):
    macros = {}
    for folder, _, files in os.walk(res):
        for name in files:
            if name.endswith(".xml"):
                text = open(os.path.join(folder, name), encoding="utf-8").read()
                for key, value in re.findall(r'<macro name="([^"]+)">([^<]*)</macro>', text):
                    macros[key] = value.strip()
    return macros


def rewrite(res):
    """Rewrites a copy of a library's res/ into the form aapt 1 accepts."""
    for entry in os.listdir(res):
        api = re.search(r"-v(\d+)$", entry)
        if api and int(api.group(1)) > 29:
            shutil.rmtree(os.path.join(res, entry))
    macros = expand_macros(res)
    for folder, _, files in os.walk(res):
        for name in files:
            if not name.endswith(".xml"):
                continue
            path = os.path.join(folder, name)
            text = open(path, encoding="utf-8").read()
            old = text
            text = re.sub(r'\s*<macro name="[^"]+">[^<]*</macro>', "", text)
            text = re.sub(r'@macro/([\w.]+)', lambda m: macros[m.group(1)], text)
            text = re.sub(r'\s*<item name="android:lStar"[^>]*>[^<]*</item>', "", text)
            text = re.sub(r'\s*android:lStar="[^"]*"', "", text)
            text = re.sub(r'\s*<attr name="android:lStar"\s*/>', "", text)
            text = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
            text = re.sub(r'<attr (?:format="[^"]*"\s+)?(name="android:[^"]+")(?:\s+format="[^"]*")?', r"<attr \1", text)
            text = re.sub(r'<dimen (name="[^"]+")>(-?[\d.]+%)</dimen>', r'<item \1 type="dimen" format="fraction">\2</item>', text)
            if os.path.basename(folder).startswith("layout"):
                text = text.replace('"@id/', '"@+id/')
            if text != old:
                open(path, "w", encoding="utf-8").write(text)


def main():
    target = os.path.abspath(sys.argv[1])
    libs = os.path.join(target, "libs")
    aars = sorted(os.path.join(libs, f) for f in os.listdir(libs) if f.endswith(".aar"))

    merge_classes(aars, os.path.join(libs, "aar-classes.jar"))

    resources = os.path.join(target, "aar-res")
    shutil.rmtree(resources, ignore_errors=True)
    packages, res_dirs = [], []
    for aar in aars:
        name = os.path.basename(aar)[:-4]
        with zipfile.ZipFile(aar) as archive:
            manifest = archive.read("AndroidManifest.xml").decode()
            files = [n for n in archive.namelist() if n.startswith("res/") and not n.endswith("/")]
            if not files:
                continue
            packages.append(re.search(r'package="([^"]+)"', manifest).group(1))
            for member in files:
                archive.extract(member, os.path.join(resources, name))
        res_dirs.append(os.path.join(resources, name, "res"))
        rewrite(res_dirs[-1])

    generated = os.path.join(target, "generated-sources", "r")
    shutil.rmtree(generated, ignore_errors=True)
    os.makedirs(generated)
    command = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "--no-version-vectors",
               "-M", os.path.join(ROOT, "src/main/AndroidManifest.xml"), "-I", FRAMEWORK,
               "-S", os.path.join(ROOT, "src/main/res")]
    for res in res_dirs:
        command += ["-S", res]
    command += ["--extra-packages", ":".join(packages), "-J", generated,
                "-F", os.path.join(target, "resources.ap_")]
    subprocess.run(command, check=True)
    # android:lStar was dropped for aapt 1; androidx.core's colour-list inflater still names its
    # index, so it reads the library's own lStar attribute there instead.
    for folder, _, files in os.walk(generated):
        for name in files:
            path = os.path.join(folder, name)
            text = open(path, encoding="utf-8").read()
            fixed = re.sub(r"(int ColorStateListItem_lStar = (\d+);)", r"\1 public static final int ColorStateListItem_android_lStar = \2;", text)
            if fixed != text:
                open(path, "w", encoding="utf-8").write(fixed)
    # The project's own R.java is given in src/main/java; aapt's copy of it is dropped.
    shutil.rmtree(os.path.join(generated, "net"), ignore_errors=True)

    sources = os.path.join(target, "main-src")
    shutil.rmtree(sources, ignore_errors=True)
    link_tree(os.path.join(ROOT, "src/main/java"), sources)
    link_tree(os.path.join(ROOT, "stubs"), sources)
    link_tree(generated, sources)

    native = os.path.join(ROOT, "stubs/native/dexkit.c")
    subprocess.run(["gcc", "-shared", "-fPIC", "-o", os.path.join(libs, "libdexkit.so"), native], check=True)

    config = os.path.join(target, "test-classes", "com", "android", "tools")
    os.makedirs(config, exist_ok=True)
    with open(os.path.join(config, "test_config.properties"), "w") as out:
        out.write("android_resource_apk=%s\n" % os.path.join(target, "resources.ap_"))
        out.write("android_merged_manifest=%s\n" % os.path.join(ROOT, "src/main/AndroidManifest.xml"))
        out.write("android_custom_package=net.renvezo.oneuihometweaks\n")


if __name__ == "__main__":
    main()
