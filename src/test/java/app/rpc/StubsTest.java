/*
 * Tests this package's gRPC stub helpers with a channel that sends nothing and only records the
 * headers each call starts with. TestStub is the smallest BlockingStub, whose build answers a new
 * TestStub around given options. The tests check that blocking stubs carry the BLOCKING tag
 * without changing the caller's options, that a copy with a deadline keeps the tag, that a null
 * channel or null options are refused with the parameter's name, and that ExtraHeadersInterceptor
 * adds its headers to every call.
 */
package app.rpc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import io.grpc.CallOptions;
import io.grpc.Channel;
import io.grpc.ClientCall;
import io.grpc.ClientInterceptors;
import io.grpc.Metadata;
import io.grpc.MethodDescriptor;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class StubsTest {
    static class TestStub extends BlockingStub {
        TestStub(Channel channel, CallOptions callOptions) {
            super(channel, callOptions);
        }

        @Override
        protected AbstractStub build(Channel channel, CallOptions callOptions) {
            return new TestStub(channel, callOptions);
        }
    }

    /** A channel that records the headers each call starts with. */
    static class RecordingChannel extends Channel {
        final List<Metadata> started = new ArrayList<>();

        @Override
        public <Q, A> ClientCall<Q, A> newCall(MethodDescriptor<Q, A> method, CallOptions options) {
            // The call only records the headers given to start; no listener is ever called back
            // and messages are dropped.
            return new ClientCall<Q, A>() {
                @Override public void start(Listener<A> listener, Metadata headers) { started.add(headers); }
                @Override public void request(int n) {}
                @Override public void cancel(String message, Throwable cause) {}
                @Override public void halfClose() {}
                @Override public void sendMessage(Q message) {}
            };
        }

        @Override
        public String authority() {
            return "local";
        }
    }

    /**
     * MethodDescriptor needs a marshaller for each direction; the recording call never serializes,
     * so this one only has to exist.
     */
    private static final MethodDescriptor.Marshaller<String> TEXT = new MethodDescriptor.Marshaller<String>() {
        @Override public InputStream stream(String value) { return new ByteArrayInputStream(value.getBytes()); }
        @Override public String parse(InputStream stream) { return ""; }
    };

    @Test
    public void blockingStubsAreTaggedWithoutChangingTheCallersOptions() {
        Channel channel = new RecordingChannel();
        // withAuthority answers a new CallOptions, so mine can be checked afterwards for still
        // having no tag.
        CallOptions mine = CallOptions.DEFAULT.withAuthority("a");
        // TestStub::new fits the factory as a constructor taking a channel and call options.
        AbstractStub stub = BlockingStub.newStubWithOptions(TestStub::new, channel, mine);
        assertEquals(StubOptions.StubType.BLOCKING, stub.getCallOptions().getOption(StubOptions.STUB_TYPE_KEY));
        assertEquals("a", stub.getCallOptions().getAuthority());
        assertNull(mine.getOption(StubOptions.STUB_TYPE_KEY));
        // newStub without options keeps the very channel it was given.
        assertSame(channel, BlockingStub.newStub(TestStub::new, channel).getChannel());

        AbstractStub timed = stub.withDeadlineAfter(5, TimeUnit.SECONDS);
        // The deadline goes on a new stub only; the original keeps none, while the tag carries
        // over to the copy.
        assertNotSame(stub, timed);
        assertNull(stub.getCallOptions().getDeadline());
        assertEquals(StubOptions.StubType.BLOCKING, timed.getCallOptions().getOption(StubOptions.STUB_TYPE_KEY));
        // A delta of 1 allows for time passing between setting and reading: five seconds set may
        // read as 4 remaining.
        assertEquals(5, timed.getCallOptions().getDeadline().timeRemaining(TimeUnit.SECONDS), 1);
    }

    @Test
    public void stubsRefuseANullChannelOrOptions() {
        // Each NullPointerException carries the name of the null parameter as its exact message.
        assertEquals("channel", assertThrows(NullPointerException.class, () -> new TestStub(null, CallOptions.DEFAULT)).getMessage());
        assertEquals("callOptions", assertThrows(NullPointerException.class, () -> new TestStub(new RecordingChannel(), null)).getMessage());
    }

    @Test
    public void extraHeadersGoWithEveryCall() {
        Metadata.Key<String> key = Metadata.Key.of("x-app", Metadata.ASCII_STRING_MARSHALLER);
        Metadata extra = new Metadata();
        extra.put(key, "rummy");
        RecordingChannel recording = new RecordingChannel();
        // The interceptor sits in front of the recording channel, so the recorded headers are
        // those after it has added its own.
        Channel channel = ClientInterceptors.intercept(recording, ExtraHeadersInterceptor.createInterceptor(extra));
        MethodDescriptor<String, String> method = MethodDescriptor.<String, String>newBuilder()
                .setType(MethodDescriptor.MethodType.UNARY).setFullMethodName("game/Play")
                .setRequestMarshaller(TEXT).setResponseMarshaller(TEXT).build();
        // Each of the two calls starts with fresh empty headers, so finding the value in both
        // shows it is added every time, not only once.
        for (int i = 0; i < 2; i++) {
            channel.newCall(method, CallOptions.DEFAULT).start(new ClientCall.Listener<String>() {}, new Metadata());
        }
        assertEquals(2, recording.started.size());
        assertEquals("rummy", recording.started.get(0).get(key));
        assertEquals("rummy", recording.started.get(1).get(key));
    }
}
