// Android build steps that Maven has no plugin for, run by gmavenplus before compiling:
// - resolves the androidx/Compose libraries (AARs, which Maven can't put on a class path) with one
//   version per family (as Gradle would), unpacks their classes into target/classes;
// - compiles the app's and the libraries' resources with Debian's aapt into R.java and resources.ap_;
// - writes Robolectric's test config; - points kotlinc at the Compose compiler plugin.
import org.apache.maven.artifact.versioning.ComparableVersion
import org.eclipse.aether.RepositorySystem
import org.eclipse.aether.artifact.DefaultArtifact
import org.eclipse.aether.resolution.ArtifactDescriptorRequest
import org.eclipse.aether.resolution.ArtifactRequest

import java.util.zip.ZipFile

def system = session.container.lookup(RepositorySystem)
def repos = project.remoteProjectRepositories
def out = new File(project.build.directory, 'android')
def classes = new File(project.build.outputDirectory)
def list = { String s -> s.split(',')*.trim().findAll { it } }
def fail = { String message -> throw new IllegalStateException(message) }

File fetch(RepositorySystem system, def repos, String coords) {
    system.resolveArtifact(session.repositorySession, new ArtifactRequest(new DefaultArtifact(coords), repos, null)).artifact.file
}

def compose = fetch(system, repos, "org.jetbrains.kotlin:kotlin-compose-compiler-plugin:${project.properties['kotlin.version']}")
project.properties['compose.plugin'] = compose.absolutePath

def stamp = new File(out, 'stamp')
def key = project.properties['android.libraries'] + project.properties['android.versions']
if (!stamp.exists() || stamp.text != key) {
    out.deleteDir(); out.mkdirs()
    // One version per family: the longest matching prefix of android.versions, else the highest asked.
    def families = list(project.properties['android.versions']).collectEntries {
        int i = it.lastIndexOf(':'); [(it.substring(0, i)): it.substring(i + 1)]
    }
    def pinned = { String g, String a ->
        def k = families.keySet().findAll { f ->
            f.contains(':') ? (f == "$g:$a" || (g == f.split(':')[0] && a.startsWith(f.split(':')[1]))) : (g == f || g.startsWith(f + '.'))
        }.max { it.length() }
        k ? families[k] : null
    }
    def onClassPath = project.artifacts.findAll { it.type == 'jar' }.collect { "$it.groupId:$it.artifactId" } as Set
    def chosen = [:]   // g:a -> version
    def floors = [:]   // g:a -> lowest version a library's constraints (POM dependencyManagement) allow
    def newer = { String x, String y -> !y || new ComparableVersion(x) > new ComparableVersion(y) }
    def queue = list(project.properties['android.libraries'])
    while (queue) {
        def (g, a, v) = queue.remove(0).split(':')
        def ga = "$g:$a"
        v = pinned(g, a) ?: [v.replaceAll(/[\[\]()]/, '').split(',')[0], floors[ga]].findAll().max { new ComparableVersion(it) }
        if (g == 'org.jetbrains.kotlin' || ga in onClassPath || !newer(v, chosen[ga])) continue
        chosen[ga] = v
        def desc = system.readArtifactDescriptor(session.repositorySession,
            new ArtifactDescriptorRequest(new DefaultArtifact("$ga:pom:$v"), repos, null))
        desc.dependencies.findAll { it.scope in ['compile', 'runtime', ''] && !it.optional }.each {
            queue << "$it.artifact.groupId:$it.artifact.artifactId:$it.artifact.version"
        }
        desc.managedDependencies.each {
            def m = "$it.artifact.groupId:$it.artifact.artifactId"
            if (newer(it.artifact.version, floors[m])) floors[m] = it.artifact.version
            if (chosen[m] && newer(floors[m], chosen[m])) queue << "$m:${floors[m]}"
        }
    }
    def services = [:]
    chosen.each { ga, v ->
        def pom = fetch(system, repos, "$ga:pom:$v")
        def packaging = (pom.text =~ /<packaging>([^<]+)<\/packaging>/).with { it.find() ? it.group(1) : 'jar' }
        if (packaging == 'pom') return
        def file = fetch(system, repos, "$ga:${packaging == 'aar' ? 'aar' : 'jar'}:$v")
        def jars = [file]
        if (packaging == 'aar') {
            def dir = new File(out, ga.replace(':', '_'))
            new ZipFile(file).withCloseable { zip ->
                zip.entries().findAll { !it.directory }.each { e ->
                    def f = new File(dir, e.name); f.parentFile.mkdirs(); f.withOutputStream { o -> o << zip.getInputStream(e) }
                }
            }
            jars = [new File(dir, 'classes.jar')] + (new File(dir, 'libs').listFiles() ?: []).toList()
        }
        jars.findAll { it.exists() }.each { jar ->
            new ZipFile(jar).withCloseable { zip ->
                zip.entries().each { e ->
                    if (e.directory || e.name ==~ /META-INF\/.*\.(SF|RSA|DSA|MF)/ || e.name == 'module-info.class') return
                    if (e.name.startsWith('META-INF/services/')) {
                        services.get(e.name, []) << zip.getInputStream(e).text; return
                    }
                    def f = new File(classes, e.name); f.parentFile.mkdirs()
                    f.withOutputStream { o -> o << zip.getInputStream(e) }
                }
            }
        }
    }
    services.each { name, texts -> new File(classes, name).with { parentFile.mkdirs(); text = texts.join('\n') } }
    stamp.text = key
}

