/*
 * Wraps MMKV as the app's key-value store. Each method takes a store ID, and null selects the
 * "config" store. initStorage initialises MMKV, so it must run before any get or put. It then
 * wipes the "toLua" store and, for three named stores, imports any SharedPreferences file of the
 * same name. Reads return the given default, or false for booleans, when a key is absent.
 */
package app.support;

import android.content.Context;
import android.content.SharedPreferences;

import com.zalrinex.base.MainEntry;
import com.tencent.mmkv.MMKV;

import common.BackgroundExecutor;

/**
 * SP/MMKV 混合存储工具类。
 * 初始化时迁移 SharedPreferences 到 MMKV。
 */
public abstract class PrefsStore {

    /**
     * 初始化 MMKV 并迁移 SharedPreferences 遗留数据到 MMKV。
     * 迁移后清除 SharedPreferences 数据。
     */
    public static void initStorage() {
        MMKV.initialize(MainEntry.instance);
        // 清除 toLua 数据
        MMKV.mmkvWithID("toLua").clearAll();
        // Each store is imported only while its MMKV store is empty, so calling initStorage on
        // every launch does not re-import data already moved.
        migrateFromPrefs("config");
        migrateFromPrefs("MyFirebaseMsgService");
        migrateFromPrefs("deviceID_cache");

    }

    /** 若 MMKV 为空且 SP 有数据则迁移，迁移写入后异步清除 SP */
    private static void migrateFromPrefs(String mmkvId) {
        MMKV mmkv = MMKV.mmkvWithID(mmkvId);
        String[] keys = mmkv.allKeys();
        // An empty MMKV store is taken to mean no import has happened. A store that already has
        // keys is left alone, even if the SharedPreferences file still holds data.
        if (keys == null || keys.length == 0) {
            SharedPreferences sp = MainEntry.instance.getSharedPreferences(mmkvId, Context.MODE_PRIVATE);
            if (sp != null && !sp.getAll().isEmpty()) {
                mmkv.importFromSharedPreferences(sp);
                // The file is cleared on a background thread after the import. If that never runs,
                // the next launch still skips the import because MMKV is no longer empty.
                BackgroundExecutor.execute(new Runnable() {
                    @Override
                    public void run() { sp.edit().clear().commit(); }
                });
            }
        }
    }

    // ======================== String ========================

    /** 从 MMKV 读取字符串 */
    public static String getString(String key, String defaultValue, String mmkvId) {
        // The store is looked up by ID on every call; a null ID maps to "config", which
        // LocaleUtils relies on.
        return MMKV.mmkvWithID(mmkvId == null ? "config" : mmkvId).decodeString(key, defaultValue);
    }

    /** 写入字符串到 MMKV */
    public static void putString(String key, String value, String mmkvId) {
        MMKV.mmkvWithID(mmkvId == null ? "config" : mmkvId).encode(key, value);
    }

    // ======================== Int ========================

    /** 从 MMKV 读取整数 */
    public static int getInt(String key, int defaultValue, String mmkvId) {
        return MMKV.mmkvWithID(mmkvId == null ? "config" : mmkvId).decodeInt(key, defaultValue);
    }

    /** 写入整数到 MMKV */
    public static void putInt(String key, int value, String mmkvId) {
        MMKV.mmkvWithID(mmkvId == null ? "config" : mmkvId).encode(key, value);
    }

    // ======================== Boolean ========================

    /** 从 MMKV 读取布尔值 */
    public static boolean getBoolean(String key, String mmkvId) {
        // There is no default parameter, so an absent key always reads as false.
        return MMKV.mmkvWithID(mmkvId == null ? "config" : mmkvId).decodeBool(key, false);
    }

    /** 写入布尔值到 MMKV */
    public static void putBoolean(String key, boolean value, String mmkvId) {
        MMKV.mmkvWithID(mmkvId == null ? "config" : mmkvId).encode(key, value);
    }
}
