/*
 * Sends identity-task HTTP calls off the calling thread and reports each outcome only through
 * callback ids. Both senders take one JSON string with url, api_key and account_id and run on
 * BackgroundExecutor. They pass the response text to the success id, or "fail" to the error id,
 * through AppUtils.invokeLuaCallback. The POST path builds its body with buildTaskPayload, which
 * reads document file paths and inlines their bytes as Base64 through encodeFileBase64.
 */
package app.support;

import android.util.Base64;
import android.util.Log;

import common.BackgroundExecutor;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.zalrinex.rmpcs.debug.AppUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.UUID;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

public abstract class ApiRequests {
    /**
     * Reads the whole file in one read sized by available(). A read failure is only logged; a file
     * that can't be opened gives null, so its field is left out of the payload.
     */
    public static String encodeFileBase64(String path) {
        File file = new File(path);
        byte[] bytes = null;
        try {
            InputStream inputStream = new FileInputStream(file);
            int size = inputStream.available();
            bytes = new byte[size];
            inputStream.read(bytes);
            inputStream.close();
        } catch (Exception e) {
            AppUtils.logException(e);
        }
        return bytes == null ? null : Base64.encodeToString(bytes, Base64.DEFAULT);
    }

    /**
     * Parsing requestJson and building the request happen before the try block, so an exception
     * there ends the task without calling either id.
     */
    public static void sendGetRequest(final String requestJson, final int callback, final int error_code) {
        BackgroundExecutor.execute(new Runnable() {
            @Override
            public void run() {
                JSONObject params = JSON.parseObject(requestJson);
                String url = params.getString("url");
                Log.v("url : ", url);
                String apiKey = params.getString("api_key");
                String accountId = params.getString("account_id");
                Log.v("account_id : ", accountId);
                // A new client is built on every call, so no connection pool or settings are
                // shared between requests.
                OkHttpClient client = new OkHttpClient().newBuilder().build();
                Request request = new Request.Builder()
                        .url(url)
                        .method("GET", null)
                        .addHeader("api-key", apiKey)
                        .addHeader("Content-Type", "application/json")
                        .addHeader("account-id", accountId)
                        .build();
                Call call = client.newCall(request);
                // try-with-resources closes the response on every exit, including the early return
                // after a callback.
                try (Response response = call.execute()) {
                    // A non-2xx status or a missing body falls through to the error id with the
                    // text "fail".
                    if (response.isSuccessful()) {
                        ResponseBody responseBody = response.body();
                        if (responseBody != null) {
                            String responseString = responseBody.string();
                            responseBody.close();
                            Log.v("get response  ", responseString);
                            // Any successful status other than 200, e.g. 204, still delivers the
                            // body text, but to error_code instead of callback.
                            int callbackId = (response.code() == 200 && response.body() != null) ? callback : error_code;
                            AppUtils.invokeLuaCallback(callbackId, responseString);
                            return;
                        }
                    }
                    AppUtils.invokeLuaCallback(error_code, "fail");
                } catch (Exception e) {
                    AppUtils.logException(e);
                    // After an exception the error id is called only when positive, so 0 or a
                    // negative id gets no reply here, unlike the non-success path above, which
                    // calls it regardless.
                    if (error_code > 0) {
                        AppUtils.invokeLuaCallback(error_code, "fail");
                    }
                }
            }
        });
    }

    /**
     * Builds the POST body: a fresh random task_id, group_id copied as given, and a data object
     * holding only the optional fields present and non-empty in params. document1 and document2
     * are file paths whose contents go in as Base64. E.g. {"group_id":"g","consent":"yes"} gives
     * task_id set to a random UUID, group_id "g" and data {"consent":"yes"}.
     */
    public static String buildTaskPayload(JSONObject params) {
        JSONObject initParams = new JSONObject();
        initParams.put("task_id", UUID.randomUUID().toString());
        initParams.put("group_id", params.getString("group_id"));
        JSONObject data = new JSONObject();
        String consent = params.getString("consent");
        if (consent != null && !consent.isEmpty() && !consent.equals("")) {
            data.put("consent", consent);
        }
        String document1 = params.getString("document1");
        if (document1 != null && !document1.isEmpty() && !document1.equals("")) {
            String enCodedImage = encodeFileBase64(document1);
            data.put("document1", enCodedImage);
        }
        String document2 = params.getString("document2");
        if (document2 != null && !document2.isEmpty() && !document2.equals("")) {
            String enCodedImage2 = encodeFileBase64(document2);
            data.put("document2", enCodedImage2);
        }
        String id_number = params.getString("id_number");
        if (id_number != null && !id_number.isEmpty() && !id_number.equals("")) {
            data.put("id_number", id_number);
        }
        String aadhaar_number = params.getString("aadhaar_number");
        if (aadhaar_number != null && !aadhaar_number.isEmpty() && !aadhaar_number.equals("")) {
            data.put("aadhaar_number", aadhaar_number);
        }
        String doc_type = params.getString("doc_type");
        if (doc_type != null && !doc_type.isEmpty() && !doc_type.equals("")) {
            data.put("doc_type", doc_type);
        }
        String nameOnCard = params.getString("name_on_card");
        if (nameOnCard != null && !nameOnCard.isEmpty() && !nameOnCard.equals("")) {
            data.put("name_on_card", nameOnCard);
        }
        initParams.put("data", data);
        // Only the task_id is logged, not the payload with its document data.
        Log.v("initParams  ", initParams.getString("task_id"));
        return initParams.toJSONString();
    }

    /**
     * Same flow as sendGetRequest, but the body comes from buildTaskPayload, so document files are
     * read and encoded on the background thread before the request is sent.
     */
    public static void sendPostRequest(final String requestJson, final int callback, final int error_code) {
        BackgroundExecutor.execute(new Runnable() {
            @Override
            public void run() {
                JSONObject params = JSON.parseObject(requestJson);
                String url = params.getString("url");
                OkHttpClient client = new OkHttpClient().newBuilder()
                        .build();
                MediaType mediaType = MediaType.parse("application/json");
                RequestBody requestBodyPost = RequestBody.create(buildTaskPayload(params), mediaType);
                Log.v("postReq", requestBodyPost.toString());
                Request request = new Request.Builder()
                        .url(url)
                        .method("POST", requestBodyPost)
                        .addHeader("Content-Type", "application/json")
                        .addHeader("account-id", params.getString("account_id"))
                        .addHeader("api-key", params.getString("api_key"))
                        .build();
                Call call = client.newCall(request);
                try (Response response = call.execute()) {
                    if (response.isSuccessful()) {
                        ResponseBody responseBody = response.body();
                        if (responseBody != null) {
                            String responseString = responseBody.string();
                            responseBody.close();
                            // Here both 200 and 202 count as success; another 2xx status such as
                            // 201 sends the body to error_code.
                            int callbackId = ((response.code() == 200 || response.code() == 202) && response.body() != null) ? callback : error_code;
                            AppUtils.invokeLuaCallback(callbackId, responseString);
                            return;
                        }
                    }
                    AppUtils.invokeLuaCallback(error_code, "fail");
                } catch (Exception e) {
                    AppUtils.logException(e);
                    if (error_code > 0) {
                        AppUtils.invokeLuaCallback(error_code, "fail");
                    }
                }
            }
        });
    }
}
