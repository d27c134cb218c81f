/*
 * Decodes an HTTP chunked body from the wrapped stream and hands it out as a plain byte stream.
 * When the current chunk is used up, readChunk parses a hex size line, then fills the 2048-byte
 * buffer with at most that many bytes. Both read methods drain the buffer and call readChunk once
 * it is empty. chunkRemaining carries a chunk larger than the buffer across several refills, and
 * ended stays set once the zero-size chunk is seen.
 */
package com.soltato.httpclient;

import java.io.IOException;
import java.io.InputStream;

public final class ChunkedInputStream extends InputStream {
   private InputStream source;
   private byte[] buffer;
   private int bufferPos;
   private int bufferLen;
   private boolean ended;
   private int chunkRemaining;

   public ChunkedInputStream(InputStream source) {
      this.source = source;
      this.buffer = new byte[2048];
      this.bufferPos = 0;
      this.bufferLen = 0;
      this.ended = false;
      this.chunkRemaining = 0;
   }

   private void readChunk() throws IOException {
      int read;
      if(this.chunkRemaining == 0) {
         StringBuffer sizeLine = new StringBuffer();
         int count = 0;

         // The size line is read byte by byte up to LF, end of stream, or past 512 characters. On
         // CR, the byte after it is consumed as the LF.
         while((read = this.source.read()) != -1 && read != 10 && count <= 512) {
            if(read == 13) {
               this.source.read();
               break;
            }

            sizeLine.append((char)read);
            ++count;
         }

         // chunk size is given in hexadecimal, before any ";" extension
         int size = Integer.parseInt(sizeLine.toString().replaceFirst(";.*", "").trim(), 16);

         // A zero size marks the last chunk, and the two reads skip the two bytes that follow its
         // size line.
         if(size <= 0) {
            this.ended = true;
            this.source.read();
            this.source.read();
            return;
         }

         this.chunkRemaining = size;
      }

      // Reads no more than the chunk has left or the buffer holds. For example, a 5000-byte chunk
      // arrives as 2048, then 2048, then 904 over three calls.
      int remaining = Math.min(this.chunkRemaining, this.buffer.length);
      int filled;
      for(filled = 0; remaining != 0; remaining -= read) {
         read = this.source.read(this.buffer, filled, remaining);
         if(read == -1) {
            break;
         }

         filled += read;
      }

      this.bufferLen = filled;
      this.bufferPos = 0;
      // If the source ended early, the chunk is treated as done so the next call parses a fresh
      // size line.
      if(remaining != 0) {
         this.chunkRemaining = 0;
      } else {
         this.chunkRemaining -= filled;
      }

      // Once a chunk's data is fully read, the CRLF after it is skipped.
      if(this.chunkRemaining == 0) {
         this.source.read();
         this.source.read();
      }
   }

   @Override
   public final int available() throws IOException {
      return this.source.available();
   }

   @Override
   public final void close() throws IOException {
      this.source.close();
   }

   @Override
   public final int read() throws IOException {
      if(this.ended) {
         return -1;
      } else {
         if(this.bufferLen == this.bufferPos) {
            this.readChunk();
            // An empty buffer after a refill, as when the source is exhausted, also reports end of
            // stream.
            if(this.ended || this.bufferLen == 0) {
               return -1;
            }
         }

         return this.buffer[this.bufferPos++] & 255;
      }
   }

   @Override
   public final int read(byte[] target, int offset, int length) throws IOException {
      if(this.ended) {
         return -1;
      } else {
         if(this.bufferLen == this.bufferPos) {
            this.readChunk();
            if(this.ended) {
               return -1;
            }
         }

         int available = this.bufferLen - this.bufferPos;
         // A request that fits in the buffer is copied whole. Otherwise the buffered bytes are
         // copied and a recursive call refills from the next chunk: asking for 3000 with 2048
         // buffered returns 2048 plus what the recursion yields.
         if(this.bufferPos + length <= this.bufferLen) {
            System.arraycopy(this.buffer, this.bufferPos, target, offset, length);
            this.bufferPos += length;
            return length;
         } else {
            System.arraycopy(this.buffer, this.bufferPos, target, offset, available);
            this.bufferPos += available;
            int rest = this.read(target, offset + available, length - available);
            // A -1 from the recursion means the body ended, so only the bytes already copied are
            // counted.
            return rest == -1?available:available + rest;
         }
      }
   }
}
