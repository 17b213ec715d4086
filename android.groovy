// Android build step for Maven, run by gmavenplus-plugin in the `initialize` phase.
//  1. Resolves the AndroidX/Material/Compose coordinates listed in the pom property
//     `android.dependencies` the way Gradle would (highest version wins, version ranges
//     like [1.7.7] taken literally, .aar preferred over .jar, KMP root modules without a file skipped).
//  2. Unpacks every AAR (also those Maven itself resolved, e.g. androidx.test:monitor from Robolectric)
//     and puts its classes.jar (+ libs/*.jar) on the compile/test class path.
//  3. Rewrites each AAR's res/ for Debian's aapt (v1, API 29), runs aapt over src/main/res + every AAR's
//     res/ against framework-res.apk: target/resources.ap_, R.java for the app package (all symbols) and
//     for every library package (the symbols of its R.txt, ids from the same aapt run).
//  4. Writes com/android/tools/test_config.properties so Robolectric loads resources.ap_.
//  5. Stages src/main/java into target/staged-sources, less the files that README.md lists between
//     `<!-- build-excluded -->` and `<!-- /build-excluded -->` (a path in backticks; one ending in / is a folder).
import org.apache.maven.artifact.handler.DefaultArtifactHandler
import org.apache.maven.artifact.versioning.ComparableVersion
import org.eclipse.aether.artifact.DefaultArtifact as AetherArtifact
import org.eclipse.aether.resolution.ArtifactDescriptorRequest
import org.eclipse.aether.resolution.ArtifactRequest
import java.util.zip.ZipFile

def t0 = System.currentTimeMillis()
def repoSys = session.container.lookup(org.eclipse.aether.RepositorySystem)
def rs = session.repositorySession
def repos = project.remoteProjectRepositories
File target = new File(project.build.directory)
File aarDir = new File(target, 'aar')

// ---------- 1. Gradle-like resolution ----------
// GAs Maven already has (kotlin-stdlib, robolectric, ...) keep Maven's version.
Map<String, Object> mavenArts = project.artifacts.collectEntries { ["${it.groupId}:${it.artifactId}".toString(), it] }
Set<String> mavenGAs = mavenArts.keySet()
Set<String> skipGAs = (project.properties['android.skip'] ?: '').split(/\s+/).findAll { it } as Set
skipGAs += ['org.jetbrains.kotlin:kotlin-stdlib-common', 'org.jetbrains.kotlin:kotlin-test-common',
            'org.jetbrains.kotlin:kotlin-test-annotations-common']
Map<String, String> best = [:]
List<String> queue = (project.properties['android.dependencies'] ?: '').split(/\s+/).findAll { it }
def clean = { String v -> v.startsWith('[') || v.startsWith('(') ? v.substring(1).split(/[,\])]/)[0] : v }
def walk = {
    while (queue) {
        def (g, a, v) = queue.remove(0).split(':')
        String ga = "$g:$a"
        if (ga in mavenGAs) { if (mavenArts[ga].scope == 'test') mavenArts[ga].scope = 'compile'; continue } // e.g. javax.inject via Robolectric
        if (ga in skipGAs) continue
        if (best[ga] && new ComparableVersion(best[ga]) >= new ComparableVersion(v)) continue
        best[ga] = v
        def desc = repoSys.readArtifactDescriptor(rs, new ArtifactDescriptorRequest(new AetherArtifact(g, a, 'pom', v), repos, null))
        desc.dependencies.each { d ->
            if (d.optional || d.scope in ['test', 'provided', 'system']) return
            queue << "${d.artifact.groupId}:${d.artifact.artifactId}:${clean(d.artifact.version)}".toString()
        }
    }
}
walk()

// Gradle aligns the modules of one androidx group (and KMP roots with their -jvm/-android parts)
// through module metadata that POMs lack: align every androidx.* group to its highest version.
def pomExists = { String g, String a, String v ->
    try { repoSys.resolveArtifact(rs, new ArtifactRequest(new AetherArtifact(g, a, 'pom', v), repos, null)); true }
    catch (Exception e) { false }
}
Set<String> triedAlign = [] as Set
for (int round = 0; round < 5; round++) {
    Map<String, String> groupMax = [:]
    best.each { ga, v -> String g = ga.split(':')[0]
        if (g.startsWith('androidx.') && (!groupMax[g] || new ComparableVersion(v) > new ComparableVersion(groupMax[g]))) groupMax[g] = v }
    best.findAll { ga, v -> groupMax[ga.split(':')[0]] && v != groupMax[ga.split(':')[0]] }.each { ga, v ->
        String g = ga.split(':')[0], a = ga.split(':')[1], mv = groupMax[g]
        if (triedAlign.add("$ga:$mv".toString()) && pomExists(g, a, mv)) queue << "$ga:$mv".toString()
    }
    if (!queue) break
    walk()
}

