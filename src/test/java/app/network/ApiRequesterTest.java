/*
 * Tests ApiRequester's asynchronous GET and POST against a MockWebServer in an app launched by
 * AppTestBase. Each request is a JSON text with the URL and two timeouts; every call ends in one
 * HTTPCALL message holding the api name and either the answer body or failed, which the tests wait
 * for with await and read with received. POST bodies are gzip-compressed JSON to which appid and
 * device facts are added and whose sig is replaced by an MD5 over the other fields;
 * HttpClient.release cancels calls in flight and stops later ones.
 */
package app.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import app.support.AppHelper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.zalrinex.base.AppTestBase;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class ApiRequesterTest extends AppTestBase {
    private final MockWebServer server = new MockWebServer();

    @Before
    public void focusedGame() {
        launch();
    }

    @After
    public void stop() throws Exception {
        server.shutdown();
    }

    private String request(String extra) {
        // extra is spliced in as further fields after readtimeout, so a non-empty value must begin
        // with a comma.
        return "{\"url\":\"" + server.url("/api") + "\",\"timeout\":-1,\"readtimeout\":-1" + extra + "}";
    }

    private static String md5(String text) throws Exception {
        byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
        // A positive BigInteger over the digest, printed with %032x, keeps leading zeros and gives
        // the 32 hex digits of an MD5.
        return String.format("%032x", new BigInteger(1, digest));
    }

    @Test
    public void postSendsASignedGzippedBodyAndAnswersHttpCall() throws Exception {
        server.enqueue(new MockResponse().setBody("{\"ok\":1}"));
        // logEventRemote ends in the POST checked below, with login as the api name; the old sig
        // is sent in only to be replaced.
        AppHelper.logEventRemote(request(",\"time\":1,\"version\":\"1.0\",\"sesskey\":\"s\",\"uid\":5,\"mtkey\":\"k\","
                + "\"sig\":\"old\",\"params\":{\"b\":1,\"a\":\"x-y\",\"list\":[true,\"z\"]}"), "login");
        RecordedRequest recorded = server.takeRequest(5, TimeUnit.SECONDS);
        assertEquals("POST", recorded.getMethod());
        assertEquals("gzip", recorded.getHeader("Content-Encoding"));
        // The body is gzip-compressed, so it is inflated before it is parsed.
        JSONObject body = JSON.parseObject(new String(new GZIPInputStream(recorded.getBody().inputStream()).readAllBytes(), "UTF-8"));
        // In the expected signed text appid 1001 is added, sig is left out, keys are in
        // alphabetical order, the nested params are flattened under the name param with their own
        // keys sorted, and punctuation is dropped from values, so x-y becomes xy and 1.0 becomes
        // 10.
        String signed = "appid=YHk1001mtkey=YHkkparam=a=YHkxyb=YHk1list=0=1=YHkzsesskey=YHkstime=YHk1uid=YHk5version=YHk10";
        assertEquals(md5(signed), body.getString("sig"));
        assertEquals(1001, body.getIntValue("appid"));
        assertEquals("s", body.getString("sesskey"));
        // deviceid and gp_install_time depend on the device, so only their presence is checked.
        assertTrue(body.containsKey("deviceid") && body.containsKey("gp_install_time"));
        await(() -> received("HTTPCALL") != null);
        // data holds the answer body as a JSON string; comparing parsed objects makes field order
        // irrelevant.
        assertEquals(JSON.parseObject("{\"api\":\"login\",\"data\":\"{\\\"ok\\\":1}\"}"), JSON.parseObject(received("HTTPCALL")));
    }

    @Test
    public void withoutSessionTheBodyLeavesThemOut() throws Exception {
        server.enqueue(new MockResponse().setResponseCode(500));
        // No sesskey or uid is given and params is null, so the signed text holds only appid,
        // mtkey, time and version.
        ApiRequester.postAsync(request(",\"time\":2,\"version\":\"v\",\"mtkey\":\"k\",\"params\":null"), "log");
        JSONObject body = JSON.parseObject(new String(new GZIPInputStream(server.takeRequest(5, TimeUnit.SECONDS)
                .getBody().inputStream()).readAllBytes(), "UTF-8"));
        assertTrue(!body.containsKey("sesskey") && !body.containsKey("uid") && !body.containsKey("param"));
        assertEquals(md5("appid=YHk1001mtkey=YHkktime=YHk2version=YHkv"), body.getString("sig"));
        await(() -> received("HTTPCALL") != null);
        // A 500 counts as a failure, so data is failed rather than the empty body.
        assertEquals("failed", JSON.parseObject(received("HTTPCALL")).getString("data"));
    }

    @Test
    public void theReadTimeoutOverrideFailsASlowAnswer() {
        server.enqueue(new MockResponse().setBody("late").setHeadersDelay(2, TimeUnit.SECONDS));
        // A readtimeout of 300 makes an answer whose headers come 2 seconds late fail, while the
        // -1 used by the other tests lets normal answers through.
        ApiRequester.postAsync("{\"url\":\"" + server.url("/api") + "\",\"timeout\":-1,\"readtimeout\":300,\"mtkey\":\"k\"}", "slow");
        await(() -> received("HTTPCALL") != null);
        assertEquals("failed", JSON.parseObject(received("HTTPCALL")).getString("data"));
    }

    @Test
    public void getAnswersHttpCallAndFailsOnANetworkError() throws Exception {
        server.enqueue(new MockResponse().setBody("fine"));
        // trackEvent sends a GET, the first checks below show.
        AppHelper.trackEvent(request(""), "track");
        await(() -> received("HTTPCALL") != null);
        assertEquals("GET", server.takeRequest().getMethod());
        assertEquals("fine", JSON.parseObject(received("HTTPCALL")).getString("data"));
        String url = request("");
        // After shutdown the port refuses connections; the earlier HTTPCALL held fine, so the wait
        // is for a newer one that reports failed.
        server.shutdown();
        ApiRequester.getAsync(url, "track");
        await(() -> received("HTTPCALL").contains("failed"));
    }

    @Test
    public void releaseCancelsRunningCallsAndLaterOnesAreNotMade() throws Exception {
        server.enqueue(new MockResponse().setBody("late").setHeadersDelay(3, TimeUnit.SECONDS));
        ApiRequester.getAsync(request(""), "slow");
        // Waiting until the server holds the request makes release hit a call already in flight,
        // which the 3-second header delay keeps open.
        server.takeRequest(5, TimeUnit.SECONDS);
        HttpClient.release();
        await(() -> received("HTTPCALL") != null);
        assertEquals("failed", JSON.parseObject(received("HTTPCALL")).getString("data"));

        ApiRequester.getAsync(request(""), "after");
        ApiRequester.postAsync(request(",\"mtkey\":\"k\""), "after");
        drain();
        // Neither call made after release reached the server, and only the cancelled call
        // reported, so HTTPCALL came once.
        assertEquals(1, server.getRequestCount());
        assertEquals(1, times("HTTPCALL"));
        // Calls getInstance again, as MainEntry.onCreate does at start, so the client is set up
        // for whatever runs next.
        HttpClient.getInstance();
    }
}
