/*
 * Creates stubs through a StubFactory with their call options tagged as the blocking stub type;
 * newStub starts from CallOptions.DEFAULT.
 */
package app.rpc;

import io.grpc.CallOptions;
import io.grpc.Channel;

public abstract class BlockingStub extends AbstractStub
{
   protected BlockingStub(Channel channel, CallOptions callOptions)
   {
      super(channel, callOptions);
   }

   public static AbstractStub newStub(AbstractStub.StubFactory factory, Channel channel)
   {
      return newStubWithOptions(factory, channel, CallOptions.DEFAULT);
   }

   public static AbstractStub newStubWithOptions(AbstractStub.StubFactory factory, Channel channel, CallOptions callOptions)
   {
      // withOption returns a new CallOptions, so the caller's options are left unchanged.
      return factory.create(channel, callOptions.withOption(StubOptions.STUB_TYPE_KEY, StubOptions.StubType.BLOCKING));
   }
}
