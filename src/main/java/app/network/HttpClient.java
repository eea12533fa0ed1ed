/*
 * Holds a lazily created, process-wide pair of OkHttp clients configured for HTTP/1.1, no
 * automatic retry and 6000 ms connect, read and write timeouts. The main client also gzips request
 * bodies and resolves hosts through SystemDnsLookup. The static newGetCall and newPostCall parse
 * the caller's JSON for the URL and optional timeout overrides and return a Call only while an
 * instance exists. getInstance creates it, release cancels every queued and running call and drops
 * it, and all of these lock HttpClient.class, so building a call never overlaps a release.
 */
package app.network;

import android.text.TextUtils;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import okhttp3.Call;
import okhttp3.Dispatcher;
import okhttp3.Dns;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import okio.BufferedSink;
import okio.GzipSink;
import okio.Okio;

public class HttpClient {

    /**
     * Used for every call built here; per-request timeouts derive a child client from it via
     * newBuilder, which keeps its interceptor and DNS.
     */
    private OkHttpClient client;
    private OkHttpClient plainClient;
    private static HttpClient instance;

    /**
     * Private: the only way to build one is getInstance. Any builder exception is swallowed and
     * leaves the fields null.
     */
    private HttpClient() {
        try {
            client = new OkHttpClient.Builder()
                    .retryOnConnectionFailure(false)
                    .protocols(Collections.singletonList(Protocol.HTTP_1_1))
                    .connectTimeout(6000, TimeUnit.MILLISECONDS)
                    .readTimeout(6000, TimeUnit.MILLISECONDS)
                    .writeTimeout(6000, TimeUnit.MILLISECONDS)
                    .addInterceptor(new GzipRequestInterceptor())
                    .dns(new SystemDnsLookup())
                    .build();
            plainClient = new OkHttpClient.Builder()
                    .protocols(Collections.singletonList(Protocol.HTTP_1_1))
                    .retryOnConnectionFailure(false)
                    .connectTimeout(6000, TimeUnit.MILLISECONDS)
                    .readTimeout(6000, TimeUnit.MILLISECONDS)
                    .writeTimeout(6000, TimeUnit.MILLISECONDS)
                    .build();
        } catch (Exception ignored) {
        }
    }

    /*
    取消所有请求并释放客户端
     */
    public static void release() {
        // Same lock as getInstance and the synchronized static methods, so no call can be built
        // from a half-released instance.
        synchronized (HttpClient.class) {
            if (instance != null) {
                Dispatcher dispatcher = instance.client.dispatcher();
                for (Call call : dispatcher.queuedCalls()) {
                    call.cancel();
                }
                for (Call call : dispatcher.runningCalls()) {
                    call.cancel();
                }
                // After release, newGetCall and newPostCall return null until getInstance is
                // called again.
                instance.client = null;
                dispatcher = instance.plainClient.dispatcher();
                for (Call call : dispatcher.queuedCalls()) {
                    call.cancel();
                }
                for (Call call : dispatcher.runningCalls()) {
                    call.cancel();
                }
                instance.plainClient = null;
                instance = null;
            }
        }
    }

    /**
     * Reads "url" and "timeout" from the caller's JSON; only the connect timeout is adjustable for
     * GET.
     */
    private Call buildGetCall(String rawJson) {
        JSONObject rawData = JSON.parseObject(rawJson);
        String url = rawData.getString("url");
        int timeout = rawData.getIntValue("timeout");
        OkHttpClient tmpClient = client;
        // Only -1 keeps the default 6000 ms; a missing key reads as 0 through getIntValue, which
        // OkHttp treats as no connect timeout.
        if (timeout != -1) {
            tmpClient = client.newBuilder()
                    .connectTimeout(timeout, TimeUnit.MILLISECONDS)
                    .build();
        }
        return tmpClient.newCall(new Request.Builder()
                .get()
                .addHeader("Content-Type", "application/json")
                .addHeader("Connection", "Keep-Alive")
                .url(url)
                .build());
    }

    /**
     * Must be called once before any request, since the static call builders do not create the
     * instance themselves.
     */
    public static HttpClient getInstance() {
        synchronized (HttpClient.class) {
            if (instance == null) {
                instance = new HttpClient();
            }
            return instance;
        }
    }

    /**
     * Returns null instead of building when no instance exists, which ApiRequester uses to skip
     * the request.
     */
    public static synchronized Call newGetCall(String rawJson) {
        HttpClient httpClient = instance;
        if (httpClient == null) {
            return null;
        }
        return httpClient.buildGetCall(rawJson);
    }

