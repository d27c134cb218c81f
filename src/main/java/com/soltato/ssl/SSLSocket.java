package com.soltato.ssl;

import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.util.Arrays;

/**
 * Reads the decrypted bytes of a connected socket; a javax.net.ssl socket decrypts as it reads.
 */
public class SSLSocket {
   private InputStream input;
   /**
    * Each read returns at most 8192 bytes, so a longer payload takes several calls.
    */
   private byte[] buffer = new byte[8192];

   public SSLSocket(Socket socket) throws IOException {
      this.input = socket.getInputStream();
   }

   /**
    * Blocks until bytes arrive and returns them; throws once the peer has closed.
    */
   public byte[] readDecrypt() throws IOException {
      int read = this.input.read(this.buffer);
      if(read < 0) {
         throw new IOException("Connection closed by peer");
      }

      // A copy, so the next read cannot overwrite the bytes the caller holds.
      return Arrays.copyOf(this.buffer, read);
   }
}
