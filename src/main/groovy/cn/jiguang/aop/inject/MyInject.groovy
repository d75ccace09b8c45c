/*
 * Uses a shared Javassist ClassPool to rewrite compiled classes during an Android Gradle build.
 * initPoolEnv must run first: it adds the configured aop sdk jar and the platform android.jar to
 * the pool, and loads hookClassMethod from the plugin extension. injectDir walks a class directory
 * and injectJarWithSsist streams every entry of a jar. Both turn a path into a dotted class name,
 * and only names that are keys of hookClassMethod go through referHook for new bytecode. Rewritten
 * output goes to a sibling ".opt" file, which then replaces the original.
 */
package cn.jiguang.aop.inject

import cn.jiguang.aop.Constant
import cn.jiguang.aop.PluginExtension
import cn.jiguang.aop.PluginImpl

import com.android.build.gradle.AppExtension

import java.util.jar.JarEntry
import java.util.jar.JarFile
import java.util.jar.JarOutputStream
import java.util.zip.ZipEntry

import javassist.ClassPool
import javassist.CtClass

import org.apache.commons.io.IOUtils
import org.gradle.api.Project

class MyInject {
    /**
     * Pool shared by every call; initPoolEnv starts a new one for each run, so the class paths of
     * an earlier run's jars and directories are dropped.
     */
    public static ClassPool pool

    /**
     * Keys are dotted class names; it stays null until initPoolEnv runs, and shouldHook consults
     * only its keys.
     */
    public static HashMap<String, List<String>> hookClassMethod

    static{
        pool = ClassPool.getDefault()
        // A jar is read afresh each time, so a jar replaced at the same path gives its new classes.
        ClassPool.cacheOpenedJarFile = false
    }
    /**
     * @param file 目录，而android中主要是.class文件 所有的代码都在此
     */
    static void injectDir(Project project, File file) {
        // Inserted so that pool.getCtClass in referHook can resolve classes from this directory.
        pool.insertClassPath(file.absolutePath)

        if (file.isDirectory()) {
            file.eachFileRecurse { File tmp ->
                if (tmp.isFile()) {
                    String filePath = tmp.absolutePath
                    try {
                        // R$开头的文件 ,R.class 、BuildConfig.class以及R$.class文件不用管
                        if (tmp.name.endsWith('.class')
                                && !tmp.name.startsWith('R$')
                                && !tmp.name.equals('R.class')
                                && !tmp.name.equals('BuildConfig.class')) {
                            // 获得全路径的类名，
                            String className = filePath.replace(file.absolutePath + File.separator, "")

                            // Drops the six-character ".class" suffix, so "com/a/B.class" becomes
                            // "com/a/B" and then "com.a.B" below.
                            className = className.substring(0, className.length() - 6)
                            // Both separators are replaced, so Windows and Unix paths give the
                            // same dotted name.
                            className = className.replace("\\", ".").replace("/", ".")
                            if (shouldHook(className)) {
                                byte[] bytes = referHook(project, className)
                                // New bytes go to a ".opt" sibling first, so the original is
                                // deleted only after the whole class has been written.
                                def optClass = new File(tmp.getParent(), tmp.name + '.opt')

                                FileOutputStream outputStream = new FileOutputStream(optClass)
                                outputStream.write(bytes)
                                outputStream.close()

                                if (tmp.exists()) {
                                    tmp.delete()
                                }
                                // This return only ends the closure for this one file;
                                // eachFileRecurse ignores the value and keeps walking.
                                return optClass.renameTo(tmp)
                            }
                        }
                    } catch (Exception e) {
                        // An error only affects the current file; the directory walk continues
                        // with the next one.
                        project.logger.error("injectDir error file ${filePath}" + ',error:' + e)
                        e.printStackTrace()
                    }
                }

            }
        }
    }
    /**
     * 操作jar
     *
     * @param jarFile  jar的文件
     */
    static void injectJarWithSsist(Project project, File jarFile) {
        File optJar = null
        JarFile file = null
        JarOutputStream jarOutputStream = null
        // 避免在判断条件中出现Null Point造成判断条件失败
        try {
            // A null or missing jar is skipped silently, and no ".opt" file is created.
            if (jarFile != null && jarFile.exists()) {
                optJar = new File(jarFile.getParent(), jarFile.name + '.opt')
                pool.insertClassPath(jarFile.absolutePath)

                // 读取原jar
                file = new JarFile(jarFile)
                Enumeration enumeration = file.entries()
                // Every entry is copied in order into the ".opt" jar, whether it is rewritten or
                // not.
                jarOutputStream = new JarOutputStream(new FileOutputStream(optJar))

                while (enumeration.hasMoreElements()) {
                    JarEntry jarEntry = enumeration.nextElement()
                    String entryName = jarEntry.getName()
                    // The new entry carries only the name, so a rewritten class whose size differs
                    // from the original does not clash with recorded sizes.
                    ZipEntry zipEntry = new ZipEntry(entryName)

                    InputStream inputStream = file.getInputStream(jarEntry)
                    jarOutputStream.putNextEntry(zipEntry)

                    if (shouldProcessClassInJar(entryName)) {
                        try {
                            // For example, "a/b/C.class" gives end at the index before ".class",
                            // so the name becomes "a.b.C".
                            int end = entryName.length() - 6
                            String className = entryName.substring(0, end).replace("\\", ".")
                                    .replace("/", ".")

                            if (shouldHook(className)) {
                                def bytes = referHook(project, className)
                                // The input stream is left unread here; only the rewritten bytes
                                // are stored.
                                jarOutputStream.write(bytes)
                            } else {
                                jarOutputStream.write(IOUtils.toByteArray(inputStream))
                            }

                        } catch (Exception e) {
                            project.logger.error("injectJar error file ${entryName}" + ',error:' + e)
                            // If hooking fails, the untouched original bytes are written, so the
                            // entry is never left empty.
                            jarOutputStream.write(IOUtils.toByteArray(inputStream))
                        }
                    } else {
                        jarOutputStream.write(IOUtils.toByteArray(inputStream))
                    }
                    jarOutputStream.closeEntry()
                }

                //结束
                jarOutputStream.close()
                file.close()

                // The original jar is replaced only after both streams are closed.
                if (jarFile.exists()) {
                    jarFile.delete()
                }
                optJar.renameTo(jarFile)
            }
        } catch (Exception e) {
            project.logger.error("injectJar error file ${jarFile.name}" + ',error:' + e)
            e.printStackTrace()
            // The original jar is still in place: close both files and drop the partial copy.
            IOUtils.closeQuietly(jarOutputStream)
            IOUtils.closeQuietly(file)
            optJar?.delete()
        }
    }

