/*
 * Builds an HTTP/1.1 request as text from a method, path, query and header table set beforehand.
 * prepareRequest writes the request line and every stored header. For POST it adds Content-Type
 * and Content-Length when they are absent, then sends the query as the body; the result is also
 * kept in request. reset returns every field to its starting value so the object can be reused.
 */
package com.soltato.httpclient;

import java.util.Enumeration;
import java.util.Hashtable;

public class DSHttpRequest {
   private String request;
   /**
    * setMethod stores the method upper-cased. prepareRequest compares it to "GET" ignoring case
    * but to "POST" exactly.
    */
   private String method = "GET";
   private String path;
   private String query = "";
   /**
    * Maps header name to value. A second addHeader with the same name replaces the first, and
    * Hashtable gives no fixed output order.
    */
   private Hashtable headers;
   private static String httpVersion = "HTTP/1.1";
   private static String lineSeparator = "\r\n";

   public DSHttpRequest() {
      this.headers = new Hashtable();
   }

   public void addHeader(String name, String value) {
      // Null names or values are dropped without error, since Hashtable rejects nulls.
      if(name != null && value != null) {
         this.headers.put(name, value);
      }

   }

   public String prepareRequest() throws Exception {
      StringBuffer buffer = new StringBuffer();
      // An empty or unset path becomes "/", and that change stays in the field.
      if(this.path == null || this.path.length() == 0) {
         this.path = "/";
      }

      buffer.append(this.method).append(" ").append(this.path);
      // For GET the query follows the path, with "?" added only if the path has none. For example,
      // "/a" and "b=1" give "/a?b=1".
      if("GET".equalsIgnoreCase(this.method) && this.query != null && this.query.length() > 0) {
         if(this.path.indexOf("?") < 0) {
            buffer.append("?");
         }

         buffer.append(this.query);
      }

      buffer.append(" ").append(httpVersion);
      buffer.append(lineSeparator);
      // The loop also records any Content-Type and Content-Length the caller set, matched by exact
      // case, so the POST defaults below are not written twice.
      Enumeration headerNames = this.headers.keys();
      String contentType = null;
      String contentLength = null;

      while(headerNames.hasMoreElements()) {
         String name = (String)headerNames.nextElement();
         buffer.append(name).append(": ");
         buffer.append(this.headers.get(name)).append(lineSeparator);
         if("Content-Type".equals(name)) {
            contentType = (String)this.headers.get(name);
         }

         if("Content-Length".equals(name)) {
            contentLength = (String)this.headers.get(name);
         }
      }

      // A POST body without its own Content-Type is sent as a form.
      if(this.query != null && "POST".equals(this.method) && contentType == null) {
         buffer.append("Content-Type: application/x-www-form-urlencoded");
         buffer.append(lineSeparator);
      }

      // The length counts the query plus the trailing CRLF, e.g. "a=1" gives 5. A blank line ends
      // the headers.
      if(this.query != null && "POST".equals(this.method)) {
         if(contentLength == null) {
            buffer.append("Content-Length: ").append(this.query.length() + 2);
            buffer.append(lineSeparator);
         }

         buffer.append(lineSeparator);

         buffer.append(this.query);
         buffer.append(lineSeparator);
      }

      // This CRLF ends the headers for non-POST requests; for POST it comes after the body.
      this.request = buffer.append(lineSeparator).toString();
      return this.request;
   }

   public void reset() {
      this.method = "GET";
      this.path = "";
      this.query = "";
      this.headers.clear();
      this.request = "";
   }

   public void setMethod(String method) {
      // Throws NullPointerException on a null method.
      this.method = method.toUpperCase();
   }

   public void setPath(String path) {
      this.path = path;
   }

   public void setQuery(String query) {
      this.query = query;
   }
}
