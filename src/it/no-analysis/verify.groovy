// Without singleModule.json multiModuleCheck only logs its error; a pom project gets no analysis.
def log = new File(basedir, 'build.log').text
assert log.contains('singleModule.json file does not exist, please rerun single module plugin in project root')
assert !log.contains('START ANALYSE')
assert !new File(basedir, 'bloatedOutput').exists()
assert !new File(basedir, 'pom-result.xml').exists()
