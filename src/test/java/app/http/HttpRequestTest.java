/*
 * Runs HttpRequest against a local HTTPS MockWebServer whose self-made certificate the default
 * HttpsURLConnection socket factory is told to trust. The first request checks that parameters are
 * appended to the URL's own query in map order, headers are sent, the full URL is logged, and
 * execute loosens a StrictMode policy that would otherwise kill the process on network use. The
 * second checks that an error status still yields its body and that an empty map adds no query.
 */
package app.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.StrictMode;

import java.net.InetAddress;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class HttpRequestTest {
    @Test
    public void httpsGetWithQueryAndHeaders() throws Exception {
        // The canonical name of localhost goes into the certificate as its alternative name, so
        // hostname checking accepts the host that server.url puts in the URLs.
        String host = InetAddress.getByName("localhost").getCanonicalHostName();
        HeldCertificate certificate = new HeldCertificate.Builder().addSubjectAlternativeName(host).build();
        HandshakeCertificates serverCertificates = new HandshakeCertificates.Builder().heldCertificate(certificate).build();
        HandshakeCertificates clientCertificates = new HandshakeCertificates.Builder()
                .addTrustedCertificate(certificate.certificate()).build();
        // Changes the process-wide default, so any HttpsURLConnection made without a factory of
        // its own trusts the test certificate.
        HttpsURLConnection.setDefaultSSLSocketFactory(clientCertificates.sslSocketFactory());
        MockWebServer server = new MockWebServer();
        // The false argument tells the server not to act as a tunnelling proxy.
        server.useHttps(serverCertificates.sslSocketFactory(), false);
        server.enqueue(new MockResponse().setResponseCode(203).setBody("answer"));
        // penaltyDeath kills the process on any network use from this thread under this policy, so
        // reaching the assertions proves execute allowed the network first.
        StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().detectNetwork().penaltyDeath().build());

        // A LinkedHashMap keeps q before n, which fixes the expected query order.
        Map<String, String> params = new LinkedHashMap<>();
        params.put("q", "a b");
        params.put("n", null);
        String url = server.url("/find?x=1").toString();
        HttpResponse response = new HttpRequest(url, params).addHeader("token", "t").execute();

        assertEquals(203, response.status);
        assertEquals("answer", response.body);
        RecordedRequest recorded = server.takeRequest();
        // The new pairs follow the existing x=1 after an ampersand; the space in a b is
        // form-encoded as a plus sign, and the null value of n becomes n= with nothing after it.
        assertEquals("/find?x=1&q=a+b&n=", recorded.getPath());
        assertEquals("t", recorded.getHeader("token"));
        assertTrue(ShadowLog.getLogsForTag("AppLogger").get(0).msg.endsWith(url + "&q=a+b&n="));
        // The policies are compared through their text; the expected one is the test's policy with
        // permitNetwork added, so execute changed nothing else.
        assertEquals(new StrictMode.ThreadPolicy.Builder().detectNetwork().penaltyDeath().permitNetwork().build().toString(),
                StrictMode.getThreadPolicy().toString());

        server.enqueue(new MockResponse().setResponseCode(404).setBody("missing"));
        response = new HttpRequest(server.url("/gone").toString(), new HashMap()).execute();
        // An error status does not throw: execute still answers with the 404 and the body the
        // server sent.
        assertEquals(404, response.status);
        assertEquals("missing", response.body);
        assertEquals("/gone", server.takeRequest().getPath());
        server.shutdown();
    }
}
