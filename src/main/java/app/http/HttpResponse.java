/*
 * Carries one HTTP answer as two final public fields that the constructor sets once and nothing
 * changes afterwards.
 */
package app.http;

/**
 * What HttpRequest.execute answers: the status code and the body text.
 */
public class HttpResponse
{
   public final int status;
   public final String body;

   public HttpResponse(int status, String body)
   {
      this.status = status;
      this.body = body;
   }
}
