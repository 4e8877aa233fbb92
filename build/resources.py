#!/usr/bin/env python3
"""Build step run by Maven (generate-sources): unpacks the AARs, links all resources with Debian's aapt
and writes the R classes and Robolectric's test_config.properties.

usage: resources.py <project dir> <target dir>

- target/aars/main/*.aar (copied by maven-dependency-plugin): classes.jar and libs/*.jar go into
  target/classes, res/ into target/aar-res/<name>, rewritten into the form aapt v1 reads (see rewrite()).
- target/aars/test/*.aar: classes into target/test-classes.
- aapt links src/main/res (first wins), then each AAR's res, then a values file that declares every
  @+id up front, into target/resources.ap_; R.txt gives fr.dalroza.tv.R and one R per AAR package
  (only the AAR's own symbols, with the linked values).
"""
import io, os, re, shutil, subprocess, sys, zipfile

FRAMEWORK = '/usr/share/android-framework-res/framework-res.apk'
APP_PACKAGE = 'fr.dalroza.tv'
# Dependents before what they override: material and media3-ui restyle appcompat's resources.
FIRST = ('material-', 'media3-ui-', 'appcompat-resources-', 'appcompat-')


def unzip_classes(aar, dest, stamp_dir):
    stamp = os.path.join(stamp_dir, os.path.basename(aar) + '.stamp')
    if os.path.exists(stamp) and os.path.getmtime(stamp) >= os.path.getmtime(aar):
        return
    with zipfile.ZipFile(aar) as z:
        jars = [n for n in z.namelist() if n == 'classes.jar' or (n.startswith('libs/') and n.endswith('.jar'))]
        for name in jars:
            with zipfile.ZipFile(io.BytesIO(z.read(name))) as jar:
                for entry in jar.namelist():
                    if entry.endswith('/') or entry.startswith('META-INF/'):
                        continue
                    jar.extract(entry, dest)
    open(stamp, 'w').close()


