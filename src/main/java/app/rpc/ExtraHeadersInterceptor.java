/*
 * Builds a gRPC client interceptor that adds one fixed set of metadata to the headers of every
 * call it wraps. Each intercepted call is created on the next channel and wrapped, so that when it
 * starts the extra headers are merged in before the call is forwarded.
 */
package app.rpc;

import io.grpc.CallOptions;
import io.grpc.Channel;
import io.grpc.ClientCall;
import io.grpc.ClientInterceptor;
import io.grpc.ForwardingClientCall;
import io.grpc.Metadata;
import io.grpc.MethodDescriptor;

import com.google.common.base.Preconditions;

public abstract class ExtraHeadersInterceptor
{
   public static ClientInterceptor createInterceptor(Metadata extraHeaders)
   {
      return new HeadersClientInterceptor(extraHeaders);
   }

   private static final class HeadersClientInterceptor implements ClientInterceptor
   {
      private final Metadata extraHeaders;

      HeadersClientInterceptor(Metadata extraHeaders)
      {
         this.extraHeaders = Preconditions.checkNotNull(extraHeaders, "extraHeaders");
      }

      @Override
      public ClientCall interceptCall(MethodDescriptor method, CallOptions callOptions, Channel next)
      {
         return new HeaderAddingClientCall(next.newCall(method, callOptions));
      }

      private final class HeaderAddingClientCall extends ForwardingClientCall.SimpleForwardingClientCall
      {
         HeaderAddingClientCall(ClientCall call)
         {
            super(call);
         }

         @Override
         public void start(ClientCall.Listener responseListener, Metadata headers)
         {
            // Merging must happen before super.start, because headers are sent when the call
            // starts; the shared extraHeaders object is only read here, not modified.
            headers.merge(extraHeaders);

            super.start(responseListener, headers);
         }
      }
   }
}
