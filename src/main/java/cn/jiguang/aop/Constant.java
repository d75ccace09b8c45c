/*
 * Holds static constants: one class name and two method names as fixed strings, plus non-final
 * fields for an API level, an application id, an SDK path and version numbers.
 */
package cn.jiguang.aop;

public class Constant {
    public static int AOP_BIND_VER = 1;
    public static final String AOP_PLUGIN_SDK_INTERFACE = "com.jiguang.sdk.aop.LogUtils";
    public static final String AOP_PLUGIN_SDK_BEFORE_METHOD = "inLog";
    public static final String AOP_PLUGIN_SDK_RETURN_METHOD = "returnLog";

    /**
     * These fields are public and non-final, so any code can overwrite the defaults, and every
     * reader shares one value.
     */
    public static int sdkApiLevel = 21;
    public static String appApplicationId = "";
    public static String android_sdk_path = "";


    public static int PLUGIN_VER_CODE = 200;


}
