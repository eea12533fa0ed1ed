/*
 * Tests ApiRequests' GET and POST helpers against a MockWebServer in a launched app. Each call
 * takes a JSON request with the URL, api_key and account_id, plus a success id and an error id;
 * the answer arrives as a message under one of those ids, which received reads. The tests check
 * which status goes to which id, that a failed call answers only a positive error id, and the POST
 * task payload: a random UUID task id, the group id, and a data map in which a document path
 * becomes the Base64 of the file.
 */
package app.support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.zalrinex.base.AppTestBase;
import com.zalrinex.base.MainEntry;

import java.io.File;
import java.nio.file.Files;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

public class ApiRequestsTest extends AppTestBase {
    private final MockWebServer server = new MockWebServer();

    @Before
    public void game() {
        launch();
    }

    @After
    public void stop() throws Exception {
        server.shutdown();
    }

    private String request(String extra) {
        return "{\"url\":\"" + server.url("/kyc") + "\",\"api_key\":\"key\",\"account_id\":\"acc\"" + extra + "}";
    }

    @Test
    public void getAnswersTheCallbackOnlyFor200() throws Exception {
        server.enqueue(new MockResponse().setBody("ok"));
        server.enqueue(new MockResponse().setResponseCode(201).setBody("created"));
        server.enqueue(new MockResponse().setResponseCode(500).setBody("boom"));
        // Three answers are queued; each of the three calls below takes the next one.
        AppHelper.requestGet(request(""), 1, 2);
        await(() -> received("1") != null);
        RecordedRequest recorded = server.takeRequest();
        // The request's api_key and account_id go out as the api-key and account-id headers.
        assertEquals("key", recorded.getHeader("api-key"));
        assertEquals("acc", recorded.getHeader("account-id"));
        assertEquals("ok", received("1"));
        ApiRequests.sendGetRequest(request(""), 3, 4);
        await(() -> received("4") != null);
        // 201 is not 200, so the body goes to the error id 4 rather than the success id 3.
        assertEquals("created", received("4"));
        ApiRequests.sendGetRequest(request(""), 5, 6);
        await(() -> received("6") != null);
        // For a 500 the error id gets fail, not the body boom.
        assertEquals("fail", received("6"));
    }

    @Test
    public void aFailedCallAnswersOnlyAPositiveErrorId() throws Exception {
        String request = request("");
        // After shutdown every call fails to connect.
        server.shutdown();
        // The two calls with error id 0 report nothing, as the check for 0 below shows; only the
        // call with id 2 answers.
        ApiRequests.sendGetRequest(request, 1, 0);
        ApiRequests.sendPostRequest(request, 1, 0);
        ApiRequests.sendPostRequest(request, 1, 2);
        await(() -> received("2") != null);
        assertEquals("fail", received("2"));
        assertNull(received("0"));
    }

    @Test
    public void postSendsTheTaskPayloadAndAccepts202() throws Exception {
        File document = new File(MainEntry.instance.getFilesDir(), "id.jpg");
        Files.write(document.toPath(), new byte[] {1, 2, 3, 4});
        server.enqueue(new MockResponse().setResponseCode(202).setBody("queued"));
        // document2 names a file that does not exist and id_number is empty; data ends with four
        // fields, of which consent, doc_type and the encoded document1 are checked and document2
        // is absent.
        AppHelper.requestPost(request(",\"group_id\":\"g\",\"consent\":\"Y\",\"document1\":\"" + document + "\","
                + "\"document2\":\"" + new File(document.getParent(), "gone.jpg") + "\",\"id_number\":\"\","
                + "\"aadhaar_number\":\"123456789012\",\"doc_type\":\"aadhaar\""), 1, 2);
        await(() -> received("1") != null);
        assertEquals("queued", received("1"));
        RecordedRequest recorded = server.takeRequest(5, TimeUnit.SECONDS);
        assertEquals("acc", recorded.getHeader("account-id"));
        JSONObject payload = JSON.parseObject(recorded.getBody().readUtf8());
        // UUID.fromString throws on text that is not a UUID, so this line is the check.
        UUID.fromString(payload.getString("task_id"));
        assertEquals("g", payload.getString("group_id"));
        JSONObject data = payload.getJSONObject("data");
        assertEquals(4, data.size());
        assertEquals("Y", data.getString("consent"));
        assertEquals("aadhaar", data.getString("doc_type"));
        // Base64.DEFAULT adds line breaks, so the expected text is encoded with the same flag.
        assertEquals(Base64.encodeToString(new byte[] {1, 2, 3, 4}, Base64.DEFAULT), data.getString("document1"));
        assertFalse(data.containsKey("document2"));
        // No log line may contain the Aadhaar number sent in the request.
        assertTrue(ShadowLog.getLogs().stream().noneMatch(log -> log.msg.contains("123456789012")));
    }
}
