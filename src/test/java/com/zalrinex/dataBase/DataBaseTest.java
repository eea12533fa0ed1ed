/*
 * Exercises the entities User, FAQ, ActivityInfo and Update through their static save, send and
 * delete calls, reading what each send delivered to Lua by event name. Every test first launches
 * the app, so a store and a receiving activity exist. Results are read only after drain(), so
 * writes and sends are not relied on before it. The last two tests close the store: one shows that
 * rows survive a reopen, the other that every call still answers with an empty value while no
 * store is open.
 */
package com.zalrinex.dataBase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import app.store.ObjectBoxManager;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.zalrinex.base.AppTestBase;
import com.zalrinex.base.MainEntry;

import io.objectbox.BoxStore;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

public class DataBaseTest extends AppTestBase {
    @Before
    public void focusedGame() {
        launch();
    }

    /**
     * Parses the payload last received for an event as a JSON array, since the list-sending calls
     * are expected to deliver arrays.
     */
    private static JSONArray array(String event) {
        return JSON.parseArray(received(event));
    }

    @Test
    public void usersAreSavedSentAndDeleted() {
        // Saving uid 7 twice keeps one row with the later data and last_login, so a save with the
        // same id replaces the row rather than adding one. Two rows, 7 and 8, remain for
        // sendAllUsers.
        User.saveUser(7, "{\"coins\":1}", "100");
        User.saveUser(8, "b", "200");
        User.saveUser(7, "{\"coins\":2}", "300");
        User.sendUser(7, "user");
        // A uid with no row sends an empty string, not "null" or "{}".
        User.sendUser(9, "none");
        User.sendAllUsers("all");
        drain();
        assertEquals(JSON.parseObject("{\"USER_UID\":7,\"data\":\"{\\\"coins\\\":2}\",\"last_login\":\"300\"}"), JSON.parseObject(received("user")));
        assertEquals("", received("none"));
        assertEquals(2, array("all").size());

        // After deleteUser(7), row 7 is gone, and the untouched row 8 is expected to read
        // last_login "0" even though it was saved with "200".
        User.deleteUser(7);
        drain();
        assertEquals("0", ObjectBoxManager.get(User.class, 8).last_login);
        assertNull(ObjectBoxManager.get(User.class, 7));
    }

    @Test
    public void faqsOfATypeAndLanguageFromAVersionOn() {
        // Rows are keyed by the first argument, so the second save with id 2 replaces version 3
        // with version 4. sendFaqs("help", "en", 3) keeps type help, language en and version at
        // least 3, which leaves ids 2 (now 4) and 3 (5). Id 1 is too old, id 4 is "hi" and id 5 is
        // "rules".
        FAQ.saveFaq(1, "help", 2, "en", "old");
        FAQ.saveFaq(2, "help", 3, "en", "a");
        FAQ.saveFaq(3, "help", 5, "en", "b");
        FAQ.saveFaq(4, "help", 5, "hi", "c");
        FAQ.saveFaq(5, "rules", 5, "en", "d");
        FAQ.saveFaq(2, "help", 4, "en", "a2");
        FAQ.sendFaqs("help", "en", 3, "faqs");
        drain();
        JSONArray faqs = array("faqs");
        assertEquals(2, faqs.size());
        // The array elements are JSON strings parsed one at a time, and the test expects the
        // updated id 2 row first.
        JSONObject first = JSON.parseObject(faqs.getString(0));
        assertEquals("a2", first.getString("content"));
        assertEquals(4, first.getIntValue("version"));
    }

    @Test
    public void activityInfosByActAndUid() {
        // The id arrives as a string and becomes the numeric key 42. The fourth save reuses 42 and
        // replaces the whole row, so a field it omits, such as target, reads back as null.
        ActivityInfo.saveFromJson("{\"id\":\"42\",\"actid\":\"a1\",\"target\":\"t\",\"basedata\":\"b\",\"progress\":\"1\",\"uid\":\"u1\",\"configstr\":\"c\"}");
        ActivityInfo.saveFromJson("{\"id\":\"43\",\"actid\":\"a1\",\"uid\":\"u2\"}");
        ActivityInfo.saveFromJson("{\"id\":\"44\",\"uid\":\"u1\"}");
        ActivityInfo.saveFromJson("{\"id\":\"42\",\"actid\":\"a1\",\"progress\":\"2\",\"uid\":\"u1\"}");
        // Only id 42 matches both actid a1 and uid u1: 43 has another uid and 44 has no actid.
        ActivityInfo.sendInfosByActIdAndUid("a1", "u1", "infos");
        drain();
        JSONObject info = JSON.parseObject(array("infos").getString(0));
        assertEquals(1, array("infos").size());
        assertEquals(42, info.getIntValue("id"));
        assertEquals("2", info.getString("progress"));
        assertNull(info.getString("target"));

        // Deleting by actid and uid removes only 42 and leaves 43, which has another uid, in
        // place.
        ActivityInfo.deleteByActIdAndUid("a1", "u1");
        ActivityInfo.sendInfosByActIdAndUid("a1", "u1", "infos");
        drain();
        assertEquals(0, array("infos").size());
        assertNotNull(ObjectBoxManager.get(ActivityInfo.class, 43));
    }

