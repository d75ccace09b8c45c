/*
 * Checks the plug-in on a Gradle project built in a temporary folder. setUp fakes just enough of
 * an Android sdk for com.android.application to apply, then applies cn.jiguang.aop and sets the
 * extension's sdk jar and hook list. Sample classes made with Javassist are written to a directory
 * or jar and handed to MyInject or to the registered transform. They are then loaded in an
 * isolated class loader, and the printed output of their calls shows which methods were hooked.
 * Each injecting test calls MyInject.initPoolEnv before injectDir or injectJarWithSsist, the same
 * order the transform keeps.
 */
package cn.jiguang.aop

import cn.jiguang.aop.inject.MyInject
import com.android.build.api.transform.Format
import com.android.build.api.transform.QualifiedContent
import com.android.build.api.transform.Status
import com.android.build.api.transform.TransformInput
import com.android.build.gradle.internal.pipeline.*
import javassist.ClassPool
import javassist.CtNewMethod
import org.gradle.api.Project
import org.gradle.testfixtures.ProjectBuilder
import org.junit.Before
import org.junit.Test

import java.util.jar.JarFile
import java.util.jar.JarOutputStream
import java.util.zip.ZipEntry

import static org.junit.Assert.*

/**
 * Runs the plug-in on a real Gradle project with the Android plug-in applied, a minimal sdk folder
 * and the aop sdk stand-in jar from stubs/ as SDK_PATH.
 */
class JAopPluginTest {
    // Looked up beside the directory or jar PluginImpl was loaded from. It serves both as SDK_PATH
    // and as the second URL on runHello's class path.
    static final File AOPSDK = new File(new File(PluginImpl.protectionDomain.codeSource.location.toURI()).parentFile,
            'jaop-plugin-1.0-aopsdk.jar')
    // hookMethod lists only some of these. Hello.quiet, Other and R$id are not listed, while R and
    // BuildConfig are listed but must still come out byte for byte unchanged.
    static final Map<String, List<String>> SAMPLE = [
            'sample.Hello'      : ['public void add(int i, long l, boolean b, double d, String s) {}',
                                   'public void ping() {}', 'public void quiet() {}'],
            'sample.Other'      : ['public void ping() {}'],
            'sample.R'          : ['public void ping() {}'],
            'sample.R$id'       : ['public void ping() {}'],
            'sample.BuildConfig': ['public void ping() {}']]
    // One line per hooked call: the qualified method and its arguments as a list, or null when the
    // method takes none. quiet adds nothing.
    static final String HOOKED = 'inLog sample.Hello.add [1, 2, true, 0.5, text]\ninLog sample.Hello.ping null\n'

    File tmp
    File platform
    Project project
    PluginExtension extension

    @Before
    void setUp() {
        // A fresh tree for every test, so jars and class folders written by one test never reach
        // another.
        tmp = File.createTempDir()
        platform = new File(tmp, 'sdk/platforms/android-23')
        platform.mkdirs()
        // compileSdkVersion 23 and buildToolsVersion '25.0.0' are resolved against these folders.
        // initPoolEnvRefusesIncompleteConfiguration shows initPoolEnv also needs this android.jar.
        new File(platform, 'source.properties').text = 'Pkg.Desc=Android SDK Platform 6.0\nPkg.Revision=3\n' +
                'Platform.Version=6.0\nAndroidVersion.ApiLevel=23\nLayoutlib.Api=15\nLayoutlib.Revision=1\nPlatform.MinToolsRev=22\n'
        new File(platform, 'build.prop').text = 'ro.build.version.sdk=23\nro.build.version.release=6.0\n'
        writeJar(new File(platform, 'android.jar'), ['android/Stub.txt': 'stub'.bytes])
        new File(tmp, 'sdk/build-tools/25.0.0').mkdirs()
        new File(tmp, 'sdk/build-tools/25.0.0/source.properties').text = 'Pkg.Revision=25.0.0\n'
        File app = new File(tmp, 'app')
        app.mkdirs()
        // Points the Android plug-in at the fake sdk, so no installed sdk is needed.
        new File(app, 'local.properties').text = "sdk.dir=${new File(tmp, 'sdk').absolutePath}\n"
        project = ProjectBuilder.builder().withProjectDir(app).build()
        project.apply plugin: 'com.android.application'
        project.android {
            compileSdkVersion 23
            buildToolsVersion '25.0.0'
            defaultConfig { applicationId 'sample.app'; targetSdkVersion 23 }
        }
        // Must follow com.android.application, since PluginImpl looks up AppExtension as soon as
        // it is applied.
        project.apply plugin: 'cn.jiguang.aop'
        extension = project.extensions.getByName(PluginImpl.JAOP_CONFIG) as PluginExtension
        extension.SDK_PATH = AOPSDK.absolutePath
        extension.hookMethod = ['sample.Hello': ['add', 'ping'], 'sample.R': ['ping'], 'sample.BuildConfig': ['ping']]
    }