    /**
     * Excludes support-library and local m2repository paths by substring match on the path.
     */
    static boolean shouldProcessPreDexJar(String path) {
        return !path.contains("com.android.support") && !path.contains("/android/m2repository")
    }

    /**
     * Skips the plugin's own sdk classes and android support classes, so they are copied
     * unchanged.
     */
    private static boolean shouldProcessClassInJar(String entryName) {
        return (entryName.endsWith(".class")
                && !entryName.startsWith("cn/jiguang/sdk/aop")
                && !entryName.contains("android/support/"))
    }

    /**
     * Returns false before initPoolEnv has set the map, and true only for an exact key match.
     */
    private static boolean shouldHook(String className) {
        if (hookClassMethod == null) {
            return false
        }
        if (hookClassMethod.containsKey(className)) {
            return true
        }
        return false
    }

    private static byte[] referHook(Project project, String className) {
        project.logger.info('will hook class:' + className)
        // Throws if the class cannot be resolved from the pool; both callers catch this and fall
        // back.
        CtClass ctClass = pool.getCtClass(className)
        def injectCtClass = new InjectCtClass(project, ctClass)
        // Configure, serialize, then detach: the bytes are taken before detach is called.
        injectCtClass.config()
        byte[] data = injectCtClass.toBytecode()
        injectCtClass.detach()
        return data
    }

    /**
     * Returns false and stops at the first missing piece of config; callers should skip injection
     * in that case.
     */
    static boolean initPoolEnv(Project project) {
        def android = project.extensions.getByType(AppExtension)
        def applicationId = android.defaultConfig.applicationId
        def version = android.defaultConfig.targetSdkVersion
        if (version != null) {
            // The api level chosen here selects which android.jar is appended at the end.
            Constant.sdkApiLevel = version.apiLevel
        } else {
            project.logger.error("can not found targetSdkVersion in android->defaultConfig")
        }

        if (applicationId != null) {
            Constant.appApplicationId = applicationId
        }

        Constant.android_sdk_path = android.sdkDirectory
        if(Constant.android_sdk_path == null){
            project.logger.error("can not get android sdk dir")
            return false
        }

        def extension = project.extensions.findByName(PluginImpl.JAOP_CONFIG) as PluginExtension

        def sdkPath = extension.SDK_PATH
        println("sdkpath:"+sdkPath)
        // Catches both an absent and an empty SDK_PATH before touching the file system.
        if (sdkPath == null || sdkPath.length() == 0) {
            project.logger.error("not config  SDK_PATH in your build.gradle")
            return false
        }
        File sdkFile = new File(sdkPath)
        if (!sdkFile.exists()) {
            project.logger.error("not found aopsdk.jar in path:" + sdkPath)
            return false
        }
        pool = new ClassPool(true)
        // Appended so the sdk's classes resolve when hooked classes are compiled against them.
        pool.appendClassPath(sdkPath)

        hookClassMethod = extension.hookMethod
        println("hookClassMethod:"+hookClassMethod)
        // An empty map would hook nothing, so it is treated as a configuration error.
        if(hookClassMethod == null || hookClassMethod.isEmpty()){
            project.logger.error("not config any class in your build.gradle")
            return false
        }

        println("android_sdk_path:" + Constant.android_sdk_path + ",targetSdkVersion:" + version
                + ",applicationId:" + applicationId + ",gradle path:" + project.gradle.gradleHomeDir
                + ",gradle user path:" + project.gradle.gradleUserHomeDir
                + ",gradle version:" + project.gradle.gradleVersion)

        // For example, sdk path "/sdk" and api level 28 give
        // "/sdk/platforms/android-28/android.jar".
        File file = new File(Constant.android_sdk_path + File.separator + "platforms" + File.separator + "android-" + Constant.sdkApiLevel + File.separator + "android.jar")
        if (!file.exists()) {
            project.logger.error("not found android.jar in path:" + file.absolutePath)
            return false
        }
        pool.appendClassPath(file.absolutePath)
        return true
    }
}