// Resources: app first, then each library's (copied with the two things aapt v1 refuses mended)
def gen = new File(project.build.directory, 'generated-sources/r'); gen.mkdirs()
def resDirs = [new File(project.basedir, 'src/main/res')]
def packages = []
out.eachDir { lib ->
    def res = new File(lib, 'res')
    if (res.exists()) {
        def fixed = new File(out, 'res/' + lib.name)
        if (!fixed.exists()) {
            res.eachFileRecurse(groovy.io.FileType.FILES) { f ->
                def copy = new File(fixed, res.toPath().relativize(f.toPath()).toString()); copy.parentFile.mkdirs()
                if (f.name.endsWith('.xml')) {
                    copy.text = f.text.replaceAll(/<id name="([^"]+)"\s*\/>/, '<item type="id" name="$1"/>').replaceAll(/\s*<attr name="android:lStar"\s*\/>/, '').replaceAll(/\s*android:lStar="[^"]*"/, '')
                } else copy.bytes = f.bytes
            }
        }
        resDirs << fixed
    }
    if (new File(lib, 'R.txt').exists()) {
        packages << (new File(lib, 'AndroidManifest.xml').text =~ /package="([^"]+)"/)[0][1]
    }
}
def apk = new File(out, 'resources.ap_')
def assets = new File(out, 'assets'); assets.mkdirs()
def cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '--non-constant-id',
           '-M', new File(project.basedir, 'src/main/AndroidManifest.xml').path,
           '-I', '/usr/share/android-framework-res/framework-res.apk', '-J', gen.path,
           '--extra-packages', packages.unique().join(':'), '-F', apk.path] +
          resDirs.collectMany { ['-S', it.path] }
def proc = cmd.execute()
def err = new StringBuilder(); proc.consumeProcessOutput(err, err)
if (proc.waitFor() != 0) fail("aapt failed:\n$err")
project.addCompileSourceRoot(gen.path)

def config = new File(project.build.testOutputDirectory, 'com/android/tools/test_config.properties')
config.parentFile.mkdirs()
config.text = """android_merged_manifest=${new File(project.basedir, 'src/main/AndroidManifest.xml').path}
android_merged_assets=${assets.path}
android_resource_apk=${apk.path}
android_custom_package=com.elrirex.mes
"""
