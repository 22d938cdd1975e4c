package slc.launcher.connection;

import com.pelnelio.uc.cli.internal.daemon.shared.SlcDaemonSharedFile;

import java.io.IOException;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.WebSocket;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ExecutionException;

import org.json.JSONException;
import org.json.JSONObject;

import slc.launcher.context.SlcCliContext;
import slc.launcher.utils.ISlcExitCode;

/**
 * Runs one command in a running daemon. The feedback websocket is opened first, then the payload is POSTed to the
 * command endpoint; the daemon's messages for our uuid are {"websocket_context":uuid,"out"|"err":text} (printed) and
 * {"done":uuid,"return_code":n} (the end); {"server_termination":true} ends the talk as a failure.
 *
 * With -ignoreWebsockets, only the POST is made: its JSON response holds the whole output and the exit code,
 * {"out":text,"err":text,"return_code":n}.
 */
public class SocketCommunicationThread {

  public static final String KEY_CONTEXT = "websocket_context";
  public static final String KEY_OUT = "out";
  public static final String KEY_ERR = "err";
  public static final String KEY_DONE = "done";
  public static final String KEY_RETURN_CODE = "return_code";
  public static final String KEY_SERVER_TERMINATION = "server_termination";

  private final SlcCliContext context;
  private final SlcDaemonSharedFile sharedFile;
  private final String uuid;
  private final JSONObject payload;
  private ISlcExitCode result;

  /**
   * Constructor
   *
   * @param context
   *          the CLI context
   * @param sharedFile
   *          the running daemon's shared file, which gives its port
   * @param uuid
   *          the id of this command, as sent in the payload
   * @param payload
   *          the command payload
   */
  public SocketCommunicationThread(SlcCliContext context, SlcDaemonSharedFile sharedFile, String uuid,
                                   JSONObject payload)
  {
    this.context = context;
    this.sharedFile = sharedFile;
    this.uuid = uuid;
    this.payload = payload;
  }

  /** @return true if and only if the daemon ran the command; its exit code is then {@link #getResult()} */
  public boolean run() {
    final int port = sharedFile.portNumber();
    context.debugPrint("Contacting the daemon at port " + port);
    try {
      return context.args().ignoreWebsockets ? runRestOnly(port) : runWithWebsocket(port);
    } catch (IOException | CompletionException | ExecutionException | JSONException e) {
      context.debugPrint("Talking to the daemon at port " + port + " failed", e);
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    }
    return false;
  }

  /** @return the command's exit code, once {@link #run()} returned true */
  public ISlcExitCode getResult() {
    return result;
  }

  private boolean runWithWebsocket(int port) throws IOException, InterruptedException, ExecutionException {
    final HttpClient client = ConnectionUtils.httpclient();
    final CompletableFuture<Integer> done = new CompletableFuture<>();
    final WebSocket socket =
        client.newWebSocketBuilder().buildAsync(ConnectionUtils.feedbackUri(port), new Feedback(done)).join();
    try {
      final HttpResponse<String> response = post(client, port);
      if (response.statusCode() / 100 != 2) {
        context.debugPrint("The daemon refused the command: HTTP " + response.statusCode() + " " + response.body());
        return false;
      }
      result = ISlcExitCode.of(done.get());
      return true;
    } finally {
      socket.abort();
    }
  }

  private boolean runRestOnly(int port) throws IOException, InterruptedException {
    final HttpResponse<String> response = post(ConnectionUtils.httpclient(), port);
    if (response.statusCode() / 100 != 2) {
      context.debugPrint("The daemon refused the command: HTTP " + response.statusCode() + " " + response.body());
      return false;
    }
    final JSONObject answer = new JSONObject(response.body());
    context.logger().out().print(answer.optString(KEY_OUT));
    context.logger().out().flush();
    context.logger().err().print(answer.optString(KEY_ERR));
    context.logger().err().flush();
    result = ISlcExitCode.of(answer.getInt(KEY_RETURN_CODE));
    return true;
  }

  private HttpResponse<String> post(HttpClient client, int port) throws IOException, InterruptedException {
    final HttpRequest request = HttpRequest.newBuilder(ConnectionUtils.commandUri(port))
        .header("Content-Type", "application/json; charset=utf-8")
        .POST(HttpRequest.BodyPublishers.ofString(payload.toString()))
        .build();
    return client.send(request, HttpResponse.BodyHandlers.ofString());
  }

  /** Prints the daemon's output for our uuid and completes with the exit code. */
  private final class Feedback implements WebSocket.Listener {

    private final CompletableFuture<Integer> done;
    private final StringBuilder message = new StringBuilder();

    Feedback(CompletableFuture<Integer> done) {
      this.done = done;
    }

    @Override
    public CompletionStage<?> onText(WebSocket webSocket, CharSequence data, boolean last) {
      message.append(data);
      if (last) {
        handle(message.toString());
        message.setLength(0);
      }
      webSocket.request(1);
      return null;
    }

    private void handle(String text) {
      final JSONObject json;
      try {
        json = new JSONObject(text);
      } catch (JSONException e) {
        context.debugPrint("Unreadable daemon message: " + text);
        return;
      }
      if (json.has(KEY_SERVER_TERMINATION)) {
        done.completeExceptionally(new IOException("The daemon shut down."));
      } else if (uuid.equals(json.optString(KEY_DONE, null))) {
        done.complete(json.getInt(KEY_RETURN_CODE));
      } else if (uuid.equals(json.optString(KEY_CONTEXT, null))) {
        if (json.has(KEY_OUT)) {
          context.logger().out().print(json.getString(KEY_OUT));
          context.logger().out().flush();
        }
        if (json.has(KEY_ERR)) {
          context.logger().err().print(json.getString(KEY_ERR));
          context.logger().err().flush();
        }
      }
    }

    @Override
    public CompletionStage<?> onClose(WebSocket webSocket, int statusCode, String reason) {
      done.completeExceptionally(new IOException("The daemon closed the websocket: " + statusCode + " " + reason));
      return null;
    }

    @Override
    public void onError(WebSocket webSocket, Throwable error) {
      done.completeExceptionally(error);
    }
  }

}
