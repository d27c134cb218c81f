/*
 * Tests that DSHttpRequest renders GET and POST requests as HTTP/1.1 text, and that DSHttpResponse
 * parses the status, headers and body it reads through SSLSocket. The exchange helper replays a
 * scripted server reply, and body drains the parsed response. Replies are split at awkward points:
 * inside a header name, inside a chunk, and across the body. The last two tests expect IOException
 * for a malformed status line and for a body cut short.
 */
package com.soltato.httpclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.soltato.ssl.SSLSocket;

import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

public class HttpClientTest {
   @Test
   public void getAndPostRequests() throws Exception {
      DSHttpRequest get = new DSHttpRequest();
      get.setPath("/items");
      get.setQuery("a=1&b=2");
      get.addHeader("Host", "example.test");
      // For GET the query is joined to the path with "?", and the request ends with an empty line.
      assertEquals("GET /items?a=1&b=2 HTTP/1.1\r\nHost: example.test\r\n\r\n", get.prepareRequest());

      DSHttpRequest post = new DSHttpRequest();
      post.setMethod("post");
      post.setPath("/form");
      post.setQuery("a=1");
      // The lower-case "post" is sent as "POST", the form Content-Type is added, and the query
      // becomes the body; 5 is "a=1" plus a CRLF, 3 + 2.
      assertEquals("POST /form HTTP/1.1\r\nContent-Type: application/x-www-form-urlencoded\r\n"
            + "Content-Length: 5\r\n\r\na=1\r\n\r\n", post.prepareRequest());

      post.reset();
      post.setMethod("POST");
      post.setQuery("{}");
      post.addHeader("Content-Type", "application/json");
      post.addHeader("Content-Length", "2");
      // Only the tail is asserted, so the order of the explicit headers is not pinned.
      assertTrue(post.prepareRequest().endsWith("\r\n\r\n{}\r\n\r\n"));
   }

   /** Serves the pieces from a loopback server of the test's own and reads the response through SSLSocket. */
   private static DSHttpResponse exchange(final String... pieces) throws Exception {
      // Port 0 lets the system choose a free port; the backlog of 1 and the loopback bind limit
      // the server to this test's one connection.
      try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
         Thread peer = new Thread(() -> {
            try (Socket client = server.accept()) {
               OutputStream out = client.getOutputStream();
               for (String piece : pieces) {
                  out.write(piece.getBytes("UTF-8"));
                  out.flush();
                  // The flush and pause send each piece on its own, so the parser must join data
                  // split across reads.
                  Thread.sleep(30);
               }
            } catch (Exception e) {
               // the client has gone
            }
         });
         peer.start();
         try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), server.getLocalPort())) {
            // The plain loopback socket is wrapped in SSLSocket, so the response is read through
            // that class's streams.
            DSHttpResponse response = new DSHttpResponse(new SSLSocket(socket));
            response.exceute();
            return response;
         } finally {
            // Joining keeps the server socket open until the peer thread has written every piece.
            peer.join();
         }
      }
   }

   private static String body(DSHttpResponse response) throws IOException {
      InputStream in = response.getResponseBodyAsStream();
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      // Reads stop at -1, the end of the response body stream.
      for (int b; (b = in.read()) != -1; ) {
         out.write(b);
      }
      return out.toString("UTF-8");
   }

   @Test
   public void contentLengthResponseInPieces() throws Exception {
      // "Content-Ty" and "pe:" arrive separately, and "hello" plus " world" is 5 + 6 = 11 bytes,
      // equal to Content-Length.
      DSHttpResponse response = exchange("HTTP/1.1 200 OK\r\nContent-Ty",
            "pe: text/plain\r\nServer: t\r\nContent-Length: 11\r\n\r\nhello", " world");
      assertEquals(200, response.getStatusCode());
      assertEquals("text/plain", response.getContentType());
      assertEquals(11, response.getContentLength());
      // The rendered headers use a bare "\n" after each line, not CRLF.
      assertTrue(response.getHttpHeaders().toString().contains("Server: t\n"));
      assertEquals("hello world", body(response));
   }

   @Test
   public void lowerCaseHeadersAndABodyEndedByTheClose() throws Exception {
      DSHttpResponse response = exchange("HTTP/1.1 200 OK\r\ncontent-type: text/plain\r\ncontent-length: 2\r\n\r\nok");
      assertEquals("text/plain", response.getContentType());
      assertEquals("ok", body(response));

      // This reply has no Content-Length and no chunking, so the body ends only when the peer
      // closes after " world".
      response = exchange("HTTP/1.1 200 OK\r\nConnection: close\r\n\r\nhello", " world");
      assertEquals("hello world", body(response));
   }

   @Test
   public void chunkedResponseInPieces() throws Exception {
      // The chunk sizes are hex 5 and 6, the first chunk is split as "hel" and "lo", and the 0
      // chunk ends the body.
      DSHttpResponse response = exchange("HTTP/1.1 404 Not Found\r\nContent-Type: text/html\r\n",
            "Transfer-Encoding: chunked\r\n\r\n5\r\nhel", "lo\r\n6\r\n world\r\n", "0\r\n\r\n");
      assertEquals(404, response.getStatusCode());
      assertEquals("text/html", response.getContentType());
      assertEquals("hello world", body(response));
   }

   @Test(expected = IOException.class)
   public void badStatusLineFails() throws Exception {
      exchange("garbage\r\n\r\n");
   }

   @Test(expected = IOException.class)
   public void peerClosingBeforeTheWholeBodyFails() throws Exception {
      // Only 3 of the 10 announced bytes come, and the IOException must come from exchange, so
      // exceute itself has to detect the short body.
      exchange("HTTP/1.1 200 OK\r\nContent-Length: 10\r\n\r\nabc");
   }
}
