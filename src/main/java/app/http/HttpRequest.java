/*
 * Sends an HTTPS GET and returns its status code and body as an HttpResponse. The constructor
 * fixes the base URL and query parameters, and addHeader collects request headers beforehand.
 * execute joins the form-encoded parameters onto the URL, opens the connection with 10-second
 * connect and read timeouts, adds the headers and reads the whole body as UTF-8. Whatever stream
 * and connection were opened are closed whether the request succeeds or throws.
 */
package app.http;

import logging.AppLogger;

import network.NetworkPolicy;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

public class HttpRequest
{
   private final String url;
   /**
    * Keys and values are cast to String when the query is built, so other types fail with
    * ClassCastException; a null value is allowed.
    */
   private final Map params;
   private final Map headers;

   public HttpRequest(String url, Map params)
   {
      this.url = url;
      this.params = params;
      headers = new HashMap();
   }

   /**
    * Keys are appended as given; only values are UTF-8 form-encoded, and a null value yields
    * "key=". Example: {q: "a b", n: null} gives "q=a+b&n=" in the map's iteration order. An empty
    * map gives "".
    */
   private String buildQuery(Map params) throws UnsupportedEncodingException
   {
      StringBuilder query = new StringBuilder();

      Iterator paramIterator = params.entrySet().iterator();
      if (!paramIterator.hasNext())
      {
         return "";
      }

      Map.Entry param = (Map.Entry) paramIterator.next();
      query.append((String) param.getKey())
         .append("=")
         .append(param.getValue() == null ? "" : URLEncoder.encode((String) param.getValue(), "UTF-8"));

      while (paramIterator.hasNext())
      {
         param = (Map.Entry) paramIterator.next();
         query.append("&")
            .append((String) param.getKey())
            .append("=")
            .append(param.getValue() == null ? "" : URLEncoder.encode((String) param.getValue(), "UTF-8"));
      }

      return query.toString();
   }

   private String appendQuery(String url, Map params) throws UnsupportedEncodingException
   {
      String query = buildQuery(params);

      if (query.isEmpty())
      {
         return url;
      }

      return url.contains("?") ?
         url + ((url.endsWith("&") ? "" : "&") + query) :
         url + "?" + query;
   }

   /**
    * Collects the stream in chunks of up to 8192 chars until read returns -1; it does not close
    * the reader, which is left to the finally block in execute.
    */
   private String readStream(InputStream in) throws IOException
   {
      BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));

      char[] buffer = new char[8192];
      int read;

      StringBuilder out = new StringBuilder();

      while ((read = reader.read(buffer)) != -1)
      {
         out.append(buffer, 0, read);
      }

      return out.toString();
   }

   public HttpResponse execute() throws IOException
   {
      NetworkPolicy.permitNetwork();

      // Start as null so the finally block closes only what was actually opened.
      HttpsURLConnection con = null;
      InputStream in = null;
      int status;
      String response;

      try
      {
         String url = appendQuery(this.url, params);
         AppLogger.getInstance().info("GET Request URL: " + url);

         // The cast requires an https URL; any other scheme fails here with ClassCastException.
         con = (HttpsURLConnection) new URL(url).openConnection();

         con.setReadTimeout(10000);
         con.setConnectTimeout(10000);
         con.setRequestMethod("GET");

         Iterator iterator = headers.entrySet().iterator();
         while (iterator.hasNext())
         {
            Map.Entry header = (Map.Entry) iterator.next();
            con.addRequestProperty((String) header.getKey(), (String) header.getValue());
         }

         con.connect();

         // getInputStream throws for error responses, so their body is read from the error stream;
         // the finally block still closes the stream and disconnects.
         status = con.getResponseCode();
         in = status >= 400 ? con.getErrorStream() : con.getInputStream();
         // getErrorStream can return null, and a null stream yields a null body.
         response = in == null ? null : readStream(in);
      }
      finally
      {
         if (in != null)
         {
            in.close();
         }

         if (con != null)
         {
            con.disconnect();
         }
      }

      return new HttpResponse(status, response);
   }

   /**
    * Returns this so calls can be chained. Headers sit in a HashMap, so a repeated key replaces
    * the earlier value and headers are sent in no fixed order.
    */
   public HttpRequest addHeader(String key, String value)
   {
      headers.put(key, value);
      return this;
   }
}
