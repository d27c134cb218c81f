/*
 * Parses an HTTP status line and header block from a stream during construction, leaving the
 * stream at the start of the body. The status line goes to the subclass through parseStatusLine.
 * Each header line is appended to headers, and Content-Type, Content-Length and chunked
 * Transfer-Encoding are pulled out for the getters.
 */
package com.soltato.httpclient;

import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

public abstract class HttpHeaderReader {
   private String contentType;
   /**
    * -1 means no Content-Length header was seen.
    */
   private int contentLength;
   private boolean chunked;
   private StringBuffer headers;
   private LineInputStream reader;

   public HttpHeaderReader(InputStream input) throws IOException {
      // Set before readHeaders runs, because the constructor parses the whole block right away.
      this.contentLength = -1;
      this.chunked = false;
      this.headers = new StringBuffer();
      this.reader = new LineInputStream(input);
      this.readHeaders();
   }

   private static String valueFrom(String line, int offset) {
      return line.substring(offset).trim();
   }

   private void readHeaders() throws IOException {
      String statusLine = this.reader.readLine();
      this.parseStatusLine(statusLine);
      // Lines are stored ending in "\n", whatever terminator they arrived with.
      this.headers.append(statusLine + "\n");

      while(true) {
         String line = this.reader.readLine();
         // The blank line ends the headers. readLine also returns an empty string at end of
         // stream, so parsing stops there too.
         if(line.length() == 0) {
            return;
         }

         this.headers.append(line + "\n");
         // Header names are matched in any case, with exactly one space after the colon.
         // Connection, Server and Host values are read but not kept.
         String name = line.toLowerCase(Locale.ROOT);
         if(name.startsWith("connection: ")) {
            valueFrom(line, 12);
         } else if(name.startsWith("server: ")) {
            valueFrom(line, 8);
         } else if(name.startsWith("content-type: ")) {
            this.contentType = valueFrom(line, 14);
         } else if(name.startsWith("content-length: ")) {
            // A non-numeric value throws NumberFormatException, which escapes the constructor.
            this.contentLength = Integer.parseInt(valueFrom(line, 16));
         } else if(name.startsWith("host: ")) {
            valueFrom(line, 6);
         } else if(name.startsWith("transfer-encoding: chunked")) {
            // Only a value that begins with "chunked" sets the flag.
            this.chunked = true;
         }
      }
   }

   public abstract void parseStatusLine(String line) throws IOException;

   public final String getContentType() {
      return this.contentType;
   }

   public final int getContentLength() {
      return this.contentLength;
   }

   public final boolean isChunked() {
      return this.chunked;
   }

   public final StringBuffer getHeaders() {
      return this.headers;
   }
}