def rewrite(text, macros, fractions):
    """The aapt2-only constructs that AAR res holds, in the v1 form with the same meaning."""
    text = re.sub(r'<id\s+name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
    text = re.sub(r'<id\s+name="([^"]+)"\s*>\s*</id>', r'<item type="id" name="\1"/>', text)

    def styleable(m):
        return re.sub(r'(<attr\b[^>]*name="android:[^"]+"[^>]*?)\s+format="[^"]*"', r'\1',
                      re.sub(r'(<attr\b[^>]*?)\s+format="[^"]*"([^>]*name="android:[^"]+")', r'\1\2', m.group(0)))
    text = re.sub(r'<declare-styleable\b.*?</declare-styleable>', styleable, text, flags=re.S)
    # API 31's android:lStar (androidx.core's ColorStateListItem) is unknown to the API 29 framework
    # that aapt links against; only core's own inflater, unused from API 23 on, reads it.
    text = re.sub(r'\s*<attr\s+name="android:lStar"\s*/>', '', text)
    text = re.sub(r'<dimen\s+name="([^"]+)"\s*>\s*(-?[0-9.]+%p?)\s*</dimen>',
                  r'<item type="fraction" name="\1">\2</item>', text)
    text = re.sub(r'\s*<macro\s+name="[^"]+"\s*>.*?</macro>', '', text, flags=re.S)
    for name, value in macros.items():
        text = text.replace('@macro/' + name, value)
    for name in fractions:
        text = text.replace('@dimen/' + name + '<', '@fraction/' + name + '<').replace('@dimen/' + name + '"', '@fraction/' + name + '"')
    return text


def unpack_res(aar, dest):
    name = os.path.basename(aar)[:-4]
    out = os.path.join(dest, name)
    if os.path.isdir(out):
        shutil.rmtree(out)
    with zipfile.ZipFile(aar) as z:
        manifest = z.read('AndroidManifest.xml').decode('utf-8')
        package = re.search(r'package="([^"]+)"', manifest).group(1)
        rtxt = z.read('R.txt').decode('utf-8') if 'R.txt' in z.namelist() else ''
        # Folders for API 31 and later name framework resources that the API 29 framework-res.apk
        # lacks; without them the resources of the folders for older APIs apply.
        entries = [n for n in z.namelist() if n.startswith('res/') and not n.endswith('/')
                   and not re.search(r'-v(3[1-9]|[4-9][0-9])(/|-)', n)]
        for entry in entries:
            z.extract(entry, out)
    res = os.path.join(out, 'res')
    if not entries:
        return None, package, rtxt
    macros, fractions = {}, set()
    for root, _, files in os.walk(res):
        for f in files:
            if f.endswith('.xml'):
                with open(os.path.join(root, f), encoding='utf-8') as h:
                    text = h.read()
                for m in re.finditer(r'<macro\s+name="([^"]+)"\s*>(.*?)</macro>', text, re.S):
                    macros[m.group(1)] = m.group(2).strip()
                fractions.update(re.findall(r'<dimen\s+name="([^"]+)"\s*>\s*-?[0-9.]+%p?\s*</dimen>', text))
    for root, _, files in os.walk(res):
        for f in files:
            if f.endswith('.xml'):
                path = os.path.join(root, f)
                with open(path, encoding='utf-8') as h:
                    text = h.read()
                new = rewrite(text, macros, fractions)
                if new != text:
                    with open(path, 'w', encoding='utf-8') as h:
                        h.write(new)
    return res, package, rtxt


def declared_ids(dirs):
    ids = set()
    for d in dirs:
        for root, _, files in os.walk(d):
            for f in files:
                if f.endswith('.xml'):
                    with open(os.path.join(root, f), encoding='utf-8', errors='replace') as h:
                        ids.update(re.findall(r'@\+id/([A-Za-z0-9_.]+)', h.read()))
    return ids


def symbols(path):
    """R.txt lines -> {(type, name): (java type, value)}, in file order."""
    out = {}
    with open(path, encoding='utf-8') as h:
        for line in h:
            parts = line.strip().split(' ', 3)
            if len(parts) == 4:
                out[(parts[1], parts[2])] = (parts[0], parts[3])
    return out


def r_class(package, wanted, linked):
    by_type = {}
    for (kind, name) in wanted:
        if (kind, name) in linked:
            by_type.setdefault(kind, []).append((name,) + linked[(kind, name)])
    lines = ['package %s;' % package, '', 'public final class R {']
    for kind in sorted(by_type):
        lines.append('    public static final class %s {' % kind)
        for name, jtype, value in by_type[kind]:
            if jtype == 'int[]':
                value = '{' + value.strip().strip('{}').strip() + '}'
            lines.append('        public static final %s %s = %s;' % (jtype, name, value))
        lines.append('    }')
    lines.append('}')
    return '\n'.join(lines) + '\n'


def main():
    project, target = sys.argv[1], sys.argv[2]
    classes = os.path.join(target, 'classes')
    test_classes = os.path.join(target, 'test-classes')
    stamps = os.path.join(target, 'aar-stamps')
    res_root = os.path.join(target, 'aar-res')
    for d in (classes, test_classes, stamps, res_root):
        os.makedirs(d, exist_ok=True)

    main_aars = sorted(os.path.join(target, 'aars', 'main', f) for f in os.listdir(os.path.join(target, 'aars', 'main')))
    main_aars.sort(key=lambda p: next((i for i, s in enumerate(FIRST) if os.path.basename(p).startswith(s)), len(FIRST)))
    test_dir = os.path.join(target, 'aars', 'test')
    for aar in sorted(os.listdir(test_dir)) if os.path.isdir(test_dir) else []:
        unzip_classes(os.path.join(test_dir, aar), test_classes, stamps)

    libs = []
    for aar in main_aars:
        unzip_classes(aar, classes, stamps)
        res, package, rtxt = unpack_res(aar, res_root)
        libs.append((res, package, rtxt))
    lib_res = [res for res, _, _ in libs if res]

    app_res = os.path.join(project, 'src', 'main', 'res')
    ids_dir = os.path.join(res_root, 'all-ids', 'res', 'values')
    os.makedirs(ids_dir, exist_ok=True)
    with open(os.path.join(ids_dir, 'ids.xml'), 'w', encoding='utf-8') as h:
        h.write('<?xml version="1.0" encoding="utf-8"?>\n<resources>\n')
        for name in sorted(declared_ids([app_res] + lib_res)):
            h.write('    <item type="id" name="%s"/>\n' % name)
        h.write('</resources>\n')
    with open(os.path.join(target, 'aapt-libs.txt'), 'w') as h:
        h.write('\n'.join(lib_res + [os.path.dirname(ids_dir)]) + '\n')

    rdir = os.path.join(target, 'aapt-r')
    os.makedirs(rdir, exist_ok=True)
    manifest = os.path.join(project, 'src', 'main', 'AndroidManifest.xml')
    apk = os.path.join(target, 'resources.ap_')
    cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '--no-version-vectors',
           '-M', manifest, '-S', app_res]
    for d in lib_res + [os.path.dirname(ids_dir)]:
        cmd += ['-S', d]
    assets = os.path.join(project, 'src', 'main', 'assets')
    if os.path.isdir(assets):
        cmd += ['-A', assets]
    cmd += ['-I', FRAMEWORK, '--custom-package', APP_PACKAGE, '-J', rdir,
            '--output-text-symbols', rdir, '-F', apk]
    subprocess.run(cmd, check=True)

    linked = symbols(os.path.join(rdir, 'R.txt'))
    gen = os.path.join(target, 'generated-sources', 'r')
    if os.path.isdir(gen):
        shutil.rmtree(gen)
    packages = {APP_PACKAGE: list(linked)}
    for _, package, rtxt in libs:
        if rtxt.strip():
            wanted = packages.setdefault(package, [])
            for line in rtxt.splitlines():
                parts = line.split(' ', 3)
                if len(parts) == 4:
                    wanted.append((parts[1], parts[2]))
    for package, wanted in packages.items():
        d = os.path.join(gen, *package.split('.'))
        os.makedirs(d, exist_ok=True)
        with open(os.path.join(d, 'R.java'), 'w', encoding='utf-8') as h:
            h.write(r_class(package, wanted, linked))

    config = os.path.join(test_classes, 'com', 'android', 'tools')
    os.makedirs(config, exist_ok=True)
    with open(os.path.join(config, 'test_config.properties'), 'w') as h:
        h.write('android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_merged_assets=%s\n'
                'android_custom_package=%s\n' % (manifest, apk, assets, APP_PACKAGE))


if __name__ == '__main__':
    main()