    @Test
    public void aJsonWithoutANumericIdStoresNothing() {
        // A non-numeric or missing id throws NumberFormatException, and nothing is written, so the
        // store stays empty.
        assertThrows(NumberFormatException.class, () -> ActivityInfo.saveFromJson("{\"id\":\"x\",\"actid\":\"a1\",\"uid\":\"u1\"}"));
        assertThrows(NumberFormatException.class, () -> ActivityInfo.saveFromJson("{\"actid\":\"a1\",\"uid\":\"u1\"}"));
        drain();
        assertEquals(0, ObjectBoxManager.getAll(ActivityInfo.class).size());
    }

    @Test
    public void updatesAreStoredChangedAndFound() {
        // saveFromJsonAsync sends the new row's id as the payload of the named event, and that id
        // is then used to update the same row.
        Update.saveFromJsonAsync("{\"version\":\"1.4\",\"patchVersion\":\"2\",\"targetPatchVersion\":\"3\",\"award\":5,\"status\":\"DOWNLOADING\"}", "saved");
        drain();
        long id = Long.parseLong(received("saved"));
        // While its status is DOWNLOADING, the row is not a completed update for version 1.4 patch
        // 2.
        assertEquals(null, Update.findCompletedUpdate("1.4", "2"));

        // The update merges the given fields into row id and keeps award and targetPatchVersion
        // from the first save. Afterwards the row is found as completed for 1.4 patch 2, but not
        // under its target patch 3.
        Update.updateFromJsonAsync(id, "{\"status\":\"COMPLETE\",\"url\":\"u\"}");
        Update.sendUpdate("1.4", "2", "update");
        // There is no row for patch 9, so this event carries an empty string.
        Update.sendUpdate("1.4", "9", "missing");
        drain();
        JSONObject update = JSON.parseObject(received("update"));
        assertEquals(id, update.getLongValue("id"));
        assertEquals(5, update.getIntValue("award"));
        assertEquals("3", update.getString("targetPatchVersion"));
        assertEquals("COMPLETE", update.getString("status"));
        assertEquals("", received("missing"));
        assertEquals(id, Update.findCompletedUpdate("1.4", "2").id);
        assertNull(Update.findCompletedUpdate("1.4", "3"));

        // a row whose target is its own patch is no completed update
        Update.saveFromJsonAsync("{\"version\":\"2.0\",\"patchVersion\":\"1\",\"targetPatchVersion\":\"1\",\"status\":\"COMPLETE\"}", "saved");
        drain();
        assertNull(Update.findCompletedUpdate("2.0", "1"));
    }

    @Test
    public void rowsSurviveARestartOfTheStoreAndTheBrowserStartsInDebug() {
        User.saveUser(3, "kept", "1");
        drain();
        // Closing the store and calling init again reopens it on the same files, and with debug
        // set, init is expected to log under ObjectBoxBrowser. debug is reset right away so later
        // tests start without it.
        BoxStore store = ObjectBoxManager.getBox(User.class).getStore();
        store.close();
        MainEntry.debug = true;
        ObjectBoxManager.init(MainEntry.instance);
        MainEntry.debug = false;
        assertEquals("kept", ObjectBoxManager.get(User.class, 3).data);
        assertFalse(ShadowLog.getLogsForTag("ObjectBoxBrowser").isEmpty());
    }

    @Test
    public void withoutAStoreEveryCallStillAnswers() {
        // With the store closed, nothing throws: putEntity answers 0, single lookups send "", list
        // lookups send "[]", a save sends id 0 and findCompletedUpdate returns null.
        ObjectBoxManager.getBox(User.class).getStore().close();
        assertEquals(0, ObjectBoxManager.putEntity(new User(), User.class));
        User.sendUser(1, "user");
        User.sendAllUsers("users");
        FAQ.sendFaqs("help", "en", 1, "faqs");
        ActivityInfo.sendInfosByActIdAndUid("a", "u", "infos");
        Update.sendUpdate("1", "1", "update");
        Update.saveFromJsonAsync("{}", "saved");
        drain();
        assertEquals("", received("user"));
        assertEquals("[]", received("users"));
        assertEquals("[]", received("faqs"));
        assertEquals("[]", received("infos"));
        assertEquals("", received("update"));
        assertEquals("0", received("saved"));
        assertNull(Update.findCompletedUpdate("1", "1"));
    }
}
