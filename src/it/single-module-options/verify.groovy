// singleModuleCheck with every output switched on; verbose keeps a removal only when the tests pass.
def out = new File(basedir, 'bloatedOutput/fixturesinglemoduleoptions10/fixturesinglemoduleoptions10')
def log = new File(basedir, 'build.log').text.replaceAll('\u001B\\[[;\\d]*m', '')

assert new File(out, 'ClassCallGraph.dot').text.contains('digraph')
assert new File(basedir, 'methodCallGraph.dot').text.contains('digraph')

assert log.contains('## Vulnerable libraries')
assert log =~ /junit:junit:4\.12 \(\*\*_CVE-2020-15250_\*\*\)/
assert log.contains('## Outdated dependencies')
assert log =~ /commons-cli:commons-cli:1\.2 \(\*\*_\d+_\*\* days without maintenance\)/
assert log.contains('## Open source license conflict dependencies')
// The tests load junit (tried first), commons-io (tried last), commons-codec and commons-logging
// (excluded under httpclient) by name, so those removals fail and are rolled back.
assert log =~ /delete Dependency \{groupId=junit, artifactId=junit, version=4\.12, type=jar\} failed/
assert log =~ /delete Dependency \{groupId=commons-cli, artifactId=commons-cli, version=1\.2, type=jar\} successfully/
assert log =~ /delete Dependency \{groupId=commons-io, artifactId=commons-io, version=2\.6, type=jar\} failed/
assert log =~ /delete commons-codec:commons-codec:[\d.]+:compile failed/
assert log =~ /delete commons-logging:commons-logging:[\d.]+:compile failed/

def pom = new groovy.xml.XmlSlurper().parse(new File(out, 'pom-result.xml'))
assert pom.dependencies.dependency.artifactId*.text() as Set ==
        ['commons-lang3', 'httpclient', 'commons-io', 'junit-jupiter', 'junit'] as Set
assert pom.dependencies.dependency.exclusions.exclusion.size() == 0
