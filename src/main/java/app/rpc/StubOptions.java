/*
 * Holds the call-option key that records what kind of stub made a call; BlockingStub puts BLOCKING
 * under it on a copy of the caller's options, as StubsTest checks.
 */
package app.rpc;

import io.grpc.CallOptions;

/**
 * Tags the call options of a stub with the kind of stub that made them.
 */
public abstract class StubOptions
{
   public static final CallOptions.Key<StubType> STUB_TYPE_KEY = CallOptions.Key.create("internal-stub-type");

   public enum StubType
   {
      BLOCKING
   }
}
