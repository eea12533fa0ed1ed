/*
 * Sends info messages to the Android log under the fixed tag AppLogger, through one instance made
 * when the class loads.
 */
package logging;

import android.util.Log;

public class AppLogger
{
   private static final AppLogger instance = new AppLogger();

   public static AppLogger getInstance()
   {
      return instance;
   }

   public void info(String message)
   {
      Log.i("AppLogger", message);
   }
}