def handler = { String type -> def h = new DefaultArtifactHandler(type); h.addedToClasspath = true; h.language = 'java'; h.extension = 'jar'; h }
String frameworkRes = project.properties['android.frameworkRes'] ?: '/usr/share/android-framework-res/framework-res.apk'
// Public attrs of the framework-res.apk that aapt links against (Debian's is Android 10, API 29).
Set<String> fwAttrs = null
def frameworkAttrs = {
    if (fwAttrs == null) {
        def dump = ['aapt', 'dump', 'resources', frameworkRes].execute()
        def txt = new StringBuilder(); dump.consumeProcessOutput(txt, new StringBuilder()); dump.waitFor()
        fwAttrs = (txt =~ /spec resource 0x0101[0-9a-f]{4} android:attr\/(\w+)/).collect { it[1] } as Set
    }
    fwAttrs
}
// AAR res/ is made for aapt2 and the newest framework; rewrite what aapt (v1, API 29) cannot read.
def fixRes = { File res ->
    Set<String> fw = frameworkAttrs()
    // framework-res.apk is API 29: drop qualifier dirs for newer APIs (-v30 ... -v35), they name newer framework resources
    res.listFiles().findAll { (it.name =~ /-v(\d+)/).with { m -> m.find() && (m.group(1) as int) > 29 } }.each { it.deleteDir() }
    // watch-only variants: aapt's overlay step finds no base for them
    res.listFiles().findAll { it.name.contains('-watch') }.each { it.deleteDir() }
    Map<String, String> macros = [:]
    res.eachFileRecurse { f ->
        if (f.name.endsWith('.xml') && f.parentFile.name.startsWith('values'))
            (f.text =~ /(?s)<macro name="([^"]+)">(.*?)<\/macro>/).each { macros[it[1]] = it[2].trim() }
    }
    def keep = { String all, String n -> n in fw ? all : '' }
    res.eachFileRecurse { f ->
        if (!f.name.endsWith('.xml')) return
        String t = f.text, o = t
        t = t.replaceAll(/(?s)<macro name="[^"]+">.*?<\/macro>/, '')
        3.times { t = t.replaceAll(/@macro\/([\w.]+)/) { all, n -> macros[n] ?: all } }
        t = t.replaceAll(/<id name="([^"]+)"\s*\/>/, '<item type="id" name="$1"/>')
        t = t.replaceAll(/<dimen name="([^"]+)">([-\d.]+%p?)<\/dimen>/, '<item type="dimen" format="fraction" name="$1">$2</item>')
        if (!f.parentFile.name.startsWith('values')) t = t.replace('"@id/', '"@+id/')
        t = t.replaceAll(/<attr format="[^"]*" name="(android:\w+)"\s*\/>/, '<attr name="$1"/>')
        t = t.replaceAll(/<attr name="(android:\w+)" format="[^"]*"\s*\/>/, '<attr name="$1"/>')
        // styleable entry for a newer framework attr (e.g. android:lStar): keep the R.styleable field the
        // library code reads (Foo_android_lStar) via a local stand-in attr, renamed in R.java after aapt
        t = t.replaceAll(/<attr name="android:(\w+)"\s*\/>/) { all, n -> n in fw ? all : "<attr name=\"fwcompat_$n\" format=\"reference|string|integer|boolean|color|float|dimension|fraction\"/>" }
        t = t.replaceAll(/(?s)<item name="android:(\w+)"[^>]*>[^<]*<\/item>/) { all, n -> keep(all, n) }
        t = t.replaceAll(/(?s)<item name="android:(\w+)"[^>]*\/>/) { all, n -> keep(all, n) }
        t = t.replaceAll(/\s+android:(\w+)="[^"]*"/) { all, n -> keep(all, n) }
        if (t != o) f.text = t
    }
}
def unpack = { File aar, String name ->
    File dir = new File(aarDir, name)
    if (!dir.exists()) {
        new ZipFile(aar).withCloseable { z ->
            z.entries().findAll { !it.directory }.each { e ->
                File f = new File(dir, e.name); f.parentFile.mkdirs()
                f.withOutputStream { it << z.getInputStream(e) }
            }
        }
        if (new File(dir, 'res').isDirectory()) fixRes(new File(dir, 'res'))
    }
    dir
}
List<File> libDirs = []
def extra = [] as LinkedHashSet
best.each { ga, v ->
    def (g, a) = ga.split(':')
    File f = null; String ext = null
    for (String e : ['aar', 'jar']) {
        try { f = repoSys.resolveArtifact(rs, new ArtifactRequest(new AetherArtifact(g, a, e, v), repos, null)).artifact.file; ext = e; break }
        catch (Exception ignored) { }
    }
    if (f == null) {
        if (!pomExists(g, a, v)) log.warn("android: $ga:$v is not served: pin a served version in android.dependencies")
        else log.debug("android: no .aar/.jar for $ga:$v (KMP root module)")
        return
    }
    List<File> jars = [f]
    if (ext == 'aar') {
        File dir = unpack(f, "${g}_${a}_${v}"); libDirs << dir
        jars = [new File(dir, 'classes.jar')] + (new File(dir, 'libs').listFiles()?.findAll { it.name.endsWith('.jar') } ?: [])
    }
    jars.findAll { it.exists() }.eachWithIndex { jf, i ->
        def art = new org.apache.maven.artifact.DefaultArtifact(g, a, v, 'compile', 'jar', i ? "lib$i" : null, handler('jar'))
        art.file = jf
        extra << art
    }
}
// AARs Maven resolved itself (e.g. androidx.test:monitor under Robolectric): swap in classes.jar.
project.artifacts.findAll { it.type == 'aar' }.each { a ->
    File dir = unpack(a.file, "${a.groupId}_${a.artifactId}_${a.version}"); libDirs << dir
    a.file = new File(dir, 'classes.jar'); a.artifactHandler = handler('aar')
}
project.resolvedArtifacts = (project.artifacts + extra) as LinkedHashSet
target.mkdirs(); new File(target, 'android-deps.txt').text = best.collect { k, v -> "$k:$v" }.sort().join('\n') + '\n'

