// Both goals on a reactor whose parent gives every module a dependency it never uses;
// out/singleModule.json is there from the start, empty.
def out = new File(basedir, 'out')
def modules = new groovy.json.JsonSlurper().parse(new File(out, 'singleModule.json'))
assert modules*.artifact as Set == ['fixture:module-a:jar:1.0', 'fixture:module-b:jar:1.0'] as Set
modules.each { assert it.inheritDirectBloated == ['commons-cli:commons-cli:1.2:compile'] }

def parent = new File(out, 'fixturereactor10/fixturereactor10/multi-pom-result.xml')
def pom = new groovy.xml.XmlSlurper().parse(parent)
assert pom.modules.module*.text() == ['module-a', 'module-b']
assert !parent.text.contains('commons-cli')
