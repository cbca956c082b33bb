#!/usr/bin/env python3
"""Reads a Maven log and prints the Kotlin and javac errors grouped by source file (paths under src/main/java)."""
import collections, re, sys
log, target = sys.argv[1], sys.argv[2].rstrip('/')
errs = collections.OrderedDict()
for line in open(log, errors='replace'):
    m = (re.match(r'\[ERROR\] file://(\S+?):(\d+):(\d+) (.*)', line)
         or re.match(r'\[ERROR\] (/\S+?\.java):\[(\d+),(\d+)\] (.*)', line))
    if m:
        path = re.sub(r'^.*?/src-in/', 'src/main/java/', m.group(1))
        err = f'{m.group(2)}:{m.group(3)} {m.group(4).strip()}'
        if err not in errs.setdefault(path, []):
            errs[path].append(err)
for path, lines in errs.items():
    print(f'== {path}')
    print('\n'.join(lines))
