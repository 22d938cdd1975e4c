// Stand-in for the host platform: a hook run once the web server has started.
package com.pelnelio.ss.platform.jetty.server;

public interface IServerStartup {

    void serverStarted();
}
