/*
 * Covers the app's language choice. AppUtils.setLocale and AppHelper.logDebug save a language and
 * a country to PrefsStore, then restart into MaYa and exit the process; withExitRefused catches
 * that exit and reports its status. LocaleUtils wraps contexts in the saved locale and compares
 * locales by language and country. It reads the saved locale field by field, taking any field that
 * was never saved from the system locale, which is US English in these tests.
 */
package app.support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.res.Configuration;

import com.zalrinex.base.AppTestBase;
import com.zalrinex.base.MainEntry;
import com.zalrinex.rmpcs.debug.AppUtils;
import com.zalrinex.rmpcs.debug.MaYa;

import java.util.Locale;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

public class LocaleUtilsTest extends AppTestBase {
    @Test
    public void aChangedLocaleIsSavedAndTheAppRestarts() {
        // The boxed 0 is the status of the exit the call asked for. The restart shows up as an
        // activity started on the application.
        assertEquals(Integer.valueOf(0), withExitRefused(() -> AppUtils.setLocale("hi", "IN")));
        assertEquals("hi", PrefsStore.getString("locale_language", "", null));
        assertEquals("IN", PrefsStore.getString("locale_country", "", null));
        Intent restart = shadowOf(MainEntry.instance).getNextStartedActivity();
        assertEquals(MaYa.class.getName(), restart.getComponent().getClassName());
        // The flags must be exactly NEW_TASK and CLEAR_TASK, so the restarted MaYa begins a fresh
        // task.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, restart.getFlags());

        // Asking again for the locale already saved doesn't exit, and neither does an empty
        // language.
        assertNull(withExitRefused(() -> AppUtils.setLocale("hi", "IN")));
        assertNull(withExitRefused(() -> AppUtils.setLocale("", "US")));
        // AppHelper.logDebug saves and restarts in the same way, with exit status 0.
        assertEquals(Integer.valueOf(0), withExitRefused(() -> AppHelper.logDebug("fr", "FR")));
        assertEquals("fr", PrefsStore.getString("locale_language", "", null));
    }

    @Test
    public void maYaRunsInTheSavedLanguage() {
        LocaleUtils.saveLocale(new Locale("hi", "IN"));
        ActivityController<MaYa> controller = launch();
        // The saved locale comes first in the launched activity's configuration.
        assertEquals(new Locale("hi", "IN"), controller.get().getResources().getConfiguration().getLocales().get(0));

        // a configuration change keeps it, without a restart
        Configuration changed = new Configuration(controller.get().getResources().getConfiguration());
        changed.orientation = Configuration.ORIENTATION_PORTRAIT;
        // The configuration change must not ask for an exit. drain runs inside the refusal so that
        // background work from the change is covered too.
        assertNull(withExitRefused(() -> {
            controller.configurationChange(changed);
            drain();
        }));
        assertEquals(new Locale("hi", "IN"), controller.get().getResources().getConfiguration().getLocales().get(0));
    }

    @Test
    public void anotherLanguageOrCountryReplacesTheSystemOne() {
        LocaleUtils.saveLocale(new Locale("en", "GB"));
        // A context wrapped after saving en-GB reports Locale.UK, where the system locale is US.
        assertEquals(Locale.UK, LocaleUtils.getContextLocale(LocaleUtils.wrapContext(MainEntry.instance)));
        // The result is true only when both language and country are equal.
        assertTrue(LocaleUtils.isLanguageMatch(Locale.US, "en", "US"));
        assertFalse(LocaleUtils.isLanguageMatch(Locale.US, "en", "GB"));
        assertFalse(LocaleUtils.isLanguageMatch(Locale.US, "fr", "US"));
    }

    @Test
    public void storedLocaleFallsBackToTheSystemFieldByField() {
        // With nothing saved, the stored locale is the system's own, so en-US counts as unchanged.
        assertEquals(Locale.US, LocaleUtils.getStoredLocale());
        assertFalse(LocaleUtils.isLocaleChanged("en", "US"));
        assertTrue(LocaleUtils.isLocaleChanged("en", "GB"));
        PrefsStore.putString("locale_language", "fr", null);
        // Only the language was saved here, so the country still comes from the system, giving
        // fr-US.
        assertEquals(new Locale("fr", "US"), LocaleUtils.getStoredLocale());
        LocaleUtils.saveLocale(new Locale("fr"));
        // Saving a locale with no country stores an empty country. That empty value is kept as
        // saved and not filled from the system.
        assertEquals(new Locale("fr", ""), LocaleUtils.getStoredLocale());
        assertFalse(LocaleUtils.isLocaleChanged("fr", ""));
    }
}