log.info("android: ${best.size()} Android modules resolved, ${extra.size()} jars added to the class path")

// ---------- 2. aapt: R classes + resources.ap_ ----------
def pkgOf = { File manifest -> (manifest.text =~ /package\s*=\s*"([^"]+)"/).with { it.find() ? it.group(1) : null } }
List<File> resDirs = libDirs.collect { new File(it, 'res') }.findAll { it.isDirectory() && it.list().length > 0 }
List<String> libPkgs = libDirs.findAll { new File(it, 'R.txt').length() > 0 || new File(it, 'res').isDirectory() }
        .collect { pkgOf(new File(it, 'AndroidManifest.xml')) }.findAll { it }.unique()
File base = project.basedir
def projectFile = { String key, String dflt -> File f = new File(project.properties[key] ?: dflt); f.absolute ? f : new File(base, f.path) }
File manifest = projectFile('android.manifest', 'src/main/AndroidManifest.xml')
File appRes = projectFile('android.res', 'src/main/res')
File gen = new File(target, 'generated-sources/r'); gen.mkdirs()
File apk = new File(target, 'resources.ap_')
def cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '--non-constant-id', '--no-version-vectors',
           '-M', manifest.path, '-I', frameworkRes, '-J', gen.path, '-F', apk.path]
if (appRes.isDirectory()) cmd += ['-S', appRes.path]
resDirs.each { cmd += ['-S', it.path] }
File symDir = new File(target, 'aapt-symbols'); symDir.mkdirs()
cmd += ['--output-text-symbols', symDir.path]  // full R.txt: the ids that library R classes copy below
File assets = projectFile('android.assets', 'src/main/assets'); if (assets.isDirectory()) cmd += ['-A', assets.path]
def p = cmd.execute(); def out = new StringBuilder(); p.consumeProcessOutput(out, out); int rc = p.waitFor()
if (rc != 0) { new File(target, 'aapt-cmd.txt').text = cmd.join(' \\\n  '); throw new RuntimeException("aapt failed ($rc), command in target/aapt-cmd.txt:\n$out") }
gen.eachFileRecurse { f -> if (f.name == 'R.java') { String s = f.text; if (s.contains('_fwcompat_')) f.text = s.replace('_fwcompat_', '_android_') } }
// R class per library package with only the symbols of its own R.txt (as AGP does; `aapt --extra-packages`
// would copy every symbol into every package: 146 MB of R.java for 60 packages in the sample).
Map<String, List<String>> table = [:]
new File(symDir, 'R.txt').eachLine { l -> def m = l =~ /^(int(?:\[\])?) (\w+) (\w+) (.*)$/; if (m) table[m[0][2] + ' ' + m[0][3]] = [m[0][1], m[0][4]] }
Map<String, List<String>> symsByPkg = [:].withDefault { [] }
libDirs.each { d ->
    String pkg = pkgOf(new File(d, 'AndroidManifest.xml')); File rtxt = new File(d, 'R.txt')
    if (pkg && pkg != pkgOf(manifest) && (rtxt.length() > 0 || new File(d, 'res').isDirectory()))
        symsByPkg[pkg].addAll(rtxt.length() > 0 ? rtxt.readLines() : new File(symDir, 'R.txt').readLines())
}
symsByPkg.each { pkg, lines ->
    Map<String, Set<String>> byType = [:].withDefault { new LinkedHashSet<String>() }
    lines.each { l ->
        def m = l =~ /^(int(?:\[\])?) (\w+) (\w+) /; if (!m) return
        String type = m[0][2], name = m[0][3]
        def e = table["$type $name"] ?: table["$type ${name.replace('_android_', '_fwcompat_')}"]
        if (e) byType[type] << "    public static ${e[0]} $name = ${e[1]};".toString()
    }
    File rf = new File(gen, pkg.replace('.', '/') + '/R.java'); rf.parentFile.mkdirs()
    rf.text = "package $pkg;\n\npublic final class R {\n" + byType.collect { t, fields ->
        "  public static final class $t {\n${fields.join('\n')}\n  }\n" }.join('') + "}\n"
}
// The given R.java of the app package builds as it is (its ids are pinned in res/values/public.xml);
// the other packages named in android.rPackages get the app's full R, as aapt writes it.
File appR = new File(gen, pkgOf(manifest).replace('.', '/') + '/R.java')
String appRText = appR.text
(project.properties['android.rPackages'] ?: '').split(/\s+/).findAll { it }.each { pkg ->
    File rf = new File(gen, pkg.replace('.', '/') + '/R.java'); rf.parentFile.mkdirs()
    rf.text = appRText.replaceFirst(/package [\w.]+;/, "package $pkg;")
}
appR.delete()
project.addCompileSourceRoot(gen.path)