    static Map<String, byte[]> sampleClasses() {
        // ClassPool(true) includes the system class path, so String and the primitive types in the
        // method sources resolve.
        ClassPool samplePool = new ClassPool(true)
        SAMPLE.collectEntries { name, methods ->
            def ctClass = samplePool.makeClass(name)
            methods.each { ctClass.addMethod(CtNewMethod.make(it, ctClass)) }
            // The dotted name becomes an entry path, for example sample.R$id gives
            // sample/R$id.class.
            [(name.replace('.', '/') + '.class'): ctClass.toBytecode()]
        }
    }

    static void writeJar(File jar, Map<String, byte[]> entries) {
        new JarOutputStream(new FileOutputStream(jar)).withStream { out ->
            entries.each { name, bytes -> out.putNextEntry(new ZipEntry(name)); out.write(bytes); out.closeEntry() }
        }
    }

    static File writeDir(File dir, Map<String, byte[]> entries) {
        entries.each { name, bytes ->
            File file = new File(dir, name)
            file.parentFile.mkdirs()
            file.bytes = bytes
        }
        return dir
    }

    /** Loads sample.Hello from the class path with the stand-in sdk and returns what its calls print. */
    static String runHello(File classPath) {
        // The null parent keeps the test's own class path out. sample.Hello and the sdk classes
        // can then come only from these two URLs.
        def loader = new URLClassLoader([classPath.toURI().toURL(), AOPSDK.toURI().toURL()] as URL[], (ClassLoader) null)
        def hello = loader.loadClass('sample.Hello').newInstance()
        def out = new ByteArrayOutputStream()
        def saved = System.out
        // Prints are caught by swapping System.out. The finally block restores it even when a call
        // throws.
        System.out = new PrintStream(out, true)
        try {
            hello.add(1, 2L, true, 0.5d, 'text')
            hello.ping()
            hello.quiet()
        } finally {
            System.out = saved
        }
        return out.toString()
    }

    @Test
    void applyCreatesExtensionAndRegistersTransform() {
        assertTrue(project.android.transforms.any { it instanceof InjectTransform })
    }

    @Test
    void initPoolEnvAcceptsFullConfiguration() {
        assertTrue(MyInject.initPoolEnv(project))
    }

    @Test
    void injectDirHooksListedMethodsAndLeavesOtherClasses() {
        def classes = sampleClasses()
        File dir = writeDir(new File(tmp, 'classes'), classes)
        assertTrue(MyInject.initPoolEnv(project))
        MyInject.injectDir(project, dir)
        assertEquals(HOOKED, runHello(dir))
        // Every other class, including the listed R and BuildConfig, must keep its original bytes.
        classes.findAll { it.key != 'sample/Hello.class' }.each { name, bytes ->
            assertArrayEquals(name, bytes, new File(dir, name).bytes)
        }
    }

