// multiModuleCheck finds the group of a parent below the reactor root.
def out = new File(basedir, 'out')
def modules = new groovy.json.JsonSlurper().parse(new File(out, 'singleModule.json'))
assert modules*.artifact as Set == ['fixture:module-c:jar:1.0', 'fixture:module-d:jar:1.0'] as Set

def group = new File(out, 'fixturegroup10/fixturegroup10/multi-pom-result.xml')
assert group.isFile() && !group.text.contains('commons-cli')
