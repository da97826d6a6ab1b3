/*
 * Clears the shared preferences except for the keys in keptKeys, removing every other key through
 * one editor and committing once.
 */
package com.zendaza.utang.util;

import android.content.SharedPreferences;

import com.zendaza.utang.AppContext;

import java.util.Arrays;
import java.util.List;

/**
 * 从2069之前的版本升级：旧版本保存的设置和登录信息不再沿用，只保留调用方列出的键，
 * 用户从欢迎页重新登录。
 */
public class UpgradeHelper {

    public static void upgradeFromLegacy(AppContext appContext, String[] keptKeys) {
        List<String> kept = Arrays.asList(keptKeys);
        SharedPreferences prefs = appContext.getPrefs();
        SharedPreferences.Editor editor = prefs.edit();
        for (String key : prefs.getAll().keySet()) {
            if (!kept.contains(key)) {
                editor.remove(key);
            }
        }
        // commit writes synchronously, so the removals are on disk when this returns.
        editor.commit();
    }
}
