/*
 * Holds one static, non-final key string set to auto_update.
 */
package com.zendaza.utang.config;

public class UpdateKeys {
    public static String autoUpdateKey = "auto_update";
}
