// A used library whose own dependencies the used part never reaches: they are excluded under it.
def out = new File(basedir, 'bloatedOutput/fixturetransitive10/fixturetransitive10')
def res = new File(out, 'res.txt').text
assert res.contains('Unused Self Direct Dependency>>>>0')
assert res.contains('Unused Self Indirect Dependency>>>>4')

def pom = new groovy.xml.XmlSlurper().parse(new File(out, 'pom-result.xml'))
assert pom.name.text() == 'Transitive \u2013 Z\u00fcrich'
def guava = pom.dependencies.dependency.find { it.artifactId.text() == 'guava' }
assert guava.exclusions.exclusion.artifactId*.text() as Set ==
        ['jsr305', 'checker-qual', 'error_prone_annotations', 'j2objc-annotations'] as Set
