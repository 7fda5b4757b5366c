#!/usr/bin/env python3
"""Stand-in for the NVD data feed, for offline runs of OWASP Dependency-Check.

Converts cves.json (beside this script) into an NVD API 2.0 style data feed --
cache.properties, nvdcve-<year>.json.gz per CVE-id year, nvdcve-modified.json.gz --
and serves it on 127.0.0.1 for `dependencyCheck { nvd { datafeedUrl = 'http://127.0.0.1:PORT/' } }`.

usage: nvd-feed.py [PORT=8765] [--out DIR] [--generate-only]
"""
import argparse, datetime as dt, functools, gzip, http.server, json, math, os, re, tempfile, uuid

W = {'AV': {'N': .85, 'A': .62, 'L': .55, 'P': .2}, 'AC': {'L': .77, 'H': .44},
     'UI': {'N': .85, 'R': .62}, 'CIA': {'H': .56, 'L': .22, 'N': 0}}
NAMES = {'AV': ('attackVector', {'N': 'NETWORK', 'A': 'ADJACENT_NETWORK', 'L': 'LOCAL', 'P': 'PHYSICAL'}),
         'AC': ('attackComplexity', None), 'PR': ('privilegesRequired', None), 'UI': ('userInteraction', None),
         'S': ('scope', {'U': 'UNCHANGED', 'C': 'CHANGED'}), 'C': ('confidentialityImpact', None),
         'I': ('integrityImpact', None), 'A': ('availabilityImpact', None)}
LEVEL = {'N': 'NONE', 'L': 'LOW', 'H': 'HIGH', 'R': 'REQUIRED'}
RANGE = {'>=': 'versionStartIncluding', '>': 'versionStartExcluding',
         '<=': 'versionEndIncluding', '<': 'versionEndExcluding'}


def roundup(x):  # CVSS 3.1 Roundup
    i = round(x * 100000)
    return i / 100000.0 if i % 10000 == 0 else (math.floor(i / 10000) + 1) / 10.0


def cvss3(vector, score):
    version, *parts = vector.split('/')
    m = dict(p.split(':') for p in parts)
    changed = m['S'] == 'C'
    pr = {'N': .85, 'L': .68 if changed else .62, 'H': .5 if changed else .27}[m['PR']]
    expl = 8.22 * W['AV'][m['AV']] * W['AC'][m['AC']] * pr * W['UI'][m['UI']]
    iss = 1 - math.prod(1 - W['CIA'][m[k]] for k in 'CIA')
    imp = 7.52 * (iss - .029) - 3.25 * (iss - .02) ** 15 if changed else 6.42 * iss
    base = 0 if imp <= 0 else roundup(min((1.08 if changed else 1) * (imp + expl), 10))
    assert base == score, f'{vector}: computed {base}, cves.json says {score}'
    sev = 'NONE' if score == 0 else 'LOW' if score < 4 else 'MEDIUM' if score < 7 else 'HIGH' if score < 9 else 'CRITICAL'
    data = {'version': version[5:], 'vectorString': vector, 'baseScore': score, 'baseSeverity': sev}
    for k, (name, vals) in NAMES.items():
        data[name] = (vals or LEVEL)[m[k]]
    return 'cvssMetricV3' + version[7], {'source': 'nvd@nist.gov', 'type': 'Primary', 'cvssData': data,
                                         'exploitabilityScore': round(expl, 1), 'impactScore': round(imp, 1)}


def cpe_match(spec):
    target, *bounds = spec.split()
    vendor, product, version = (target.split(':') + ['*'])[:3]
    match = {'vulnerable': True, 'criteria': f'cpe:2.3:a:{vendor}:{product}:{version}' + ':*' * 7}
    for b in bounds:
        op, ver = re.match(r'([<>]=?)(.+)', b).groups()
        match[RANGE[op]] = ver
    match['matchCriteriaId'] = str(uuid.uuid5(uuid.NAMESPACE_URL, json.dumps(match, sort_keys=True))).upper()
    return match


