/*
 * Keeps update records in the ObjectBox store and exchanges them as JSON. saveFromJsonAsync
 * inserts a new row and reports its id to callbackName. updateFromJsonAsync merges JSON into the
 * row with a given id. sendUpdate finds the row for a version and patch and sends it through
 * AppUtils.sendEventToLua. applyJson is the one parser both write paths share, and toJson writes
 * the same keys plus id. findCompletedUpdate is the only method that does its work on the caller's
 * thread and returns its result directly.
 */
package com.zalrinex.dataBase;

import common.BackgroundExecutor;
import app.store.ObjectBoxManager;
import com.zalrinex.rmpcs.debug.AppUtils;
import io.objectbox.Box;
import io.objectbox.annotation.Entity;
import io.objectbox.query.Query;
import io.objectbox.query.QueryBuilder;

import java.util.Set;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.JSON;

@Entity
public class Update {
    public long id;

    public String version;

    public String patchVersion;

    public String targetVersion;

    public String targetPatchVersion;
    public String targetVersionName;
    public int award;
    public int canSkip;
    public int alerted;
    public String apkMode;
    public String url;
    public String desc;
    public String textView;
    public String domain;
    public String fileName;

    /**
     * findCompletedUpdate matches only rows whose status is exactly "COMPLETE".
     */
    public String status;

    static String updateToJson(Update update) {
        return update.toJson();
    }

    /**
     * Runs synchronously. Matches a row whose version and patchVersion equal the arguments, whose
     * targetPatchVersion differs from patch, and whose status is "COMPLETE". With version "1.0"
     * and patch "2", a row with targetPatchVersion "3" matches and one with "2" does not. Returns
     * the first match, or null when none matches, the box is missing or the query fails.
     */
    public static Update findCompletedUpdate(String version, String patch) {
        Box<Update> box = ObjectBoxManager.getBox(Update.class);
        if (box == null) return null;
        QueryBuilder<Update> queryBuilder = box.query(
                UpdateEntityInfo.versionProperty.equal(version)
                        .and(UpdateEntityInfo.patchVersionProperty.equal(patch))
                        .and(UpdateEntityInfo.targetPatchVersionProperty.notEqual(patch))
                        .and(UpdateEntityInfo.statusProperty.equal("COMPLETE"))
        );
        try (Query<Update> query = queryBuilder.build()) {
            return query.findFirst();
        } catch (Exception e) {
            // A failed query counts as no match
        }
        return null;
    }

    public static void saveFromJsonAsync(String json, String callbackName) {
        BackgroundExecutor.execute(() -> insertFromJson(json, callbackName));
    }

    private static void insertFromJson(String json, String callbackName) {
        // A fresh Update has id 0, which ObjectBox treats as a new object. Whatever id putEntity
        // returns goes to callbackName as a decimal string.
        Update update = new Update();
        update.applyJson(json);
        long id = ObjectBoxManager.putEntity(update, Update.class);
        AppUtils.sendEventToLua(callbackName, String.valueOf(id));
    }

    /**
     * Merges: only keys present in json overwrite fields. When no row has this id, a new Update is
     * filled instead, and its id is left at 0 rather than set to id.
     */
    private static void updateFromJson(long id, String json) {
        Update update = ObjectBoxManager.get(Update.class, id);
        if (update == null) {
            update = new Update();
        }
        update.applyJson(json);
        ObjectBoxManager.putEntity(update, Update.class);
    }

    /**
     * Only the keys listed in the switch are read. Unknown keys are ignored, and fields whose keys
     * are absent keep their values; for example {"status":"COMPLETE"} changes status alone.
     * getIntValue gives 0 for a null value. id is never read from json.
     */
    private void applyJson(String json) {
        JSONObject jsonObject = JSON.parseObject(json);
        Set<String> keys = jsonObject.keySet();
        for (String key : keys) {
            switch (key) {
                case "version":
                    this.version = jsonObject.getString(key);
                    break;
                case "patchVersion":
                    this.patchVersion = jsonObject.getString(key);
                    break;
                case "targetVersion":
                    this.targetVersion = jsonObject.getString(key);
                    break;
                case "targetPatchVersion":
                    this.targetPatchVersion = jsonObject.getString(key);
                    break;
                case "targetVersionName":
                    this.targetVersionName = jsonObject.getString(key);
                    break;
                case "award":
                    this.award = jsonObject.getIntValue(key);
                    break;
                case "canSkip":
                    this.canSkip = jsonObject.getIntValue(key);
                    break;
                case "alerted":
                    this.alerted = jsonObject.getIntValue(key);
                    break;
                case "apkMode":
                    this.apkMode = jsonObject.getString(key);
                    break;
                case "url":
                    this.url = jsonObject.getString(key);
                    break;
                case "desc":
                    this.desc = jsonObject.getString(key);
                    break;
                case "textView":
                    this.textView = jsonObject.getString(key);
                    break;
                case "domain":
                    this.domain = jsonObject.getString(key);
                    break;
                case "fileName":
                    this.fileName = jsonObject.getString(key);
                    break;
                case "status":
                    this.status = jsonObject.getString(key);
                    break;
            }
        }
    }

    public static void sendUpdate(String version, String patchVersion, String callbackName) {
        BackgroundExecutor.execute(new Runnable() {
            @Override
            public void run() {
                Update update = null;
                Box<Update> box = ObjectBoxManager.getBox(Update.class);
                if (box != null) {
                    QueryBuilder<Update> queryBuilder = box.query(
                            UpdateEntityInfo.versionProperty.equal(version)
                                    .and(UpdateEntityInfo.patchVersionProperty.equal(patchVersion))
                    );
                    // Takes the first row with this version and patchVersion; unlike
                    // findCompletedUpdate, it ignores status and targetPatchVersion.
                    try (Query<Update> query = queryBuilder.build()) {
                        update = query.findFirst();
                    } catch (Exception e) {
                        // A failed query sends an empty result
                    }
                }
                // No match, a missing box and a failed query all send an empty string, not "{}".
                String json = (update != null) ?
                        updateToJson(update) :
                        "";
                AppUtils.sendEventToLua(callbackName, json);
            }
        });
    }

    /**
     * Writes id plus every field applyJson reads, under the same keys, so the output can be
     * applied to another Update.
     */
    private String toJson() {
        JSONObject json = new JSONObject();
        json.put("id", id);
        json.put("version", version);
        json.put("patchVersion", patchVersion);
        json.put("targetVersion", targetVersion);
        json.put("targetPatchVersion", targetPatchVersion);
        json.put("targetVersionName", targetVersionName);
        json.put("award", award);
        json.put("canSkip", canSkip);
        json.put("alerted", alerted);
        json.put("apkMode", apkMode);
        json.put("url", url);
        json.put("desc", desc);
        json.put("textView", textView);
        json.put("domain", domain);
        json.put("fileName", fileName);
        json.put("status", status);
        return json.toString();
    }

    public static void updateFromJsonAsync(long id, String json) {
        BackgroundExecutor.execute(() -> updateFromJson(id, json));
    }
}
