/*
 * Contract for per-command output sessions and websocket broadcasts; context() derives the full
 * socket path.
 */
package com.pelnelio.uc.cli.internal.daemon;

public interface ICliSessionManager {

    IPrintWriterSession makeSessionFor(String uuid);

    void alertClientsOfTermination(String commandUuid, int returnCode);

    void alertClientsOfShutdown();

    void makeMasterWebSocket();

    default String context() {
        return "/ws/" + contextWithoutPreamble();
    }

    String contextWithoutPreamble();

}
