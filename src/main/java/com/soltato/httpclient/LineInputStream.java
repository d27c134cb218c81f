/*
 * Reads text lines from the wrapped stream one byte at a time, taking each byte as one char. A
 * line ends at LF, CRLF, end of stream or after about 16384 characters, and the terminator is not
 * returned. position adds up the bytes consumed across calls.
 */
package com.soltato.httpclient;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class LineInputStream extends FilterInputStream {
   private int position = 0;

   public LineInputStream(InputStream input) {
      super(input);
   }

   public final String readLine() throws IOException {
      StringBuffer line = new StringBuffer();
      int count = 0;

      int consumed;
      while(true) {
         int read = this.in.read();
         if(read == -1 || read == 10 || count > 16384) {
            consumed = this.position + 1;
            break;
         }

         if(read == 13) {
            // On CR the next byte is discarded without checking that it is LF.
            this.in.read();
            consumed = this.position + 2;
            break;
         }

         line.append((char)read);
         count++;
      }

      this.position = consumed;
      this.position += count;
      return line.toString();
   }
}
