#!/usr/bin/env python3
"""Makes the build's copy of the AARs' resources readable by Debian's aapt, whose framework is Android 10:
rewrites what aapt1 can't parse (<id> tags, <macro> values, <font> aliases, dimens in percent, android: attrs redeclared with a
format, ids that a layout names before another defines them), drops the folders for Android 11 and later, whose
values name framework resources that it lacks, and drops each android: attribute that its framework lacks.
The styleable attributes dropped so are written to AAR_RES_COPY/.dropped; with --r, they are put back into the R
classes that aapt made, with their ids from Robolectric's android.jar, so that the AARs' code finds them.
With --trim, the R class of each AAR's package keeps only the names of that AAR's R.txt (aapt gives every package
all the app's names, hundreds of megabytes of source that would not fit the compilers' memory).
Usage: fix-aar-res.py AAR_RES_COPY FRAMEWORK_RES_APK | fix-aar-res.py --r R_DIR AAR_RES_COPY ANDROID_JAR
       | fix-aar-res.py --trim R_DIR PACKAGE=R_TXT..."""
import glob, re, shutil, subprocess, sys

if sys.argv[1] == '--trim':
    names = {}
    for pair in sys.argv[3:]:
        pkg, rtxt = pair.split('=', 1)
        names.setdefault(pkg, set()).update(
            (kind, name) for kind, name in re.findall(r'^int(?:\[\])? (\w+) (\w+)', open(rtxt).read(), re.M))
    for pkg, keep in names.items():
        path = f'{sys.argv[2]}/{pkg.replace(".", "/")}/R.java'
        out, kind, keeping = [], None, True
        for line in re.sub(r'/\*.*?\*/', '', open(path).read(), flags=re.S).splitlines():
            m = re.match(r'\s*public static final class (\w+) {', line)
            f = re.match(r'\s*public static final int(?:\[\])? (\w+)\s*=', line)
            if m:
                kind = m.group(1)
            elif f:
                keeping = (kind, f.group(1)) in keep
            elif re.match(r'^ {0,4}}', line):  # the end of a class (aapt ends the last one with "};")
                keeping = True
            if keeping and line.strip():
                out.append(line)
        open(path, 'w').write('\n'.join(out) + '\n')
    sys.exit(0)

if sys.argv[1] == '--r':
    rdir, dropped, jar = sys.argv[2:5]
    ids = dict((n, int(v)) for n, v in re.findall(r'int (\w+) = (\d+);', subprocess.run(
        ['javap', '-constants', '-cp', jar, 'android.R$attr'], capture_output=True, text=True).stdout))
    wanted = {}
    for line in open(f'{dropped}/.dropped'):
        styleable, attr = line.split()
        if attr in ids:
            wanted.setdefault(styleable, set()).add(attr)
    for path in glob.glob(f'{rdir}/**/R.java', recursive=True):
        text = open(path).read()
        for styleable, attrs in wanted.items():
            m = re.search(rf'(public static final int\[\] {styleable} = {{)([^}}]*)(}};)', text)
            if not m:
                continue
            old = [int(v, 16) for v in re.findall(r'0x[0-9a-fA-F]+', m.group(2))]
            new = sorted(set(old) | {ids[a] for a in attrs})
            body = ', '.join(f'0x{v:08x}' for v in new)
            text = text[:m.start()] + m.group(1) + body + m.group(3) + text[m.end():]
            text = re.sub(rf'(public static final int {styleable}_\w+ = )(\d+);',
                          lambda f: f'{f.group(1)}{new.index(old[int(f.group(2))])};', text)
            extra = ''.join(f'        public static final int {styleable}_android_{a} = {new.index(ids[a])};\n'
                            for a in sorted(attrs))
            text = text.replace(m.group(1), extra + '        ' + m.group(1).lstrip(), 1)
        open(path, 'w').write(text)
    sys.exit(0)

root, framework = sys.argv[1], sys.argv[2]
known = set(re.findall(r'spec resource 0x\w+ android:attr/(\w+)',
                       subprocess.run(['aapt', 'dump', 'resources', framework], capture_output=True, text=True).stdout))
for folder in glob.glob(f'{root}/*/*-v3[0-9]*'):
    shutil.rmtree(folder)
macros = {}
for path in glob.glob(f'{root}/*/values*/*.xml'):
    macros.update(re.findall(r'<macro name="([^"]+)">([^<]*)</macro>', open(path, encoding='utf-8').read()))

def newer(m):
    return '' if m.group(1) not in known else m.group(0)

dropped = open(f'{root}/.dropped', 'a')

def styleable(m):
    def attr(a):
        if a.group(1) in known:
            return a.group(0)
        dropped.write(f'{m.group(1)} {a.group(1)}\n')
        return ''
    return re.sub(r'<attr name="android:(\w+)"\s*/>', attr, m.group(0))

def fix(text, values):
    if values:
        text = re.sub(r'<declare-styleable name="([^"]+)">.*?</declare-styleable>', styleable, text, flags=re.S)
        text = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
        text = re.sub(r'<macro name="[^"]+">[^<]*</macro>', '', text)
        text = re.sub(r'<font name="([^"]+)">([^<]*)</font>', r'<item name="\1" type="font">\2</item>', text)
        text = re.sub(r'<dimen name="([^"]+)">([^<]*%)</dimen>', r'<item name="\1" type="dimen">\2</item>', text)
        text = re.sub(r'<attr format="[^"]*" name="(android:[^"]+)"', r'<attr name="\1"', text)
        text = re.sub(r'<attr name="android:(\w+)"\s*/>', newer, text)
        text = re.sub(r'<item name="android:(\w+)">[^<]*</item>', newer, text)
    else:
        text = text.replace('"@id/', '"@+id/')
    text = re.sub(r'\s+android:(\w+)="[^"]*"', newer, text)
    return re.sub(r'@macro/([\w.]+)', lambda m: macros.get(m.group(1), m.group(0)).strip(), text)

for path in glob.glob(f'{root}/*/*/*.xml'):
    with open(path, encoding='utf-8') as f:
        old = f.read()
    new = fix(old, '/values' in path)
    if new != old:
        with open(path, 'w', encoding='utf-8') as f:
            f.write(new)