def nvd_time(text):  # NVD API 2.0 form, millis required by older OWASP clients
    return dt.datetime.fromisoformat(text).strftime('%Y-%m-%dT%H:%M:%S.%f')[:-3]


def nvd_item(cve_id, c):
    key, metric = cvss3(c['cvss'], c['score'])
    return {'cve': {
        'id': cve_id, 'sourceIdentifier': 'cve@mitre.org', 'published': nvd_time(c['pub']), 'lastModified': nvd_time(c['mod']),
        'vulnStatus': 'Analyzed', 'descriptions': [{'lang': 'en', 'value': c['text']}],
        'metrics': {key: [metric]},
        'weaknesses': [{'source': 'nvd@nist.gov', 'type': 'Primary',
                        'description': [{'lang': 'en', 'value': w} for w in c['cwe']]}],
        'configurations': [{'nodes': [{'operator': 'OR', 'negate': False,
                                       'cpeMatch': [cpe_match(a) for a in c['affects']]}]}],
        'references': [{'url': c['ref'], 'source': 'cve@mitre.org'}]}}


def generate(out):
    src = os.path.join(os.path.dirname(os.path.abspath(__file__)), 'cves.json')
    with open(src) as f:
        cves = {k: v for k, v in json.load(f).items() if k.startswith('CVE-')}
    when = lambda c: dt.datetime.fromisoformat(c['mod']).replace(tzinfo=dt.timezone.utc)
    stamp = lambda t: t.strftime('%Y-%m-%dT%H:%M:%SZ')
    newest = max(when(c) for c in cves.values())
    feeds = {}
    for cve_id, c in sorted(cves.items()):
        feeds.setdefault(cve_id.split('-')[1], []).append(cve_id)
    # like NVD's: the modified feed holds what changed in the 8 days up to the newest change
    feeds['modified'] = [k for k, c in sorted(cves.items()) if newest - when(c) <= dt.timedelta(days=8)]
    os.makedirs(out, exist_ok=True)
    props = ['prefix=nvdcve-', 'lastModifiedDate=' + stamp(newest)]
    for name, ids in feeds.items():
        doc = {'resultsPerPage': len(ids), 'startIndex': 0, 'totalResults': len(ids), 'format': 'NVD_CVE',
               'version': '2.0', 'timestamp': nvd_time(stamp(newest)[:-1]),
               'vulnerabilities': [nvd_item(i, cves[i]) for i in ids]}
        with open(os.path.join(out, f'nvdcve-{name}.json.gz'), 'wb') as f:
            f.write(gzip.compress(json.dumps(doc).encode(), mtime=0))
        props.append(f'lastModifiedDate.{name}=' + stamp(max(when(cves[i]) for i in ids)))
    with open(os.path.join(out, 'cache.properties'), 'w') as f:
        f.write('\n'.join(props) + '\n')
    print(f'{len(cves)} CVEs -> {out}: ' + ', '.join(sorted(feeds)), flush=True)


def main():
    ap = argparse.ArgumentParser(description=__doc__.splitlines()[0])
    ap.add_argument('port', nargs='?', type=int, default=8765)
    ap.add_argument('--out', default=os.path.join(tempfile.gettempdir(), 'nvd-feed'))
    ap.add_argument('--generate-only', action='store_true')
    a = ap.parse_args()
    generate(a.out)
    if a.generate_only:
        return
    handler = functools.partial(http.server.SimpleHTTPRequestHandler, directory=a.out)
    with http.server.ThreadingHTTPServer(('127.0.0.1', a.port), handler) as srv:
        print(f'serving http://127.0.0.1:{a.port}/ (Ctrl-C to stop)', flush=True)
        try:
            srv.serve_forever()
        except KeyboardInterrupt:
            pass


if __name__ == '__main__':
    main()
