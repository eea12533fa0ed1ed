/*
 * Stores User rows keyed by USER_UID and serves them by way of BackgroundExecutor. saveUser
 * upserts one user. sendAllUsers and sendUser pass JSON to AppUtils.sendEventToLua under
 * callbackName. deleteUser removes one user while resetting last_login on the rest. UserCursor
 * uses USER_UID as the store key, so the uid passed in is the row id.
 */
package com.zalrinex.dataBase;

import common.BackgroundExecutor;
import app.store.ObjectBoxManager;
import com.zalrinex.rmpcs.debug.AppUtils;
import io.objectbox.annotation.Entity;

import java.util.List;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

@Entity
public class User {

    static String userToJson(User user) {
        return user.toJson();
    }

    public static void sendAllUsers(String callbackName) {
        BackgroundExecutor.execute(new Runnable() {
            @Override
            public void run() {
                List<User> list = ObjectBoxManager.getAll(User.class);
                JSONArray jsonArray = new JSONArray();
                // A null list skips the loop, so the callback gets "[]". Each element is a user's
                // JSON as a string.
                if (list != null) {
                    for (User user : list) {
                        jsonArray.add(userToJson(user));
                    }
                }
                AppUtils.sendEventToLua(callbackName, jsonArray.toJSONString());
            }
        });
    }

    public static void sendUser(long userId, String callbackName) {
        BackgroundExecutor.execute(new Runnable() {
            @Override
            public void run() {
                User user = ObjectBoxManager.get(User.class, userId);
                // A missing user sends an empty string, not "{}".
                String json = (user != null) ?
                        userToJson(user) :
                        "";
                AppUtils.sendEventToLua(callbackName, json);
            }
        });
    }

    /**
     * The matching user is left out of the list passed to putAll and removed from the store. With
     * no match, temp stays null, and remove(null) removes nothing unless the list holds a null.
     */
    public static void deleteUser(long userId) {
        BackgroundExecutor.execute(new Runnable() {
            @Override
            public void run() {
                List<User> list = ObjectBoxManager.getAll(User.class);
                if (list != null) {
                    User temp = null;
                    // Every other user gets last_login "0"; the matching user is left out of the save
                    for (User user : list) {
                        if (user.USER_UID != userId) {
                            user.last_login = "0";
                        } else {
                            temp = user;
                        }
                    }
                    list.remove(temp);
                    // Saves every remaining user, now with last_login "0", before the key-based
                    // remove deletes userId's row.
                    ObjectBoxManager.putAll(list, User.class);
                    ObjectBoxManager.remove(User.class, userId);
                }
            }
        });
    }

    /**
     * Serves as the store key: UserCursor.put passes it as the key and writes the assigned id back
     * into it.
     */
    public long USER_UID;

    public String data;

    public String last_login;

    private String toJson() {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("USER_UID", this.USER_UID);
        jsonObject.put("data", this.data);
        jsonObject.put("last_login", this.last_login);
        return jsonObject.toJSONString();
    }

    public static void saveUser(long uid, String data, String last_login) {
        BackgroundExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // Looks up by uid as the key and creates a user with that uid when absent. data
                // and last_login are overwritten either way, including with null.
                User user = ObjectBoxManager.get(User.class, uid);
                if (user == null) {
                    user = new User();
                    user.USER_UID = uid;
                }
                user.data = data;
                user.last_login = last_login;
                ObjectBoxManager.putEntity(user, User.class);
            }
        });
    }
}
