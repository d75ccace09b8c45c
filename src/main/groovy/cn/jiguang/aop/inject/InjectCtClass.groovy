/*
 * Rewrites one javassist class by inserting, at the start of each declared method whose name is
 * listed for that class in MyInject.hookClassMethod, a call to a configured SDK hook that receives
 * "Class.method" and the boxed arguments. Callers build the wrapper, run config, then take
 * toBytecode and detach it from its pool. Failures go to the Gradle logger instead of being
 * thrown.
 */
package cn.jiguang.aop.inject

import cn.jiguang.aop.Constant
import javassist.CtClass
import javassist.CtMethod
import org.gradle.api.Project

class InjectCtClass {

    private CtClass ctClass
    private Project project

    InjectCtClass(Project project, CtClass ctClass) {
        this.ctClass = ctClass
        this.project = project
        println("inject ctClass:" + ctClass.name)
    }

    void config() {
        // javassist refuses edits to a frozen class, so thawing must come before any insertBefore.
        if (ctClass.isFrozen()) {
            ctClass.defrost()
        }
        CtMethod[] methods = ctClass.getDeclaredMethods()
        for (CtMethod ctMethod in methods) {
            checkMethod(ctMethod)
        }
    }

    byte[] toBytecode() {
        return ctClass.toBytecode()
    }

    void detach() {
        ctClass.detach()
    }

    /**
     * 检查方法
     */
    private void checkMethod(CtMethod ctMethod) {
        try {
            List methods = MyInject.hookClassMethod.get(ctClass.getName())

            if (methods != null && !methods.isEmpty()) {

                for (String method in methods) {
                    // Matching is by name only, so every overload with that name gets hooked.
                    if (method.equals(ctMethod.name)) {
                        hookMethod(ctMethod)
                    }
                }

            }
        } catch (Throwable e) {
            project.logger.error("hook method error:" + ctClass.name)
        }

    }

    private void hookMethod(CtMethod ctMethod) {
        String hookBefore = ""
        try {

            hookBefore = Constant.AOP_PLUGIN_SDK_INTERFACE + "." + Constant.AOP_PLUGIN_SDK_BEFORE_METHOD + "(\"" +
                    ctClass.getName() + "." + ctMethod.getName() + "\","

            def types = ctMethod.getParameterTypes()
            String args = "new Object[]{"
            if (types.length > 0) {
                for (int i = 0; i < types.length; i++) {
                    // $1, $2… are javassist's references to the method's parameters.
                    String temp = "\$" + (i + 1)
                    temp = typeToString(types[i].getName(), temp)
                    args = args + temp + ","
                }
                // Drops the trailing comma; for (int a, String b) this yields new
                // Object[]{Integer.valueOf($1),$2}.
                args = args.substring(0, args.length() - 1) + "}"
            } else {
                // A method without parameters passes null rather than an empty array.
                args = "null"
            }
            hookBefore = hookBefore + args
            hookBefore = hookBefore + ");"
            println "hookBefore:" + hookBefore
            // javassist compiles this source string here, so a malformed call surfaces as the
            // caught exception.
            ctMethod.insertBefore(hookBefore)
            println "hook " + ctMethod.getName() + " with class:" + ctClass.name
        } catch (Exception e) {
            project.logger.error("hook onClick error:" + ctClass.name + ",hookBefore:" + hookBefore + "\nerror:" + e)
        }
    }

    /**
     * Boxes the primitive names listed so each value can sit in Object[]; any other type name
     * passes the reference through unchanged.
     */
    private static String typeToString(String typeName, String value) {

        String info = ""
        switch (typeName) {
            case "int":
                info = "Integer.valueOf(" + value + ")"
                break
            case "long":
                info = "Long.valueOf(" + value + ")"
                break
            case "byte":
                info = "Byte.valueOf(" + value + ")"
                break
            case "short":
                info = "Short.valueOf(" + value + ")"
                break
            case "char":
                info = "Character.valueOf(" + value + ")"
                break
            case "boolean":
                info = "Boolean.valueOf(" + value + ")"
                break
            case "float":
                info = "Float.valueOf(" + value + ")"
                break
            case "double":
                info = "Double.valueOf(" + value + ")"
                break
            default:
                info = value
                break
        }
        return info

    }
}