// ---------- 3. Robolectric's test_config.properties (binary resources) ----------
File cfgDir = new File(target, 'generated-test-resources/robolectric'); new File(cfgDir, 'com/android/tools').mkdirs()
new File(cfgDir, 'com/android/tools/test_config.properties').text = """\
android_merged_manifest=${manifest.absolutePath}
android_merged_resources=${appRes.absolutePath}
android_merged_assets=${assets.absolutePath}
android_resource_apk=${apk.absolutePath}
android_custom_package=${pkgOf(manifest)}
"""
def r = new org.apache.maven.model.Resource(); r.directory = cfgDir.path
project.addTestResource(r)
log.info("android: aapt linked ${resDirs.size()} AAR res dirs, R for ${libPkgs.size() + 1} packages in ${System.currentTimeMillis() - t0} ms")

// ---------- 4. staged sources: src/main/java less the README's exclusion list ----------
File srcMain = new File(base, 'src/main/java'), staged = new File(target, 'staged-sources')
String readme = new File(base, 'README.md').text
String list = (readme =~ /(?s)<!-- build-excluded -->(.*?)<!-- \/build-excluded -->/).with { it.find() ? it.group(1) : '' }
List<String> excluded = (list =~ /`src\/main\/java\/([^`]+)`/).collect { it[1] }
staged.deleteDir()
int kept = 0
srcMain.eachFileRecurse(groovy.io.FileType.FILES) { f ->
    String rel = srcMain.toPath().relativize(f.toPath()).toString().replace(File.separatorChar, '/' as char)
    if (excluded.any { rel == it || (it.endsWith('/') && rel.startsWith(it)) }) return
    File dest = new File(staged, rel); dest.parentFile.mkdirs(); dest.bytes = f.bytes; kept++
}
project.compileSourceRoots.remove(srcMain.path)
project.addCompileSourceRoot(staged.path)
project.addCompileSourceRoot(new File(base, 'stubs').path)
log.info("android: staged ${kept} source files, ${excluded.size()} README entries left out")