    @Test
    void injectJarHooksListedClassAndCopiesOtherEntries() {
        def entries = sampleClasses().subMap(['sample/Hello.class', 'sample/Other.class']) + ['sample/notes.txt': 'notes'.bytes]
        File jar = new File(tmp, 'lib.jar')
        writeJar(jar, entries)
        assertTrue(MyInject.initPoolEnv(project))
        MyInject.injectJarWithSsist(project, jar)
        assertEquals(HOOKED, runHello(jar))
        new JarFile(jar).withCloseable { file ->
            assertEquals(entries.keySet().toList(), file.entries().toList()*.name)
            ['sample/Other.class', 'sample/notes.txt'].each {
                assertArrayEquals(it, entries[it], file.getInputStream(file.getEntry(it)).bytes)
            }
        }
    }

    /** Runs the registered transform over a class directory and a jar, as AGP's pipeline hands them in. */
    List<File> runTransform() {
        def classes = sampleClasses().subMap(['sample/Hello.class'])
        File dir = writeDir(new File(tmp, 'classes'), classes)
        File jar = new File(tmp, 'lib.jar')
        writeJar(jar, classes)
        def types = [QualifiedContent.DefaultContentType.CLASSES] as Set
        def scopes = [QualifiedContent.Scope.PROJECT] as Set
        // Jar inputs come first, then directory inputs, then the root folder. The NOTCHANGED
        // status is never read by InjectTransform.
        def input = new ImmutableTransformInput([new ImmutableJarInput('lib', jar, Status.NOTCHANGED, types, scopes)],
                [new ImmutableDirectoryInput('classes', dir, types, scopes)], tmp)
        // Locations are derived under tmp/out from name, types, scopes and format, so the same
        // arguments later give back where the transform wrote.
        def output = new TransformOutputProviderImpl(new File(tmp, 'out'))
        def transform = project.android.transforms.find { it instanceof InjectTransform }
        // The builder gets a null context, which InjectTransform.transform never reads.
        transform.transform(new TransformInvocationBuilder(null).addInputs([input] as List<TransformInput>)
                .addOutputProvider(output).build())
        return [output.getContentLocation('classes', types, scopes, Format.DIRECTORY),
                output.getContentLocation('lib', types, scopes, Format.JAR)]
    }

    @Test
    void transformHooksInputsAtTheirOutputLocations() {
        runTransform().each { assertEquals(HOOKED, runHello(it)) }
    }

    @Test
    void transformCopiesInputsUnchangedWhenConfigurationIsIncomplete() {
        // An empty hook map makes initPoolEnv return false, so both outputs are plain copies and
        // no call prints anything.
        extension.hookMethod = [:]
        runTransform().each { assertEquals('', runHello(it)) }
    }

    @Test
    void initPoolEnvRefusesIncompleteConfiguration() {
        // A null path, an empty path and a path to a file that does not exist must each be
        // refused.
        [null, '', new File(tmp, 'missing.jar').absolutePath].each {
            extension.SDK_PATH = it
            assertFalse(String.valueOf(it), MyInject.initPoolEnv(project))
        }
        extension.SDK_PATH = AOPSDK.absolutePath
        extension.hookMethod = [:]
        assertFalse(MyInject.initPoolEnv(project))
        extension.hookMethod = ['sample.Hello': ['ping']]
        // With the hook map valid again, removing the platform's android.jar alone must make
        // initPoolEnv fail.
        new File(platform, 'android.jar').delete()
        assertFalse(MyInject.initPoolEnv(project))
    }

    @Test
    void shouldProcessPreDexJarRefusesSupportLibraries() {
        // Only paths outside com.android.support and m2repository are accepted.
        assertTrue(MyInject.shouldProcessPreDexJar('/app/build/intermediates/classes.jar'))
        assertFalse(MyInject.shouldProcessPreDexJar('/gradle/caches/com.android.support/appcompat-v7/classes.jar'))
        assertFalse(MyInject.shouldProcessPreDexJar('/sdk/extras/android/m2repository/lib.jar'))
    }
}
