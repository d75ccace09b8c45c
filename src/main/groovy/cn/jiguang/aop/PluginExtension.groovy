/*
 * The plug-in's settings, read by MyInject.initPoolEnv: the path of the aop sdk jar and, for each
 * dotted class name, the names of the methods to hook.
 */
package cn.jiguang.aop

class PluginExtension {
    String SDK_PATH
    HashMap<String, List<String>> hookMethod
}
