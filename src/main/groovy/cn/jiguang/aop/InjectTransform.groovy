/*
 * Hands each class directory and jar of the app to MyInject, after initPoolEnv has accepted the
 * configuration, and leaves every input at its output location so the app's build goes on.
 */
package cn.jiguang.aop

import cn.jiguang.aop.inject.MyInject
import com.android.build.api.transform.*
import org.apache.commons.io.FileUtils
import org.gradle.api.Project

/**
 * Registered by PluginImpl for the application variant. It consumes compiled classes from the app,
 * its subprojects and their local and external jars, and writes each of them back to the location
 * AGP assigns for its output.
 */
class InjectTransform extends Transform {
    private Project project

    InjectTransform(Project project) {
        this.project = project
    }

    @Override
    String getName() {
        return "JAop"
    }

    @Override
    Set<QualifiedContent.ContentType> getInputTypes() {
        return EnumSet.of(QualifiedContent.DefaultContentType.CLASSES)
    }

    @Override
    Set<QualifiedContent.Scope> getScopes() {
        return EnumSet.of(QualifiedContent.Scope.PROJECT, QualifiedContent.Scope.PROJECT_LOCAL_DEPS,
                QualifiedContent.Scope.SUB_PROJECTS, QualifiedContent.Scope.SUB_PROJECTS_LOCAL_DEPS,
                QualifiedContent.Scope.EXTERNAL_LIBRARIES)
    }

    @Override
    boolean isIncremental() {
        // Each run receives every input in full rather than only the changed ones, and no input's
        // status is read.
        return false
    }

    @Override
    void transform(TransformInvocation invocation) throws TransformException, InterruptedException, IOException {
        // Checked once, before any input is handled. When it is false, each directory and jar is
        // still copied to its output, so the build gets the classes unchanged.
        boolean ready = MyInject.initPoolEnv(project)
        def outputProvider = invocation.outputProvider
        invocation.inputs.each { TransformInput input ->
            input.directoryInputs.each { DirectoryInput dir ->
                File dest = outputProvider.getContentLocation(dir.name, dir.contentTypes, dir.scopes, Format.DIRECTORY)
                // The input is copied first and the copy at dest is rewritten, so the input file
                // itself is never modified.
                FileUtils.copyDirectory(dir.file, dest)
                if (ready) {
                    MyInject.injectDir(project, dest)
                }
            }
            input.jarInputs.each { JarInput jar ->
                File dest = outputProvider.getContentLocation(jar.name, jar.contentTypes, jar.scopes, Format.JAR)
                FileUtils.copyFile(jar.file, dest)
                // Jars are filtered by path as well. The test shows paths containing
                // com.android.support or m2repository are skipped.
                if (ready && MyInject.shouldProcessPreDexJar(jar.file.absolutePath)) {
                    MyInject.injectJarWithSsist(project, dest)
                }
            }
        }
    }
}
