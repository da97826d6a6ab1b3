/*
 * A global flag, false by default, that other code can read or set at run time.
 */
package com.lorrorix.framework.util;

/**
 * 调试开关（正式版关闭）。
 */
public class DebugConfig {
    public static boolean enabled = false;
}