    private Call buildPostCall(String rawJson, RequestBody requestBody) {
        OkHttpClient tmpClient = client;
        JSONObject rawData = JSON.parseObject(rawJson);
        String url = rawData.getString("url");
        int timeout = rawData.getIntValue("timeout");
        int readTimeout = rawData.getIntValue("readtimeout");
        // "timeout" sets the connect timeout; "readtimeout" sets both read and write. As with GET,
        // a missing key reads as 0 and counts as an override.
        if (timeout != -1 || readTimeout != -1) {
            OkHttpClient.Builder builder = client.newBuilder();
            if (timeout != -1) {
                builder.connectTimeout(timeout, TimeUnit.MILLISECONDS);
            }
            if (readTimeout != -1) {
                builder.readTimeout(readTimeout, TimeUnit.MILLISECONDS);
                builder.writeTimeout(readTimeout, TimeUnit.MILLISECONDS);
            }
            tmpClient = builder.build();
        }
        return tmpClient.newCall(new Request.Builder()
                .url(url)
                .addHeader("Content-Type", "application/json")
                .addHeader("Connection", "Keep-Alive")
                .post(requestBody)
                .build());
    }

    public static synchronized Call newPostCall(String rawJson, RequestBody requestBody) {
        HttpClient httpClient = instance;
        if (httpClient == null) {
            return null;
        }
        return httpClient.buildPostCall(rawJson, requestBody);
    }

    /**
     * Gzips any request that has a body and no Content-Encoding header; GET requests built here
     * have no body and pass through unchanged.
     */
    static class GzipRequestInterceptor implements Interceptor {
        private RequestBody gzipBody(final RequestBody body) {

            return new RequestBody() {
                @Override
                public MediaType contentType() {
                    return body.contentType();
                }

                @Override
                public long contentLength() {
                    // The compressed size is unknown until the body is written, so -1 lets OkHttp
                    // send it chunked.
                    return -1;
                }

                @Override
                public void writeTo(BufferedSink sink) throws IOException {
                    BufferedSink gzipSink = Okio.buffer(new GzipSink(sink));
                    body.writeTo(gzipSink);
                    // Closing the gzip sink writes the gzip trailer; without it the server would
                    // get a truncated stream.
                    gzipSink.close();
                }
            };
        }

        @Override
        public Response intercept(Chain chain) throws IOException {
            Request originalRequest = chain.request();
            // Skips bodiless requests and bodies the caller already encoded, so nothing is
            // compressed twice.
            if (originalRequest.body() == null
                    || originalRequest.header("Content-Encoding") != null) {
                return chain.proceed(originalRequest);
            }
            Request compressedRequest = null;
            try {
                RequestBody compressedBody = gzipBody(originalRequest.body());
                compressedRequest = originalRequest.newBuilder()
                        .header("Content-Encoding", "gzip")
                        .method(originalRequest.method(), compressedBody)
                        .build();
            } catch (Exception ignored) {
            }
            // Falls back to the uncompressed request if building the gzip version threw.
            return compressedRequest != null ? chain.proceed(compressedRequest) : chain.proceed(originalRequest);
        }
    }

    /**
     * Returns the system resolver's addresses followed by every IPv4 address again, so IPv4 hosts
     * appear twice and are retried after the full list.
     */
    static class SystemDnsLookup implements Dns {
        @Override
        public List<InetAddress> lookup(String hostname) throws UnknownHostException {
            if (!TextUtils.isEmpty(hostname)) {
                try {
                    // Copied into an ArrayList because the system result may not accept additions.
                    List<InetAddress> addrList = new ArrayList<>(Dns.SYSTEM.lookup(hostname));
                    InetAddress[] allAddresses = InetAddress.getAllByName(hostname);
                    for (InetAddress address : allAddresses) {
                        if (address instanceof Inet4Address) {
                            addrList.add(address);//添加ipv4
                        }
                    }
                    // getAllByName normally throws rather than returning an empty array, so the
                    // inner fallback is rarely reached.
                    if (allAddresses.length > 0) {
                        return addrList;
                    }
                    return Dns.SYSTEM.lookup(hostname);
                } catch (Exception ignored) {
                }
            }

            // Empty hostnames and any swallowed lookup error end here, where the system resolver's
            // own UnknownHostException reaches OkHttp.
            return Dns.SYSTEM.lookup(hostname);
        }
    }
}
