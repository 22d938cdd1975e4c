/*
 * Equinox application entry point. It creates an InteractiveSession, calls its start, and returns
 * EXIT_OK once that call returns; stop does nothing.
 */
package com.pelnelio.uc.cli.interactive.eclipse;

import com.pelnelio.uc.cli.interactive.InteractiveSession;

import org.eclipse.equinox.app.IApplication;
import org.eclipse.equinox.app.IApplicationContext;

public class InteractiveApplication implements IApplication {
    @Override
    public Object start(IApplicationContext context) throws Exception {
        InteractiveSession session = new InteractiveSession();
        session.start();
        return IApplication.EXIT_OK;
    }
    @Override
    public void stop() { }
}
