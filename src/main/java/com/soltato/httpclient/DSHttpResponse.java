/*
 * Reads an HTTP response from an SSLSocket, gathering decrypted data until the body is complete.
 * exceute appends each readDecrypt result to a growing buffer. After each one it reparses the
 * whole buffer from the start through parseBuffered. parseBuffered builds a StatusLineReader over
 * the headers and decides, from Content-Length, chunking or the status code, whether the body is
 * all there. When the loop ends, the last parser's length, type, status and headers are copied
 * into fields for the getters.
 */
package com.soltato.httpclient;

import com.soltato.ssl.SSLSocket;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.util.ByteArrayBuffer;

public class DSHttpResponse {
   private SSLSocket socket;
   private StatusLineReader parser;
   private int contentLength;
   private String contentType;
   private int statusCode;
   private InputStream body;
   private StringBuffer httpHeaders;

   public DSHttpResponse(SSLSocket socket) {
      this.socket = socket;
   }

   // Returns true once the buffered data holds the complete response body.
   private boolean parseBuffered(byte[] data) throws Exception {
      ByteArrayInputStream input = new ByteArrayInputStream(data);
      // Each pass re-reads the headers from the start of the buffer, so this parser and its values
      // are replaced every time.
      this.parser = new StatusLineReader(input);
      long length = this.parser.getContentLength();
      if(this.parser.isChunked()) {
         ChunkedInputStream chunked = new ChunkedInputStream(input);

         try {
            // Sets only the initial capacity: 4096 when no length is known, otherwise the smaller
            // of the declared length and the bytes left.
            ByteArrayOutputStream output = new ByteArrayOutputStream(length <= 0L?4096:(int)Math.min(length, input.available()));
            byte[] chunk = new byte[4096];

            while(true) {
               int read = chunked.read(chunk);
               // A non-positive read means the terminating chunk was reached, so the decoded bytes
               // become the body.
               if(read <= 0) {
                  output.close();
                  byte[] bodyBytes = output.toByteArray();
                  this.body = new ByteArrayInputStream(bodyBytes);
                  return true;
               }

               output.write(chunk, 0, read);
            }
         } catch(Throwable e) {
            return false;
         }
      } else if(input.available() == length
            || length < 0L && (this.parser.getStatusCode() == 204 || this.parser.getStatusCode() == 304)) {
         // The body is complete when the bytes after the headers equal Content-Length exactly, for
         // example 120 declared and 120 available. It is also complete when a 204 or 304 has no
         // length.
         this.body = input;
         return true;
      } else {
         // Without Content-Length, a body other than a 204's or 304's runs to the close.
         this.body = input;
         return false;
      }
   }

   /**
    * Keeps appending decrypted records and re-parsing until the whole body is present, or the peer
    * closes a body without Content-Length. An exception from header parsing ends the loop.
    */
   public void exceute() throws Exception {
      ByteArrayBuffer buffer = new ByteArrayBuffer(8192);

      do {
         byte[] received;
         try {
            // A closing connection surfaces as an IOException. It is rethrown unless a body exists
            // with neither a length nor chunking; in that case the data read so far is kept.
            received = this.socket.readDecrypt();
         } catch(IOException e) {
            if(this.body == null || this.parser.getContentLength() >= 0 || this.parser.isChunked()) {
               throw e;
            }

            break;
         }

         buffer.append(received, 0, received.length);
      } while(!this.parseBuffered(buffer.toByteArray()));

      // Reached only after a complete parse or a close-delimited body, so parser is set here.
      this.contentLength = this.parser.getContentLength();
      this.contentType = this.parser.getContentType();
      this.statusCode = this.parser.getStatusCode();
      this.httpHeaders = this.parser.getHeaders();
   }

   public int getContentLength() {
      return this.contentLength;
   }

   public String getContentType() {
      return this.contentType;
   }

   public StringBuffer getHttpHeaders() {
      return this.httpHeaders;
   }

   public InputStream getResponseBodyAsStream() {
      return this.body;
   }

   public int getStatusCode() {
      return this.statusCode;
   }
}
