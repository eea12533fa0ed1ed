/*
 * Sends HTTP requests on behalf of Lua-side code and returns each result as an "HTTPCALL" event
 * carrying the caller's api tag plus either the response text or "failed". Both entry points hop
 * onto BackgroundExecutor, ask HttpClient for an OkHttp Call built from the same raw JSON string
 * (url and timeouts), and enqueue it. POST requests first go through buildRequestBody, which
 * copies selected fields, signs them with an MD5 over a canonical string from buildSignString,
 * then appends device and install fields. HttpClient.getInstance must have run beforehand, or no
 * request is made and no event is sent.
 */
package app.network;

import app.support.AppHelper;

import android.os.Build;

import com.zalrinex.base.MainEntry;
import com.zalrinex.rmpcs.debug.AppUtils;
import com.zalrinex.rmpcs.debug.FirebaseApi;
import com.zalrinex.rmpcs.debug.MaYa;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import common.BackgroundExecutor;

/**
 * 简单的HTTP请求工具
 * 请求结果通过HTTPCALL事件回传
 */
public abstract class ApiRequester {

    /**
     * Fire-and-forget GET; json must carry at least "url" and may carry "timeout", both read in
     * HttpClient.buildGetCall. The api string is echoed back in the event so the Lua side can
     * match the reply to its request.
     */
    public static void getAsync(final String json,final String api)
    {
        BackgroundExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // A null call means HttpClient was never created or has been released; the method
                // then ends without sending any event.
                Call call = HttpClient.newGetCall(json);
                if (call == null) {
                    return;
                }
                call.enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {

                            // Transport failures (timeout, DNS, cancel from HttpClient.release)
                            // report the same "failed" payload as a non-2xx response.
                            Map<String,Object> bean = new HashMap<String,Object>();
                            bean.put("api",api);
                            bean.put("data","failed");
                            String jsonStr = JSON.toJSONString(bean);
                            AppUtils.sendEventToLua("HTTPCALL", jsonStr);
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        // Stays "failed" for non-2xx statuses or a missing body, so a body whose
                        // text is exactly "failed" looks the same to the receiver.
                        String responseText = "failed";
                        if (response.isSuccessful()){
                            ResponseBody body = response.body();
                            if (body != null){
                                responseText = body.string();
                                body.close();
                            }
                        }
                        response.close();
                        Map<String,Object> bean = new HashMap<String,Object>();
                        bean.put("api",api);
                        bean.put("data",responseText);
                        String jsonStr = JSON.toJSONString(bean);
                        AppUtils.sendEventToLua("HTTPCALL", jsonStr);
                    }
                });
            }
        });
    }

    /**
     * Lower-case hex with two digits per byte, e.g. {0x0A, 0xFF} gives "0aff"; returns null rather
     * than "" for a null or empty array.
     */
    private static String toHex(byte[] buffer) {
        StringBuilder sb = new StringBuilder();
        String s;
        if (buffer==null || buffer.length == 0) {
            return null;
        } else {
            for (byte aBuffer : buffer) {
                // Masking with 0xFF turns negative bytes into 0..255 so toHexString never yields
                // an "ffffff.." sign-extended form.
                s = Integer.toHexString(aBuffer & 0xFF);
                if (s.length() < 2) {
                    sb.append(0);
                }
                sb.append(s);
            }
        }
        return sb.toString();
    }

    /**
     * MD5 digests are 16 bytes, so a normal result is 32 hex chars; any exception leaves the ""
     * default.
     */
    private static String md5(String target) {
        String afterDigest = "";
        try {
            MessageDigest messageDigest = MessageDigest.getInstance("MD5");
            messageDigest.update(target.getBytes(StandardCharsets.UTF_8));
            afterDigest = toHex(messageDigest.digest());
        } catch (Exception ignored) {
        }
        return afterDigest;
    }


    /**
     * Builds the canonical string signed by buildRequestBody. Objects contribute key=value for
     * keys in sorted order, recursing into values; strings and numbers become "YH" + mtkey + their
     * letters and digits. Example with mtkey "k1" and {time:100, appid:5, mtkey:"k1"}: sorted keys
     * appid, mtkey, time give "appid=YHk15mtkey=YHk1k1time=YHk1100". null and Boolean values, and
     * any other type, contribute nothing, leaving just "key=". appid is passed along but not used
     * in the string.
     */
    private static String buildSignString(Object data, String mtkey,int appid){
        StringBuilder buffer = new StringBuilder();
        if (data == null || data instanceof Boolean){
            // null和布尔值不参与签名
        }
        else if (data instanceof String || data instanceof Number){
            // Only ASCII letters and digits survive, e.g. "1.0-b" becomes "10b", so punctuation
            // differences do not change the signature.
            String alphanumeric = String.valueOf(data).replaceAll("[^a-zA-Z0-9]","");
            buffer.append("YH");
            buffer.append(mtkey);
            buffer.append(alphanumeric);
        }
        else if(data instanceof JSONObject){
            JSONObject param = (JSONObject) data;
            // Removes "sig" from the object itself, so a stale signature is never signed into the
            // new one; the caller's object is changed.
            param.remove("sig");
            List<String> keys = new ArrayList<>(param.keySet());
            Collections.sort(keys);
            for(int i = 0; i < keys.size(); i++) {
                String key = keys.get(i);
                buffer.append(key);
                buffer.append("=");
                buffer.append(buildSignString(param.get(key),mtkey,appid));
            }
        }
        else if(data instanceof JSONArray){
            JSONArray array = (JSONArray) data;
            for (int i = 0; i < array.size(); i++){
                // Array elements are keyed by position, e.g. ["a","b"] gives
                // "0=YH<mtkey>a1=YH<mtkey>b", so element order matters.
                buffer.append(String.valueOf(i));
                buffer.append("=");
                buffer.append(buildSignString(array.get(i),mtkey,appid));
            }
        }
        return buffer.toString();
    }

    /**
     * rawData is the parsed request JSON; "mtkey", "time" and "version" are read without checks,
     * while "sesskey", "uid" and "params" are copied only when present.
     */
    public static RequestBody buildRequestBody(JSONObject rawData){
        int appid = AppHelper.getAppId();
        String mtkey = rawData.getString("mtkey");
        JSONObject params = new JSONObject();
        params.put("time",rawData.get("time"));
        params.put("version",rawData.get("version"));
        // appid comes from AppHelper, not from rawData, so the signed value is always the local
        // app id.
        params.put("appid",appid);
        if (rawData.containsKey("sesskey"))
        {
            params.put("sesskey",rawData.get("sesskey"));
        }
        if(rawData.containsKey("uid")){
            params.put("uid",rawData.get("uid"));
        }
        params.put("mtkey",mtkey);
        // The key is renamed from "params" to "param" in the body; a present but null "params" is
        // left out entirely.
        if (rawData.containsKey("params")){
            if(rawData.get("params") != null) {
                params.put("param", rawData.get("params"));
            }
        }
        // The signature covers only the fields put above this line; the device and install fields
        // added afterwards are sent unsigned, so moving a put across this line changes what the
        // server must verify.
        String sig = md5(buildSignString(params,mtkey,appid));
        params.put("sig",sig);

        params.put("gaId",AppHelper.getGaid());
        params.put("afId","");
        params.put("refUrl","");
        params.put("firebasetoken", FirebaseApi.token);
        params.put("deviceid",AppHelper.getDeviceId());
        params.put("devname",AppHelper.getModel());
        params.put("device_model",AppHelper.getModel());
        params.put("device_brand",AppHelper.getBrand());
        params.put("os",Build.PRODUCT);
        params.put("sysversion",AppHelper.getOsVersion());
        params.put("organic", AppHelper.getInstallType());
        params.put("AfGoogle", AppHelper.getInstallType());
        params.put("appName", AppUtils.getAppName());
        params.put("gclid", "");
        params.put("invite_code", AppHelper.getReferrer());
        params.put("firebaseId", MaYa.firebaseInstanceId);
        params.put("firebaseAnalyticsId",MaYa.analyticsInstanceId);
        params.put("gp_install_time", String.valueOf(MainEntry.installBeginTime));
        params.put("gp_install_server_time", String.valueOf(MainEntry.installBeginServerTime));

        params.put("af_campaign", "");
        params.put("af_mediaSource", "");

        MediaType mediaType = MediaType.parse("application/json; charset=utf-8");
        return RequestBody.create(params.toString(), mediaType);
    }

    /**
     * Fire-and-forget POST; the same json supplies the signed body fields here and the url and
     * timeouts in HttpClient.buildPostCall.
     */
    public static void postAsync(final String json,final  String api) {
        BackgroundExecutor.execute(new Runnable() {
            @Override
            public void run() {
                JSONObject rawData = JSON.parseObject(json);
                RequestBody requestBody = buildRequestBody(rawData);
                // The raw json is parsed a second time inside buildPostCall to read url, timeout
                // and readtimeout.
                Call call = HttpClient.newPostCall(json,requestBody);
                if (call == null) {
                    return;
                }
                call.enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        Map<String,Object> bean = new HashMap<String,Object>();
                        bean.put("api",api);
                        bean.put("data","failed");
                        String jsonStr = JSON.toJSONString(bean);
                        AppUtils.sendEventToLua("HTTPCALL", jsonStr);
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        String responseText = "failed";
                        if (response.isSuccessful()){
                            ResponseBody body = response.body();
                            if (body != null){
                                responseText = body.string();
                                body.close();
                            }
                        }
                        response.close();
                        // Same event shape as getAsync, with a String-only map since both values
                        // are strings.
                        Map<String,String> bean = new HashMap<String,String>();
                        bean.put("api",api);
                        bean.put("data",responseText);
                        String jsonStr = JSON.toJSONString(bean);
                        AppUtils.sendEventToLua("HTTPCALL", jsonStr);
                    }
                });

            }
        });

    }

}
