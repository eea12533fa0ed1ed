/*
 * Holds an immutable pair of a gRPC channel and call options for a client stub. Changing options
 * such as the deadline yields a new stub from the subclass's build instead of altering this one,
 * and StubFactory lets static helpers create concrete stubs.
 */
package app.rpc;

import io.grpc.CallOptions;
import io.grpc.Channel;

import java.util.concurrent.TimeUnit;

import com.google.common.base.Preconditions;

public abstract class AbstractStub
{
   private final Channel channel;
   private final CallOptions callOptions;

   protected AbstractStub(Channel channel, CallOptions callOptions)
   {
      this.channel = Preconditions.checkNotNull(channel, "channel");
      this.callOptions = Preconditions.checkNotNull(callOptions, "callOptions");
   }

   public final CallOptions getCallOptions()
   {
      return callOptions;
   }

   /** Returns the channel. */
   public final Channel getChannel()
   {
      return channel;
   }

   public final AbstractStub withDeadlineAfter(long duration, TimeUnit unit)
   {
      return build(channel, callOptions.withDeadlineAfter(duration, unit));
   }

   /**
    * Must return a new stub of the subclass's own type over the given channel and options.
    */
   protected abstract AbstractStub build(Channel channel, CallOptions callOptions);

   public interface StubFactory
   {
      AbstractStub create(Channel channel, CallOptions callOptions);
   }
}
