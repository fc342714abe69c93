// singleModuleCheck on a jar project: one used, four reflected and three unused direct dependencies;
// two of the reflected ones are reached through class names built with a StringBuilder and a StringBuffer,
// two through the name a caller passes in.
def out = new File(basedir, 'bloatedOutput/fixturesinglemodule10/fixturesinglemodule10')
def log = new File(basedir, 'build.log').text.replaceAll('\u001B\\[[;\\d]*m', '')

assert log.contains('UNUSED DIRECT DEPENDENCIES[3]:')
assert log.contains('USED DIRECT DEPENDENCIES[5]:')
['junit:junit:4.12', 'commons-cli:commons-cli:1.2', 'commons-io:commons-io:2.6'].each {
    assert log =~ /\t\t${java.util.regex.Pattern.quote(it)}:compile \[/
}
assert log.contains('conflicting License: Eclipse Public License 1.0\tdependency: junit:junit:4.12')
assert new File(basedir, 'target/generated-sources/license/THIRD-PARTY.txt').isFile()

def res = new File(out, 'res.txt').text
assert res.contains('All Dependencies>>>>9')
assert res.contains('Unused Self Direct Dependency>>>>3')
assert res.contains('outdated>>>>3')
assert res.contains('vulnerable>>>>2')
assert res.contains('licenseConflict>>>>1')
def res2 = new File(out, 'res2.txt').text
['commons-codec:commons-codec:1.15', 'org.json:json:20231013', 'com.google.code.gson:gson:2.10.1',
 'commons-logging:commons-logging:1.2'].each {
    assert res2.contains("java Reflect>>>>${it}:compile")
}
def dependency = new File(out, 'dependency.txt').text
['junit:junit:4.12', 'commons-cli:commons-cli:1.2', 'commons-io:commons-io:2.6'].each {
    assert dependency.contains("Unused Self Direct Dependency>>>>${it}:compile")
}
assert new File(out, 'TreeCallGraph.dot').text.contains('digraph')

def pom = new groovy.xml.XmlSlurper().parse(new File(out, 'pom-result.xml'))
assert pom.dependencies.dependency.artifactId*.text() as Set == ['commons-lang3', 'commons-codec', 'json', 'gson', 'commons-logging'] as Set
