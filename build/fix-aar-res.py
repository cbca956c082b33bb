#!/usr/bin/env python3
"""Makes the build's copy of the AARs' resources readable by Debian's aapt, whose framework is Android 10:
rewrites what aapt1 can't parse (<id> tags, <macro> values, <font> aliases, dimens in percent, android: attrs redeclared with a
format, ids that a layout names before another defines them), drops the folders for Android 11 and later, whose
values name framework resources that it lacks, and drops each android: attribute that its framework lacks.
Usage: fix-aar-res.py AAR_RES_COPY FRAMEWORK_RES_APK"""
import glob, re, shutil, subprocess, sys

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

def fix(text, values):
    if values:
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
