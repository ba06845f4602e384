#!/usr/bin/env python3
"""The Android steps of the Maven build (there is no Android Gradle plugin here).

1. Unpacks the classes of each AAR that maven-dependency-plugin copied to target/aar/{main,test}
   into target/classes or target/test-classes, where kotlinc, javac and surefire find them.
2. Links the app's manifest (plus ui-test-manifest's activity) and res/ with the AARs' res/ through Debian's aapt against framework-res.apk,
   giving target/android/resources.apk and the library R classes (target/generated-sources/r).
3. Checks that aapt gives the app's resources the ids of the committed R.java.
4. Writes Robolectric's com/android/tools/test_config.properties.

Usage: python3 build/android.py <basedir> <target>
"""
import os, re, shutil, subprocess, sys, zipfile

FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
APP_PACKAGE = "jp.pelveno.caramel"


def unpack(aar, classes, res_root):
    name = os.path.basename(aar)[:-4]
    with zipfile.ZipFile(aar) as z:
        for entry in z.namelist():
            if entry == "classes.jar" or (entry.startswith("libs/") and entry.endswith(".jar")):
                with z.open(entry) as jar, zipfile.ZipFile(jar) as inner:
                    for member in inner.namelist():
                        if not member.endswith("/") and not member.startswith("META-INF/MANIFEST"):
                            inner.extract(member, classes)
        res = os.path.join(res_root, name)
        has_res = any(e.startswith("res/") and not e.endswith("/") for e in z.namelist())
        if has_res:
            for entry in z.namelist():
                if entry.startswith("res/") and not entry.endswith("/"):
                    z.extract(entry, res)
        manifest = z.read("AndroidManifest.xml").decode()
        package = re.search(r'package="([^"]+)"', manifest).group(1)
        symbols = z.read("R.txt").decode() if "R.txt" in z.namelist() else ""
    return (os.path.join(res, "res") if has_res else None), package, bool(symbols.strip())


def aapt1(res_dir):
    """aapt 1 reads neither aapt2's <id name=.../> shorthand nor android:lStar (API 31)."""
    for folder, _, files in os.walk(res_dir):
        for f in files:
            if not f.endswith(".xml"):
                continue
            path = os.path.join(folder, f)
            text = open(path, encoding="utf-8").read()
            fixed = re.sub(r"<id name=", '<item type="id" name=', text)
            fixed = re.sub(r'\s*<attr name="android:lStar"\s*/>', "", fixed)
            fixed = re.sub(r'\s+android:lStar="[^"]*"', "", fixed)
            if fixed != text:
                open(path, "w", encoding="utf-8").write(fixed)


def ids(java):
    return dict(re.findall(r"int (\w+)\s*=\s*(0x[0-9a-fA-F]+);", java))


def main():
    base, target = sys.argv[1], sys.argv[2]
    work = os.path.join(target, "android")
    stamp = os.path.join(work, "stamp")
    inputs = sorted(
        os.path.join(d, f)
        for d in (os.path.join(target, "aar", "main"), os.path.join(target, "aar", "test"))
        if os.path.isdir(d)
        for f in os.listdir(d)
    )
    app_res = os.path.join(base, "src", "main", "res")
    manifest = os.path.join(base, "src", "main", "AndroidManifest.xml")
    newest = max(
        [os.path.getmtime(manifest), os.path.getmtime(__file__)]
        + [os.path.getmtime(os.path.join(d, f)) for d, _, fs in os.walk(app_res) for f in fs]
    )
    key = "\n".join(inputs)
    if (
        os.path.exists(stamp)
        and open(stamp).read() == key
        and os.path.getmtime(stamp) >= newest
        and os.path.exists(os.path.join(target, "classes", "androidx"))
    ):
        return
    shutil.rmtree(work, ignore_errors=True)
    os.makedirs(work)
    res_root = os.path.join(work, "aar-res")
    main_names = set(os.listdir(os.path.join(target, "aar", "main")))
    res_dirs, packages = [], []
    for aar in inputs:
        test_only = os.path.basename(os.path.dirname(aar)) == "test"
        if test_only and os.path.basename(aar) in main_names:
            continue
        classes = os.path.join(target, "test-classes" if test_only else "classes")
        res, package, symbols = unpack(aar, classes, res_root)
        if res:
            aapt1(res)
            res_dirs.append(res)
        if symbols and package not in packages:
            packages.append(package)

    # Robolectric reads the manifest linked into resources.apk: the app's, plus the activity that
    # ui-test-manifest declares for createComposeRule.
    test_manifest = os.path.join(work, "AndroidManifest.xml")
    text = open(manifest, encoding="utf-8").read().replace(
        "</application>",
        '    <activity android:name="androidx.activity.ComponentActivity" android:exported="true" />\n'
        "    </application>",
    )
    open(test_manifest, "w", encoding="utf-8").write(text)
    gen = os.path.join(work, "r")
    os.makedirs(gen)
    command = [
        "aapt", "package", "-f", "-m", "--auto-add-overlay", "--no-version-vectors",
        "-M", test_manifest, "-I", FRAMEWORK, "-S", app_res,
    ]
    for res in res_dirs:
        command += ["-S", res]
    command += ["-J", gen, "--extra-packages", ":".join(packages),
                "-F", os.path.join(work, "resources.apk")]
    subprocess.run(command, check=True)

    # The app's own R is the committed one; aapt's must give it the same ids.
    app_path = APP_PACKAGE.replace(".", "/") + "/R.java"
    made = ids(open(os.path.join(gen, app_path)).read())
    committed = ids(open(os.path.join(base, "src", "main", "java", app_path)).read())
    wrong = {k: (v, made.get(k)) for k, v in committed.items() if made.get(k, "").lower() != v.lower()}
    if wrong:
        sys.exit(f"aapt gives other ids than the committed R.java: {wrong}")
    os.remove(os.path.join(gen, app_path))

    # androidx.core reads ColorStateListItem_android_lStar, an attribute that API 29 lacks:
    # it points at the library's own lStar attribute instead.
    core_r = os.path.join(gen, "androidx", "core", "R.java")
    if os.path.exists(core_r):
        text = open(core_r).read()
        if "ColorStateListItem_android_lStar" not in text:
            text = re.sub(
                r"(public static (?:final )?int ColorStateListItem_lStar\s*=\s*(\d+);)",
                r"\1\n        public static final int ColorStateListItem_android_lStar = \2;",
                text,
            )
            open(core_r, "w").write(text)

    out = os.path.join(target, "generated-sources", "r")
    shutil.rmtree(out, ignore_errors=True)
    shutil.copytree(gen, out)

    config = os.path.join(target, "test-classes", "com", "android", "tools")
    os.makedirs(config, exist_ok=True)
    with open(os.path.join(config, "test_config.properties"), "w") as f:
        f.write(f"android_resource_apk={os.path.join(work, 'resources.apk')}\n")
        f.write(f"android_merged_manifest={test_manifest}\n")
        f.write(f"android_custom_package={APP_PACKAGE}\n")
    open(stamp, "w").write(key)


if __name__ == "__main__":
    main()
