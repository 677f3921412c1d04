// Runs in generate-sources. Maven puts no AAR on a class path: unpack each one and hand Maven its
// classes.jar instead (for this run only). Then compile the app's and the AARs' resources with aapt
// into target/resources.ap_ and the R classes, and write the config Robolectric reads.
import org.apache.maven.artifact.handler.DefaultArtifactHandler
import java.util.zip.ZipFile

def base = project.basedir, target = new File(project.build.directory)
def gen = new File(target, 'generated-sources/r')
def jar = new DefaultArtifactHandler('jar')
jar.addedToClasspath = true
def resDirs = [], packages = []
project.artifacts.findAll { it.type == 'aar' }.each { a ->
    def dir = new File(target, "aar/${a.groupId}.${a.artifactId}")
    if (!dir.exists()) {
        def zip = new ZipFile(a.file)
        zip.entries().findAll { !it.directory }.each { e ->
            def out = new File(dir, e.name)
            out.parentFile.mkdirs()
            out.bytes = zip.getInputStream(e).bytes
        }
        zip.close()
        // aapt 1 reads neither aapt2's <id name="x"/> nor API 29's unknown android:lStar.
        new File(dir, 'res').with { it.exists() ? it : dir }.eachFileRecurse { f ->
            if (f.name.endsWith('.xml') && f.parentFile.name.startsWith('values'))
                f.text = f.text.replaceAll(/<id name=/, '<item type="id" name=').readLines()
                        .findAll { !it.contains('android:lStar') }.join('\n')
        }
    }
    a.file = new File(dir, 'classes.jar')
    a.artifactHandler = jar
    if (new File(dir, 'res').exists()) resDirs << new File(dir, 'res')
    def rTxt = new File(dir, 'R.txt')
    if (rTxt.exists() && rTxt.length() > 0)
        packages << (new File(dir, 'AndroidManifest.xml').text =~ /package="([^"]+)"/)[0][1]
}

def manifest = new File(base, 'src/main/AndroidManifest.xml'), apk = new File(target, 'resources.ap_')
gen.mkdirs()
def cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '--no-version-vectors', '-M', manifest,
           '-I', '/usr/share/android-framework-res/framework-res.apk', '-S', new File(base, 'src/main/res'),
           *resDirs.collectMany { ['-S', it] }, '-F', apk, '-J', gen, '--extra-packages', packages.join(':')]
def proc = cmd*.toString().execute()
proc.waitForProcessOutput(System.out, System.err)
if (proc.exitValue() != 0) throw new RuntimeException('aapt failed')
// The app keeps its own R.java.
new File(gen, 'com/landanex/dijital/R.java').delete()
project.addCompileSourceRoot(gen.path)

def config = new File(target, 'test-classes/com/android/tools/test_config.properties')
config.parentFile.mkdirs()
config.text = "android_merged_manifest=${manifest}\nandroid_resource_apk=${apk}\nandroid_custom_package=com.landanex.dijital\n"
