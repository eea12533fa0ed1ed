/*
 * Loosens the StrictMode policy of the calling thread only; it builds from the current policy, so
 * every other detection and penalty stays as it was.
 */
package network;

import android.os.StrictMode;

public abstract class NetworkPolicy
{
   /**
    * Lets the calling thread use the network, which StrictMode may refuse on the main thread.
    */
   public static void permitNetwork()
   {
      StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder(StrictMode.getThreadPolicy())
         .permitNetwork()
         .build());
   }
}
