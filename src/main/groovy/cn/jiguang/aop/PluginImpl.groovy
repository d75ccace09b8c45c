/*
 * Applied after com.android.application: creates the extension under JAOP_CONFIG and registers
 * the transform that rewrites the app's classes.
 */
package cn.jiguang.aop

import com.android.build.gradle.AppExtension
import org.gradle.api.Plugin
import org.gradle.api.Project

class PluginImpl implements Plugin<Project> {
    public static final String JAOP_CONFIG = "jaopConfig"

    @Override
    void apply(Project project) {
        project.extensions.create(JAOP_CONFIG, PluginExtension)
        project.extensions.getByType(AppExtension).registerTransform(new InjectTransform(project))
    }
}
