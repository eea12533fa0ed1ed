/*
 * Persists FAQ rows by id and answers lookups for them by way of BackgroundExecutor. saveFaq
 * upserts one row. sendFaqs queries by type, language and a minimum version, then passes the
 * matches, each serialized by toJson, as a JSON array to AppUtils.sendEventToLua under
 * callbackName.
 */
package com.zalrinex.dataBase;

import common.BackgroundExecutor;
import app.store.ObjectBoxManager;
import com.zalrinex.rmpcs.debug.AppUtils;
import io.objectbox.Box;
import io.objectbox.annotation.Entity;
import io.objectbox.query.Query;
import io.objectbox.query.QueryBuilder;

import java.util.List;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

@Entity
public class FAQ {
    static String faqToJson(FAQ faq) {
        return faq.toJson();
    }

    public static void sendFaqs(String type, String language, int version, String callbackName) {
        BackgroundExecutor.execute(new Runnable() {
            @Override
            public void run() {
                JSONArray array = new JSONArray();
                List<FAQ> list = null;
                Box<FAQ> box = ObjectBoxManager.getBox(FAQ.class);
                if (box != null) {
                    // Matches rows whose type and language equal the arguments and whose version
                    // is at least version. With version 3, rows at 3 or 5 match and a row at 2
                    // does not.
                    QueryBuilder<FAQ> queryBuilder = box.query(
                            FaqEntityInfo.typeProperty.equal(type)
                                    .and(FaqEntityInfo.languageProperty.equal(language))
                                    .and(FaqEntityInfo.versionProperty.greaterOrEqual(version))
                    );
                    // try-with-resources closes the Query once find returns or throws.
                    try (Query<FAQ> query = queryBuilder.build()) {
                        list = query.find();
                    } catch (Exception e) {
                        // A failed query sends an empty array
                    }
                }
                // When the box is missing or the query failed, list stays null and the callback
                // gets "[]".
                if (list != null) {
                    for (FAQ entity : list) {
                        // Repeats the query's three conditions on each row before adding it.
                        if (entity.type.equals(type) && entity.language.equals(language) && entity.version >= version) {
                            array.add(faqToJson(entity));
                        }
                    }
                }
                AppUtils.sendEventToLua(callbackName, array.toJSONString());
            }
        });
    }

    public String language;

    public int version;

    public String type;
    public String content;

    public long id;

    /**
     * Each array element is this JSON object as a string, so the callback receives an array of
     * strings rather than nested objects.
     */
    private String toJson() {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("type", this.type);
        jsonObject.put("version", this.version);
        jsonObject.put("id", this.id);
        jsonObject.put("language", this.language);
        jsonObject.put("content", this.content);
        return jsonObject.toJSONString();
    }

    public static void saveFaq(long id, String type, int version, String language, String content) {
        BackgroundExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // Loads by id or creates a row with that id, then overwrites the four other
                // fields.
                FAQ faq = ObjectBoxManager.get(FAQ.class, id);
                if (faq == null) {
                    faq = new FAQ();
                    faq.id = id;
                }
                faq.type = type;
                faq.version = version;
                faq.language = language;
                faq.content = content;
                ObjectBoxManager.putEntity(faq, FAQ.class);
            }
        });
    }
}
