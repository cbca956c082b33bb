#!/usr/bin/env python3
"""Makes the build's copy of the AARs' resources readable by Debian's aapt, whose framework is Android 10:
rewrites what aapt1 can't parse (<id> tags, <macro> values, <font> aliases, dimens in percent, android: attrs redeclared with a
format, ids that a layout names before another defines them), drops the folders for Android 11 and later, whose
values name framework resources that it lacks, and drops each android: attribute that its framework lacks.
The styleable attributes dropped so are written to AAR_RES_COPY/.dropped; with --r, they are put back into the R
classes that aapt made, with their ids from Robolectric's android.jar, so that the AARs' code finds them.
Usage: fix-aar-res.py AAR_RES_COPY FRAMEWORK_RES_APK | fix-aar-res.py --r R_DIR AAR_RES_COPY ANDROID_JAR"""
import glob, re, shutil, subprocess, sys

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
