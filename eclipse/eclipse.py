#!/usr/bin/env python3
"""Assembles the Eclipse IDE from the bundles that `mvn package` copied to target/bundles,
installs this plug-in (target/*.jar) in it, and starts it.

  eclipse/eclipse.py start WORKSPACE   the IDE on the user's display, on that workspace folder
  eclipse/eclipse.py test              the IDE with the test fragment (test classes, JUnit): it runs
                                       the *IT classes in the workbench, prints 'N passed, N failed'
                                       and closes; exits 1 on a failed test

Jars without OSGi headers (batik, xml-apis-ext, xmlgraphics-commons) are wrapped with a manifest.
Needs a JDK 21+ (JAVA_HOME, else the newest one under /usr/lib/jvm).
"""
import glob
import os
import re
import shutil
import subprocess
import sys
import time
import zipfile

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
TARGET = os.path.join(ROOT, "target")
ECLIPSE = os.path.join(TARGET, "eclipse")
# Bundle-SymbolicName of the wrapped jars, by artifact name
WRAPPED_NAMES = {"xml-apis-ext": "org.w3c.css.sac", "xmlgraphics-commons": "org.apache.xmlgraphics"}
START = {"org.eclipse.equinox.common": "@2:start", "org.eclipse.equinox.event": "@2:start",
         "org.apache.felix.scr": "@2:start", "org.apache.aries.spifly.dynamic.bundle": "@2:start",
         "org.eclipse.core.runtime": "@4:start"}
HOST = "jp.ac.valvivex.cs.se.fl.player"


def java():
    """The java of JAVA_HOME when it is a JDK 21+, else of the newest such JDK under /usr/lib/jvm."""
    homes = [os.environ.get("JAVA_HOME", "")] + sorted(glob.glob("/usr/lib/jvm/*"), reverse=True)
    for home in homes:
        path = os.path.join(home, "bin", "java")
        if home and os.path.exists(os.path.join(home, "bin", "javac")):
            out = subprocess.run([path, "-version"], capture_output=True, text=True).stderr
            if int((re.findall(r'version "(\d+)', out) or ["0"])[0]) >= 21:
                return path
    sys.exit("no JDK 21+ found: set JAVA_HOME")


def manifest(jar):
    with zipfile.ZipFile(jar) as z:
        try:
            text = z.read("META-INF/MANIFEST.MF").decode("utf-8", "replace")
        except KeyError:
            return {}
    headers = {}
    for line in re.sub(r"\r?\n ", "", text).splitlines():
        if ":" in line:
            key, value = line.split(":", 1)
            headers[key.strip()] = value.strip()
    return headers


def header(key, value):
    """A manifest line, continued with a leading space past 72 bytes."""
    line = f"{key}: {value}".encode()
    parts = [line[:72]] + [b" " + line[i:i + 71] for i in range(72, len(line), 71)]
    return b"\r\n".join(parts) + b"\r\n"


def wrap(jar, out):
    """Copies a plain jar as a bundle: a manifest exporting every package it holds."""
    name, version = re.match(r"(.+?)-(\d[\w.]*)\.jar$", os.path.basename(jar)).groups()
    numbers = (re.findall(r"\d+", version) + ["0", "0"])[:3]
    osgi_version = ".".join(str(int(n)) for n in numbers)
    symbolic = WRAPPED_NAMES.get(name, "org.apache." + name.replace("-", "."))
    with zipfile.ZipFile(jar) as z:
        entries = [e for e in z.namelist() if not re.match(r"META-INF/(MANIFEST\.MF|.*\.(SF|RSA|DSA|EC))$", e)]
        packages = sorted({os.path.dirname(e).replace("/", ".") for e in entries
                           if e.endswith(".class") and "/" in e and not e.startswith("META-INF")})
        mf = (b"Manifest-Version: 1.0\r\n" + header("Bundle-ManifestVersion", "2")
              + header("Bundle-SymbolicName", symbolic) + header("Bundle-Version", osgi_version)
              + (header("Export-Package", ",".join(f'{p};version="{osgi_version}"' for p in packages))
                 if packages else b"")
              + header("DynamicImport-Package", "*") + b"\r\n")
        with zipfile.ZipFile(out, "w", zipfile.ZIP_DEFLATED) as w:
            w.writestr("META-INF/MANIFEST.MF", mf)
            for e in entries:
                w.writestr(e, z.read(e))


