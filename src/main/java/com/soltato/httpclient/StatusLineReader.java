/*
 * Supplies HttpHeaderReader's status-line parser, taking the code from between the first and
 * second spaces; for example, "HTTP/1.1 200 OK" gives 200. Fewer than two spaces, which includes a
 * line with no reason phrase, or a non-numeric code throws IOException and stops the constructor.
 */
package com.soltato.httpclient;

import java.io.IOException;
import java.io.InputStream;

public final class StatusLineReader extends HttpHeaderReader {
   private int statusCode;

   public StatusLineReader(InputStream input) throws IOException {
      super(input);
   }

   public final int getStatusCode() {
      return this.statusCode;
   }

   @Override
   public final void parseStatusLine(String line) throws IOException {
      int end = line.indexOf(" ");
      if(end == -1) {
         throw new IOException("Bad HTTP header");
      } else {
         int start = end + 1;
         end = line.indexOf(" ", start);
         if(end == -1) {
            throw new IOException("Bad HTTP header");
         } else {
            try {
               this.statusCode = Integer.parseInt(line.substring(start, end).trim());
            } catch (Exception e) {
                throw new IOException("Bad HTTP header");
            }
         }
      }
   }
}
