package cn.jiguang.aop

import org.gradle.testfixtures.ProjectBuilder
import org.junit.Test

class ProbeTest {
    @Test
    void probe() {
        println "LOADER " + com.android.build.gradle.AppPlugin.classLoader + " " + getClass().classLoader
        File dir = File.createTempDir()
        File sdk = new File(dir, 'sdk')
        def platform = new File(sdk, 'platforms/android-23'); platform.mkdirs()
        new File(platform, 'source.properties').text = 'Pkg.Desc=Android SDK Platform 6.0\nPkg.Revision=3\nPlatform.Version=6.0\nAndroidVersion.ApiLevel=23\nLayoutlib.Api=15\nLayoutlib.Revision=1\nPlatform.MinToolsRev=22\n'
        new File(platform, 'build.prop').text = 'ro.build.version.sdk=23\nro.build.version.release=6.0\n'
        def bt = new File(sdk, 'build-tools/25.0.0'); bt.mkdirs()
        new File(bt, 'source.properties').text = 'Pkg.Revision=25.0.0\n'
        File proj = new File(dir, 'app'); proj.mkdirs()
        new File(proj, 'local.properties').text = "sdk.dir=${sdk.absolutePath}\n"
        def project = ProjectBuilder.builder().withProjectDir(proj).build()
        project.apply plugin: 'com.android.application'
        project.android {
            compileSdkVersion 23
            buildToolsVersion "25.0.0"
            defaultConfig { applicationId "a.b"; targetSdkVersion 23 }
        }
        project.apply plugin: 'cn.jiguang.aop'
        println project.android.transforms
    }
}
