package slc.launcher.connection;

import java.net.URI;
import java.net.http.HttpClient;

/** The addresses of a daemon's web server and the shared HTTP client that talks to it. */
public final class ConnectionUtils {

  /**
   * First path segment of the daemon's REST services: the host's WebappManager.getRESTfulUri() is
   * http://localhost:&lt;port&gt;/{@value #REST_PREFIX}.
   */
  public static final String REST_PREFIX = "rest";

  /** The daemon's command endpoint, after the REST prefix */
  public static final String COMMAND_PATH = "/uccli/action/commandline";

  /** The daemon's websocket for command output and termination */
  public static final String FEEDBACK_PATH = "/ws/uccli/feedback";

  private static HttpClient client;

  private ConnectionUtils() {
  }

  /** @return the shared HTTP client, built on first use */
  public static synchronized HttpClient httpclient() {
    if (client == null) {
      client = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build();
    }
    return client;
  }

  /** @return the URI the command payload is POSTed to */
  public static URI commandUri(int port) {
    return URI.create("http://localhost:" + port + "/" + REST_PREFIX + COMMAND_PATH);
  }

  /** @return the URI of the feedback websocket */
  public static URI feedbackUri(int port) {
    return URI.create("ws://localhost:" + port + FEEDBACK_PATH);
  }

}
