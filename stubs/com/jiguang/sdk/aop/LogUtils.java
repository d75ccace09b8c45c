/*
 * Stand-in for the aop sdk, which can't be had here: the rewritten methods call inLog first, and
 * this one prints the hooked method's name and each argument. Built into target/jaop-plugin-1.0-aopsdk.jar,
 * the jar that SDK_PATH names; never part of the plug-in jar.
 */
package com.jiguang.sdk.aop;

import java.util.Arrays;

public class LogUtils {
    public static void inLog(String name, Object[] args) {
        System.out.println("inLog " + name + " " + (args == null ? "null" : Arrays.toString(args)));
    }
}
