/*
 * Stores ActivityInfo rows through ObjectBoxManager and serves them by way of tasks handed to
 * BackgroundExecutor. saveFromJson upserts one row by the id in a JSON object.
 * sendInfosByActIdAndUid gathers every row with a given actID and uid into a JSON array and passes
 * it to AppUtils.sendEventToLua under callbackName. deleteByActIdAndUid removes those same rows.
 * None of the static methods returns a result to its caller; results leave only through the
 * callback.
 */
package com.zalrinex.dataBase;

import common.BackgroundExecutor;
import app.store.ObjectBoxManager;
import com.zalrinex.rmpcs.debug.AppUtils;
import io.objectbox.annotation.Entity;

import java.util.List;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.JSON;

@Entity
public class ActivityInfo {
    /**
     * Reads every stored row and compares in memory rather than querying, removing each match by
     * its id. actId and uid must not be null, since equals is called on them.
     */
    public static void deleteByActIdAndUid(String actId, String uid) {
        BackgroundExecutor.execute(new Runnable() {
            @Override
            public void run() {
                List<ActivityInfo> infos = ObjectBoxManager.getAll(ActivityInfo.class);
                if (infos != null) {
                    for (ActivityInfo info : infos) {
                        if (actId.equals(info.actID) && uid.equals(info.uid)) {
                            ObjectBoxManager.remove(ActivityInfo.class, info.id);
                        }
                    }
                }
            }
        });
    }

    public static void sendInfosByActIdAndUid(String actId, String uid, String callbackName) {
        BackgroundExecutor.execute(new Runnable() {
            @Override
            public void run() {
                List<ActivityInfo> infos = ObjectBoxManager.getAll(ActivityInfo.class);
                JSONArray array = new JSONArray();
                if (infos != null) {
                    for (ActivityInfo info : infos) {
                        if (actId.equals(info.actID) && uid.equals(info.uid)) {
                            array.add(info.toJson());
                        }
                    }
                }
                // Runs even when nothing matched or getAll returned null, so the callback then
                // receives an empty array "[]".
                AppUtils.sendEventToLua(callbackName, array.toJSONString());
            }
        });
    }

    public static void saveFromJson(String json) {
        JSONObject selfJson = JSON.parseObject(json);
        // Parsing happens on the calling thread before the task is handed to BackgroundExecutor,
        // so a missing or non-numeric id throws NumberFormatException to the caller.
        long id = Long.parseLong(selfJson.getString("id"));
        String actid = selfJson.getString("actid");
        String target = selfJson.getString("target");
        String basedata = selfJson.getString("basedata");
        String progress = selfJson.getString("progress");
        String uid = selfJson.getString("uid");
        String configstr = selfJson.getString("configstr");
        BackgroundExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // Loads the row with this id or builds a new one carrying it, then overwrites all
                // six fields. A key missing from the JSON sets its field to null.
                ActivityInfo entity = ObjectBoxManager.get(ActivityInfo.class, id);
                if (entity == null) {
                    entity = new ActivityInfo();
                    entity.id = id;
                }
                entity.actID = actid;
                entity.target = target;
                entity.baseData = basedata;
                entity.progress = progress;
                entity.uid = uid;
                entity.configStr = configstr;
                ObjectBoxManager.putEntity(entity, ActivityInfo.class);
            }
        });
    }

    public long id;

    public String actID;

    public String target;
    public String baseData;
    public String progress;
    public String uid;
    public String configStr;

    /**
     * Keys are lowercase and match those saveFromJson reads, so this string can be passed back to
     * it. id is written as a number, which getString there turns back into text.
     */
    public String toJson() {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("id", id);
        jsonObject.put("actid", actID);
        jsonObject.put("target", target);
        jsonObject.put("basedata", baseData);
        jsonObject.put("progress", progress);
        jsonObject.put("uid", uid);
        jsonObject.put("configstr", configStr);
        return jsonObject.toJSONString();
    }
}
