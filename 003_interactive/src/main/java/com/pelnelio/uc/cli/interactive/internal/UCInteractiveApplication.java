package com.pelnelio.uc.cli.interactive.internal;

import com.pelnelio.uc.cli.interactive.InteractiveSession;

import java.io.IOException;

/**
 * Entry point class for the non-Eclipse based version of the interactive console.
 */
public class UCInteractiveApplication {

    /**
     * Start the interactive uc-cli application. This main function does not
     * call System.exit().
     *
     * @param args unused
     * @throws IOException from the interactive session
     */
    public static void main(String[] args) throws IOException {
        // Starts the same session as the Equinox entry point, without an OSGi application context.
        InteractiveSession session = new InteractiveSession();
        session.start();
    }
}
