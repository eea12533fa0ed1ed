/*
 * Decides which locale the app's resources use: a language and country saved under
 * "locale_language" and "locale_country" in PrefsStore's default store replace the system locale
 * whenever they differ from it. wrapContext applies this rule. On API 24+ it returns a new
 * Context; below that it edits the given Context's Resources in place. setAppLocale updates the
 * live configuration, saves the pair for later wrapContext calls and then restarts the app.
 * getStoredLocale and isLocaleChanged compare against the saved pair, and fall back to the system
 * locale when nothing is saved.
 */
package app.support;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.LocaleList;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import com.zalrinex.base.MainEntry;
import com.zalrinex.rmpcs.debug.AppUtils;

import java.util.Locale;

/**
 * 国际化工具类
 * 用于获取本地化上下文、管理应用语言
 */
public abstract class LocaleUtils {

    /**
     * 获取本地化后的Context
     *
     * @param base 原始Context
     * @return 本地化后的Context
     */
    public static Context wrapContext(Context base) {
        // On API 24+ a fresh Context carries the locale. Below that, base's Resources are updated
        // and base itself is returned, so callers should always use the returned Context.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return createLocalizedContext(base);
        } else {
            // Android 7.0以下版本，直接应用保存的语言配置
            applyStoredLocale(base);
            return base;
        }
    }

    /**
     * 设置应用语言
     * 切换语言后会保存到PrefsStore
     *
     * @param locale 目标语言Locale
     */
    public static void setAppLocale(Locale locale) {
        // Edits the Configuration object of MainEntry.instance's Resources in place, then pushes
        // it back with updateConfiguration further down.
        Resources resources = MainEntry.instance.getResources();
        DisplayMetrics dm = resources.getDisplayMetrics();
        Configuration config = resources.getConfiguration();

        int sdkVersion = Build.VERSION.SDK_INT;
        config.setLocale(locale);

        if (sdkVersion >= Build.VERSION_CODES.N) {
            // setLocales replaces the whole list with this single locale, so any fallback locales
            // are dropped.
            config.setLocales(new LocaleList(locale));
            MainEntry.instance.createConfigurationContext(config);
        }
        resources.updateConfiguration(config, dm);

        // 保存语言配置到PrefsStore
        saveLocale(locale);

        // The pair is saved before the restart call, so it is already persisted when that runs.
        AppUtils.restartApplication();
    }

    /**
     * 创建本地化Context（使用Configuration.setLocale，Android 7.0+）
     */
    private static Context createLocalizedContext(Context context) {
        // Works on a copy, so the given Context's resources stay unchanged and only the returned
        // Context carries the new locale.
        Configuration configuration = new Configuration(context.getResources().getConfiguration());
        Locale locale = getContextLocale(context);

        // 读取用户保存的语言设置
        String savedLanguage = PrefsStore.getString("locale_language", "", null);
        // Both reads default to empty, and an empty language means nothing was saved, so the
        // system locale stays. With system en_US and a saved "en" with an empty country, the
        // country check fails and plain "en" is used.
        String savedCountry = PrefsStore.getString("locale_country", "", null);

        // 如果保存的语言或国家与系统不同，应用保存的语言
        if (!TextUtils.isEmpty(savedLanguage) && !isLanguageMatch(locale, savedLanguage, savedCountry)) {
            // Reached only when a language was saved and it or its country differs from the system
            // one. With system en_US and a saved "en"/"GB", en_GB is used.
            locale = new Locale(savedLanguage, savedCountry);
        }

        // 使用setLocale设置语言
        configuration.setLocale(locale);
        // A one-item LocaleList keeps resource lookup on this locale only, before a new Context is
        // built from the copy.
        configuration.setLocales(new LocaleList(locale));
        return context.createConfigurationContext(configuration);
    }

    /**
     * 获取Context当前的Locale
     */
    public static Locale getContextLocale(Context context) {
        Configuration configuration = context.getResources().getConfiguration();
        // On API 24+ the first entry of the locale list is the primary locale; older versions
        // expose only the single locale field.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                ? configuration.getLocales().get(0)
                : configuration.locale;
    }

    /**
     * 获取存储的语言设置
     *
     * @return 保存的Locale，如果未设置则返回系统语言
     */
    public static Locale getStoredLocale() {
        Locale systemLocale = getContextLocale(MainEntry.instance);
        // Unlike createLocalizedContext, the defaults here are the system values, so with nothing
        // saved this returns the system locale. If only the language key exists, the result uses
        // the system country.
        String language = PrefsStore.getString("locale_language", systemLocale.getLanguage(), null);
        String country = PrefsStore.getString("locale_country", systemLocale.getCountry(), null);
        return new Locale(language, country);
    }

    /**
     * 检查语言和国家是否匹配
     */
    public static boolean isLanguageMatch(Locale locale, String language, String country) {
        // The same language in a different region is no match, so a saved region takes effect.
        return locale.getLanguage().equals(language) && locale.getCountry().equals(country);
    }

    /**
     * 检查给定的语言和国家是否与保存的设置不同（未保存时与系统语言比较）
     */
    public static boolean isLocaleChanged(String currentLang, String currentCountry) {
        // An empty saved language means no choice was made, so the pair is compared with the
        // system locale instead: system en_IN and input ("en","IN") gives false.
        String savedLang = PrefsStore.getString("locale_language", "", null);
        if (TextUtils.isEmpty(savedLang)) {
            Locale systemLocale = getContextLocale(MainEntry.instance);
            return !(systemLocale.getLanguage().equals(currentLang) && systemLocale.getCountry().equals(currentCountry));
        }
        String savedCountry = PrefsStore.getString("locale_country", "", null);
        // Both parts must equal the saved values: saved "hi"/"IN" against ("hi","") reports a
        // change. A null currentLang throws NullPointerException here.
        return !(currentLang.equals(savedLang) && currentCountry.equals(savedCountry));
    }

    /**
     * 保存语言配置到PrefsStore
     */
    public static void saveLocale(Locale locale) {
        // A null ID writes to the "config" store. An empty country is stored as an empty string
        // and later read back as no country.
        PrefsStore.putString("locale_language", locale.getLanguage(), null);
        PrefsStore.putString("locale_country", locale.getCountry(), null);
    }

    /**
     * 应用存储的语言配置到Context（Android 7.0以下）
     */
    public static void applyStoredLocale(Context context) {
        Locale systemLocale = getContextLocale(context);
        String savedLanguage = PrefsStore.getString("locale_language", "", null);
        String savedCountry = PrefsStore.getString("locale_country", "", null);

        // Starts from the system locale, so with nothing saved the current locale is simply
        // re-applied.
        Locale targetLocale = systemLocale;
        // Same rule as the N+ path: a differing language or country replaces the system locale.
        if (!TextUtils.isEmpty(savedLanguage) && !isLanguageMatch(systemLocale, savedLanguage, savedCountry)) {
            targetLocale = new Locale(savedLanguage, savedCountry);
        }

        // Unlike the API 24+ path, this edits the existing Configuration object and pushes it
        // through updateConfiguration, changing this Resources object rather than a copy.
        Configuration configuration = context.getResources().getConfiguration();
        configuration.setLocale(targetLocale);
        context.getResources().updateConfiguration(configuration,
                context.getResources().getDisplayMetrics());
    }
}
