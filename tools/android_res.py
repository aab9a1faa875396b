#!/usr/bin/env python3
"""Run by Maven (exec, generate-sources) after it copied the AARs to target/aar/<scope>/.

1. Puts each AAR's classes.jar (and libs/*.jar) on the class paths, unpacked into target/classes
   (compile scope) or target/test-classes (test scope): Maven puts no AAR on a class path.
2. Links with Debian's aapt, against /usr/share/android-framework-res/framework-res.apk: the manifest
   (src/main/AndroidManifest.xml plus the test-scope AARs' activities that have no intent filter, that
   is ui-test-manifest's ComponentActivity: no other merging), src/main/res first, then the AARs' res
   (copied, with what aapt 1 rejects rewritten). Out: R.java for the app and each AAR package that has
   res, in target/generated-sources/r, and target/resources.ap_ for Robolectric.
3. Fails where aapt's ids differ from the first commit's src/main/java/fr/selsalin/tvlauncher/R.java.
4. Writes Robolectric's com/android/tools/test_config.properties into target/test-classes.
"""
import os, re, shutil, subprocess, sys, zipfile

PKG = "fr.selsalin.tvlauncher"
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
base = os.path.abspath(sys.argv[1] if len(sys.argv) > 1 else ".")
target = os.path.join(base, "target")
aar_root, res_root = os.path.join(target, "aar"), os.path.join(target, "aar-res")
r_dir, apk = os.path.join(target, "generated-sources", "r"), os.path.join(target, "resources.ap_")
manifest, own_res = os.path.join(base, "src/main/AndroidManifest.xml"), os.path.join(base, "src/main/res")
committed_r = os.path.join(base, "src/main/java", *PKG.split("."), "R.java")


def unpack_jar(data, dest):
    with zipfile.ZipFile(data) as jar:
        for e in jar.infolist():
            if not e.is_dir() and e.filename != "META-INF/MANIFEST.MF":
                jar.extract(e, dest)


def sanitise(text):
    text = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)  # aapt 1 wants the long form
    text = re.sub(r'\s*<attr name="android:lStar"\s*/>', "", text)  # not in API 29's framework-res
    return re.sub(r'\s*<item name="android:lStar">[^<]*</item>', "", text)


packages, res_dirs, test_activities = [], [], []
shutil.rmtree(res_root, ignore_errors=True)
for scope in sorted(os.listdir(aar_root)):
    dest = os.path.join(target, "test-classes" if scope == "test" else "classes")
    for name in sorted(os.listdir(os.path.join(aar_root, scope))):
        with zipfile.ZipFile(os.path.join(aar_root, scope, name)) as aar:
            stamp = os.path.join(dest, "META-INF", "aar", name)
            if not os.path.exists(stamp):
                for entry in aar.namelist():
                    if entry == "classes.jar" or re.fullmatch(r"libs/[^/]+\.jar", entry):
                        with aar.open(entry) as jar:
                            unpack_jar(jar, dest)
                os.makedirs(os.path.dirname(stamp), exist_ok=True)
                open(stamp, "w").close()
            aar_manifest = aar.read("AndroidManifest.xml").decode()
            package = re.search(r'package="([^"]+)"', aar_manifest).group(1)
            if scope == "test":  # ui-test-manifest's ComponentActivity; those with intent filters are left out
                test_activities += re.findall(r"<activity\b[^>]*/>", aar_manifest)
            res = [e for e in aar.namelist() if e.startswith("res/") and not e.endswith("/")]
            if res == ["res/values/values.xml"] and "<resources>\n</resources>" in aar.read(res[0]).decode():
                res = []
            if not res:
                continue
            out = os.path.join(res_root, package)
            for entry in res:
                data = aar.read(entry)
                path = os.path.join(out, entry)
                os.makedirs(os.path.dirname(path), exist_ok=True)
                if entry.startswith("res/values"):
                    data = sanitise(data.decode()).encode()
                with open(path, "wb") as f:
                    f.write(data)
            packages.append(package)
            res_dirs += ["-S", os.path.join(out, "res")]

test_manifest = os.path.join(target, "test-manifest", "AndroidManifest.xml")
os.makedirs(os.path.dirname(test_manifest), exist_ok=True)
with open(manifest, encoding="utf-8") as f, open(test_manifest, "w", encoding="utf-8") as out:
    out.write(f.read().replace("</application>", "\n".join(test_activities) + "\n</application>", 1))
shutil.rmtree(r_dir, ignore_errors=True)
os.makedirs(r_dir)
subprocess.run(["aapt", "package", "-f", "-m", "--auto-add-overlay", "--non-constant-id", "-M", test_manifest,
                "-I", FRAMEWORK, "-S", own_res, *res_dirs, "-J", r_dir, "-F", apk,
                "--extra-packages", ":".join(packages)], check=True)
print("linked the res of", PKG, "and", " ".join(packages))


def ids(path):
    found, cls = {}, None
    for line in open(path, encoding="utf-8"):
        m = re.search(r"class (\w+) \{", line)
        cls = m.group(1) if m else cls
        m = re.search(r"static (?:final )?int (\w+) ?= ?(0x[0-9a-fA-F]+);", line)
        if m:
            found[cls + "." + m.group(1)] = int(m.group(2), 16)
    return found


linked = ids(os.path.join(r_dir, *PKG.split("."), "R.java"))
wrong = [f"  R.{k}: first commit 0x{v:08x}, aapt " + (f"0x{linked[k]:08x}" if k in linked else "none")
         for k, v in sorted(ids(committed_r).items()) if linked.get(k) != v]
if wrong:
    sys.exit("aapt's ids differ from the first commit's R.java (pin them in res/values/public.xml):\n" + "\n".join(wrong))

props = os.path.join(target, "test-classes", "com", "android", "tools", "test_config.properties")
os.makedirs(os.path.dirname(props), exist_ok=True)
with open(props, "w") as f:
    f.write(f"android_merged_manifest={test_manifest}\nandroid_resource_apk={apk}\nandroid_custom_package={PKG}\n")