def assemble(extra):
    """Writes target/eclipse/plugins and configuration/config.ini; returns the framework jar."""
    shutil.rmtree(ECLIPSE, ignore_errors=True)
    plugins = os.path.join(ECLIPSE, "plugins")
    os.makedirs(plugins)
    jars = sorted(glob.glob(os.path.join(TARGET, "bundles", "*.jar")))
    if not jars:
        sys.exit("target/bundles is empty: run 'mvn package -DskipTests' first")
    own = glob.glob(os.path.join(TARGET, "*.jar"))
    framework, bundles = None, []
    for jar in jars + own:
        headers = manifest(jar)
        symbolic = headers.get("Bundle-SymbolicName", "").split(";")[0]
        out = os.path.join(plugins, os.path.basename(jar))
        if symbolic == "org.eclipse.osgi":
            framework = jar
            continue
        if re.search(r"osgi\.os=(macosx|win32)", headers.get("Require-Capability", "")
                     + headers.get("Eclipse-PlatformFilter", "")):
            continue
        if symbolic:
            shutil.copy(jar, out)
        else:
            wrap(jar, out)
        bundles.append((symbolic, out))
    entries = [f"reference:file:{path}{START.get(symbolic, '')}" for symbolic, path in bundles]
    entries += [f"reference:file:{path}" for path in extra]
    config = os.path.join(ECLIPSE, "configuration")
    os.makedirs(config)
    with open(os.path.join(config, "config.ini"), "w") as f:
        f.write("osgi.bundles=" + ",".join(entries) + "\n")
        f.write("osgi.bundles.defaultStartLevel=4\n")
        f.write("eclipse.application=org.eclipse.ui.ide.workbench\n")
    return framework


def test_fragment():
    """The test classes and JUnit as a fragment of the plug-in (it sees the package-private members)."""
    fragment = os.path.join(ECLIPSE, "test-fragment")
    shutil.copytree(os.path.join(TARGET, "test-classes"), fragment)
    os.makedirs(os.path.join(fragment, "META-INF"), exist_ok=True)
    libs = sorted(os.path.basename(j) for j in glob.glob(os.path.join(TARGET, "test-libs", "*.jar")))
    for lib in libs:
        shutil.copy(os.path.join(TARGET, "test-libs", lib), fragment)
    with open(os.path.join(fragment, "META-INF", "MANIFEST.MF"), "wb") as f:
        f.write(b"Manifest-Version: 1.0\r\n" + header("Bundle-ManifestVersion", "2")
                + header("Bundle-SymbolicName", HOST + ".tests;singleton:=true")
                + header("Bundle-Version", "1.0.0") + header("Fragment-Host", HOST)
                + header("Bundle-ClassPath", ",".join(["."] + libs)) + b"\r\n")
    with open(os.path.join(fragment, "fragment.xml"), "w") as f:
        f.write('<?xml version="1.0" encoding="UTF-8"?>\n<?eclipse version="3.4"?>\n<fragment>\n'
                '  <extension point="org.eclipse.ui.startup">\n'
                '    <startup class="jp.ac.valvivex.cs.se.fl.player.WorkbenchTestRunner"/>\n'
                '  </extension>\n</fragment>\n')
    return fragment


def main():
    mode = sys.argv[1] if len(sys.argv) > 1 else ""
    if mode == "start" and len(sys.argv) == 3:
        framework = assemble([])
        workspace = os.path.abspath(sys.argv[2])
        cmd = [java(), "-cp", framework, os.path.join(ROOT, "eclipse", "Launch.java"),
               "-configuration", "file:" + os.path.join(ECLIPSE, "configuration"), "-data", workspace, "-consoleLog"]
        os.execv(cmd[0], cmd)
    elif mode == "test":
        framework = assemble([os.path.join(ECLIPSE, "test-fragment")])
        test_fragment()
        workspace = os.path.join(ECLIPSE, "test-workspace")
        result = os.path.join(ECLIPSE, "test-result.txt")
        cmd = [java(), "-Dworkbench.tests=" + result, "-cp", framework, os.path.join(ROOT, "eclipse", "Launch.java"),
               "-configuration", "file:" + os.path.join(ECLIPSE, "configuration"), "-data", workspace, "-consoleLog"]
        if os.path.exists(result):
            os.remove(result)
        proc = subprocess.Popen(cmd)
        # should the JVM outlive the closed workbench, end it once the result is written
        for _ in range(1800):
            if proc.poll() is not None or (os.path.exists(result) and time.time() - os.path.getmtime(result) > 30):
                break
            time.sleep(1)
        if proc.poll() is None:
            print("the JVM did not exit after the workbench closed: ended it")
            proc.kill()
        if not os.path.exists(result):
            sys.exit("the workbench tests did not run (no " + result + ")")
        summary = open(result).read().strip()
        print(summary)
        sys.exit(0 if re.search(r"^\d+ passed, 0 failed$", summary, re.M) else 1)
    else:
        sys.exit(__doc__)


if __name__ == "__main__":
    main()
