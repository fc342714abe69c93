// SingleModuleChecker and MultiModuleChecker start the installed goals for a caller.
import org.example.analysis2.MultiModuleChecker
import org.example.analysis2.SingleModuleChecker

def out = new File(basedir, 'checker-out')
out.mkdirs()
// The checkers write their script under user.home, here a folder whose name has a space.
def home = System.getProperty('user.home')
def spaced = new File(basedir, 'user home')
spaced.mkdirs()
System.setProperty('user.home', spaced.absolutePath)

new SingleModuleChecker(basedir.absolutePath, out.absolutePath).runCheck()
assert new File(out, 'singleModuleCheckResult.txt').text.contains('BUILD SUCCESS')
assert new File(out, 'singleModule.json').isFile()
assert new File(out, 'fixturemodulea10/fixturemodulea10/res.txt').isFile()

new MultiModuleChecker(basedir.absolutePath, out.absolutePath).runCheck()
System.setProperty('user.home', home)
assert new File(out, 'multiModuleCheckResult.txt').text.contains('BUILD SUCCESS')
def parent = new File(out, 'fixturecheckers10/fixturecheckers10/multi-pom-result.xml')
assert parent.isFile() && !parent.text.contains('commons-cli')
