/*
 * Connects a real websocket client to the session manager's feedback endpoint and checks the JSON
 * messages one session produces. Each complete printed line becomes one message tagged with the
 * session id, and a trailing partial line becomes its own message. Ending the command then sends a
 * done message carrying the return code.
 */
package com.pelnelio.uc.cli.internal.daemon;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelnelio.ss.platform.jetty.server.WebappManager;

import java.io.PrintStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class CliSessionManagerTest {

  @Test
  void outputIsSentLineByLineAndALastLineWithoutNewlineWhenTheCommandEnds() throws Exception {
    CliSessionManager sessions = new CliSessionManager();
    sessions.makeMasterWebSocket();
    List<String> received = new CopyOnWriteArrayList<>();
    // Three messages are expected: two output lines and the done message.
    CountDownLatch three = new CountDownLatch(3);
    WebSocket client = HttpClient.newHttpClient().newWebSocketBuilder()
        .buildAsync(URI.create("ws://localhost:" + WebappManager.getPort() + "/ws/uccli/feedback"), new WebSocket.Listener() {
          @Override
          public CompletionStage<?> onText(WebSocket webSocket, CharSequence data, boolean last) {
            received.add(data.toString());
            three.countDown();
            // The listener gets one message per request, so without asking for the next one only
            // the first would arrive.
            webSocket.request(1);
            return null;
          }
        }).join();
    try {
      Thread.sleep(500); // the server's side of the socket opens just after the handshake
      PrintStream out = sessions.makeSessionFor("uuid-1").out();
      out.print("first ");
      // The earlier print of "first " is not sent alone; it joins this line into one message
      // ending in the line separator.
      out.println("line");
      out.print("last line");
      out.close();
      sessions.alertClientsOfTermination("uuid-1", 3);
      assertTrue(three.await(10, TimeUnit.SECONDS), received.toString());
      // The done message arrives after the last partial line, and the partial line carries no
      // separator.
      assertEquals(List.of(Map.of("websocket_context", "uuid-1", "out", "first line" + System.lineSeparator()),
          Map.of("websocket_context", "uuid-1", "out", "last line"), Map.of("done", "uuid-1", "return_code", 3)),
          received.stream().map(text -> new JSONObject(text).toMap()).toList());
    } finally {
      // Abort drops the connection without a close handshake, and the finally does this even when
      // an assertion fails.
      client.abort();
    }
  }
}
